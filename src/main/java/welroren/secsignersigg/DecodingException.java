package welroren.secsignersigg;

/**
 * Data could not be decoded.
 */
class DecodingException extends Exception {

    public DecodingException(String message) {
        super(message);
    }
}
