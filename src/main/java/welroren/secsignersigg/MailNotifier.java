package welroren.secsignersigg;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * What a sign unit reports to and reads from its owner: messages for the operator, the settings,
 * and the annotation data for PDF signatures.
 */
interface MailNotifier {

    /** Passes a message for the operator on. */
    void sendMessage(String message);

    /**
     * Returns the settings the sign unit works with, taken from its owner.
     */
    OcspSettings getSettings();

    /** @return the annotation data for PDF signatures, or null */
    PDFAnnotationDataItem getMetadata();
}
