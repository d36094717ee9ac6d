package welroren.secsignersigg;

/**
 * A card reader whose PIN pad enters PINs into card commands, so the PIN never reaches the host.
 */
interface SecureCardChannel {

    /**
     * @return true if the PIN pad can be used
     */
    boolean isConnected();

    /**
     * Sends a command for which the reader enters one PIN (PIN verification).
     *
     * @param apdu the command, as a template for the PIN or as a header only
     * @param pinPosition position of the PIN in the command, counted from 1 (CLA)
     * @param pinFormat 1 for an ASCII PIN, 2 for a format-2 PIN block
     * @param minLength the minimum PIN length, 0 if the reader decides
     * @param maxLength the maximum PIN length
     * @param securityLevel the PIN entry shown meanwhile, or null
     * @return the card's response with its status word
     */
    byte[] transmitSecure(byte[] apdu, int pinPosition, byte pinFormat, int minLength, int maxLength,
            CardSecurityLevel securityLevel) throws SecPkiException;

    /**
     * Sends a command for which the reader enters the old and the new PIN (PIN change).
     *
     * @param apdu the command, as a template for the PINs or as a header only
     * @param oldPinPosition position of the old PIN, counted from 1 (CLA)
     * @param newPinPosition position of the new PIN, 0 if the reader decides
     * @param prompt text for the reader's display, or null
     * @param pinFormat 1 for ASCII PINs, 2 for format-2 PIN blocks
     * @param minLength the minimum PIN length, 0 if the reader decides
     * @param maxLength the maximum PIN length
     * @return the card's response with its status word
     */
    byte[] transmitEncrypted(byte[] apdu, int oldPinPosition, int newPinPosition, byte[] prompt,
            byte pinFormat, int minLength, int maxLength) throws SecPkiException;
}
