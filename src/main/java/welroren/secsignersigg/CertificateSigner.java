package welroren.secsignersigg;

/**
 * @purpose Abstracts away different sources of signatures and certificates.
 */
interface CertificateSigner {
  
  /**
   * Signs the given data.
   * @param data The bytes to be signed.
   * @return The signature.
   */
  public byte[] sign(byte[] data) throws TlsException;

  /**
   * Returns the certificates that belong to the signer.
   */
  public Certificate[] getCertificates() throws TlsException;
}
