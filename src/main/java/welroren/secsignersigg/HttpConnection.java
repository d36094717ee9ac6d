package welroren.secsignersigg;

import java.io.IOException;

/**
 * One HTTP exchange: send() posts the body (or GETs without one), getResponse() reads the answer.
 * A body is sent as an OCSP request (application/ocsp-request).
 */
abstract class HttpConnection {

  protected final String url;

  /** minor version of HTTP/1.x */
  protected final int httpVersion;

  /** the request body, or null for a GET */
  protected final byte[] body;

  protected HttpConnection(String url, int httpVersion, byte[] body) {
    this.url = url;
    this.httpVersion = httpVersion;
    this.body = body;
  }

  /** Sends the request. */
  public abstract void send() throws IOException;

  /** @return the response to the request sent */
  public abstract HttpResponse getResponse() throws IOException;

  /** Ends the connection. */
  public abstract void close() throws IOException;

  /**
   * Loads a document from a web server over the own HTTP client (https through the own TLS).
   *
   * @param trustedServer true if the server must be reached over https
   * @param tls the TLS session cache for https
   * @param timeout network timeout in milliseconds
   * @param post true for a POST without body, false for a GET
   * @return the body, with the charset of its Content-Type and the name from Content-Disposition or
   *         else the last part of the URL's path
   * @throws IOException on network errors, and for a status other than 200
   */
  public static LoadedContent fetch(String url, boolean trustedServer, SessionCache tls, int timeout, boolean post)
      throws IOException {
    ParsedUrl u = new ParsedUrl(url);
    // Checked before connecting, so a plain http URL never gets a request.
    if (trustedServer && !"https".equalsIgnoreCase(u.getScheme())) {
      throw new IOException("Trusted server needs https: " + url);
    }
    // HTTP/1.1. An empty body makes a POST without content; null makes a GET.
    HttpConnection con = new SocketHttpConnection(url, tls, timeout, 1, post ? new byte[0] : null);
    try {
      con.send();
      HttpResponse res = con.getResponse();
      // Any other status is an error, a redirect as well.
      if (200 != res.getStatusCode()) {
        throw new IOException("HTTP " + res.getStatusCode() + " " + res.getReason() + " from " + url);
      }
      byte[] data = res.getData();
      String name = ContentTypes.extractFileName(res.getHeader("Content-Disposition"));
      if (null == name) {
        String path = null == u.getPath() ? "" : u.getPath();
        // The last path segment; a path ending in '/' gives an empty name.
        name = path.substring(path.lastIndexOf('/') + 1);
      }
      return new LoadedContent(data, ContentTypes.extractCharset(res.getHeader("Content-Type")), name);
    } finally {
      // Closed on success and on every error.
      con.close();
    }
  }
}
