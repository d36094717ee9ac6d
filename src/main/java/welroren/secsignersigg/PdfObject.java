/*
 * Base of PDF objects: each carries an object and generation number, both 0 until set, and
 * subclasses supply writing and copying.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

abstract class PdfObject {

  protected int objectNumber = 0;
  
  protected int generationNumber = 0;
  
  public PdfObject() {
  }
  
  public abstract void write(OutputStream stream) throws IOException;
  
  public abstract Object copy();
  
  public int getObjectNumber() {
    return objectNumber;
  }
  
  public int getGenerationNumber() {
    return generationNumber;
  }
  
}
