package welroren.secsignersigg;

import java.applet.Applet;
import java.applet.AppletContext;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An object holding the parsed parts of the url.
 */
class ParsedUrl {

  /**
   * The scheme: "http", "https", "ldap" or "file".
   */
  private String scheme;

  /**
   * The DNS or IP address of the target.
   */
  private String host;

  /**
   * The port.
   */
  private int port = -1;

  /**
   * Is the port explicitly specified in the URL not beeing the default port for the scheme.
   */
  private boolean portSpecified = false;

  /**
   * The path part of the URL.
   * <p>Example:<br/>{@code http://www.host.example/somepath/somefile.html?x=5:0#A0}
   * ==&gt; {@code /somepath/somefile.html}</p>
   */
  private String path;

  /**
   * The query part of the URL (everything after "?").
   * <p>Example:<br/>{@code http://www.host.example/somepath/somefile.html?x=5:0#A0}
   * ==&gt; {@code x=5:0#A0}</p>
   */
  private String query;

  /**
   * The complete URL.
   */
  private String url;

  /**
   * Constructor.
   *
   * @param url The URL which should be parsed.
   * @throws MalformedURLException If the URL is invalid.
   */
  public ParsedUrl(String url) throws MalformedURLException {
    super();
    this.url = url;
    int index1 = url.indexOf("://");
    if (0>index1) {
      throw new MalformedURLException("Missing :// in URL "+url);
    }
    this.scheme = url.substring(0, index1);
    // The default ports are set per scheme before the authority is parsed, so that an explicit
    // port equal to the default does not count as specified.
    String scheme2 = this.scheme.toLowerCase();
    if ("http".equals(scheme2)) {
      this.port = 80;
    } else if ("https".equals(scheme2)) {
      this.port = 443;
    } else if ("ldap".equals(scheme2)) {
      this.port = 389;
    } else if ("ldaps".equals(scheme2)) {
      this.port = 636;
    }
    if ("file".equals(scheme2)) {
      index1 += 3;
      for (; index1<url.length() && url.charAt(index1)=='/'; index1++) {
        // search for the begin of the file name
      }
      this.path = url.substring(index1);
    } else {
      int index3 = index1 + 3;
      int index2 = url.indexOf('/', index3);
      int index4 = url.indexOf(';', index3);
      // the authority ends at the first "/" or ";"
      if (index2>0) {
        if (index4>0) {
          index2 = Math.min(index2, index4);
        }
      } else {
        index2 = index4;
      }
      String authority = null;
      if (index2>0) {
        authority = url.substring(index3, index2);
        index1 = index2;
        // Searching from the path start means a '?' inside the authority is ignored. A '#'
        // fragment stays part of query.
        index2 = url.indexOf('?', index1);
        if (index2>0) {
          this.path = url.substring(index1, index2);
          this.query = url.substring(index2+1);
        } else {
          this.path = url.substring(index1);
        }
      } else {
        authority = url.substring(index3);
      }
      // Only the first ':' splits the authority, so an IPv6 literal or userinfo leads to a port
      // error or a wrong host.
      int index5 = authority.indexOf(':');
      if (index5>0) {
        this.host = authority.substring(0, index5);
        int gotPort;
        try {
          gotPort = Integer.parseInt(authority.substring(index5+1));
        } catch (NumberFormatException something) {
          throw new MalformedURLException("Port must be int: "+url);
        }
        // portSpecified is set only when the port differs from the scheme default, which lets
        // buildUrl omit a redundant default port.
        if (gotPort!=this.port) {
          this.port = gotPort;
          this.portSpecified = true;
        }
      } else {
        this.host = authority;
      }
    }
  }

  /**
   * Return the scheme.
   *
   * @return e.g. "http", "https", "ldap", etc.
   */
  public String getScheme() {
    return this.scheme;
  }

  /**
   * Return the host.
   *
   * @return host name or IP address, e.g. "203.0.113.41"
   */
  public String getHost() {
    return this.host;
  }

  /**
   * Return the port.
   *
   * @return e.g. 80
   */
  public int getPort() {
    return this.port;
  }

  /**
   * Return the path.
   *
   * @return e.g. "/abc/ui" or "" or "*" if there is no path
   */
  public String getPath() {
    // "*" stands for a missing path, which is distinct from an empty string.
    return (this.path==null) ? "*" : this.path;
  }

