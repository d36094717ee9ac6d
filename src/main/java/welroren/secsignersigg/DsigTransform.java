package welroren.secsignersigg;

import java.text.ParseException;

/**
 * A transform of an XML-DSig reference: it turns the node list of the
 * reference target into the nodes that are canonicalized and hashed.
 */
abstract class DsigTransform {

  static final String XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";
  static final String ENVELOPED = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
  static final String FILTER2 = "http://www.w3.org/2002/06/xmldsig-filter2";
  static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
  static final String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";

  /** The XML-DSig name space prefix of the signature. */
  protected String prefix;

  /** The Transform element, read or built. */
  protected Element element;

  protected DsigTransform (String prefix)  {
    this.prefix = prefix;
  }



  /**
   * Reads a Transform element by its Algorithm: an XPath, an XPath Filter 2.0,
   * an enveloped signature (the XPath form of it) or a canonicalization transform.
   */
  public static DsigTransform create (Element transformElem, String prefix) throws ParseException  {
    String alg = transformElem.getNamespaceUri("Algorithm");
    // No position in the input is known, so every ParseException here has offset 0.
    if (null == alg)  throw new ParseException ("Algorithm attribute missing in transform " + transformElem, 0);
    DsigTransform transform;
    if (alg.equals (XPATH))  {
      Element xPath = transformElem.getChild(null, "XPath");
      // A missing XPath child and an XPath child without text are both rejected.
      if (null == xPath || null == xPath.getText())  throw new ParseException ("No XPath found in transform " + transformElem, 0);
      transform = new XPathTransform (prefix, xPath.getText(), xPath);
    }  else if (alg.equals (ENVELOPED))  {
      // The enveloped form becomes an XPath transform whose here() node, used when its expression
      // is evaluated, is this Transform element.
      transform = new XPathTransform (prefix);
      ((XPathTransform) transform).here = transformElem;
    }  else if (alg.equals (FILTER2))  {
      Element[] xPaths = transformElem.findChildren(null, "XPath");
      if (null == xPaths)  throw new ParseException ("No XPath found in transform " + transformElem, 0);
      XPathFilter[] filters = new XPathFilter [xPaths.length];
      for (int i = 0; i < xPaths.length; i++)  {
        // The Filter attribute of each XPath element gives the kind of filter; the filters keep
        // document order.
        filters [i] = new XPathFilter (xPaths [i].getNamespaceUri("Filter"), xPaths [i].getText(), null);
        filters [i].element = xPaths [i];
      }
      transform = new XPathFilterTransform (filters, prefix);
    }  else if (alg.startsWith ("http://www.w3.org/") && alg.indexOf ("xml-exc-c14n") > 0)  {
      transform = new CanonicalizationTransform (false, prefix);
    }  else if (alg.startsWith ("http://www.w3.org/") && alg.indexOf ("xml-c14n") > 0)  {
      transform = new CanonicalizationTransform (true, prefix);
    }  else  {
      throw new ParseException ("Unsupported transform algorithm " + alg, 0);
    }
    // Keeping the read element makes toElement return it instead of building a new one.
    transform.element = transformElem;
    return transform;
  }



  /** Gets the algorithm URI of this transform. */
  public abstract String getName();

  /** Gets the kind: 0 XPath, 1 XPath Filter 2.0, 2 canonicalization. */
  public abstract int getType();

  /** Builds the Transform element of this transform. */
  protected abstract Element buildElement() throws ParseException;

  /** Applies this transform to the node list of a reference. */
  public abstract NodeSet transform (DocumentRootContext root, NodeSet nodes, VariableContext context) throws ParseException;



  /** Gets the Transform element, read or built once. */
  public Element toElement() throws ParseException  {
    // Built at most once; changes made to the transform after the first call are not reflected in
    // the element.
    if (null == element)  element = buildElement();
    return element;
  }



  /** A Transform element of the given algorithm. */
  protected Element newTransformElement()  {
    Element transform = new Element (prefix, "Transform");
    transform.setAttribute("Algorithm", getName());
    return transform;
  }



  /** Evaluates an expression with the given context node and here() node. */
  static Value evaluate (Argument expression, Node node, Node here, VariableContext context) throws ParseException  {
    // A null context becomes an empty VariableContext; the context node is evaluated as position 1
    // of a list of size 1.
    return expression.evaluate(new ExpressionContext (node, 1, 1, here, null == context ? new VariableContext() : context));
  }
}
