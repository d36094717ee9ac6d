package welroren.secsignersigg;

/** 
 * Marker interface.
 */
interface SignerMarker {}
