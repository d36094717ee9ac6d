package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

/**
 * Static helpers on byte arrays: compare, search, copy and pad. Searches take the pattern first and
 * the data second, and return -1 when the pattern is not found.
 */
final class ByteUtil {

  private ByteUtil() {
  }

  /**
   * Compares the contents of two arrays; two nulls are equal.
   */
  public static boolean areEqual(byte[] a, byte[] b) {
    return ByteArray.equalBytes(a, b);
  }

  /**
   * Compares two float arrays value by value; two nulls are equal.
   */
  public static boolean sameValues(float[] a, float[] b) {
    return Arrays.equals(a, b);
  }

  /**
   * Orders arrays by their unsigned bytes, a shorter prefix first.
   */
  public static int compare(byte[] a, byte[] b) {
    // Unsigned, so 0x80 sorts after 0x7F. {1,2} sorts before {1,2,0}.
    return Arrays.compareUnsigned(a, b);
  }

  /**
   * @return a copy of the array, or null for null.
   */
  public static byte[] copyBytes(byte[] data) {
    return null == data ? null : data.clone();
  }

  /**
   * @return a deep copy of the arrays, or null for null.
   */
  public static byte[][] copyByteArrays(byte[][] data) {
    if (null == data) {
      return null;
    }
    byte[][] ret = new byte[data.length][];
    for (int i = 0; i < data.length; i++) {
      ret[i] = copyBytes(data[i]);
    }
    return ret;
  }

  /**
   * @return the first min(n, length) bytes of the data.
   */
  public static byte[] prefix(byte[] data, int n) {
    // A negative n makes Arrays.copyOf throw NegativeArraySizeException.
    return Arrays.copyOf(data, Math.min(n, data.length));
  }

  public static int indexOf(byte[] pattern, byte[] data) {
    return indexOfInRange(pattern, data, 0, data.length);
  }

  public static int indexOf(byte[] pattern, byte[] data, int from) {
    return indexOfInRange(pattern, data, from, data.length);
  }

  /**
   * Finds the pattern lying wholly in data[from, to).
   */
  public static int indexOfInRange(byte[] pattern, byte[] data, int from, int to) {
    // end is the last start at which the whole pattern still fits. Data length 10, to 8, pattern 3
    // gives 5. A negative from is raised to 0.
    int end = Math.min(to, data.length) - pattern.length;
    for (int i = Math.max(from, 0); i <= end; i++) {
      if (matchesAt(data, i, pattern)) {
        return i;
      }
    }
    return -1;
  }

  public static int lastIndexOf(byte[] pattern, byte[] data) {
    return lastIndexOf(pattern, data, data.length);
  }

  /**
   * Finds the last occurrence that starts at or before the given index.
   */
  public static int lastIndexOf(byte[] pattern, byte[] data, int before) {
    // A start too near the end is lowered to the last fitting one: data 10, pattern 4 starts at 6.
    // A pattern longer than the data finds nothing.
    for (int i = Math.min(before, data.length - pattern.length); i >= 0; i--) {
      if (matchesAt(data, i, pattern)) {
        return i;
      }
    }
    return -1;
  }

  public static boolean startsWith(byte[] data, byte[] prefix) {
    return matchesAt(data, 0, prefix);
  }

  /**
   * @return true if the pattern stands in the data at the given position.
   */
  public static boolean matchesAt(byte[] data, int pos, byte[] pattern) {
    // Null data or pattern, or a pattern running past the end, gives false instead of throwing.
    if (null == data || null == pattern || pos < 0 || pos + pattern.length > data.length) {
      return false;
    }
    for (int i = 0; i < pattern.length; i++) {
      if (data[pos + i] != pattern[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Brings a big-endian number to exactly len bytes: pads with leading zeros or drops them.
   *
   * @throws IOException if the value does not fit into len bytes
   */
  public static byte[] toFixedLength(byte[] data, int len) throws IOException {
    // {0,0,1,2} with len 3 gives {0,1,2}, and with len 1 it throws. An all-zero value becomes len
    // zeros.
    byte[] value = stripLeadingZeros(data);
    if (value.length > len) {
      throw new IOException("Value of " + value.length + " bytes does not fit into " + len + " bytes");
    }
    byte[] ret = new byte[len];
    System.arraycopy(value, 0, ret, len - value.length, value.length);
    return ret;
  }

  public static byte[] stripLeadingZeros(byte[] data) {
    int i = 0;
    while (i < data.length && data[i] == 0) {
      i++;
    }
    return Arrays.copyOfRange(data, i, data.length);
  }

  /**
   * @return the int as 4 bytes, big-endian.
   */
  public static byte[] toBytes(int value) {
    // 0x01020304 gives {1,2,3,4}.
    return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
  }

  /**
   * @return the chars of the String as bytes, one byte per char (ISO-8859-1).
   */
  public static byte[] toBytes(String value) {
    // Chars above 0xFF cannot be mapped and become '?'.
    return value.getBytes(StandardCharsets.ISO_8859_1);
  }

  public static String fromBytes(byte[] data) {
    // Every byte maps to exactly one char, so text up to 0xFF round-trips through toBytes.
    return new String(data, StandardCharsets.ISO_8859_1);
  }

  /**
   * Reads an unsigned big-endian number of width bytes at off.
   */
  public static int readInt(byte[] data, int off, int width) {
    int ret = 0;
    for (int i = 0; i < width; i++) {
      // {0x01,0x02} with width 2 gives 258. With width 4 a set top bit gives a negative int, and
      // wider values keep only their last four bytes.
      ret = (ret << 8) | (data[off + i] & 0xff);
    }
    return ret;
  }

  public static byte[] concat(byte[] a, byte[] b) {
    byte[] ret = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, ret, a.length, b.length);
    return ret;
  }

  public static String[] concat(String[] a, String[] b) {
    String[] ret = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, ret, a.length, b.length);
    return ret;
  }

  /**
   * Appends all elements of from to to; does nothing if either is null.
   */
  public static void appendAll(Vector from, Vector to) {
    if (null != from && null != to) {
      to.addAll(from);
    }
  }

  /**
   * @return true if no flag is false (also for null).
   */
  public static boolean allTrue(boolean[] flags) {
    // An empty array also gives true.
    if (null != flags) {
      for (int i = 0; i < flags.length; i++) {
        if (!flags[i]) {
          return false;
        }
      }
    }
    return true;
  }
}
