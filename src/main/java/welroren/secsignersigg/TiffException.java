package welroren.secsignersigg;

/**
 * An image cannot be turned into a TIFF page.
 */
class TiffException extends CausedIOException {

    public TiffException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public TiffException(String message, Throwable cause) {
        super(message, cause);
    }
}
