package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.Date;

/**
 * An OCSP response (RFC 6960): OCSPResponse with its status and, when successful, the
 * BasicOCSPResponse (tbsResponseData, signature algorithm, signature, responder certificates).
 */
class OcspResponse2 {

  public static final int SUCCESSFUL = 0;

  /** id-pkix-ocsp-basic 1.3.6.1.5.5.7.48.1.1 */
  private static final byte[] BASIC = { 0x2b, 6, 1, 5, 5, 7, 0x30, 1, 1 };

  /** id-pkix-ocsp-archive-cutoff 1.3.6.1.5.5.7.48.1.6 */
  private static final byte[] ARCHIVE_CUTOFF = { 0x2b, 6, 1, 5, 5, 7, 0x30, 1, 6 };

  /**
   * Index 4 has no name among the statuses, so it reads "status 4", the same text
   * getResponseStatusText gives for codes past the end.
   */
  private static final String[] STATUS_TEXTS = { "successful", "malformedRequest", "internalError",
      "tryLater", "status 4", "sigRequired", "unauthorized" };

  private final byte[] encoded;

  private final int responseStatus;

  /** the DER octets of tbsResponseData as received, which the signature covers */
  private byte[] tbsResponseData;

  /** the responderID: tag 1 byName (Name), tag 2 byKey (SHA-1 of the key) */
  private int responderIdTag;

  private Asn1Object responderId;

  private Date producedAt;

  private SingleResponse[] singleResponses;

  private ResponseNonceHolder nonce;

  private Date archiveCutoff;

  private AlgorithmIdentifier signatureAlgorithm;

  private byte[] signature;

  private Certificate[] certs = new Certificate[0];

  /** @param encoded the DER encoding of an OCSPResponse */
  public OcspResponse2(byte[] encoded) throws IOException, ParseException {
    this.encoded = encoded;
    try {
      // The status is read first so that it is set even when the response carries no body.
      Asn1Sequence response = (Asn1Sequence) Asn1Parser.parse(encoded);
      responseStatus = ((DerInteger) response.get(0)).toBigInteger().intValue();
      // Without responseBytes, singleResponses, producedAt and responderId stay null and certs
      // stays empty, so getSignerCertificate returns null.
      if (response.size() < 2) {
        return;
      }
      Asn1Sequence responseBytes = (Asn1Sequence) ((TaggedObject) response.get(1)).getExplicit();
      if (!((ObjectId) responseBytes.get(0)).matches(BASIC)) {
        throw new ParseException("OCSP response type is not basic", 0);
      }
      // The OCTET STRING holds a second DER encoding, the BasicOCSPResponse, which is parsed on
      // its own; basicDer is kept for the raw copy of tbsResponseData.
      byte[] basicDer = ((Asn1OctetString) responseBytes.get(1)).getOctets();
      parseBasic((Asn1Sequence) Asn1Parser.parse(basicDer), basicDer);
    } catch (ClassCastException | IndexOutOfBoundsException e) {
      // Casts and indexes assume the RFC 6960 layout; any other shape surfaces as a ParseException
      // at offset 0.
      throw new ParseException("Bad OCSP response structure: " + e, 0);
    }
  }

  private void parseBasic(Asn1Sequence basic, byte[] der) throws IOException, ParseException {
    Asn1Sequence tbs = (Asn1Sequence) basic.get(0);
    // the first element of the outer SEQUENCE, taken from the octets as received
    int start = der[1] < 0 ? 2 + (der[1] & 0x7f) : 2;
    // start skips the outer SEQUENCE's tag and length: a length byte 0x82 is followed by two
    // length bytes, so start is 4; a short length byte gives 2. Copying keeps the signed octets
    // exactly instead of re-encoding them.
    tbsResponseData = new byte[(int) tbs.getTotalLength()];
    System.arraycopy(der, start, tbsResponseData, 0, tbsResponseData.length);
    signatureAlgorithm = new AlgorithmIdentifier((Asn1Sequence) basic.get(1));
    signature = ((Asn1BitString) basic.get(2)).getBytes();
    // certs is optional; without it the empty array set at the field stays.
    if (basic.size() > 3) {
      Asn1Sequence list = (Asn1Sequence) ((TaggedObject) basic.get(3)).getExplicit();
      certs = new Certificate[list.size()];
      for (int i = 0; i < certs.length; i++) {
        certs[i] = new Certificate(list.get(i).getEncoded());
      }
    }
    int i = 0;
    // version is an optional [0]; when absent, the responderID is the first element.
    if (tbs.get(0) instanceof TaggedObject && 0 == ((TaggedObject) tbs.get(0)).getTagNo()) {
      i++; // version
    }
    TaggedObject rid = (TaggedObject) tbs.get(i++);
    // The tag decides how getSignerCertificate matches: 1 compares subject names, any other tag
    // compares key hashes.
    responderIdTag = rid.getTagNo();
    responderId = rid.getExplicit();
    producedAt = ((AsnTime) tbs.get(i++)).getTime();
    Asn1Sequence responses = (Asn1Sequence) tbs.get(i++);
    singleResponses = new SingleResponse[responses.size()];
    for (int j = 0; j < singleResponses.length; j++) {
      singleResponses[j] = new SingleResponse((Asn1Sequence) responses.get(j));
    }
    // After the responses, only [1] responseExtensions is read; other tagged elements are skipped.
    for (; i < tbs.size(); i++) {
      TaggedObject t = (TaggedObject) tbs.get(i);
      if (1 != t.getTagNo()) {
        continue;
      }
      Asn1Sequence exts = (Asn1Sequence) t.getExplicit();
      for (int j = 0; j < exts.size(); j++) {
        Extension e = Extension.create((Asn1Sequence) exts.get(j));
        // Unknown extensions are ignored; a repeated nonce or cutoff replaces the earlier one.
        if (e.getOid().matches(OcspRequest.NONCE)) {
          nonce = new ResponseNonceHolder(e.extnValue);
        } else if (e.getOid().matches(ARCHIVE_CUTOFF)) {
          archiveCutoff = ((AsnTime) e.extnValue).getTime();
        }
      }
    }
  }