  /**
   * Return the query string (the part after the '?').
   *
   * @return the query string.
   */
  public String getQuery() {
    return this.query;
  }

  /**
   * Return the complete URL including the query string.
   *
   * @return https://203.0.113.41/scope/abc/
   */
  public String getUrl() {
    return this.buildUrl(false, true);
  }

  /**
   * Build the complete URL.
   *
   * @param withPort If <code>true</code> the port is included in any case
   * @param withQuery If <code>true</code> the parameters of the query string are included.
   * @return https://203.0.113.41/scope/abc/
   */
  public String buildUrl(boolean withPort, boolean withQuery) {
    // Overwrites the stored url, so after the first call getUrl returns a rebuilt form rather than
    // the constructor argument. A file URL has host null and prints "null".
    this.url = this.scheme+"://"+this.host+((!withPort && !this.portSpecified) ? "" : (":"+this.port))+((this.path==null) ? "" : this.path);
    if (withQuery && this.query!=null) {
      this.url = this.url+"?"+this.query;
    }
    return this.url;
  }

  /**
   * Returns a string representation of this object.
   * The String value of this object is equal to the url.
   *
   * @return a string representation of this object.
   */
  @Override
  public String toString() {
    return this.getUrl();
  }

  /**
   * Get the file name part of a file or URL String.
   *
   * @param fileUrl
   *            The location of the file.
   * @return The file name part of the file or URL.
   */
  public static String getFileName(String fileUrl) {
    if (fileUrl==null) {
      return null;
    }
    // Search for Unix separator char
    int pos = fileUrl.lastIndexOf("/");
    // Backslashes are considered only when no '/' occurs, so mixed separators split at the last
    // '/'.
    if (pos<0) {
      // Search for Windows separator char
      pos = fileUrl.lastIndexOf("\\");
    }
    String ret3 = fileUrl.substring((pos<0 ? 0 : pos+1));
    return ret3;
  }

  /**
   * Display a document via the AppletContext interface.
   *
   * @param docBase The Document Base of the applet (uri).
   * @param appletContext The AppletContext of the applet.
   * @param nameOrUrl File part of the URL or complete URL.
   * @param target Name of the target window or frame or <code>null</code>.
   */
  public static void showDocument(URL docBase, AppletContext appletContext, String nameOrUrl, String target) {
    URL tempURL = null;
    try {
      // A prefix test only. Names such as "httpdocs/x" are also treated as absolute and fail URL
      // parsing, which is logged.
      if (nameOrUrl.startsWith("http")) {
        tempURL = new URL(nameOrUrl);
      } else {
        tempURL = new URL(docBase, nameOrUrl);
      }
      if (null==target) {
        appletContext.showDocument(tempURL);
      } else {
        appletContext.showDocument(tempURL, target);
      }
    } catch (Exception e) {
      Log.debug(e.toString()+(null!=tempURL ? tempURL.toString() : nameOrUrl));
    }
  }

  /**
   * Determine if a URL String refers to an URL scheme.
   *
   * @param urlString
   *            An arbitrary String.
   * @return {@code true} if the String contains a {@code "://"}.
   */
  public static boolean hasScheme(String urlString) {
    // Null throws NullPointerException.
    return (urlString.indexOf("://")==-1 ? false : true);
  }

  /**
   * Determine if a String is a "file://" URL.
   *
   * @param urlString An arbitrary String or <code>null</code>.
   * @return {@code true} if the String starts with "file://", ignoring case.
   */
  public static boolean isFileUrl(String urlString) {
    return null!=urlString && urlString.regionMatches(true, 0, "file://", 0, 7);
  }

  /**
   * Get the codeBase url or, if it is null, the document base url.
   *
   * @param applet A valid Applet.
   * @return The codeBase or the documentBase.
   */
  public static URL resolveCodeBase(Applet applet) {
    URL codeBase = applet.getCodeBase();
    URL documentBase = applet.getDocumentBase();
    if (null != codeBase) {
      return codeBase;
    }
    Log.warn("CodeBase is null. Using the documentBase " + documentBase + " instead.");
    // Returns null if both bases are missing, so callers must handle a null URL.
    if (null == documentBase) {
      Log.error("The codeBase and the documentBase are null.");
    }
    return documentBase;
  }

}
