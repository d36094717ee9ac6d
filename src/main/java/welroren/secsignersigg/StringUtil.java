package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * String utility class.
 * <p>A few XML entities must always get escaped: {@code < & > " '}
 * <p>XML files should be encoded in UTF-8. Some German umlauts should always get escaped: äöü ÄÖÜß.
 * When values get retrieved these values should get unescaped.</p>
 */
class StringUtil {

  public StringUtil() {
  }

  /**
   * Escape some XML entities:  {@code < & > " '} plus German umlauts äöü ÄÖÜß.
   *
   * @param xml The text not yet escaped.
   * @return An escaped String with German umlauts and XML entities escaped.
   */
  public static String escapeXml(String xml) {
    // Each pass rescans the whole text, so cost grows with the number of mapped characters times
    // the length. Null input throws here, unlike escapeXmlChars.
    String ret = xml;
    // &amp; has to be the first one in order not to escape any other appearance of &
    ret = replaceChar(ret, '&', "&amp;");
    // The '&' pass must run first. If it ran later it would turn the '&' of "&lt;" produced here
    // into "&amp;lt;".
    ret = replaceChar(ret, '<', "&lt;");
    ret = replaceChar(ret, '>', "&gt;");
    ret = replaceChar(ret, '\"', "&quot;");
    ret = replaceChar(ret, '\'', "&apos;");
    // German umlauts and Eszett
    ret = replaceChar(ret, '\u00E4', "&auml;"); // a with components, diaeresis
    ret = replaceChar(ret, '\u00F6', "&ouml;"); // o with components, diaeresis
    ret = replaceChar(ret, '\u00FC', "&uuml;"); // u with components, diaeresis
    ret = replaceChar(ret, '\u00C4', "&Auml;"); // A with components, diaeresis
    ret = replaceChar(ret, '\u00D6', "&Ouml;"); // O with components, diaeresis
    ret = replaceChar(ret, '\u00DC', "&Uuml;"); // U with components, diaeresis
    ret = replaceChar(ret, '\u00DF', "&szlig;"); // Eszett
    // carriage return
    ret = replaceChar(ret, '\r', "&#xD;");
    return ret;
  }

  /**
   * Escape some XML entities:  {@code < & > " '} plus any special XML character with ascii code greater than 0x7D.
   *
   * @param xml The Unicode text not yet escaped.
   * @return An escaped String.
   */
  public static String escapeXmlUnicode(String xml) {
    return escapeXmlChars(xml, true);
  }

  /**
   * Escape some XML entities.
   * See {@link #escapeXmlUnicode escapeXmlUnicode}.
   *
   * @param xml          The text not yet escaped.
   * @param escapeUnicode If <code>true</code> characters greater than '}' are written as numeric character references.
   * @return An escaped String.
   */
  public static String escapeXmlChars(String xml, boolean escapeUnicode) {
    // Null passes through unchanged. All other input is escaped in a single pass, so the order of
    // the branches does not matter here.
    String ret = xml;
    if (null!=ret) {
      // quote dangerous special characters <, >, &, ', "
      // escape other Unicode characters
      final int MAX_CHAR_TO_NOT_ESCAPE = '}';
      int len = ret.length();
      StringBuffer buf = new StringBuffer(len);
      for (int i = 0; i < len; i++) {
        char ch = ret.charAt(i);
        if (ch == '&') {
          buf.append("&amp;");
        } else if (ch == '"') {
          buf.append("&quot;");
        } else if (ch == '\'') {
          buf.append("&apos;");
        } else if (ch == '<') {
          buf.append("&lt;");
        } else if (ch == '>') {
          buf.append("&gt;");
        } else if (ch > MAX_CHAR_TO_NOT_ESCAPE && escapeUnicode) {
          buf.append("&#");
          // The decimal value of one UTF-16 unit is written. A supplementary character therefore
          // becomes two references for its surrogates, e.g. "&#55357;&#56832;".
          buf.append((int) ch);
          buf.append(";");
        } else {
          buf.append(ch);
        }
      }
      ret = buf.toString();
    }
    return ret;
  }

  /**
   * Unescape some XML entities:  {@code < & > " '} plus additional umlauts, Eszett and no-breaking space.
   *
   * @param xml The XML text not yet unescaped.
   * @return An unescaped String with German umlauts and XML entities unescaped.
   */
  public static String unescapeXml(String xml) {
    if (null==xml) {
      return null;
    }
    // A new map is built on every call. "nbsp" maps to a plain space, so non-breaking spaces are
    // not preserved.
    HashMap xmlTagMap = new HashMap();
    xmlTagMap.put("amp", "&");
    xmlTagMap.put("lt", "<");
    xmlTagMap.put("gt", ">");
    xmlTagMap.put("quot", "\"");
    xmlTagMap.put("apos", "'");
    xmlTagMap.put("auml", "\u00E4");
    xmlTagMap.put("ouml", "\u00F6");
    xmlTagMap.put("uuml", "\u00FC");
    xmlTagMap.put("Auml", "\u00C4");
    xmlTagMap.put("Ouml", "\u00D6");
    xmlTagMap.put("Uuml", "\u00DC");
    xmlTagMap.put("szlig", "\u00DF");
    xmlTagMap.put("nbsp", " ");
    // The final true also makes numeric references such as "&#228;" or "&#xE4;" decode.
    return unescapeEntities(xml, '&', ';', xmlTagMap, true);
  }

  /**
   * Another version of {@link #unescapeXml unescapeXml} without treating
   * non-breaking space, umlauts and Eszett special.
   *
   * @param xml Xml String.
   * @return The unescaped String.
   */
  public static String unescapeXmlBasic(String xml) {
    if (null==xml) {
      return null;
    }
    HashMap xmlTagMap = new HashMap();
    xmlTagMap.put("amp", "&");
    xmlTagMap.put("lt", "<");
    xmlTagMap.put("gt", ">");
    xmlTagMap.put("quot", "\"");
    xmlTagMap.put("apos", "'");
    return unescapeEntities(xml, '&', ';', xmlTagMap, true);
  }

  /**
   * Replace German umlauts and Eszett by their entities.
   *
   * @param text with umlauts.
   * @return text with umlauts replaced by entities.
   */
  public static String encodeUmlauts(String text) {
    String ret = text;
    if (null != text) {
      // a with components, diaeresis
      ret = replace(ret, "\u00E4", "&auml;");
      // o with components, diaeresis
      ret = replace(ret, "\u00F6", "&ouml;");
      // u with components, diaeresis
      ret = replace(ret, "\u00FC", "&uuml;");
      // A with components, diaeresis
      ret = replace(ret, "\u00C4", "&Auml;");
      // O with components, diaeresis
      ret = replace(ret, "\u00D6", "&Ouml;");
      // U with components, diaeresis
      ret = replace(ret, "\u00DC", "&Uuml;");
      // Eszett
      ret = replace(ret, "\u00DF", "&szlig;");
    }
    return ret;
  }

  /**
   * Replace every occurrence of the search string with the replacement string.
   *
   * @param value   the value string which gets changed
   * @param search  the search string
   * @param replace the replacement string
   * @return the changed value string
   */
  public static String replace(String value, String search, String replace) {
    return replaceAllOccurrences(value, search, replace);
  }

  /**
   * Replace every occurrence of the search string with the replacement string.
   *
   * @param value   the value string which gets changed
   * @param search  the search string
   * @param replace the replacement string
   * @return the changed value string
   */
  public static String replaceAllOccurrences(String value, String search, String replace) {
    // Null value or null search throws. A null replacement returns an empty string rather than the
    // input.
    StringBuffer ret = new StringBuffer(value.length());
    if (replace!=null) {
      try {
        int index=0;
        char c;
        // An empty search string makes srcchr[0] throw. That exception is caught, logged, and
        // whatever was appended so far is returned.
        char[] srcchr = search.toCharArray();
        int srclen = search.length();
        boolean hit = false;
        for (int i=0; i<value.length(); i++) {
          c = value.charAt(i);
          // After a partial match fails, matching restarts one character after where that partial
          // match began. For example, with search "ab", the value "aab" yields "a" plus the
          // replacement.
          if (c==srcchr[index]) {
            index++;
            hit=true;
            if (index==srclen) {
              hit=false;
              index=0;
              ret.append(replace);
            }
          } else {
            if (hit) {
              // Only the first character of the failed partial match is written back; the
              // characters after it are scanned again.
              ret.append(srcchr[0]);
              i -= index;
              hit=false;
              index=0;
            } else {
              ret.append(c);
            }
          }
        }
        if (hit) {
          ret.append(srcchr, 0, index);
        }
      } catch (Exception anyEx) {
        Log.debug(anyEx.toString());
      }
    }
    return ret.toString();
  }

  /**
   * Replace first occurrence of the search string with the replacement string.
   *
   * @param value   the value string which gets changed
   * @param search  the search string
   * @param replace the replacement string
   * @return the changed value string
   */
  public static String replaceFirst(String value, String search, String replace) {
    try {
      // Null inputs throw NullPointerException, which is caught and logged; the value is then
      // returned unchanged. A null replace is inserted as the text "null".
      int start = value.indexOf(search);
      if (-1 != start) {
        String tail = "";
        if (start+search.length()<value.length()) {
          tail = value.substring(start+search.length());
        }
        value = value.substring(0, start)+replace+tail;
      }
    } catch (Exception anyEx) {
      Log.debug(anyEx.toString());
    }
    return value;
  }

  /**
   * @param value String array
   * @return Copy of the input array.
   **/
  public static String[] cloneArray(String[] value) {
    if (null==value) {
      return null;
    }
    int len = value.length;
    String[] ret = new String[len];
    for (int i=0; i<len; i++) {
      ret[i] = value[i];
    }
    return ret;
  }

  /**
   * Split a String at the given delimiters.
   *
   * @param text The String which gets splitted
   * @param delimiters The delimiters where the String gets splitted.
   * @return An array of Strings without the delimiters.
   */
  public static String[] splitOnAny(String text, char[] delimiters) {
    // Adjacent delimiters and delimiters at either end yield empty strings. For example, "a,,b"
    // split on ',' gives ["a", "", "b"], and "" gives [""].
    ArrayList<String> elems = new ArrayList<String>();
    int startIndex = 0;
    for (int currentIndex = 0; currentIndex < text.length(); currentIndex++) {
      char c = text.charAt(currentIndex);
      for (int d = 0; d < delimiters.length; d++) {
        if (c==delimiters[d]) {
          String elem = text.substring(startIndex, currentIndex);
          elems.add(elem);
          startIndex = currentIndex+1;
          break;
        }
      }
    }
    // The remainder after the last delimiter is always added, so the result has at least one
    // element.
    elems.add(text.substring(startIndex, text.length()));
    return (String[]) elems.toArray(new String[elems.size()]);
  }

  /**
   * Decode the given URL-encoded string with the UTF-8 charset.
   *
   * @param urlString URL-encoded String or <code>null</code>.
   * @return Decoded parameter.
   */
  public static String urlDecode(String urlString) {
    String ret;
    try {
      ret = urlDecodeWithEncoding(urlString, "UTF-8");
    } catch (UnsupportedEncodingException haha) {
      // UTF-8 support is mandatory in every JVM, so this branch is treated as impossible.
      throw new IllegalStateException("JVM does not know UTF-8: "+haha.getMessage());
    }
    return ret;
  }

  /**
   * Decode a URL-encoded string ("+" and %xy sequences) with the given encoding.
   */
  public static String urlDecodeWithEncoding(String value, String enc)
      throws UnsupportedEncodingException {
    if (value==null) {
      return value;
    }

    boolean needToChange = false;
    int numChars = value.length();
    // The initial capacity is halved for long inputs, which assumes that escapes shrink the text.
    // StringBuffer grows if that assumption is wrong.
    StringBuffer sb = new StringBuffer(numChars>500 ? numChars/2 : numChars);
    int i = 0;

    char c;
    byte[] bytes = null;

    if (enc==null || enc.length()==0) {
      throw new UnsupportedEncodingException("StringUtil/URLDecoder: empty string encoding parameter");
    }

    while (i<numChars) {
      c = value.charAt(i);
      switch (c) {
        case '+':
          sb.append(' ');
          i++;
          needToChange = true;
          break;
        case '%':
      /*
        * Starting with this instance of %, process all
        * consecutive substrings of the form %xy. Each
        * substring %xy will yield a byte. Convert all
        * consecutive  bytes obtained this way to whatever
        * character(s) they represent in the provided
        * encoding.
        */

          try {

            // (numChars-i)/3 is an upper bound for the number
            // of remaining bytes
            if (bytes==null) {
              // Allocated once per call and reused for later '%' runs. Later runs start further
              // right and need fewer bytes, so the first allocation is large enough.
              bytes = new byte[(numChars-i)/3];
            }
            int pos = 0;

            // Consecutive "%xy" groups are collected before decoding, so that multi-byte
            // characters stay together. For example, "%C3%A4" yields two bytes that decode to 'ä'
            // in UTF-8.
            while (((i+2)<numChars) && (c=='%')) {
              // parseInt accepts a sign, so "%+1" or "%-1" are accepted here rather than rejected.
              bytes[pos++] = (byte) Integer.parseInt(value.substring(i+1, i+3), 16);
              i += 3;
              if (i<numChars) {
                c = value.charAt(i);
              }
            }

            // A trailing, incomplete byte encoding such as
            // "%x" will cause an exception to be thrown

            if ((i<numChars) && (c=='%')) {
              throw new IllegalArgumentException(
                  "URLDecoder: Incomplete trailing escape (%) pattern");
            }

            sb.append(new String(bytes, 0, pos, enc));
            needToChange = true;
          } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                "URLDecoder: Illegal hex characters in escape (%) pattern - "+e.getMessage());
          }
          break;
        default:
          sb.append(c);
          i++;
          break;
      }
    }
    // The original instance is returned when nothing was decoded, which saves a copy.
    return (needToChange ? sb.toString() : value);
  }

  /**
   * Replaces every occurrence of one char with rep in a single left-to-right pass, so a rep
   * containing match is not rescanned.
   */
  private static String replaceChar(String s, char match, String rep) {
    StringBuffer ret = new StringBuffer(s.length());
    int lastMatch = 0;
    int match2 = 0;
    while (true) {
      // Each search starts just after the previous match, which guarantees progress.
      match2 = s.indexOf(match, lastMatch);
      if (0>match2) {
        break;
      }
      ret.append(s.substring(lastMatch, match2));
      ret.append(rep);
      lastMatch = match2+1;
    }
    ret.append(s.substring(lastMatch));
    return ret.toString();
  }

  /**
   * Replaces each before...after span using map, with optional numeric references. An unknown or
   * unparseable name is kept verbatim and logged.
   */
  private static String unescapeEntities(String s, char before, char after, HashMap map, boolean replaceAllNumEpressions) {
    StringBuffer ret = new StringBuffer(s.length());
    int lastMatch = 0;
    int match1 = 0;
    int match2 = 0;
    while (true) {
      match1 = s.indexOf(before, lastMatch);
      if (0<=match1) {
        // The closing delimiter may lie far beyond the next '&'. For example, in "a & b &lt;", the
        // text " b &lt" is looked up as a single entity, fails, and is copied back literally.
        match2 = s.indexOf(after, match1);
      } else {
        match2 = -1;
      }
      if (0>match2) {
        break;
      }
      ret.append(s.substring(lastMatch, match1));
      String entity = s.substring(match1+1, match2);
      String replacement = null;
      if (replaceAllNumEpressions && entity.startsWith("#")) {
        entity = entity.substring(1);
        int base = 10;
        if (entity.toLowerCase().startsWith("x")) {
          base = 16;
          entity = entity.substring(1);
        }
        try {
          // Code points above 0xFFFF produce surrogate pairs; values outside the Unicode range are
          // truncated to 16 bits.
          int cp = Integer.parseInt(entity, base); // ASCII and Unicode
          replacement = Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : String.valueOf((char) cp);
        } catch (NumberFormatException numberFormatException) {
          Log.debug("illegal numeric entity: "+entity);
        }
      }
      if (null==replacement) {
        replacement = (String) map.get(entity);
      }
      if (null==replacement) {
        Log.debug("unknown entity: "+entity);
        // The span is rebuilt from its parts, so a failed lookup leaves the text unchanged. For a
        // numeric span, "#" and any "x" are lost because entity was shortened earlier.
        replacement = before+entity+after;
      }
      ret.append(replacement);
      // Scanning resumes after the ';', so a replacement is never reinterpreted. For example,
      // "&amp;lt;" becomes "&lt;", not "<".
      lastMatch = match2+1;
    }
    ret.append(s.substring(lastMatch));
    return ret.toString();
  }

  /**
   * Convert a String to UTF-8 encoded byte array.
   *
   * @param text The String to be encoded.
   * @return UTF-8 encoded byte array.
   */
  public static byte[] toUtf8Bytes(String text) {
    byte[] bytes;
    try {
      bytes = text.getBytes("UTF-8");
    } catch (UnsupportedEncodingException haha) {
      Log.log("JVM does not know UTF-8: "+haha.toString(), 50);
      // Three bytes per UTF-16 unit is the maximum produced below. For example, "aä€" needs 1+2+3
      // = 6 bytes.
      byte[] b = new byte[text.length()*3];
      byte[] e = new byte[3];
      int l = 0;
      for (int i = 0; i<text.length(); i++) {
        int ecl;
        char c = text.charAt(i);
        // The branches cover 1-byte (<0x80), 2-byte (<0x800) and 3-byte forms. Surrogates are
        // encoded one at a time, not combined into a 4-byte sequence.
        if ((((int) c)&0xffff)<(1<<7)) {
          ecl = 1;
          e[0] = (byte) (c&0xff);
        } else if ((((int) c)&0xffff)<(1<<11)) {
          ecl = 2;
          e[0] = (byte) (0xc0|(0x1f&(c>>6))); // codierung 110xxxxx
          e[1] = (byte) (0x80|(0x3f&c)); // codierung 10xxxxxx
        } else {
          ecl = 3;
          e[0] = (byte) (0xe0|(0xf&(c>>12))); // codierung 1110xxxx
          e[1] = (byte) (0x80|(0x3f&(c>>6))); // codierung 10xxxxxx
          e[2] = (byte) (0x80|(0x3f&c)); // codierung 10xxxxxx
        }
        System.arraycopy(e, 0, b, l, ecl);
        l += ecl;
      }
      bytes = new byte[l];
      System.arraycopy(b, 0, bytes, 0, l);
    }
    return bytes;
  }

  /**
   * Determine if binary data starts with the PDF signature.
   *
   * @param pdfData An arbitrary byte array.
   * @return {@code true} if byte array is a PDF file, {@code false} otherwise.
   */
  public static boolean isPdf(byte[] pdfData) {
    if (pdfData==null) {
      return false;
    }
    // Only the bytes "%PDF" are checked. The length test needs more than 4 bytes, so an exactly
    // 4-byte "%PDF" is rejected.
    if (pdfData.length>3 && pdfData[0]=='%' && pdfData[1]=='P'
        && pdfData[2]=='D' && pdfData[3]=='F') {
      return true;
    }
    return false;
  }

  /**
   * Determine if binary data is a TIFF byte data.
   *
   * @param tiffData An arbitrary byte array.
   * @return {@code true} if byte array is a TIFF data, {@code false} otherwise.
   */
  public static boolean isTiff(byte[] tiffData) {
    if (tiffData==null) {
      return false;
    }

    if (tiffData.length>3) {
      // Big-endian ("MM") and little-endian ("II") headers, each followed by 42 in the matching
      // byte order.
      if (tiffData[0]=='M' && tiffData[1]=='M'
          && tiffData[2]==0 && tiffData[3]==(byte) 42) {
        return true;
      }
      if (tiffData[0]=='I' && tiffData[1]=='I'
          && tiffData[2]==(byte) 42 && tiffData[3]==0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check if a byte array is a ZIP archive.
   *
   * @param zipData byte array which could be a ZIP archive.
   * @return {@code true} if byte array is a ZIP archive.
   */
  public static boolean isZip(byte[] zipData) {
    if (zipData==null) {
      return false;
    }
    // At least 5 bytes are required. "PK\3\4" is the local file header signature, so empty
    // archives, which start with a different signature, are not detected.
    if (zipData.length>4) {
      if (zipData[0]=='P' && zipData[1]=='K'
          && zipData[2]==(byte) 0x03 && zipData[3]==(byte) 0x04) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if a byte array contains a HTML or HTM file.
   * Searches for a header which contains the String "&lt;HTML"
   * (uppercase or lowercase) in the first 100 bytes.
   *
   * @param text An arbitrary byte array.
   * @param encoding May be <code>null</code>.
   * @return <code>true</code> if byte array contains a HTML file.
   */
  public static boolean isHtml(byte[] text, String encoding) {
    if (null==text) {
      return false;
    }
    // Only the first 100 bytes are decoded, so a document whose <html> tag lies further in is not
    // recognised.
    byte[] firstBytes = ByteUtil.prefix(text, 100);
    String htmlText = decodeBytes(firstBytes, encoding).trim().toUpperCase();
    return (htmlText.indexOf("<HTML")>-1 || htmlText.indexOf("<!DOCTYPE HTML")>-1);
  }

  /**
   * Checks if a byte array contains a XML file.
   *
   * @param xml  Xml file.
   * @param encoding May be <code>null</code>.
   * @return <code>true</code> if byte array contains a XML file.
   */
  public static boolean isXml(byte[] xml, String encoding) {
    if (xml==null) {
      return false;
    }
    if (xml.length>5) {
      // Only the first 20 bytes are inspected, so a leading BOM or whitespace still fits but a
      // long preceding comment would not.
      byte[] firstBytes = ByteUtil.prefix(xml, 20);
      String text = decodeBytes(firstBytes, encoding).toUpperCase();
      if (text.indexOf("<?XML")>=0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if a byte array contains an RTF file.
   *
   * @param rtf Rtf file.
   * @param encoding May be <code>null</code>.
   * @return <code>true</code> if byte array contains an RTF file.
   */
  public static boolean isRtf(byte[] rtf, String encoding) {
    if (null==rtf) {
      return false;
    }
    if (rtf.length>5) {
      byte[] firstBytes = ByteUtil.prefix(rtf, 20);
      String text = decodeBytes(firstBytes, encoding);
      // After toUpperCase then toLowerCase, "{\\RTF1" compares lowercase.
      text = text.toUpperCase().toLowerCase();
      if (text.startsWith("{\\rtf1")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Determine if the decoded text has no control characters other than
   * line separators and tabs. The last character is not checked.
   *
   * @param text An arbitrary byte array.
   * @param encoding May be <code>null</code>.
   * @return {@code true} if byte array is text without other control characters, {@code false} otherwise.
   */
  public static boolean isText(byte[] text, String encoding) {
    if (text==null) {
      return false;
    }
    String ts = decodeBytes(text, encoding);
    // The loop stops before the last character, so a trailing control character such as a NUL
    // terminator is tolerated. An empty array returns true.
    for (int i = 0; i<ts.length()-1; i++) {
      char c = ts.charAt(i);
      if (c<0x20 && c!='\n' && c!='\r' && c!='\t') {
        return false;
      }
    }
    return true;
  }

  /**
   * Decode a byte array.
   *
   * @param bytes    The bytes to be decoded.
   * @param encoding May be <code>null</code>.
   * @return The decoded String.
   */
  public static String decodeBytes(byte[] bytes, String encoding) {
    String ret = null;
    if (null!=encoding) {
      try {
        ret = new String(bytes, encoding);
      } catch (Exception stex) {
        Log.exception(stex);
      }
    }
    // Bytes FE/FF in both positions indicate a UTF-16 byte order mark. This test is used only when
    // no encoding was given or decoding failed.
    if (null==ret && bytes.length>2 && (bytes[0]&0xfe)==0xfe && (bytes[1]&0xfe)==0xfe) {
      // check for UTF-16 byte order marks FEFF or FFFE
      try {
        ret = new String(bytes, "UTF-16");
      } catch (Exception stex) {
        Log.exception(stex);
      }
    }
    if (null==ret) {
      // Falls back to the platform default charset, so results can differ between machines.
      ret = new String(bytes);
    }
    return ret;
  }

  /**
   * Check if a String matches a filter where an asterisk "*" is a wildcard for arbitrary many characters.
   *
   * @param string String which may match the filter.
   * @param filter The filter String which may comprise asterisks "*".
   * @param ignoreCase If <code>true</code> the matching ignores upper and lower case.
   * @return true if String matches the filter elements.
   */
  public static boolean matchesWildcard(String string, String filter, boolean ignoreCase) {
    if (ignoreCase) {
      string = string.toLowerCase();
      filter = filter.toLowerCase();
    }
    int index = 0;
    // Tokens must appear in order, and the match is not anchored. A filter "b*d" matches "abcde",
    // and an empty or all-"*" filter matches anything.
    for (StringTokenizer toks = new StringTokenizer(filter, "*"); toks.hasMoreTokens();) {
      String tok = toks.nextToken();
      index = string.indexOf(tok, index);
      if (index<0) {
        return false;
      }
      // Advancing only one character allows the next token to overlap the current match. For
      // example, "ab*bc" matches "abc".
      index++;
    }
    return true;
  }

  /**
   * Check if a String inclueds another String without wildcards, but possbily ignoring case.
   *
   * @param string String which may include the second String.
   * @param element The second String which should be included in the first.
   * @param caseSensitive If <code>false</code> the matching ignores upper and lower case.
   * @return true if the first String includes the second.
   */
  public static boolean contains(String string, String element, boolean caseSensitive) {
    // Null arguments throw NullPointerException.
    return caseSensitive ? (string.indexOf(element)<0) ? false : true : (string.toLowerCase().indexOf(element.toLowerCase())<0) ? false : true;
  }

  /**
   * Check if java version is larger or equal to the given version.
   *
   * @param javaVersion the one which should be checked.
   * @param minVersion the minimum version.
   * @return <code>true</code> if java version is larger or equal to the given version.
   */
  public static boolean isVersionAtLeast(String javaVersion, String minVersion) {
    if (null==minVersion) {
      // No minimum version set
      return true;
    }
    if (null==javaVersion) {
      Log.debug("Cannot get java.version");
      return false;
    }
    StringTokenizer toks1 = new StringTokenizer(javaVersion, ".");
    StringTokenizer toks2 = new StringTokenizer(minVersion, ".");
    while (toks2.hasMoreTokens()) {
      String tok2 = toks2.nextToken();
      if (!toks1.hasMoreTokens()) {
        return false;
      }
      String tok1 = toks1.nextToken();
      // Components made only of digits are compared as numbers, others as strings. Missing
      // trailing components in javaVersion return false.
      int compar = (tok1.matches("\\d+") && tok2.matches("\\d+"))
          ? new BigInteger(tok1).compareTo(new BigInteger(tok2))
          : tok1.compareTo(tok2);
      if (compar<0) {
        return false;
      } else if (compar>0) {
        // The first differing component decides. Equal prefixes keep looping.
        return true;
      }
    }
    return true;
  }

  /**
   * Retrieve the line separator of the environment.
   * This is "\n" (unix), "\r\n" (Windows), "\r" (Mac), ...
   *
   * @return line separator
   */
  public static String lineSeparator() {
    // The environment is consulted only when the system property is missing.
    String ret = System.getProperty("line.separator");
    if (null==ret) {
      String osName = System.getProperty("os.name");
      if (null!=osName) {
        if (osName.startsWith("Windows")) {
          ret = "\r\n";
        }
        if (osName.startsWith("Mac OS")) {
          ret = "\r";
        }
      }
      if (null==ret) {
        ret = "\n";
      }
    }
    return ret;
  }

  /**
   * Replace characters such that a it results in an ascii name.
   *
   * @param input The original String.
   * @return The converted String.
   */
  public static String toAsciiName(String input) {
    String ret = input;
    if (null != input) {
      // Extract characters which can be used in the file name.
      int len = input.length();
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < len; i++) {
        char c = input.charAt(i);
        if ((c>='0' && c<='9')
            || (c>='A' && c<='Z')
            || (c>='a' && c<='z')) {
          // Only ASCII letters and digits are kept. German umlauts and 'ß' are transliterated, and
          // every other character, including '.', is dropped.
          buf = buf.append(c);
        } else {
          if (c=='\u00E4') {
            buf.append("ae");
          } else if (c=='\u00F6') {
            buf.append("oe");
          } else if (c=='\u00FC') {
            buf.append("ue");
          } else if (c=='\u00C4') {
            buf.append("Ae");
          } else if (c=='\u00D6') {
            buf.append("Oe");
          } else if (c=='\u00DC') {
            buf.append("Ue");
          } else if (c=='\u00DF') {
            buf.append("ss");
          }
        }
      }
      ret = buf.toString();
    }
    return ret;
  }

  /**
   * Find last occurrence of dot and replace the String behind that dot.
   *
   * @param name An arbitrary String.
   * @param suffix The new suffix String.
   * @return Name with replaced suffix.
   */
  public static String replaceExtension(String name, String suffix) {
    String ret = name;
    if (null!=name && null!=suffix) {
      // Any dot counts, including one inside a directory name such as "dir.x/file".
      int dotIndex = name.lastIndexOf(".");
      if (dotIndex<0) {
        // A missing leading dot is added to the suffix, so "a.txt" with "pdf" becomes "a.pdf".
        ret = name+(suffix.startsWith(".") ? suffix : "."+suffix);
      } else {
        ret = name.substring(0, dotIndex)+(suffix.startsWith(".") ? suffix : "."+suffix);
      }
    }
    return ret;
  }

  /**
   * Retrieve suffix of file.
   *
   * @param fileName The filename String.
   * @param suffix Returned if no suffix found.
   * @return Suffix String without dot.
   */
  public static String extensionOf(String fileName, String suffix) {
    String ret = null;
    if (null!=fileName) {
      int dotIndex = fileName.lastIndexOf(".");
      if (dotIndex<0) {
        ret = suffix;
      } else {
        // A name ending in "." yields "", not the default suffix.
        ret = fileName.substring(dotIndex+1);
      }
    }
    return ret;
  }

  /**
   * Index of the extension's dot in the file name part of a path, or -1.
   */
  private static int extensionDot(String path) {
    int dot = path.lastIndexOf('.');
    return dot > Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) ? dot : -1;
  }

  /**
   * Retrieve the extension of a file name or path.
   *
   * @param fileName A file name or <code>null</code>.
   * @return The extension with its dot (".txt"), or <code>null</code> if there is none.
   */
  public static String getExtension(String fileName) {
    int dot = null == fileName ? -1 : extensionDot(fileName);
    return dot < 0 ? null : fileName.substring(dot);
  }

  /**
   * Remove the extension of a file name or path.
   *
   * @param fileName A file name or <code>null</code>.
   * @return The name without its extension ("a/b.txt" gives "a/b").
   */
  public static String stripExtension(String fileName) {
    int dot = null == fileName ? -1 : extensionDot(fileName);
    return dot < 0 ? fileName : fileName.substring(0, dot);
  }

  /**
   * Insert a suffix before the extension: "a/b.txt" with "_x" gives "a/b_x.txt".
   */
  public static String addSuffix(String fileName, String suffix) {
    int dot = extensionDot(fileName);
    return dot < 0 ? fileName+suffix : fileName.substring(0, dot)+suffix+fileName.substring(dot);
  }

  /**
   * @return <code>true</code> if the name ends with the suffix, ignoring case; false if either is null.
   */
  public static boolean hasSuffix(String fileName, String suffix) {
    return null!=fileName && null!=suffix && fileName.toLowerCase().endsWith(suffix.toLowerCase());
  }

  /**
   * Replace the characters that file systems reject (\ / : * ? " &lt; &gt; |) by '_'.
   */
  public static String sanitize(String fileName) {
    return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
  }

  /**
   * Turn a file path into a JAR entry name: '/' as separator, no leading '/'.
   */
  public static String toJarPath(String path) {
    String ret = path.replace('\\', '/');
    while (ret.startsWith("/")) {
      ret = ret.substring(1);
    }
    return ret;
  }

  /**
   * Remove whitechars (blank) from both sides of a String.
   *
   * @param text An arbitrary String.
   * @return The String were the spaces at both sides have been removed.
   */
  public static String trimSpaces(String text) {
    String ret = text;
    if (null!=ret) {
      // Only U+0020 is removed; tabs and newlines stay.
      while (ret.startsWith(" ")) {
        ret = ret.substring(1);
      }
      while (ret.endsWith(" ")) {
        ret = ret.substring(0, ret.length()-1);
      }
    }
    return ret;
  }

  /**
   * Check if a String is null or "empty".
   *
   * @param text String or <code>null</code>
   * @return <code>true</code> if String is <code>null</code> or "empty".
   */
  public static boolean isEmpty(String text) {
    return (null==text || text.length()<1);
  }

  /**
   * Expand Enviroment Variables (MS Windows style).
   *
   * @param text String value
   * @return Copy of String with Enviroment Variable expanded.
   */
  public static String expandEnvVars(String text) {
    String ret = text;
    int length = (null==ret) ? 0 : ret.length();
    if (length<2) {
      return ret;
    }
    // Expands %NAME% sequences in the text. An unknown variable is left as written and scanning
    // continues after its closing '%'.
    int startIndex = ret.indexOf("%");
    while (startIndex>=0) {
      if (length>startIndex+1) {
        int endIndex = ret.indexOf("%", startIndex+1);
        if (endIndex>startIndex) {
          String tok1 = ret.substring(startIndex+1, endIndex);
          String value = java.lang.System.getenv(tok1);
          if (null!=value) {
            // replace substitutes every occurrence of this %NAME%, not only the one at startIndex.
            ret = replace(ret, "%"+tok1+"%", value);
            // Points to the last character of the inserted value, so '%' characters inside the
            // value are never expanded again. For an empty value the index is startIndex-1.
            endIndex = startIndex+value.length()-1;
            length = ret.length();
          }
          if (length>endIndex+1) {
            // search also after the given string
            startIndex = ret.indexOf("%", endIndex+1);
          } else {
            startIndex = -1;
          }
        } else {
          startIndex=-1;
        }
      } else {
        startIndex=-1;
      }
    }
    return ret;
  }

}
