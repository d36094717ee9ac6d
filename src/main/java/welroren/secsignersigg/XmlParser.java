/*
 * Turns XML bytes or a string into an Element tree in one forward character scan. Bytes are
 * decoded with the given or default character set; if the XML declaration names a different one,
 * parseDocument decodes the original bytes again and starts over. Open elements sit on a stack,
 * and text, CDATA and child elements attach to its top. The scan stops when the root's end tag
 * empties the stack.
 */
package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * This class provides the low level methods to parse XML data into
 * an internal representation as XmlNodes. Namespace declarations are only
 * collected, they are neither verified nor applied.
 */
class XmlParser {

  public XmlParser()  {
  }



  /**
   * With checkSpecifiedEncoding false, the first decoding is kept even when the declaration names
   * another character set.
   */
  public static Element parse (byte [] xml, String encoding, boolean checkSpecifiedEncoding) throws ParseException  {
    if (xml == null)  {
      throw new ParseException ("Cannot decode XML, because XML data is null.", 0);
    }
    if (encoding == null)  encoding = "UTF-8";

    String xmlString = StringUtil.decodeBytes(xml, encoding);

    return parseDocument (xmlString, xml, encoding, checkSpecifiedEncoding);
  }



  public static Element parse (byte [] xml, String encoding) throws ParseException  {
    if (xml == null)  {
      throw new ParseException ("Cannot decode XML, because XML data is null.", 0);
    }
    if (encoding == null)  encoding = "UTF-8";

    String xmlString = StringUtil.decodeBytes(xml, encoding);

    return parseDocument (xmlString, xml, encoding, true);
  }






  public static Element parse (byte [] xml) throws ParseException  {
    return parse (xml, "UTF-8");
  }







