package welroren.secsignersigg;

/**
 * Source for signature.
 * 
 */
interface SignatureSource {

  /**
   * @return the certificate chain for the signature
   * @throws TlsException
   */
  Certificate[] getCertificates() throws TlsException;

  /**
   * Sign the given message.
   * 
   * @param message
   *          the source input
   * @param type
   *          kind of the given input
   * @return the signature
   * 
   * @throws TlsException
   */
  byte[] sign(final byte[] message, final boolean type) throws TlsException;

  /**
   * Invoke this method before sending a new message. Prepares the underlying
   * source if necessary.
   * 
   * @return true, if the underlying source is ready to create a new signature
   * @throws TlsException
   */
  boolean isReady() throws TlsException;

}
