package welroren.secsignersigg;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class represents an XML start tag with its attributes and namespace
 * declarations, but does not contain any child elements.
 */
class XmlTag {

  private HashMap namespaces = new HashMap();
  private String prefix;
  private String name;
  private LinkedHashMap attributes = new LinkedHashMap();
  private Element parent;
  private boolean empty;
  private boolean processingInstruction;



  /**
   * Constructs an XmlTag with the specified namespace prefix and name.
   * @param parent The element this tag belongs to.
   * @param prefix The namespace prefix, which can be <code>null</code>
   * @param name The tag name. Cannot be <code>null</code>.
   * @param empty Whether the tag is a self-closing tag.
   */
  public XmlTag (Element parent, String prefix, String name, boolean empty)  {
    this.prefix = prefix;
    this.name = name;
    this.parent = parent;
    this.empty = empty;
  }



  /**
    * Parses an XML tag string. The format is as follows:<br>
    * prefix:name attribute="value" attribute2="value2" ...
    */
  public XmlTag (String tag) throws ParseException  {
    // "/" must be the last character, and it is stripped before tokenizing.
    empty = tag.endsWith("/");
    if (empty) tag = tag.substring (0, tag.length() - 1);
    processingInstruction = tag.startsWith("?");
    if (processingInstruction)  {
      // For ?xml version="1.0"? both question marks are removed, leaving the name "xml".
      if (!tag.endsWith("?"))  throw new ParseException ("processing instruction does not end with ? in tag '" + tag + "'.", 0);
      tag = tag.substring (1, tag.length() - 1);
    }

    XmlTokenizer st = new XmlTokenizer (new StringReader (tag));
    st.resetSyntax();
    st.eolIsSignificant (false);
    st.wordChars ('!', 65535);
    st.quoteChar ('"');
    st.quoteChar ('\'');
    st.whitespaceChars (0, 32);
    boolean firstRead = true;

    while (true)  {
      try  {
        st.nextToken();
      }  catch (IOException ex)  {
        Log.exception (ex);
        throw new ParseException ("XML tokenizer failed: " + ex.getMessage(), 0);
      }
      // END OF TAG STRING
      if (st.ttype == -1)  break;
      String key = st.sval;
      if (firstRead)  {
        firstRead = false;
        int colon = key.indexOf (':');
        // Only a colon after the first character splits prefix and name, so ":a" stays whole as
        // the name.
        if (colon > 0)  {
          prefix = key.substring (0, colon);
          name = key.substring (colon + 1);
        }  else  {
          name = key;
        }
      }  else  {
        String value;
        // The "=" may be joined to the key ("key=") or come as its own token ("key", "=").
        if (!key.endsWith("="))  {
          try  {
            st.nextToken();
          }  catch (IOException ex)  {
            Log.exception (ex);
            throw new ParseException ("XML tokenizer failed to read attr = " + ex.getMessage(), 0);
          }
          if (null == st.sval || !st.sval.equals("="))  {
            throw new ParseException ("No = found in attribute '" + key + "' in tag '" + tag + "'.", 0);
          }
        }  else  {
          key = key.substring (0, key.length() - 1);
        }
        try  {
          st.nextToken();
        }  catch (IOException ex)  {
          Log.exception (ex);
          throw new ParseException ("XML tokenizer failed to read attr value " + ex.getMessage(), 0);
        }
        value = st.sval;

        // Namespace declarations are kept apart from attributes. A bare xmlns is the default
        // namespace, stored under "".
        if (key.startsWith("xmlns:"))  {
          namespaces.put (key.substring (6), value);
        }  else if (key.equals("xmlns"))  {
          namespaces.put ("", value);
        }  else  {
          // A repeated attribute name replaces the value but keeps the position of its first
          // occurrence.
          attributes.put (key, new Attribute (this, key, value));
        }
      }
    }
  }
  private XmlTag()  {
  }



  /**
    * Sets the element this tag belongs to.
    */
  public void setParent (Element parent)  {
    this.parent = parent;
  }
  /**
    * Returns <code>true</code> if only a start tag was parsed. It is assumed
    * that this tag has no content and must not provide a closing tag.
    * This is usually indicated with the "/" character in the start tag.
    *
    * @return True if this tag is an self-closing tag, false otherwise.
    */
  public boolean isEmpty() {
    return empty;
  }






  /**
   * Set the properties whether this element is an empty element or not.
   * Empty elements do not have child nodes.
   * @param value <code>true</code> = empty element,
   *   <code>false</code> = non-empty element.
   */
  public void setEmpty (boolean value)  {
    empty = value;
  }



