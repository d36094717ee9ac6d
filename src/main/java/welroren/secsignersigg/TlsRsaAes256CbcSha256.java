package welroren.secsignersigg;

/**
 * Implementation of AES-256 in CBC mode with SHA-256 HMAC.
 * 
 */
class TlsRsaAes256CbcSha256 extends AbstractSha256CipherSuite {

  /**
   * Constructor.
   */
  public TlsRsaAes256CbcSha256() {
    super();
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#getKeySize()
   */
  @Override
  public int getKeySize() {
    // 32 bytes, the AES-256 key length.
    return 32;
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#toString()
   */
  @Override
  public String toString() {
    return "TLS_RSA_WITH_AES_256_CBC_SHA256";
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#getSuiteId()
   */
  @Override
  public int getSuiteId() {
    // Must stay paired with the name returned by toString: 0x3d for
    // TLS_RSA_WITH_AES_256_CBC_SHA256.
    return 0x3d;
  }

}
