package welroren.secsignersigg;

/**
 * A card that can tell whether its signature PIN is still the transport PIN.
 */
interface PinToken {

    /**
     * @return true while the signature PIN is still the transport PIN, that is, the user PIN has
     *         not been set in its place yet (SecSignerPanel then warns)
     */
    boolean isTransportPinActive() throws CardStatusException, SecPkiException;
}
