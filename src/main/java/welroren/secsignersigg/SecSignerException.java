package welroren.secsignersigg;

/**
 * Error thrown by the public SecSigner API, with a status code of
 * welroren.secpki.types.SecPKIStatus (-1 if none is given).
 */
public class SecSignerException extends Exception {

    /** Status code, -1 if no code is set. */
    private int status = -1;

    public SecSignerException(String message) {
        super(message);
    }

    /**
     * status is one of the SecPKIStatus codes; the one-argument constructor leaves it at -1.
     */
    public SecSignerException(int status, String message) {
        super(message);
        this.status = status;
    }

    /**
     * @return the status code, -1 if none is set
     */
    public int getStatus() {
        return status;
    }
}
