package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams. The streams are not closed.
 */
final class StreamCopier {

  private StreamCopier() {
  }

  /**
   * Copies until the end of the input.
   *
   * @return number of bytes copied
   */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    return in.transferTo(out);
  }

  /**
   * Copies exactly n bytes.
   *
   * @throws EOFException if the input ends before
   */
  public static long copy(InputStream in, OutputStream out, long n) throws IOException {
    byte[] buf = new byte[8192];
    long left = n;
    while (left > 0) {
      // Never asks for more than remain, so no byte past n is consumed; the cast is safe as the
      // minimum is at most 8192.
      int r = in.read(buf, 0, (int) Math.min(buf.length, left));
      if (r < 0) {
        throw new EOFException("Stream ended " + left + " bytes before the expected " + n);
      }
      out.write(buf, 0, r);
      left -= r;
    }
    // Returns n as given; with n of zero or less nothing is read.
    return n;
  }

  /**
   * Reads one line (ISO-8859-1) ended by LF or CR LF, without the line end.
   *
   * @return the line, or null at the end of the input
   */
  public static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    // End of input before any byte gives null, while an empty line gives "".
    int c = in.read();
    if (c < 0) {
      return null;
    }
    while (c >= 0 && c != '\n') {
      line.write(c);
      c = in.read();
    }
    String s = line.toString("ISO-8859-1");
    // Only one trailing CR is dropped; a CR elsewhere stays in the line.
    return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
  }
}
