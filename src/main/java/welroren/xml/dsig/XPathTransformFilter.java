package welroren.xml.dsig;

import java.io.Serializable;

import welroren.xml.XmlNameSpaceDef;

/**
 * One filter of an XML-Signature XPath Filter 2.0 transform, given for an XML signature: the set
 * operation ("intersect", "subtract" or "union"), the XPath expression and the namespace prefixes
 * the expression uses.
 */
public class XPathTransformFilter implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Not checked against the three allowed operations; any string is stored.
   */
  private final String transformMethod;
  private final String xPathExpression;
  private final XmlNameSpaceDef[] nameSpacePrefixDefs;

  /**
   * @param transformMethod "intersect", "subtract" or "union"
   * @param xPathExpression the expression
   * @param nameSpacePrefixDefs the prefixes of the expression; may be null
   */
  public XPathTransformFilter(String transformMethod, String xPathExpression, XmlNameSpaceDef[] nameSpacePrefixDefs) {
    this.transformMethod = transformMethod;
    this.xPathExpression = xPathExpression;
    // The array is stored as given and the getter returns the same array, so changes to it by the
    // caller show through.
    this.nameSpacePrefixDefs = nameSpacePrefixDefs;
  }

  public String getTransformMethodString() {
    return transformMethod;
  }

  public String getXPathExpression() {
    return xPathExpression;
  }

  public XmlNameSpaceDef[] getNameSpacePrefixDefs() {
    return nameSpacePrefixDefs;
  }
}
