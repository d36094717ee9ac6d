package welroren.secsignersigg;

/**
 * Declares no methods; implementing it only tags a type.
 */
interface SegmentMarker {
}
