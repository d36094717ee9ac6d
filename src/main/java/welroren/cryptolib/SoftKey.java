package welroren.cryptolib;

/**
 * Stellt einen Software-Schlüssel dar
 */
public class SoftKey {
    /**
     * Both arrays are kept by reference, not copied, so later changes by the caller show up in the
     * getters.
     */
    private byte[] encryptedKey;
    private byte[] certificateDER;


    /**
     * Erzeugt eine Instanz von SoftKey
     *
     * @param encryptedKey   Der verschlüsselte Schlüssel
     * @param certificateDER Das Zertifikat des Schlüssels
     */
    public SoftKey(byte[] encryptedKey, byte[] certificateDER) {
        this.encryptedKey = encryptedKey;
        this.certificateDER = certificateDER;
    }


    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public byte[] getCertificateDER() {
        return certificateDER;
    }
}
