package welroren.secsignersigg;

/**
 * An algorithm or key is not suitable at the time of validation.
 */
class ValidationException extends Exception {

    /**
     * Signature checks throw this; VerificationProcessor turns it into status 3 unless lenient is
     * set.
     */
    public ValidationException(String message) {
        super(message);
    }
}
