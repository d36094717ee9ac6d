package welroren.secsignersigg;

/**
 * A card that handles PIN changes.
 */
interface CardEventHandler {

    /**
     * @return whether the PIN of the card can be changed
     */
    boolean isPinChangeSupported();
}
