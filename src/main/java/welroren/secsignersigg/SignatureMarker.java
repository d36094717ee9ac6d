package welroren.secsignersigg;

/**
 * Marker interface without members.
 */
interface SignatureMarker
{
}
