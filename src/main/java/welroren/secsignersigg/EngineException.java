package welroren.secsignersigg;

/**
 * Error of the signer engine (licence, self-check, resources, signing).
 */
class EngineException extends SecPkiException {

    public EngineException(String message) {
        super(message);
    }

    /**
     * Same as the message-only form, plus a status passed to SecPkiException.
     */
    public EngineException(int status, String message) {
        super(status, message);
    }
}
