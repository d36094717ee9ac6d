package welroren.secsignersigg;

/**
 * Marks a panel that listens to the card-reader search.
 */
interface Listener {
}