  /**
   * Returns true if this tag is a processing instruction, e.g. &lt;? ... ?&gt;
   */
  public boolean isProcessingInstruction()  {
    return processingInstruction;
  }



  /**
   * Gets the prefix of this element.
   * @return The XML namespace of this element's tag or <code>null</code>
   * if the tag has is in the default namespace.
   */
  public String getPrefix()  {
    return prefix;
  }



  /**
   * Gets the name of the element's tag without any namespace prefix.
   */
  public String getName()  {
    return name;
  }



  /**
   * Find the namespace URI of a namespace prefix by looking it up in the
   * surrounding element.
   * @return The namespace URI.
   */
  public String getNamespaceUri (String name) {
    // Delegates to the owning element, so this fails if no parent was set.
    return parent.lookupNamespace(name);
  }


  /**
   * Returns an iterator over all attribute names of this tag.
   */
  public Iterator getAttributeNames()  {
    return attributes.keySet().iterator();
  }



  /**
   * Returns an iterator over all attribute entries of this tag.
   */
  public Iterator getAttributeEntries()  {
    return attributes.entrySet().iterator();
  }



  /**
   * Gets an attribute of this tag.
   */
  public Attribute getAttribute (String name)  {
    return (Attribute) attributes.get(name);
  }



  /**
   * Sets an attribute on this tag.
   */
  public void setAttribute (String qualifiedAttributeName, String attributeValue)  {
    Attribute attr = new Attribute (this, qualifiedAttributeName, attributeValue);
    putAttribute(attr);
  }

  /**
   * Keyed by qualified name, so an existing attribute with the same name is replaced.
   */
  public void putAttribute (Attribute attribute)  {
    attributes.put(attribute.getQualifiedName(), attribute);
  }



  /**
   * Returns the namespace definitions of this XML tag.
   * Namespace definitions use the xmlns attribute on the tag.
   */
  public Map getNamespaceDeclarations()  {
    return namespaces;
  }



  /**
   * Adds a new name space definition for this XML element.
   * @param prefix The prefix to use for the name space without the ":" sign.
   *   "" stands for the default name space (without any prefix).
   * @param uri The URI of the name space to define.
   */
  public void putNamespace (String prefix, String uri)  {
    namespaces.put(prefix, uri);
  }



  /**
    * Gets a value of a tag attribute.
    * Returns the first attribute value which matches the specified
    * name of the attribute. Returns <code>null</code>, if the name does not
    * match. To check the prefix of the attribute, you need to call lookupNamespace()
    * on the parent Element and match its namespace against the URI of the prefix.
    *
    * @param attName The name of the attribute value to return without
    *     any namespace prefixes. Cannot be <code>null</code>.
    * @return The attribute value or <code>null</code> if the attribute
    *     with the specified name could not be found.
    */
  public String getAttributeValue (String attName) {
    // The map is keyed by the attribute name as written, prefix included.
    Attribute attribute = (Attribute) attributes.get(attName);
    if (null == attribute)  return null;
    return attribute.getValue(false);
  }



  /**
   * Gets the XML start tag string for this XML tag. This only contains the
   * start tag: &lt;ns:name att1="1" att2="2" ...&gt; but not the element
   * content (child elements of this element) and no end tag.
   * @param outerNamespaces The namespaces declared outside the XML document
   *   fragment to include.
   * @param namespaceMode Specifies the mode for the namespaces in the document
   *   fragment. Mode 1 writes the tag's own declarations and keeps the attribute
   *   order; all other modes sort the attributes and write the namespaces in scope,
   *   mode 3 only those whose prefixes are in the prefix list.
   * @param prefixList List of prefixes which must be included if namespaceMode is 3.
   * @param namespaces The map object to add all declared namespaces of this
   *   tag to. This map object will be cleared during this method call.
   * @return A string with the content of this tag's start tag.
   * @throws ParseException Thrown when a namesapce prefix declaration could not
   *   be found.
   */
  public String toStartTagString (Map outerNamespaces, Set prefixList, int namespaceMode, LinkedHashMap namespaces) throws ParseException {
    // Namespace declarations are written before the attributes.
    StringBuffer tagBuf = new StringBuffer ("<");
    if (prefix != null)  tagBuf.append (prefix + ":");
    tagBuf.append (name);

    String nsDecls = namespaceDeclarations(outerNamespaces, prefixList, namespaceMode, namespaces);
    if (nsDecls.length() > 0)  {
      tagBuf.append (" ");
      tagBuf.append (nsDecls);
    }

    // Every mode except 1 is canonical: attributes are sorted by Attribute's ordering and values
    // are written in canonical form. "/>" is never used, so an empty element needs an explicit
    // closing tag.
    boolean canonicalize = namespaceMode != 1;
    Collection attrEntries;
    if (canonicalize)  attrEntries = new TreeSet();
    else               attrEntries = new LinkedList();

    for (Iterator i = attributes.entrySet().iterator(); i.hasNext();)  {
      Map.Entry entry = (Map.Entry) i.next();
      attrEntries.add ((Attribute) entry.getValue());
    }

    for (Iterator i = attrEntries.iterator(); i.hasNext();)  {
      Attribute attrib = (Attribute) i.next();
      tagBuf.append (" " + attrib.getQualifiedName() + "=\"" + attrib.getValue (canonicalize) + "\"");
    }

    tagBuf.append (empty && !canonicalize ? "/>" : ">");
    return tagBuf.toString();
  }





