package welroren.secsignersigg;

/**
 * A PBES2-protected private key: its password-based encryption parameters and the encrypted data.
 */
class EncryptedKeyInfo extends KeyInfo {

    private final PbeParams params;

    private final Asn1Sequence encryptedData;

    /**
     * Both parts are kept as given; nothing is decrypted here.
     */
    public EncryptedKeyInfo(PbeParams params, Asn1Sequence encryptedData) {
        this.params = params;
        this.encryptedData = encryptedData;
    }
}
