package welroren.secsignersigg;

/**
 * Cache entry of verified message.
 * 
 */
class CacheEntry {
  /**
   * The arrays are stored as given, without copying.
   */
  private byte[] data;
  private BaseCipherSuite cipherSuite;
  private Certificate[] certificates;
  private long timestamp;
  private boolean verified;

  /**
   * @param data
   * @param cipherSuite
   * @param certificates
   * @param verified
   */
  public CacheEntry(byte[] data, BaseCipherSuite cipherSuite,
      Certificate[] certificates, boolean verified) {
    this.data = data;
    this.cipherSuite = cipherSuite;
    this.certificates = certificates;
    this.verified = verified;
    // The entry's age starts at creation and is refreshed by touch.
    touch();
  }

  /**
   * @return the message data
   */
  public byte[] getData() {
    return data;
  }

  /**
   * @return the cipher suite
   */
  public BaseCipherSuite getCipherSuite() {
    return cipherSuite;
  }

  /**
   * @return the certificate chain
   */
  public Certificate[] getCertificates() {
    return certificates;
  }

  /**
   * @return the timestamp
   */
  public long getTimestamp() {
    return timestamp;
  }

  /**
   * @return the verified flag
   */
  public boolean isVerified() {
    return verified;
  }

  /**
   * touch message entry, update timestamp
   */
  public void touch() {
    // Wall-clock milliseconds, so the value shifts if the system clock is changed.
    timestamp = System.currentTimeMillis();
  }
}
