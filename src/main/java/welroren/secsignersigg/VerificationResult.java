package welroren.secsignersigg;

import java.util.Vector;

/**
 * The result of one signature verification ({@link VerificationProcessor}).
 */
class VerificationResult {

    private final int status;

    private final Vector reports;

    private final Vector errors;

    /**
     * texts and values are paired by index.
     */
    private final Vector texts;

    private final Vector values;

    /**
     * @param status see {@link VerificationProcessor}
     * @param reports ValidationMessage entries of the verification report
     * @param errors error texts (String)
     * @param texts labels of the result entries shown in the details page (HTML)
     * @param values the entries themselves, by the index of texts
     */
    public VerificationResult(int status, Vector reports, Vector errors, Vector texts, Vector values) {
        // The vectors are kept as given, and the getters return them, so changes by a caller show
        // in this result and in every other holder.
        this.status = status;
        this.reports = reports;
        this.errors = errors;
        this.texts = texts;
        this.values = values;
    }

    public int getStatus() {
        return status;
    }

    public Vector getReports() {
        return reports;
    }

    public Vector getErrors() {
        return errors;
    }

    public Vector getTexts() {
        return texts;
    }

    public Vector getValues() {
        return values;
    }
}
