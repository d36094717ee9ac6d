/*
 * Points to an indirect object by object and generation number, written as "n g R" and resolved
 * through the document's object lookup.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

class PdfReference extends PdfObject2 {

  /**
   * Number of the referenced object, kept apart from the inherited id that copy passes to
   * setObjectId.
   */
  private int objectNumber;
  
  private int generationNumber;
  
  public PdfReference(PdfIndirectObject indirect) {
    this(indirect.getObjectNumber(), indirect.getGenerationNumber());
  }
  
  /**
   * Generation defaults to 0.
   */
  public PdfReference(int number) {
    this(number, 0);
  }
  
  public PdfReference(int number, int generation) {
    this.objectNumber = number;
    this.generationNumber = generation;
  }
  
  public PdfObject resolve(PdfSignatureWriter doc) throws ParseException {
    // The lookup uses only the object number; the generation is not checked, and a missing object
    // gives null.
    PdfIndirectObject indirect = doc.getObject(objectNumber);
    if (indirect != null) {
      return indirect.getValue();
    }
    return null;
  }
  
  public int getObjectNumber() {
    return objectNumber;
  }
  
  public int getGenerationNumber() {
    return generationNumber;
  }
  
  public void write(OutputStream stream) throws IOException {
    stream.write(new String(objectNumber + " " + generationNumber + " R").getBytes("UTF-8"));
  }
  
  public String toString() {
    return objectNumber + " " + generationNumber + " R";
  }
  
  public boolean equals(Object o) {
    if (o != null && o instanceof PdfReference) {
      // Only object numbers are compared, so 5 0 R equals 5 2 R.
      return (((PdfReference) o).objectNumber == this.objectNumber);
    }
    return false;
  }

  public Object copy() {
    PdfReference copy = new PdfReference(objectNumber, generationNumber);
    copy.setObjectId(super.objectNumber, super.generationNumber);
    return copy;
  }
}
