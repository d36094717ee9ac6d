/*
 * Stands as the document node above a parsed root element: it has no attributes, reports the root
 * as its only child, and hands namespace lookup and XML serialization to that root.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.TreeMap;

class DocumentRootContext extends ElementBase  {

  private Element root;

  public DocumentRootContext (Element root)  {
    this.root = root;
  }

  @Override
  public NodeSet getAttributeNodes()  {
    return new NodeSet();
  }

  @Override
  public NodeSet getChildren()  {
    NodeSet nodeSet = new NodeSet();
    nodeSet.add ((Node) root);
    return nodeSet;
  }

  @Override
  public String lookupNamespace (String name)  {
    return root.lookupNamespace(name);
  }

  @Override
  public TreeMap getNamespaces()  {
    return null;
  }


  @Override
  public String toXmlString() throws ParseException  {
    return root.toXmlString();
  }

}