  /**
   * xmlBytes may be null only when the string was decoded with the character set its declaration
   * names; otherwise parsing throws.
   */
  public static Element parseDocument (String xml, byte [] xmlBytes, String encoding, boolean checkSpecifiedEncoding) throws ParseException {
    Log.debug("Start parsing xml document.");
    long startTime = System.currentTimeMillis();

    // Without a declaration the expected set stays UTF-8; a declaration lacking an encoding
    // attribute makes this null, which skips the check.
    String xmlEncoding = "UTF-8";
    int start = 0;
    int end = 0;
    start = xml.indexOf("<?xml");
    if (0 <= start)  {
      end = xml.indexOf("?>", start);
      if (0 > end)  throw new ParseException ("End of XML version tag not found", 0);
      // start + 2 skips "<?", giving tag text such as "xml version="1.0" encoding="UTF-8"", whose
      // name is xml.
      String xmlTag = xml.substring (start + 2, end);
      start = end + 2;
      XmlTag tag = new XmlTag(xmlTag);
      if (!tag.getName().equals("xml"))  throw new ParseException ("Invalid XML start line: " + xmlTag, 0);
      String version = tag.getAttributeValue("version");
      if (!"1.0".equals(version))  throw new ParseException ("Unsupported XML version: " + xmlTag, 0);
      xmlEncoding = tag.getAttributeValue("encoding");
    }

    if (checkSpecifiedEncoding && null != xmlEncoding)  {

      if (null == encoding)  {
        Log.warn ("Unknown which character set '" + encoding + "' was used to decode the XML document. Will decode it again if its encoding '" + xmlEncoding + "' is specified within the document.");
        // The placeholder never equals a declared name, so the bytes are always decoded again.
        encoding = "<unknown>";
      }

      if (!encoding.equalsIgnoreCase(xmlEncoding))  {
        if (null == xmlBytes)  throw new ParseException ("XML decoded with wrong character set (" + encoding + " instead of " + xmlEncoding + "), but original byte array is missing.", 0);
        encoding = xmlEncoding;
        try {
          xml = new String (xmlBytes, xmlEncoding);
          // The recursive call passes the declared set as encoding, so its own check matches and
          // it proceeds to the scan.
          return parseDocument (xml, xmlBytes, xmlEncoding, checkSpecifiedEncoding);
        }  catch (UnsupportedEncodingException ex)  {
          throw new ParseException ("Unknown XML encoding " + xmlEncoding + ": " + ex, 0);
        }
      }
    }

    Log.debug("Check xml document encoding done in " + (System.currentTimeMillis() - startTime) + "ms.");
    long parseStartTime = System.currentTimeMillis();

    int xmlLength = xml.length();
    boolean inText = false;
    int elementStartPos = 0;
    int elementEndPos = 0;
    int textStart = 0;
    String tagS = null;
    String nameS = null;
    Element tag = null;
    Element parentTag = null;
    Element parentParentTag = null;
    Element rootTag = null;
    StringBuffer cdataBuffer = new StringBuffer();
    ElementStack tagStack = new ElementStack();

    int tagCount = 0;
    int textCount = 0;
    // end starts at the declaration's "?>" or at 0; characters outside every element are skipped
    // because text is only collected while the stack holds an element.
    while (end < xmlLength)  {
      start = end;
      if (xml.charAt (end++) != '<')  {
        if (!inText && tagStack.size() > 0)  {
          inText = true;
          textStart = end - 1;
        }
      }  else  {


        char ch = xml.charAt(end++);
        if (ch == '/')  {
          // END TAG
          if (inText)  {
            inText = false;
            String textS;
            StringBuffer sb = new StringBuffer (end + 2 - textStart);
            // end - 2 is the '<' that ended the text, so the copy stops just before it; for
            // "a\r\nb<" CR LF becomes one LF, giving "a\nb", while entity escapes stay as written.
            for (int i = textStart; i < end - 2; i++)  {
              char textCh = xml.charAt (i);
              if (textCh == '\r')  {
                sb.append ('\n');
                if (xml.charAt (i + 1) == '\n')  i++; // CR LF counts as one line break
              }  else  {
                sb.append (textCh);
              }
            }
            textS = sb.toString();

            XmlTextNode textNode = new XmlTextNode (textS);
            tagStack.peek().addNode (textNode, false);
            textCount++;
          }

          // start + 2 is just past "</"; the tag name is not compared, and the top of the stack is
          // simply closed.
          end = start + 2;
          while (xml.charAt (end++) != '>')  {
          }
          tag = tagStack.pop();
          // An empty stack means the root is closed; input after it is ignored.
          if (tagStack.size() == 0)  {
            // WE HAVE PROCESSED THE END OF THE LAST START TAG
            rootTag = tag;
            break;
          }
        } else {
          // START TAG

          if (inText)  {
            inText = false;
            String textS;
            StringBuffer sb = new StringBuffer (end + 2 - textStart);
            for (int i = textStart; i < end - 2; i++)  {
              char textCh = xml.charAt (i);
              if (textCh == '\r')  {
                sb.append ('\n');
                if (xml.charAt (i + 1) == '\n')  i++; // CR LF counts as one line break
              }  else  {
                sb.append (textCh);
              }
            }
            textS = sb.toString();

            XmlTextNode textNode = new XmlTextNode (textS);
            tagStack.peek().addNode (textNode, false);
            textCount++;
          }
          // start now indexes the character after '<', so tagS excludes both brackets, e.g. "br/"
          // for a self-closing tag.
          start = end - 1;
          while (xml.charAt (end++) != '>')  {
          }

          if (ch == '?')  {
            // PROCESSING INSTRUCTION, e.g. <?php ?>
            continue;
          }
          if (ch == '!')  {
            // COMMENTS, CDATA, DOCTYPE
            String declaration = xml.substring (start - 1, end);
            // The first '>' may lie inside the section: for "<![CDATA[a>b]]>" the cut ends at
            // "<![CDATA[a>", so "]]>" is searched from there and end moves past it.
            if (declaration.startsWith("<![CDATA["))  {
              if (!declaration.endsWith("]]>"))  {
                end = xml.indexOf ("]]>", end);
                declaration = xml.substring (start - 1, end + 3);
                end = end + 3;
              }
              // 9 strips "<![CDATA[" and 3 strips "]]>", leaving "a>b" in the example.
              String cdata = declaration.substring (9, declaration.length() - 3);
              XmlTextNode cdataNode = new CDataNode (cdata);
              tag = tagStack.peek();
              tag.addNode (cdataNode, false);
            }

            continue;

          }

          tagS = xml.substring (start, end - 1);
          XmlTag xmlTag = new XmlTag (tagS);

          tag = new Element(xmlTag);

          if (tagStack.size() > 0)  {
            parentTag = tagStack.peek();
            parentTag.addChild (tag, false);
          }

          // Self-closing elements are attached but not pushed, as no end tag will pop them.
          if (!xmlTag.isEmpty() && !xmlTag.isProcessingInstruction())  {
            tagStack.push (tag);
            tagCount++;
          }
        }
      }
    }
    tagStack.clear();
    tag = null;
    parentTag = null;
    parentParentTag = null;


    Log.debug("Parsed " + tagCount + " elements and " + textCount + " text nodes in xml document.");
    Log.debug("Parsing xml document done in " + (System.currentTimeMillis() - parseStartTime) + "ms.");

    // Input ending before the root's end tag leaves rootTag null and throws here.
    if (rootTag == null)  {
      throw new ParseException ("Root element could not be found in xml document.", 0);
    }

    // Gives the tree a document node above the root; DocumentRootContext reports the root as its
    // only child.
    rootTag.setParent (new DocumentRootContext (rootTag));
    return rootTag;
  }



}
