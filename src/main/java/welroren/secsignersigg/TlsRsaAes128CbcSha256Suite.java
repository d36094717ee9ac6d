package welroren.secsignersigg;

/**
 * Implementation of AES-128 in CBC mode with SHA-256 HMAC.
 * 
 */
class TlsRsaAes128CbcSha256Suite extends AbstractSha256CipherSuite {

  /**
   * Constructor
   */
  public TlsRsaAes128CbcSha256Suite() {
    super();
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#getKeySize()
   */
  @Override
  public int getKeySize() {
    // 16 bytes, the AES-128 key length.
    return 16;
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#toString()
   */
  @Override
  public String toString() {
    return "TLS_RSA_WITH_AES_128_CBC_SHA256";
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#getSuiteId()
   */
  @Override
  public int getSuiteId() {
    // Must stay paired with the name returned by toString: 0x3c for
    // TLS_RSA_WITH_AES_128_CBC_SHA256.
    return 0x3c;
  }

}
