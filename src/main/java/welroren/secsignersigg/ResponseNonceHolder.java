package welroren.secsignersigg;

/**
 * The nonce extension of an OCSP response.
 */
class ResponseNonceHolder {

  private final Asn1Object nonce;

  /** @param nonce the value of the extension, an OCTET STRING holding the nonce */
  ResponseNonceHolder(Asn1Object nonce) {
    // Stored as given, without checking that it is an OCTET STRING.
    this.nonce = nonce;
  }

  public Asn1Object getNonce() {
    return nonce;
  }
}
