package welroren.smartcard;

/**
 * Is told when the smart card is removed.
 */
public interface SmartCardRemovalListener {

    /**
     * Takes no argument, so a listener cannot tell which card was removed.
     */
    void smartCardRemoved();
}
