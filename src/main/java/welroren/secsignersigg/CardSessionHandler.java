package welroren.secsignersigg;

/**
 * Marks a card session.
 */
interface CardSessionHandler {
}
