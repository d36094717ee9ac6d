/*
 * Wraps one boolean value that is written as the PDF keyword true or false; copy keeps the object
 * id.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The PDF boolean object.
 */
class PdfBoolean extends PdfObject2 {

    public boolean value;

    public PdfBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public void write(OutputStream stream) throws IOException {
        // PDF keywords are ASCII, so the UTF-8 bytes equal the keyword text.
        stream.write((value ? "true" : "false").getBytes("UTF-8"));
    }

    @Override
    public Object copy() {
        PdfBoolean copy = new PdfBoolean(value);
        copy.setObjectId(objectNumber, generationNumber);
        return copy;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
