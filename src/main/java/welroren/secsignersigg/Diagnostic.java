package welroren.secsignersigg;

/**
 * Holds one verification finding. Two diagnostics are equal when their codes match, whatever their
 * message, value or type.
 */
class Diagnostic {

    private int code;

    // 2 = error, 1 = warning
    private int type;

    private String message;

    private String value;

    /**
     * Create a new diagnostic with the given code and message.
     * 
     * @param code the diagnostic code
     * @param message the message text
     */
    public Diagnostic(int code, String message) {
        this(code, message, null, true);
    }

    /**
     * Create a new diagnostic with the given code, message and value.
     * 
     * @param code the diagnostic code
     * @param message the message text
     * @param value the value the diagnostic refers to
     */
    public Diagnostic(int code, String message, String value) {
        this(code, message, value, true);
    }

    /**
     * Create a new diagnostic with the given code and message.
     * 
     * @param code the diagnostic code
     * @param message the message text
     * @param isError true for an error, false for a warning
     */
    public Diagnostic(int code, String message, boolean isError) {
        this(code, message, null, isError);
    }

    /**
     * Create a new diagnostic.
     * 
     * @param code the diagnostic code
     * @param message the message text
     * @param value the value the diagnostic refers to, may be null
     * @param isError true for an error, false for a warning
     */
    public Diagnostic(int code, String message, String value, boolean isError) {
        this.code = code;
        this.message = message;
        this.value = value;
        // Every constructor funnels here, so type is only ever 1 or 2; the "info" branch of
        // describeType is never reached through them.
        this.type = isError ? 2 : 1;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getValue() {
        return value;
    }

    public boolean hasValue() {
        return value != null;
    }

    public boolean isError() {
        return type == 2;
    }

    private final String describeType() {
        if (type == 2)
            return "error";
        if (type == 1)
            return "warning";
        return "info";
    }

    /**
     * Equality compares only the code, so two findings with the same code but different values
     * count as duplicates in collections.
     */
    public boolean equals(Object object) {
        if (object == this)
            return true;
        if (object instanceof Diagnostic)
            return ((Diagnostic) object).code == code;
        return false;
    }

    public int hashCode() {
        return code;
    }

    public String formatMessage() {
        // Message keys are offset by 20000000, so code 17 looks up key 20000017; the value, when
        // present, is appended after a colon.
        return VerificationMessages.getMessage(20000000 + code) + (hasValue() ? ": " + value : "");
    }

    /**
     * Override toString method from Object class
     */
    public String toString() {
        // The value part is printed only when a value exists, so it never reads "value=null".
        return value != null ? "code=" + code + " msg=" + message + " value=" + value + " type=" + type + " ("
                + describeType() + ")" : "code=" + code + " msg=" + message + " type=" + type + " ("
                + describeType() + ")";
    }
}
