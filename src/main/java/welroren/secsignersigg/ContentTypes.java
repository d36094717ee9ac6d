package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for HTTP header values and text content.
 */
final class ContentTypes {

  private ContentTypes() {
  }

  /**
   * @param contentType e.g. "text/xml; charset=ISO-8859-1"
   * @return the charset parameter ("ISO-8859-1"), or null if there is none
   */
  public static String extractCharset(String contentType) {
    return parameter(contentType, "charset");
  }

  /**
   * @param contentDisposition e.g. "attachment; filename=\"a.pdf\""
   * @return the file name ("a.pdf"), or null if there is none
   */
  public static String extractFileName(String contentDisposition) {
    return parameter(contentDisposition, "filename");
  }

  /**
   * Reads the rest of the stream (e.g. the current ZIP entry) as UTF-8 text. The stream is not
   * closed.
   */
  public static String readText(InputStream in) throws IOException {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }

  /** Value of the parameter name=value among the ';'-separated parts, quotes removed. */
  private static String parameter(String header, String name) {
    if (null == header) {
      return null;
    }
    // Part 0 is the media or disposition type and is never searched for a parameter.
    String[] parts = header.split(";");
    for (int i = 1; i < parts.length; i++) {
      int eq = parts[i].indexOf('=');
      // eq > 0 skips parts without a name. Names match case-insensitively, so "Charset=UTF-8" is
      // found.
      if (eq > 0 && parts[i].substring(0, eq).trim().equalsIgnoreCase(name)) {
        String value = parts[i].substring(eq + 1).trim();
        // length > 1 keeps a lone quote as it is; "\"\"" strips to empty and so gives null.
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
          value = value.substring(1, value.length() - 1);
        }
        // An empty value counts as absent.
        return value.length() > 0 ? value : null;
      }
    }
    return null;
  }
}
