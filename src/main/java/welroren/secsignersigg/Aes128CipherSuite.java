/*
 * Supplies the 16-byte key size, the suite name and the suite id 47 on top of the SHA-1 cipher
 * suite base class.
 */
package welroren.secsignersigg;

/**
 * This class implements the TLS_RSA_WITH_AES_128_CBC_SHA cipher suite.
 */
class Aes128CipherSuite extends AbstractSha1CipherSuite {

  public Aes128CipherSuite() {
    super();
  }

  @Override
  public int getKeySize() {
    return 16;
  }

  @Override
  public String toString() {
    return "TLS_RSA_WITH_AES_128_CBC_SHA";
  }

  @Override
  public int getSuiteId() {
    return 47;
  }

}
