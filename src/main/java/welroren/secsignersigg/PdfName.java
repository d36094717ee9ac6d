/*
 * Wraps a PDF name. The constructor requires a leading slash and strips it, and write puts the
 * slash back. Equality and hashing work on the bare name, so a PdfName matches a plain String key.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

class PdfName extends PdfObject2 {
 
  private String name;
  
  
  public PdfName(String name) throws ParseException {
    if (name == null) {
      throw new ParseException("Name must not be null", 0);
    } else if (! name.startsWith("/")) {
      throw new ParseException("Name \"" + name + "\" does not start with /", 0);
    }
    // Stores the name without the slash, e.g. "/Type" becomes "Type".
    this.name = name.substring(1);

  }

  public String getName() {
    return name;
  }
  
  public boolean hasPrefix(String prefix) {
    if (name == null) {
      return false;
    } else {
      return name.startsWith(prefix);
    }
  }
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (name == null) {
      return false;
    } else if (other instanceof String) {
      return name.equals((String) other);
    } else if (other instanceof PdfName) {
      return name.equals(((PdfName) other).getName());
    } else {
      return false;
    }
  }
  
  @Override
  public int hashCode() {
    return name == null ? 0 : name.hashCode();
  }
  
  @Override
  public String toString() {
    return this.getName();
  }
  
  public void write(OutputStream stream) throws IOException {
    stream.write(("/" + this.name).getBytes("UTF-8"));
  }

  public Object copy() {
    PdfName copy = null;
    
    try {
      // Adds the slash back so the constructor accepts the stored name; the copy keeps this
      // object's id.
      copy = new PdfName("/" + name);
    } catch (ParseException e) {
      return null;
    }
    copy.setObjectId(objectNumber, generationNumber);
    return copy;
  }
}
