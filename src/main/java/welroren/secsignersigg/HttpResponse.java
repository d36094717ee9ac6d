package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An HTTP/1.x response: the status line and the header fields are read when it is made, the
 * body only by getData, so a caller may also go on reading the stream itself.
 */
class HttpResponse {

  private int statusCode;

  private String reason;

  /** header fields by lower-case name */
  private Hashtable headers = new Hashtable();

  private InputStream in;

  /**
   * Reads the status line and the header fields from the stream.
   *
   * @param in the stream of the connection, positioned at the status line
   * @throws IOException if the stream ends early or the status line is not HTTP
   */
  public HttpResponse(InputStream in) throws IOException {
    this.in = in;
    String status = StreamCopier.readLine(in);
    // Null means the stream ended before any line came.
    if (null == status || !status.startsWith("HTTP/")) {
      throw new IOException("No HTTP response: " + status);
    }
    // "HTTP/1.1 200 OK": the code after the first blank, the reason after the second
    int sp1 = status.indexOf(' ');
    int sp2 = status.indexOf(' ', sp1 + 1);
    try {
      // Without a second blank the code runs to the end: "HTTP/1.1 200" gives 200 and an empty
      // reason. Without any blank "HTTP/1.1" is parsed, which fails.
      statusCode = Integer.parseInt(status.substring(sp1 + 1, sp2 < 0 ? status.length() : sp2).trim());
    } catch (RuntimeException e) {
      throw new IOException("Bad HTTP status line: " + status);
    }
    reason = sp2 < 0 ? "" : status.substring(sp2 + 1);
    // The fields end at the first empty line or at the end of the stream, so the stream is then at
    // the body.
    for (String line = StreamCopier.readLine(in); null != line && line.length() > 0;
        line = StreamCopier.readLine(in)) {
      int colon = line.indexOf(':');
      // Lines without a colon, or starting with one, are skipped. A repeated name keeps its last
      // value.
      if (colon > 0) {
        headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
      }
    }
  }

  /**
   * Takes status, header fields and body stream of a connection of java.net.
   */
  HttpResponse(HttpURLConnection con) throws IOException {
    statusCode = con.getResponseCode();
    reason = con.getResponseMessage();
    // The status line comes with a null key and is skipped. Only the first value of each field is
    // kept.
    for (Iterator i = con.getHeaderFields().entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      List values = (List) e.getValue();
      if (null != e.getKey() && !values.isEmpty()) {
        headers.put(((String) e.getKey()).toLowerCase(), values.get(0));
      }
    }
    in = statusCode >= 400 ? con.getErrorStream() : con.getInputStream();
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getReason() {
    return reason;
  }

  /**
   * @param name the field name, in any case
   * @return the value of the header field, or null if it is absent
   */
  public String getHeader(String name) {
    return (String) headers.get(name.toLowerCase());
  }

  /**
   * @return the value of Content-Length, or -1 if it is absent or not a number
   */
  public long getContentLength() {
    try {
      // An absent field gives parseLong(null), which throws and so returns -1 like a non-number.
      return Long.parseLong(getHeader("Content-Length"));
    } catch (RuntimeException e) {
      return -1;
    }
  }

  /**
   * Reads the body: chunked, of the given Content-Length, or up to the end of the stream.
   *
   * @return the body, empty if there is none
   */
  public byte[] getData() throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (null == in) {
      return body.toByteArray();
    }
    String te = getHeader("Transfer-Encoding");
    // Chunked coding takes precedence over Content-Length.
    if (null != te && te.toLowerCase().indexOf("chunked") >= 0) {
      while (true) {
        String size = StreamCopier.readLine(in);
        if (null == size) {
          throw new IOException("HTTP body ended inside a chunk header");
        }
        int semi = size.indexOf(';');
        // Chunk extensions after ';' are dropped, and the size is hex: "1a;x=y" gives 26.
        long n = Long.parseLong((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
        if (0 == n) {
          break;
        }
        StreamCopier.copy(in, body, n);
        // Consumes the CR LF that ends the chunk data.
        StreamCopier.readLine(in);
      }
    } else if (getContentLength() >= 0) {
      StreamCopier.copy(in, body, getContentLength());
    } else {
      // With no length the body ends only when the stream ends, so the connection must close after
      // the response.
      StreamCopier.copy(in, body);
    }
    return body.toByteArray();
  }
}
