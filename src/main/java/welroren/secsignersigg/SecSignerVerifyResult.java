package welroren.secsignersigg;

import welroren.secpki.types.SecPKIStatus;

/**
 * Class that contains the results of a signature or chain verification.
 */
public class SecSignerVerifyResult {

    private int status;
    private SecSignerException error;

    /**
     * Constructs a verification result with a certain status return value.
     *
     * @param status The status of the operation.
     */
    public SecSignerVerifyResult(final int status) {
        // error stays null, so validate() does nothing for a result built this way.
        this.status = status;
    }

    /**
     * Constructs a verification result for a canceled operation.
     */
    public SecSignerVerifyResult() {
        // status keeps its default of 0 here; callers must use validate() to notice the
        // cancellation.
        error = new SecSignerException(SecPKIStatus.ERR_SMARTCARD_SIGN_CANCELED, VerificationMessages.getMessage(
                94000101
        ));
    }

    /**
     * Throws the stored exception if any problem occurred
     */
    protected void validate() throws SecSignerException {
        if (null != error) {
            // The same stored exception instance is thrown on every call.
            throw error;
        }
    }

    /**
     * Returns the status
     *
     * @return The status.
     */
    public int getStatus() {
        return status;
    }


}
