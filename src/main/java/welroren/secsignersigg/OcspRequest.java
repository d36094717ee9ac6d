package welroren.secsignersigg;

import java.io.IOException;

/**
 * An OCSP request (RFC 6960) for one certificate: OCSPRequest with a TBSRequest holding one
 * Request, whose CertID names the certificate by the SHA-1 hashes of its issuer's name and key and
 * its serial number, and optionally a nonce extension.
 */
class OcspRequest {

  /** id-pkix-ocsp-nonce 1.3.6.1.5.5.7.48.1.2 */
  static final byte[] NONCE = { 0x2b, 6, 1, 5, 5, 7, 0x30, 1, 2 };

  private final Asn1Sequence certId;

  private Asn1OctetString nonce;

  /**
   * @param issuer the certificate of the issuer of subject
   * @param subject the certificate to ask about
   */
  public OcspRequest(Certificate issuer, AbstractCertificate subject) throws IOException {
    Sha1Digest sha1 = new Sha1Digest();
    certId = new Asn1Sequence(true);
    // SHA-1 with NULL parameters; it names the hash used for both hashes below, so all three must
    // agree.
    certId.add(new AlgorithmIdentifier(new ObjectId(ObjectId.SHA1), new DerNull()));
    // The issuer name is taken from the subject, so it is hashed exactly as the subject records
    // it.
    certId.add(new Asn1OctetString(sha1.hash(subject.getIssuer().getEncoded())));
    certId.add(new Asn1OctetString(sha1.hash(issuer.getPublicKeyBytes())));
    // With the two hashes, the serial number identifies the certificate; the issuer must be the
    // subject's issuer.
    certId.add(new DerInteger(subject.getSerialNumber()));
  }

  /** @param nonce the value of the nonce extension, or null for none */
  public void setNonce(Asn1OctetString nonce) {
    this.nonce = nonce;
  }

  /** @return the DER encoding of the OCSPRequest */
  public byte[] getEncoded() throws IOException {
    Asn1Sequence request = new Asn1Sequence(true);
    request.add(certId);
    Asn1Sequence requestList = new Asn1Sequence(true);
    requestList.add(request);
    Asn1Sequence tbs = new Asn1Sequence(true);
    tbs.add(requestList);
    // There is no version or requestorName; version v1 is the DEFAULT and is left out in DER.
    if (null != nonce) {
      Asn1Sequence ext = new Asn1Sequence(true);
      ext.add(new ObjectId(NONCE));
      // extnValue is an OCTET STRING holding the DER of the nonce, so the nonce ends up wrapped
      // twice.
      ext.add(new Asn1OctetString(nonce.getEncoded()));
      Asn1Sequence exts = new Asn1Sequence(true);
      exts.add(ext);
      // Context tag [2] is the requestExtensions field of TBSRequest.
      tbs.add(new TaggedObject(exts, 2, false));
    }
    Asn1Sequence ocspRequest = new Asn1Sequence(true);
    ocspRequest.add(tbs);
    // No optionalSignature is added, so the request is unsigned.
    return ocspRequest.getEncoded();
  }
}
