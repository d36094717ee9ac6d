package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 * A document that the viewer can show from its encoded form.
 */
interface AnnotationOwner {

    /**
     * @return the encoded document
     */
    byte[] toByteArray() throws ParseException, IOException;

    /**
     * @return the viewer mode of the document: 2 = PDF, 7 = image
     */
    int getDocumentType();
}
