package welroren.secsignersigg;

/**
 * Implementation of AES-256 in CBC mode with SHA-1 HMAC.
 */
class TlsRsaAes256CbcSha extends AbstractSha1CipherSuite {

  /**
   * Constructor
   */
  public TlsRsaAes256CbcSha() {
    super();
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#getKeySize()
   */
  @Override
  public int getKeySize() {
    // 32 bytes for AES-256. The 20-byte MAC size comes from the SHA-1 parent.
    return 32;
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#toString()
   */
  @Override
  public String toString() {
    return "TLS_RSA_WITH_AES_256_CBC_SHA";
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#getSuiteId()
   */
  @Override
  public int getSuiteId() {
    // Must stay paired with the name returned by toString: 0x35 for TLS_RSA_WITH_AES_256_CBC_SHA.
    return 0x35;
  }

}
