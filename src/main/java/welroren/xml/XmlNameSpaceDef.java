package welroren.xml;

import java.io.Serializable;

/**
 * A namespace prefix and its URI, as used in an XPath expression.
 */
public class XmlNameSpaceDef implements Serializable {

  /**
   * Kept fixed so that serialized instances still read back after the class changes.
   */
  private static final long serialVersionUID = 1L;

  private final String prefix;
  private final String uri;

  /**
   * Neither value is checked; null is stored as given.
   */
  public XmlNameSpaceDef(String prefix, String uri) {
    this.prefix = prefix;
    this.uri = uri;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getUri() {
    return uri;
  }
}
