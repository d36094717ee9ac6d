package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The XML-Signature XPath Filter 2.0 transform. Each expression is evaluated
 * with the document root as context node and its XPath element as here(); the
 * nodes selected and their descendants then intersect, subtract from or unite
 * with the result so far, which starts as the whole input.
 */
class XPathFilterTransform extends DsigTransform {

  private XPathFilter[] filters;



  public XPathFilterTransform (XPathFilter[] filters, String prefix)  {
    super (prefix);
    this.filters = filters;
  }



  @Override
  public String getName()  {
    return FILTER2;
  }



  @Override
  public int getType()  {
    return 1;
  }



  @Override
  protected Element buildElement()  {
    Element transform = newTransformElement();
    for (int i = 0; i < filters.length; i++)  {
      transform.addChild (filters [i].toElement());
    }
    return transform;
  }



  @Override
  public NodeSet transform (DocumentRootContext root, NodeSet nodes, VariableContext context) throws ParseException  {
    // All true, because the result starts as the whole input.
    boolean[] keep = new boolean [nodes.size()];
    java.util.Arrays.fill (keep, true);
    for (int f = 0; f < filters.length; f++)  {
      String op = filters [f].filter;
      // An unknown operation fails before its expression is evaluated.
      if (!"intersect".equals(op) && !"subtract".equals(op) && !"union".equals(op))
        throw new ParseException ("Unknown XPath filter " + op, 0);
      // here() of each expression is its own XPath element, from toElement.
      Value value = evaluate (XPathEvaluator.parse(filters [f].xPath), root, filters [f].toElement(), context);
      if (!(value instanceof NodeSet))  throw new ParseException ("XPath filter " + filters [f].xPath + " selects no node set.", 0);
      NodeSet selected = (NodeSet) value;
      NodeSet subtrees = new NodeSet();
      for (int i = 0; i < selected.size(); i++)  {
        Node node = selected.get(i);
        // A selected attribute adds nothing by itself.
        if (node instanceof Attribute)  continue;
        // The document root itself is not added, only its descendants.
        if (!(node instanceof DocumentRootContext))  subtrees.add (node);
        subtrees.addAll (node.getDescendants());
      }
      for (int i = 0; i < keep.length; i++)  {
        boolean in = subtrees.contains(nodes.get(i));
        // Intersect and subtract can only clear a flag, and union can only set one. Example: input
        // {a,b,c}, intersect {a,b} gives {a,b}, subtract {b} gives {a}, union {c} gives {a,c}.
        if ("intersect".equals(op))  keep [i] &= in;
        else if ("subtract".equals(op))  keep [i] &= !in;
        else  keep [i] |= in;
      }
    }
    NodeSet result = new NodeSet();
    // The output keeps the order of the input.
    for (int i = 0; i < keep.length; i++)  {
      if (keep [i])  result.add (nodes.get(i));
    }
    return result;
  }
}
