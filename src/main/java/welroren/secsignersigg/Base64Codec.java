package welroren.secsignersigg;

import java.util.Base64;

/**
 * Standard Base64 (RFC 2045 / RFC 4648 alphabet) on top of java.util.Base64.
 */
final class Base64Codec {

  private Base64Codec() {
  }

  /**
   * @param wrapLines true to break the output into lines of 76 characters (CRLF), as in XML
   *          signatures
   * @return the encoded characters as ASCII bytes
   */
  public static byte[] encode(byte[] data, boolean wrapLines) {
    // The MIME encoder breaks lines every 76 characters with CRLF; the basic encoder writes no
    // line breaks.
    return (wrapLines ? Base64.getMimeEncoder() : Base64.getEncoder()).encode(data);
  }

  /**
   * Decodes Base64 text; line breaks and other characters outside the alphabet are skipped.
   *
   * @return the bytes, or null for null
   */
  public static byte[] decode(String text) {
    // The MIME decoder skips characters outside the alphabet, so wrapped text decodes as well.
    return null == text ? null : Base64.getMimeDecoder().decode(text);
  }
}
