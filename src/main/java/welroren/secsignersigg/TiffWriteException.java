package welroren.secsignersigg;

/**
 * An image cannot be encoded as TIFF data.
 */
class TiffWriteException extends CausedException {

    /**
     * Carries only a message, no cause.
     */
    public TiffWriteException(String message) {
        super(message);
    }
}
