/*
 * Sends one request through java.net's HttpURLConnection, so its proxy settings and https apply.
 * send opens the connection and writes any body, getResponse reads from that same connection and
 * so needs send first, and close disconnects it.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP exchange through java.net (its proxy settings and its https).
 */
class SimpleHttpConnection extends HttpConnection {

  private HttpURLConnection con;

  public SimpleHttpConnection(String url, int httpVersion, byte[] body) {
    super(url, httpVersion, body);
  }

  @Override
  public void send() throws IOException {
    con = (HttpURLConnection) new URL(url).openConnection();
    con.setUseCaches(false);
    // java.net speaks HTTP/1.1; for HTTP/1.0 the connection is not kept alive
    if (0 == httpVersion) {
      con.setRequestProperty("Connection", "close");
    }
    // A null body makes a GET; an empty body still makes a POST of length zero, without the OCSP
    // content types.
    if (null == body) {
      con.setRequestMethod("GET");
      return;
    }
    con.setRequestMethod("POST");
    con.setDoOutput(true);
    if (body.length > 0) {
      con.setRequestProperty("Content-Type", "application/ocsp-request");
      con.setRequestProperty("Accept", "application/ocsp-response");
    }
    // Must come before getOutputStream; it sets Content-Length to the body's size.
    con.setFixedLengthStreamingMode(body.length);
    OutputStream out = con.getOutputStream();
    out.write(body);
    out.close();
  }

  @Override
  public HttpResponse getResponse() throws IOException {
    return new HttpResponse(con);
  }

  @Override
  public void close() {
    // Before send, con is still null and close does nothing.
    if (null != con) {
      con.disconnect();
    }
  }
}