  /** @return the responseStatus: 0 successful, 1 malformedRequest, 2 internalError, 3 tryLater, 5 sigRequired, 6 unauthorized */
  public int getResponseStatus() {
    return responseStatus;
  }

  public String getResponseStatusText() {
    // A negative or unknown code, e.g. 9, gives "status 9" instead of an index error.
    return responseStatus >= 0 && responseStatus < STATUS_TEXTS.length ? STATUS_TEXTS[responseStatus]
        : "status " + responseStatus;
  }

  /** @return the single responses, or null if the response has no basic response */
  public SingleResponse[] getSingleResponses() {
    return singleResponses;
  }

  public Date getProducedAt() {
    return producedAt;
  }

  /** @return the nonce extension of the response, or null */
  public ResponseNonceHolder getNonce() {
    return nonce;
  }

  /** @return the archive cutoff extension of the response, or null */
  public Date getArchiveCutoff() {
    return archiveCutoff;
  }

  /** @return the response as received */
  public byte[] getEncoded() {
    return encoded;
  }

  /**
   * @return the certificate of the response that the responderID names (by name or by the SHA-1
   *         of its key), or null if the response carries none
   */
  public Certificate getSignerCertificate() {
    if (null == responderId) {
      return null;
    }
    for (int i = 0; i < certs.length; i++) {
      try {
        if (1 == responderIdTag) {
          if (certs[i].getSubject().equals(new X500Name((Asn1Sequence) responderId))) {
            return certs[i];
          }
        } else {
          if (ByteUtil.areEqual(new Sha1Digest().hash(certs[i].getPublicKeyBytes()),
              ((Asn1OctetString) responderId).getOctets())) {
            return certs[i];
          }
        }
      } catch (IOException | RuntimeException e) {
        // A certificate that cannot be compared is logged and the next one tried; the first match
        // in certs order wins.
        Log.debug("OCSP responder id not matched: " + e);
      }
    }
    return null;
  }

  /**
   * Checks the signature over tbsResponseData with the key of getSignerCertificate().
   *
   * @return true if the signature is valid, false if it is not or no signer certificate is there
   * @throws ParseException if the signature algorithm is not supported
   */
  public boolean verifySignature() throws ParseException {
    // Only a certificate carried in the response can verify; without one the result is false, not
    // an exception.
    Certificate signer = getSignerCertificate();
    if (null == signer) {
      return false;
    }
    ObjectId alg = signatureAlgorithm.getAlgorithm();
    DigestEngine digest = null;
    // Stays 0 for every algorithm but RSASSA-PSS.
    int saltLength = 0;
    if (alg.matches(ObjectId.RSASSA_PSS)) {
      // SHA-1 is passed as the hash to use when the PSS parameters name none.
      RsaPssParams pss = new RsaPssParams((Asn1Sequence) signatureAlgorithm.getParameters(), new ObjectId(ObjectId.SHA1));
      digest = HashFactory.createByOid(pss.getHashAlgorithm());
      saltLength = pss.getSaltLength();
    } else {
      // engines and ecdsa are parallel: entry i of ecdsa is the ECDSA algorithm of engine i, so
      // reordering one needs the same change to the other.
      DigestEngine[] engines = { new Sha1Digest(), new CertDecoder(), new DigestSha384(), new DigestSha512(),
          new DigestSha224() };
      // ECDSA with the hash of the engine at the same index
      byte[][] ecdsa = { ObjectId.ECDSA_X962_1, ObjectId.ECDSA_X962_3, ObjectId.ECDSA_X962_4,
          ObjectId.ECDSA_X962_5, ObjectId.ECDSA_X962_2 };
      // The first matching engine wins.
      for (int i = 0; i < engines.length && null == digest; i++) {
        if (alg.equals(engines[i].getSignatureIdentifier()) || alg.equals(engines[i].getSignatureIdentifierAlt())
            || alg.matches(ecdsa[i])) {
          digest = engines[i];
        }
      }
    }
    if (null == digest) {
      throw new ParseException("OCSP signature algorithm not supported: " + alg.toDottedString(), 0);
    }
    // The hash is taken over the octets copied as received in parseBasic.
    byte[] hash = digest.hash(tbsResponseData);
    // An EC key is tried before RSA; a signature that is not a DER SEQUENCE gives false.
    EcPublicKey ec = signer.getEcKey();
    if (null != ec) {
      try {
        return new EcdsaVerifier(ec.getCurve()).verify((Asn1Sequence) Asn1Parser.parse(signature), hash, ec);
      } catch (IOException | ClassCastException e) {
        return false;
      }
    }
    // The algorithm is known but the key is neither EC nor RSA.
    if (null == signer.getModulus()) {
      throw new ParseException("OCSP signer key not supported", 0);
    }
    return RsaSignatureVerifier.verify(signature, hash, saltLength, digest.getAlgorithmIdentifier(),
        new RSAPublicKeySpec(new BigInteger(1, signer.getModulus()), new BigInteger(1, signer.getPublicExponent())));
  }
}
