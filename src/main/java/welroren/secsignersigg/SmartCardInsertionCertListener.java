package welroren.secsignersigg;

/**
 * Is told the certificates of an inserted smart card.
 */
public interface SmartCardInsertionCertListener {

    /**
     * @param signCert the signature certificate
     * @param authCert the authentication certificate, or null
     * @param decryptCert the decryption certificate, or null
     */
    void smartCardInsertedCert(byte[] signCert, byte[] authCert, byte[] decryptCert);
}
