package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One XPath of an XML-Signature XPath Filter 2.0 transform: the set operation
 * ("intersect", "subtract" or "union"), the expression and the name spaces of
 * its prefixes, which are declared on its XPath element.
 */
class XPathFilter {

  /**
   * This prefix names the XPath element and is declared on it.
   */
  static final String PREFIX = "dsig-xpath";

  String filter;
  String xPath;
  private HashMap namespaces;

  /** The XPath element, read or built; here() of the expression and the scope of its prefixes. */
  Element element;



  /**
   * @param nsPrefixMap prefixes of the expression mapped to their URIs, may be null
   */
  public XPathFilter (String filterType, String xpath, HashMap nsPrefixMap)  {
    this.filter = filterType;
    this.xPath = xpath;
    this.namespaces = nsPrefixMap;
  }



  /** Gets the XPath element of this filter, built once. */
  Element toElement()  {
    // The element is built once and the same instance is returned later, because here() and the
    // prefix scope refer to it. Later changes to filter or xPath are not reflected.
    if (null == element)  {
      element = new Element (PREFIX, "XPath");
      element.setAttributeValue(PREFIX, DsigTransform.FILTER2);
      if (null != namespaces)  {
        for (Iterator i = namespaces.entrySet().iterator(); i.hasNext();)  {
          Map.Entry entry = (Map.Entry) i.next();
          // Each prefix of the expression is declared on the element so it resolves within its
          // scope.
          element.setAttributeValue((String) entry.getKey(), (String) entry.getValue());
        }
      }
      element.setAttribute("Filter", filter);
      element.addNode (new XmlTextNode (xPath, true));
    }
    return element;
  }
}
