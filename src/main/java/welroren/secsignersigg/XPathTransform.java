package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The XPath transform of XML-DSig: it keeps each node of the input for which
 * the expression is true, with the node as context node and the XPath element
 * as here(). The default expression is that of an enveloped signature.
 */
class XPathTransform extends DsigTransform {

  private String expression;

  /** The node of here(): the XPath element, or the Transform element of an enveloped-signature transform. */
  Node here;

  private Argument compiled;



  /** An enveloped signature transform in its XPath form. */
  public XPathTransform (String prefix)  {
    // With no XPath element, here() falls back to the Signature element passed to
    // transformWithSignature.
    this (prefix, envelopedExpression(prefix), null);
  }



  XPathTransform (String prefix, String expression, Element xPath)  {
    super (prefix);
    this.expression = expression;
    this.here = xPath;
  }



  private static String envelopedExpression (String prefix)  {
    String signature = (null == prefix ? "" : prefix + ":") + "Signature";
    // A node is kept when the nearest Signature around here() is not among its own Signature
    // ancestors-or-self, i.e. when it lies outside that signature. For a node inside it, both
    // counts are equal and the node is dropped.
    return "count(ancestor-or-self::" + signature + " | here()/ancestor::" + signature + "[1]) > count(ancestor-or-self::" + signature + ")";
  }



  @Override
  public String getName()  {
    return XPATH;
  }



  @Override
  public int getType()  {
    return 0;
  }



  @Override
  protected Element buildElement() throws ParseException  {
    Element transform = newTransformElement();
    Element xPath = new Element (prefix, "XPath");
    xPath.addNode (new XmlTextNode (expression, true));
    transform.addChild (xPath);
    // From now on here() is this XPath element, once it is part of a document.
    here = xPath;
    return transform;
  }



  @Override
  public NodeSet transform (DocumentRootContext root, NodeSet nodes, VariableContext context) throws ParseException  {
    return transformWithSignature (root, null, nodes, context);
  }



  /**
   * Keeps the nodes for which the expression is true.
   * @param signature the Signature element, here() if this transform has no element in the document
   */
  public NodeSet transformWithSignature (DocumentRootContext root, Element signature, NodeSet nodes, VariableContext context) throws ParseException  {
    // The expression is compiled once and reused.
    if (null == compiled)  compiled = XPathEvaluator.parse(expression);
    // An element not attached to a document cannot serve as here(), so the Signature element is
    // used.
    Node hereNode = (null == here || null == here.getRoot()) ? signature : here;
    Argument program = compiled;
    // here() is then the Signature element itself, which is its own enclosing signature
    if (null != signature && hereNode == signature && expression.equals (envelopedExpression (prefix)))
      program = XPathEvaluator.parse(expression.replace ("here()/ancestor::", "here()/ancestor-or-self::"));
    NodeSet result = new NodeSet();
    for (int i = 0; i < nodes.size(); i++)  {
      Node node = nodes.get(i);
      // Each input node in turn is the context node.
      if (evaluate (program, node, hereNode, context).toBoolean().getValue())  result.add (node);
    }
    return result;
  }
}
