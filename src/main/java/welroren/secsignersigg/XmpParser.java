/*
 * Prepares an XMP packet string for the XML parser: it keeps only the text between the opening and
 * closing xpacket instructions, strips the remaining processing instructions, prepends a UTF-8 XML
 * declaration and parses the result as UTF-8 bytes.
 */
package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * This class is used to parse XMP objects of PDF documents.
 */
class XmpParser extends XmlParser {


  public XmpParser()  {
  }



  public static Element parseXmp (String xmp) throws ParseException  {
    int start = 0;
    int end = 0;
    start = xmp.indexOf("<?xpacket");
    if (0 <= start)  {
      end = xmp.indexOf("?>", start);
      if (0 > end)  throw new ParseException ("End of XMP version tag not found", 0);
    }

    // SKIP FIRST <?xpacket beg= ?> TAG AND LAST <?xpacket end= ?> TAG
    start = xmp.indexOf("?>");
    end = xmp.lastIndexOf("<?xpacket");
    // The body starts after the first "?>" and ends before the last "<?xpacket"; unless both are
    // found in that order, the whole string is kept.
    if (start > -1 && end >= start + 2)  xmp = xmp.substring (start + 2, end);


    // CUT OUT PROCESSING INSTRUCTIONS
    start = 0;
    while (-1 < (start = xmp.indexOf("<?")))  {
      end = xmp.indexOf("?>", start);
      if (end > -1 && end > start)  {
        xmp = xmp.substring(0, start) + xmp.substring(end + 2);
      }  else  {
        break;
      }
    }


    String eol = System.getProperty("line.separator");
    // The declared UTF-8 matches the bytes passed below, so the parser does no second decode.
    xmp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + eol + xmp.trim();
    try {
      return parse (xmp.getBytes("UTF-8"));
    }  catch (UnsupportedEncodingException ex)  {
      throw new ParseException ("Cannot decode XMP, because UTF-8 is unknown: " + ex, 0);
    }
  }

}
