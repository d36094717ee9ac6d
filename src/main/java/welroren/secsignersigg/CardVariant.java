package welroren.secsignersigg;

/**
 * A card that may sign several times after one PIN verification.
 */
interface CardVariant {

    /**
     * Computes a signature, verifying the signature PIN first if asked to.
     *
     * @param data the data or hash, as for AbstractCard.computeSignature
     * @param hash the DigestInfo, as for AbstractCard.computeSignature
     * @param flag the card-specific flag of AbstractCard.computeSignature
     * @param verifyPin whether to verify the signature PIN through securityLevel first
     * @param securityLevel the PIN entry, or null
     * @return the signature value
     */
    byte[] computeSignatureChecked(byte[] data, byte[] hash, boolean flag, boolean verifyPin,
            CardSecurityLevel securityLevel) throws CardStatusException, SecPkiException;

    /**
     * @return the number of signatures left before the PIN must be verified again; below 1 the PIN
     *         is needed for the next signature
     */
    int getRemainingSignatures();

    /**
     * Selects the signature application again, which drops the card's PIN state.
     */
    void reselectApplication() throws CardStatusException, SecPkiException;

    /**
     * Verifies the signature PIN through the given PIN entry.
     */
    void verifySignPinWithCallback(CardSecurityLevel securityLevel) throws CardStatusException,
            SecPkiException;
}
