package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * An HTTP exchange over an own socket: https through the own TLS client (TlsSocket), http
 * directly or through the proxy (HttpProxySocket).
 */
class SocketHttpConnection extends HttpConnection {

  private final SessionCache tls;

  private final int timeout;

  private Socket socket;

  /**
   * @param tls the TLS session cache for https
   * @param timeout timeout in milliseconds for connecting and reading
   */
  public SocketHttpConnection(String url, SessionCache tls, int timeout, int httpVersion, byte[] body) {
    super(url, httpVersion, body);
    this.tls = tls;
    this.timeout = timeout;
  }

  @Override
  public void send() throws IOException {
    ParsedUrl u = new ParsedUrl(url);
    if ("https".equalsIgnoreCase(u.getScheme())) {
      try {
        // highest version 3 = TLS 1.2
        socket = new TlsSocket(tls, 3, u.getHost(), u.getPort(), true, u.getHost(), null, timeout);
      } catch (TlsException | SecPkiException e) {
        throw new IOException("Cannot open TLS connection to " + u.getHost() + ": " + e);
      }
    } else {
      socket = HttpProxySocket.connect(u.getHost(), u.getPort(), false, timeout);
    }
    // Each later read then waits at most timeout milliseconds.
    socket.setSoTimeout(timeout);
    String path = null == u.getPath() ? "/" : u.getPath();
    if (null != u.getQuery()) {
      path += "?" + u.getQuery();
    }
    // Through a proxy the request line carries the absolute URL, as HTTP proxies require.
    if (socket instanceof HttpProxySocket) {
      path = url;
    }
    StringBuffer head = new StringBuffer();
    // httpVersion is the minor version: 0 gives HTTP/1.0, 1 gives HTTP/1.1.
    head.append(null == body ? "GET " : "POST ").append(path).append(" HTTP/1.").append(httpVersion).append("\r\n");
    head.append("Host: ").append(u.getHost()).append("\r\n");
    if (null != body) {
      if (body.length > 0) {
        head.append("Content-Type: application/ocsp-request\r\nAccept: application/ocsp-response\r\n");
      }
      head.append("Content-Length: ").append(body.length).append("\r\n");
    }
    // Connection: close makes the server end the stream after one response, so each socket serves
    // one exchange.
    head.append("Connection: close\r\n\r\n");
    // Head and body are joined so they go out in one write.
    ByteArrayOutputStream request = new ByteArrayOutputStream();
    // ISO-8859-1 maps each header char to exactly one byte.
    request.write(head.toString().getBytes("ISO-8859-1"));
    if (null != body) {
      request.write(body);
    }
    socket.getOutputStream().write(request.toByteArray());
    socket.getOutputStream().flush();
  }

  @Override
  public HttpResponse getResponse() throws IOException {
    HttpResponse res = new HttpResponse(socket.getInputStream());
    // an interim "100 Continue" is followed by the real response
    while (100 == res.getStatusCode()) {
      res = new HttpResponse(socket.getInputStream());
    }
    return res;
  }

  @Override
  public void close() throws IOException {
    if (null != socket) {
      socket.close();
    }
  }
}
