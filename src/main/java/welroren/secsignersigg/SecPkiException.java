package welroren.secsignersigg;

/**
 * Error of the signing engine. It carries a status code (the codes of
 * welroren.secpki.types.SecPKIStatus, -1 if none is given) and, for a wrong PIN,
 * the number of remaining tries.
 */
public class SecPkiException extends Exception {

    /** Status code, -1 if no code is set. */
    private int status = -1;

    /** Extra value, e.g. the remaining PIN tries; null if not set. */
    private Integer extra;

    /**
     * status stays -1 and extra null.
     */
    public SecPkiException(String message) {
        super(message);
    }

    public SecPkiException(int status, String message) {
        super(message);
        this.status = status;
    }

    /**
     * @param extra extra value, e.g. the remaining PIN tries
     */
    public SecPkiException(int status, String message, int extra) {
        // Boxing extra lets getExtra tell an unset value (null) from 0 remaining tries.
        this(status, message);
        this.extra = Integer.valueOf(extra);
    }

    /**
     * @return the status code, -1 if none is set
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return the extra value (remaining PIN tries), or null if not set
     */
    public Integer getExtra() {
        return extra;
    }
}
