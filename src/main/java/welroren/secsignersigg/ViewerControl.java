package welroren.secsignersigg;

/**
 * Marks the document viewer.
 */
interface ViewerControl {
}
