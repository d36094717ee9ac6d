package welroren.secsignersigg;

import welroren.secpki.types.SecPKIStatus;

/**
 * Result of initialising the sign units or changing a PIN: the DER certificates of the first sign
 * unit. An empty result stands for a closed or cancelled dialog.
 */
public class SecSignerInitResult {

    private byte[] signingCert;
    private byte[] authCert;
    private byte[] decryptCert;
    private SecSignerException error;

    /**
     * A result for a dialog closed or cancelled without a sign unit.
     */
    public SecSignerInitResult() {
        // The error is built once at construction, so validate throws the same instance on every
        // call.
        error = new SecSignerException(SecPKIStatus.ERR_SMARTCARD_SIGN_CANCELED,
                VerificationMessages.getMessage(94000101));
    }

    /**
     * @param signingCert the signature certificate, or null
     * @param authCert the authentication certificate, or null
     * @param decryptCert the decryption certificate, or null
     */
    public SecSignerInitResult(byte[] signingCert, byte[] authCert, byte[] decryptCert) {
        // Any of the three may be null; the arrays are stored and returned as given, not copied.
        this.signingCert = signingCert;
        this.authCert = authCert;
        this.decryptCert = decryptCert;
    }

    /**
     * Throws the stored exception when the dialog was closed or cancelled.
     */
    protected void validate() throws SecSignerException {
        // Only the no-argument constructor sets error, so a result built with certificates always
        // passes.
        if (null != error) {
            throw error;
        }
    }

    /** @return the DER signature certificate, or null */
    public byte[] getSigningCert() {
        return signingCert;
    }

    /** @return the DER authentication certificate, or null */
    public byte[] getAuthCert() {
        return authCert;
    }

    /** @return the DER decryption certificate, or null */
    public byte[] getDecryptCert() {
        return decryptCert;
    }
}
