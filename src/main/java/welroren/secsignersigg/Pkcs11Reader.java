package welroren.secsignersigg;

/**
 * A PKCS#11 token seen as a card reader: the card classes reach the token's keys, certificates
 * and random generator through it. Keys are found by an id, and used through a handle.
 */
abstract class Pkcs11Reader extends CardReader {

    /**
     * @return the id of the signature key
     */
    public abstract long findPrimaryKey() throws SecPkiException;

    /**
     * @return the id of the second (authentication or decryption) key, negative if there is none
     */
    public abstract long findAltKey() throws SecPkiException;

    /**
     * @return the minimum PIN length of the key's token
     */
    public abstract int getMinSize(long keyId) throws SecPkiException;

    /**
     * @return the maximum PIN length of the key's token
     */
    public abstract int getMaxSize(long keyId) throws SecPkiException;

    /**
     * @return the label of the key's token
     */
    public abstract String getCardName(long keyId) throws SecPkiException;

    /**
     * @return a handle for using the key
     */
    public abstract long getKeyHandle(long keyId) throws SecPkiException;

    /**
     * Releases the handle.
     */
    public abstract void closeKey(long handle) throws SecPkiException;

    /**
     * @return the DER certificates stored with the key
     */
    public abstract byte[][] findCertificates(long handle) throws SecPkiException;

    /**
     * Logs in for the key: with the PIN, or through the token's own PIN entry if pin is null.
     */
    public abstract void initOperation(long handle, byte[] pin) throws SecPkiException;

    /**
     * Applies the private key to the data (signature).
     */
    public abstract byte[] performOperation(long handle, byte[] data, int mechanism) throws SecPkiException;

    /**
     * Decrypts the data with the private key.
     */
    public abstract byte[] performDecryption(long handle, byte[] data, int mechanism) throws SecPkiException;

    /**
     * Fills the buffer with random bytes of the token.
     */
    public abstract void readBytes(long handle, byte[] buffer) throws SecPkiException;
}
