package welroren.secsignersigg;

/** 
 * Marker interface.
 */
interface DocumentMarker {
}
