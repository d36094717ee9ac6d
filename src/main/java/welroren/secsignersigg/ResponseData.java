package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * The CertID of an OCSP single response: hash algorithm, hashes of the issuer's name and key, and
 * the serial number of the certificate.
 */
class ResponseData {

  private final AlgorithmIdentifier hashAlgorithm;

  private final byte[] issuerNameHash;

  private final byte[] issuerKeyHash;

  private final BigInteger serialNumber;

  /**
   * The four CertID fields are read by position; elements of another type fail with
   * ClassCastException, not ParseException.
   */
  ResponseData(Asn1Sequence certId) throws IOException, ParseException {
    hashAlgorithm = new AlgorithmIdentifier((Asn1Sequence) certId.get(0));
    issuerNameHash = ((Asn1OctetString) certId.get(1)).getOctets();
    issuerKeyHash = ((Asn1OctetString) certId.get(2)).getOctets();
    serialNumber = ((DerInteger) certId.get(3)).toBigInteger();
  }

  public AlgorithmIdentifier getHashAlgorithm() {
    return hashAlgorithm;
  }

  /**
   * Returns the stored array itself, so changes by the caller show in this object.
   */
  public byte[] getIssuerNameHash() {
    return issuerNameHash;
  }

  public byte[] getIssuerKeyHash() {
    return issuerKeyHash;
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }
}
