/*
 * Represents the PDF null object, written as the token null.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

class PdfNull extends PdfObject2 {

  public PdfNull() {
  }

  public void write(OutputStream stream) throws IOException {
    stream.write("null".getBytes("UTF-8"));
  }
  
  public Object copy() {
    // The copy keeps this object's number and generation.
    PdfNull copy = new PdfNull();
    copy.setObjectId(objectNumber, generationNumber);
    return copy;
  }
}
