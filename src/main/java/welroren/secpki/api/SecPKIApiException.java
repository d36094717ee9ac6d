package welroren.secpki.api;

/**
 * Error of a call to the SecPKI server.
 */
public class SecPKIApiException extends Exception {

    /**
     * Only a message is kept; the cause of a wrapped exception is not chained.
     */
    public SecPKIApiException(String message) {
        super(message);
    }
}