  /**
   * Fills namespaces, cleared first, with the declarations to write and returns them as text. Mode
   * 1 uses this tag's own declarations. Other modes use all namespaces in scope on the owning
   * element, minus those that outerNamespaces already binds to the same URI. In mode 3, a null
   * prefixList filters nothing.
   */
  public String namespaceDeclarations (Map outerNamespaces, Set prefixList, int namespaceMode, LinkedHashMap namespaces) throws ParseException  {
    Map myNamespaces = parent.getNamespaces();
    StringBuffer nsDecls = new StringBuffer();
    namespaces.clear();

    if (namespaceMode == 1)  {
      namespaces.putAll (this.namespaces);
    }  else  {
      for (Iterator i = myNamespaces.entrySet().iterator(); i.hasNext();)  {
        Map.Entry entry = (Map.Entry) i.next();
        String key = (String) entry.getKey();
        // IN MODE 3 SKIP PREFIXES THAT ARE NOT IN THE PREFIX LIST
        if (namespaceMode == 3 && null != prefixList && !prefixList.contains(key))  continue;

        String value = (String) myNamespaces.get(key);
        if (null == value)  throw new ParseException ("Defined name space \"" + key + "\" does not have a value.", 0);
        if (null == outerNamespaces)  {
          namespaces.put (key, value);
        }  else  {
          String outerValue = (String) outerNamespaces.get(key);
          if (null == outerValue)  {
            namespaces.put (key, value);
          }  else  {
            if (!outerValue.equals (value))  namespaces.put (key, value);
          }
        }
      }
    }

    // Values always come from the in-scope map, so in mode 1 a declaration missing there throws.
    // The "" key writes xmlns="...". Example: {"ds" -> U} gives xmlns:ds="U".
    boolean first = true;
    for (Iterator i = namespaces.keySet().iterator(); i.hasNext();)  {
      String key = (String) i.next();
      String value = (String) myNamespaces.get(key);
      if (null == value)  throw new ParseException ("Name space " + key + " was used, but not declared for element name " + this.name, 0);
      if (!first)  nsDecls.append (' ');
      nsDecls.append ("xmlns");
      if (key.length() > 0)  nsDecls.append(":" + key);
      nsDecls.append ("=\"");
      nsDecls.append (value);
      nsDecls.append ("\"");
      first = false;
    }
    return nsDecls.toString();
  }



  public String getClosingTagString()  {
    String tagS = "</";
    String prefix = getPrefix();
    if (null != prefix)  tagS += prefix + ":";
    String name = getName();
    return tagS + name + ">";
  }





  /**
    * Gets the XML start tag of this XML tag.
    */
  @Override
  public String toString() {
    try  {
      // Mode 1 with no outer namespaces gives the tag as written, with its own declarations and
      // original attribute order.
      return toStartTagString(null, null, 1, new LinkedHashMap());
    }  catch (ParseException ex)  {
      return "Could not encode XML tag: " + ex;
    }
  }



  /**
   * Clones this XML tag.
   */
  @Override
  public Object clone()  {

    // Shallow copy: the parent is not set. The cloned map shares its Attribute objects, which
    // still refer to this tag.
    XmlTag other = new XmlTag();
    if (null != this.prefix)  other.prefix = new String (this.prefix);
    if (null != this.name)  other.name = new String (this.name);
    other.attributes = (LinkedHashMap) this.attributes.clone();
    other.empty = this.empty;
    if (null != this.namespaces)  other.namespaces = (HashMap) this.namespaces.clone();
    return other;
  }



}
