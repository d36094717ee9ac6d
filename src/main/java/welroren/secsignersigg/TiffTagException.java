package welroren.secsignersigg;

/**
 * A TIFF tag cannot be written as given (e.g. a wrong number of values).
 */
class TiffTagException extends CausedException {

    /**
     * Carries only a message, no cause.
     */
    public TiffTagException(String message) {
        super(message);
    }
}
