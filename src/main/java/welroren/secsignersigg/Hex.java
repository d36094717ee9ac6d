package welroren.secsignersigg;

/**
 * Hexadecimal encoding of bytes: upper-case digits, no separators.
 */
final class Hex {

  private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

  private Hex() {
  }

  /**
   * @return two upper-case hex digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF".
   */
  public static String encode(byte[] data) {
    StringBuilder sb = new StringBuilder(data.length * 2);
    for (int i = 0; i < data.length; i++) {
      // The mask drops the sign extension: (byte) 0xF0 >> 4 is -1, and & 0x0f makes it 15, digit
      // F.
      sb.append(DIGITS[(data[i] >> 4) & 0x0f]).append(DIGITS[data[i] & 0x0f]);
    }
    return sb.toString();
  }

  /**
   * Decodes hex digits of either case; white space is skipped. A missing last digit counts as 0,
   * as in PDF hex strings.
   *
   * @throws IllegalArgumentException on a character that is no hex digit
   */
  public static byte[] decode(String hex) {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(hex.length() / 2);
    int high = -1;
    for (int i = 0; i < hex.length(); i++) {
      char c = hex.charAt(i);
      if (Character.isWhitespace(c)) {
        continue;
      }
      int d = Character.digit(c, 16);
      if (d < 0) {
        // i counts characters, including skipped white space.
        throw new IllegalArgumentException("Not a hex digit: '" + c + "' at " + i);
      }
      if (high < 0) {
        high = d;
      } else {
        out.write((high << 4) | d);
        high = -1;
      }
    }
    if (high >= 0) {
      // An odd digit count pads the last byte, e.g. "ABC" gives AB C0.
      out.write(high << 4);
    }
    return out.toByteArray();
  }

  /**
   * @return each value as 4 hex digits, separated by blanks (e.g. TLS cipher suite codes).
   */
  public static String intsToHex(int[] values) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      if (i > 0) {
        sb.append(' ');
      }
      sb.append(String.format("%04X", values[i]));
    }
    return sb.toString();
  }
}
