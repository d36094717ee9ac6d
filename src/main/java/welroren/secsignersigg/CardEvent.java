package welroren.secsignersigg;

/**
 * Result of a card-reader search, handed to the window that may ask for another reader.
 */
interface CardEvent extends PanelListener {
}
