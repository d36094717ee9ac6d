package welroren.secsignersigg;

/**
 * class describe a loaded content. readonly.
 */
class LoadedContent implements Comparable {
  /**
   * Fields are set only in the constructor. The content array is returned as stored.
   */
  private byte[] content;
  private String charset;
  private String fileName;
  private Long timestamp;

  /**
   * constructor 
   * 
   * @param content
   * @param timestamp
   * @param charset
   * @param fileName
   */
  public LoadedContent(byte[] content, Long timestamp, String charset,
      String fileName) {
    this.content = content;
    this.timestamp = timestamp;
    this.charset = charset;
    this.fileName = fileName;
  }

  /**
   * constructor
   * 
   * @param content
   * @param charset
   * @param fileName
   */
  public LoadedContent(byte[] content, String charset, String fileName) {
    // timestamp stays null.
    this(content, (Long) null, charset, fileName);
  }

  /**
   * get the content
   * 
   * @return the content
   */
  public byte[] getContent() {
    return content;
  }

  /**
   * get the charset
   * 
   * @return the charset
   */
  public String getCharset() {
    return charset;
  }

  /**
   * get the filename
   * 
   * @return the filename
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * {@inheritDoc}
   */
  public int compareTo(Object other) {
    // Orders by file name, with null names first. Any object other than a LoadedContent causes a
    // ClassCastException.
    if (other == null) {
      return 1;
    }
    String otherName = ((LoadedContent) other).fileName;
    if (otherName == null) {
      return 1;
    }
    if (fileName == null) {
      return -1;
    }
    return fileName.compareTo(otherName);
  }
}
