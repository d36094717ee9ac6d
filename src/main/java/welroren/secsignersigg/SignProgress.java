package welroren.secsignersigg;

/**
 * Shows the progress of a sign unit signing a series of documents.
 */
interface SignProgress {

    /** The sign unit starts signing. */
    void attach(CardInfo signUnit);

    /** @param signedCount the number of documents signed so far */
    void setProgress(int signedCount);

    /** Called once the PIN was accepted and the first signature made. */
    void setSigned(boolean signed);
}
