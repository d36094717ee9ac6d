package welroren.secsignersigg;

import java.text.ParseException;

/**
 * This class represents an XML text node.
 * A text node is a node that is not an element, but is enclosed
 * within an element's start and end tag. A <i>mixed content model element</i>
 * can contain child elements interspersed with unelementized text.
 */
class XmlTextNode extends Node {

  private String text;



  /**
   * Construct a new text node with the specified text.
   */
  public XmlTextNode (String text)  {
    // The text is stored as given and treated as already escaped.
    this (text, false);
  }



  /**
   * Construct a new text node with the specified text, which is escaped first
   * if <code>unescaped</code> is <code>true</code>.
   */
  public XmlTextNode (String text, boolean unescaped)  {
    this.text = unescaped ? StringUtil.escapeXmlUnicode(text) : text;
    if (null == text)  throw new NullPointerException ("Text of XmlTextNode is null.");
  }



  /**
   * Gets the text of this text node.
   */
  public String getPrefix()  {
    return text;
  }



  /**
   * Gets the canonical text of this node. This is the trimmed text with
   * XML escapes resolved, e.g. turning all &amp;lt; into
   * a real "lower than" character ('<').
   * @return The canonical text.
   */
  public String getCanonicalText()  {
    // Null only after detach().
    if (null == text)  return null;
    return StringUtil.unescapeXml (text.trim());
  }




  /**
   * Returns a new, empty node set object.
   */
  @Override
  public NodeSet getChildren()  {
    return new NodeSet();
  }




  /**
   * Returns a new, empty node set object.
   */
  @Override
  public NodeSet getAttributeNodes()  {
    return new NodeSet();
  }





  public String getTextAt (int inheritedSignLevel) throws ParseException  {
    return text;
  }



  /**
   * Clones this XML text node.
   */
  @Override
  public Object clone()  {
    // Copies the stored, already escaped text without escaping it again.
    return new XmlTextNode (this.text);
  }



  /**
   * Returns the text of this XML text node.
   */
  @Override
  public String toString()  {
    return getPrefix();
  }



  @Override
  public void detach()  {
    super.detach();
    // After detach, getPrefix and toString return null.
    text = null;
  }



}
