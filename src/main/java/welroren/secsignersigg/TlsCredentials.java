package welroren.secsignersigg;

import java.security.Signature;

/**
 * Signs the TLS CertificateVerify of a client authentication with the key of TlsClientKeys.
 */
class TlsCredentials implements SignatureSource {

  private final TlsClientKeys keys;

  public TlsCredentials(TlsClientKeys keys) {
    this.keys = keys;
  }

  public Certificate[] getCertificates() throws TlsException {
    byte[][] chain = keys.getCertificateChain();
    Certificate[] certs = new Certificate[chain.length];
    try {
      for (int i = 0; i < chain.length; i++) {
        // Any certificate that cannot be parsed fails the whole chain, keeping only its message.
        certs[i] = new Certificate(chain[i]);
      }
    } catch (Exception e) {
      throw new TlsException("TLS client certificate not readable: " + e);
    }
    return certs;
  }

  /**
   * Signs the prepared hash as it is: with RSA a DigestInfo (TLS 1.2) or MD5 and SHA-1 (36 bytes),
   * PKCS#1 v1.5 padded; with EC a SHA-1 hash, the signature DER encoded.
   */
  public byte[] sign(byte[] message, boolean type) throws TlsException {
    try {
      // The NONE algorithms do not hash, so message must already be the prepared hash or
      // DigestInfo.
      Signature s = Signature.getInstance(isReady() ? "NONEwithECDSA" : "NONEwithRSA");
      s.initSign(keys.getPrivateKey());
      s.update(message);
      return s.sign();
    } catch (java.security.GeneralSecurityException e) {
      throw new TlsException("TLS client signature failed: " + e);
    }
  }

  /** @return true if the key is an EC key (the handshake then signs with ECDSA and SHA-1) */
  public boolean isReady() {
    // Any key that is not EC is signed as RSA.
    return "EC".equals(keys.getPrivateKey().getAlgorithm());
  }
}
