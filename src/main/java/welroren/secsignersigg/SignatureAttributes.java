package welroren.secsignersigg;

import java.util.Date;

/*
 * Attributes of a signature: text, label, index, count and timestamp.
 */
class SignatureAttributes implements Attributes {
  private static final long serialVersionUID = 100001L;

  private Integer index;
  private String text;
  private String label;
  private Integer count;
  protected Date timestamp;
  private boolean flag;
  
  /*
   * Constructor - initial value for text is the empty string
   */
  public SignatureAttributes() {
    text = new String("");
    flag = false;
  }

  public boolean isFlag() {
    return flag;
  }

  public void setFlag(boolean flag) {
    this.flag = flag;
  }

  /*
   * Index is part of the text field. It is extracted
   * when the text is set. This sets it to zero.
   */
  public void resetIndex() {
    index = new Integer(0);
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public Integer getCount() {
    return count;
  }

  public String getLabel() {
    return label;
  }

  /*
   * The text of the signature field.
   * Index is extracted from text.
   */
  public String getText() {
    return text;
  }

  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  public void setCount(Integer count) {
    this.count = count;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  /*
   * Sets the text. If the text contains "-x", where x is a number
   * ending at ">" or at the end of the text, x is taken as the index.
   */
  public void setText(String text) {
    // get index, if present, from text: search for -[digits]>
    int index;
    // Only the first '-' is used, e.g. "Sig-3>" sets index 3. Text with no '-', or a non-numeric
    // part, leaves the index unchanged. Null text throws.
    index = text.indexOf("-");
    if (index != -1) {
      int index1 = text.indexOf(">", (index + 1));
      if (index1 < 0) {
        index1 = text.length();
      }
      try {
        this.index = new Integer(Integer.parseInt(text.substring((index + 1), index1)));
      } catch (NumberFormatException e) {
        // do nothing if format is invalid
      }
    }
    this.text = text;
  }

}
