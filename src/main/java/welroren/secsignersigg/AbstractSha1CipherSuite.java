/*
 * Sets up the SHA-1 flavour of the TLS suite by installing the cipher and the hash builder that
 * the parent uses, and reports a MAC size of 20 bytes.
 */
package welroren.secsignersigg;

/**
 * Abstract SHA-1 cipher suite.
 * 
 */
abstract class AbstractSha1CipherSuite extends AbstractTlsCipherSuite {

  /**
   * Constructor
   */
  protected AbstractSha1CipherSuite() {
    super();
    cipher = new CbcCipher(new Sha1Digest());
    // This single hashBuilder instance is shared by both HMAC methods of the parent class.
    hashBuilder = new Sha1Digest();
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#getMacSize()
   */
  @Override
  public int getMacSize() {
    return 20; // sha-1
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#createPadding()
   */
  @Override
  public DigestEngine createPadding() {
    return new CertDecoder();
  }
}
