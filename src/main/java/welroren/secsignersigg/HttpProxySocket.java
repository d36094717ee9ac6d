package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.List;

/**
 * A socket to an HTTP proxy. The proxy for a host comes from the JDK's ProxySelector (system
 * properties http.proxyHost/http.proxyPort, https.proxyHost/https.proxyPort, http.nonProxyHosts,
 * or the system's proxies); without one the connection is direct. Proxy credentials come from the
 * JDK's Authenticator.
 */
class HttpProxySocket extends Socket {

  /**
   * Instances come only from connect, which connects them to the proxy address, so getInetAddress
   * and getPort name the proxy.
   */
  private HttpProxySocket() {
  }

  /**
   * Connects to host and port, directly or through the proxy.
   *
   * @param tunnel true to open a CONNECT tunnel through the proxy (for TLS); false to talk HTTP to
   *        the proxy, which then needs absolute URLs in the requests
   * @param timeout timeout in milliseconds for connecting and for the proxy's answer; 0 for none
   * @return a plain socket if no proxy is used, else an HttpProxySocket
   */
  public static Socket connect(String host, int port, boolean tunnel, int timeout) throws IOException {
    Proxy proxy = Proxy.NO_PROXY;
    try {
      // The scheme picks the proxy settings: https for a tunnel, http otherwise. Only the first
      // proxy the selector gives is used.
      List proxies = ProxySelector.getDefault().select(
          new URI(tunnel ? "https" : "http", null, host, port, null, null, null));
      if (!proxies.isEmpty()) {
        proxy = (Proxy) proxies.get(0);
      }
    } catch (Exception e) {
      // Any failure of the lookup, such as a host the URI rejects, leaves NO_PROXY, so the
      // connection is made directly.
      Log.debug("No proxy looked up for " + host + ": " + e);
    }
    Socket socket;
    // DIRECT and SOCKS entries both connect straight to the host; only an HTTP proxy is connected
    // to.
    if (Proxy.Type.HTTP != proxy.type()) {
      socket = new Socket();
      socket.connect(new InetSocketAddress(host, port), timeout);
      return socket;
    }
    socket = new HttpProxySocket();
    socket.connect(proxy.address(), timeout);
    if (tunnel) {
      OutputStream out = socket.getOutputStream();
      // Header bytes are ISO-8859-1. The Host field repeats host:port as the request target does.
      out.write(("CONNECT " + host + ":" + port + " HTTP/1.0\r\nHost: " + host + ":" + port + "\r\n\r\n")
          .getBytes("ISO-8859-1"));
      out.flush();
      // The read timeout is set only now, so it bounds the wait for the proxy's answer. It stays
      // set on the returned socket.
      socket.setSoTimeout(timeout);
      HttpResponse answer = new HttpResponse(socket.getInputStream());
      // Any status but 200, 407 included, closes the socket, and the caller gets an IOException.
      if (200 != answer.getStatusCode()) {
        socket.close();
        throw new IOException("Proxy refused the tunnel to " + host + ":" + port + ": "
            + answer.getStatusCode() + " " + answer.getReason());
      }
    }
    return socket;
  }

  /**
   * @param credentials user name and password, or null
   * @return the header line "Proxy-Authorization: Basic ..." with CR LF, or null without credentials
   */
  public static byte[] getProxyAuthorization(String[] credentials) throws IOException {
    if (null == credentials) {
      return null;
    }
    // Credentials need at least two entries. For example "user" and "pw" give the pair "user:pw",
    // sent as "Basic dXNlcjpwdw==".
    String pair = credentials[0] + ":" + credentials[1];
    return ("Proxy-Authorization: Basic " + new String(Base64Codec.encode(pair.getBytes("UTF-8"), false),
        "ISO-8859-1") + "\r\n").getBytes("ISO-8859-1");
  }

  /**
   * Answers a proxy's authentication challenge with the credentials the Authenticator gives.
   *
   * @param challenge the header line "Proxy-Authenticate: Basic realm=..." or null
   * @param alreadyTried true if credentials were sent and refused
   * @return user name and password for getProxyAuthorization
   * @throws IOException if the scheme is not Basic, credentials were refused or none are given
   */
  public String[] handleProxyAuthentication(String challenge, boolean alreadyTried) throws IOException {
    // A second challenge after credentials were sent means they were refused; asking again would
    // repeat the same exchange.
    if (alreadyTried) {
      throw new IOException("Proxy authentication failed");
    }
    // The value is the text after the first colon. A null challenge gives "", which fails the
    // Basic check below.
    String value = null == challenge ? "" : challenge.substring(challenge.indexOf(':') + 1).trim();
    if (!value.toLowerCase().startsWith("basic")) {
      throw new IOException("Proxy authentication scheme not supported: " + value);
    }
    String realm = null;
    int r = value.toLowerCase().indexOf("realm=");
    if (r >= 0) {
      // Everything after "realm=" with the quotes removed: 'Basic realm="corp"' gives corp. Any
      // parameters after the realm stay in it.
      realm = value.substring(r + 6).replace("\"", "").trim();
    }
    PasswordAuthentication pa = Authenticator.requestPasswordAuthentication(getInetAddress().getHostName(),
        getInetAddress(), getPort(), "http", realm, "basic", null, Authenticator.RequestorType.PROXY);
    if (null == pa) {
      throw new IOException("Proxy authentication required, no credentials given");
    }
    return new String[] { pa.getUserName(), new String(pa.getPassword()) };
  }
}
