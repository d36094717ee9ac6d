package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This loader loads content from given URL. If content is loaded via HTTP,
 * header will be scanned for Charset used by HTTP server. If present, this will
 * be used as charset.
 * 
 */
class UrlContentLoader extends FileUtils {

  /**
   * Constructor
   */
  public UrlContentLoader() {
  }

  /**
   * Method loads content from URL. If content is loaded via HTTP, header will
   * be scanned for Charset used by HTTP server. If present, this will be used
   * as charset.
   * 
   * @param base
   * @param fileUrl
   * @return the loaded content
   * @throws IOException
   */
  public LoadedContent load(final URL base, final String fileUrl)
      throws IOException {
    // Prompted authentication is allowed.
    return loadFrom(base, fileUrl, true);
  }

  /**
   * Reads a local file, or the content of a URL if the name has a scheme ("file://", "http://" ...).
   *
   * @param fileOrUrl path or URL
   * @return the content
   * @throws IOException if it cannot be read
   */
  public static byte[] load(final String fileOrUrl) throws IOException {
    // Names without a scheme are read as local files. A null name goes on to loadFrom, which
    // throws IOException.
    if (null != fileOrUrl && !ParsedUrl.hasScheme(fileOrUrl)) {
      return readFile(fileOrUrl);
    }
    return new UrlContentLoader().loadFrom(null, fileOrUrl, true).getContent();
  }

  /**
   * Method loads content from URL. If content is loaded via HTTP, header will
   * be scanned for Charset used by HTTP server. If present, this will be used
   * as charset.
   * 
   * @param base
   * @param fileUrl
   * @param allowUserInteraction -
   *          if true, allow prompted authentication
   * @return the loaded content
   * @throws IOException
   */
  public LoadedContent loadFrom(final URL base, final String fileUrl,
      final boolean allowUserInteraction) throws IOException {
    if (null == fileUrl) {
      throw new IOException("Cannot read URL: No file name provided.");
    }
    InputStream sourceIn = null;
    String charset = null;
    String httpSugggestedFilename = null;
    ByteArrayOutputStream binaryContent = new ByteArrayOutputStream();

    try {
      // file URLs open the path directly, and other schemes fall through to URL loading. If
      // parsing or opening the file throws, the class path is tried, and URL loading follows only
      // if that finds nothing.
      ParsedUrl parsedUrl = new ParsedUrl(fileUrl);
      String scheme = parsedUrl.getScheme();
      if (null != scheme) {
        // found a scheme; check for file scheme
        if (scheme.equalsIgnoreCase("file")) {
          String path = parsedUrl.getPath();
          Log.debug("Load file from file URL. Path=" + path);
          sourceIn = new FileInputStream(path);

        }
      }

    } catch (Exception e) {
      // try to load from class path
      ClassLoader loader = this.getClass().getClassLoader();
      try {
        sourceIn = loader.getResourceAsStream(fileUrl);
        if (sourceIn != null)
          Log.debug("Load file from class path " + fileUrl);
      } catch (Exception ex) {
        // ignore
      }
    }

    if (sourceIn == null) {
      // nothing loaded yet, try to read via URL
      URL source = new URL(base, fileUrl);
      URLConnection conn = source.openConnection();
      conn.setUseCaches(true);
      conn.setAllowUserInteraction(allowUserInteraction);
      Log.debug("Load file from URL: " + source.toExternalForm());

      sourceIn = conn.getInputStream();

      // Charset and suggested file name come only from a connection. File and class-path loads
      // return both as null.
      charset = ContentTypes.extractCharset(conn.getContentType());
      Log.debug("HTTP server charset=" + charset);

      String headerField = conn
          .getHeaderField("Content-Disposition");
      httpSugggestedFilename = ContentTypes.extractFileName(headerField);
      Log.debug("HTTP server suggested filename=" + httpSugggestedFilename);
    }

    // The whole content is read into memory before returning.
    StreamCopier.copy(sourceIn, binaryContent);
    if (null != sourceIn) {
      sourceIn.close();
      binaryContent.close();
    }
    return new LoadedContent(binaryContent.toByteArray(), charset,
        httpSugggestedFilename);
  }

  /**
   * Function detects type of given data and assigns it to signed data type.
   * 
   * @param data -
   *          data to be detected
   * @param contentType -
   *          type of data
   * @param fileName -
   *          filename of data
   * @return SecSignerConstants.SIGNDATATYPE_* (datatype of the data)
   */
  public static Integer detectDataType(final byte[] data,
      final String contentType, final String fileName) {
    // The first matching check wins. Reordering the checks can change the result for data that
    // passes several of them. Anything unmatched is binary.
    Integer signDataType = SecSignerConstants.SIGNDATATYPE_BINARY;
    if (StringUtil.isXml(data, contentType)) {
      signDataType = SecSignerConstants.SIGNDATATYPE_XML;
    } else if (StringUtil.isHtml(data, contentType)) {
      signDataType = SecSignerConstants.SIGNDATATYPE_HTML;
    } else if (StringUtil.isRtf(data, contentType)) {
      signDataType = SecSignerConstants.SIGNDATATYPE_RTF;
    } else if (StringUtil.isPdf(data)) {
      signDataType = SecSignerConstants.SIGNDATATYPE_PDF;
    } else if (StringUtil.isZip(data)) {
      signDataType = SecSignerConstants.SIGNDATATYPE_ZIP;
    } else if (ImageConverter.containsMarker(data)) {
      signDataType = SecSignerConstants.SIGNDATATYPE_IMAGE;
    } else if (StringUtil.isText(data, contentType)) {
      signDataType = SecSignerConstants.SIGNDATATYPE_PLAINTEXT;
    } else {
      signDataType = SecSignerConstants.SIGNDATATYPE_BINARY;
    }
    return signDataType;
  }
}
