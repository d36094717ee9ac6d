package welroren.secsignersigg;

import java.text.ParseException;

/**
 * An algorithm name or OID that is not supported. It is a ParseException, at offset 0, so
 * that parsing code declaring only ParseException can pass it on.
 */
class UnknownAlgorithmException extends ParseException {

    /**
     * @param algorithm the unsupported algorithm's name or OID; the callers name it in the message
     */
    public UnknownAlgorithmException(String message, String algorithm) {
        // The offset is always 0, because the error is not tied to a position in the parsed input.
        super(message, 0);
    }
}
