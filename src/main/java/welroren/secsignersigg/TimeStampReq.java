package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * This class is a proxy of a
 * RFC 3161 ASN.1 TimeStampReq.
 * <pre>
 *  TimeStampReq ::= SEQUENCE  {
 * 	 version           INTEGER  { v1(1) },
 * 	 messageImprint    MessageImprint,
 * 	   --a hash algorithm OID and the hash value of the data to be
 * 	   --time-stamped
 * 	 reqPolicy         TSAPolicyId                OPTIONAL,
 * 	 nonce             INTEGER                    OPTIONAL,
 * 	 certReq           BOOLEAN                    DEFAULT FALSE,
 * 	 extensions      [0] IMPLICIT Extensions      OPTIONAL  }
 * 
 *  MessageImprint ::= SEQUENCE  {
 * 	 hashAlgorithm     AlgorithmIdentifier,
 * 	 hashedMessage     OCTET STRING  }
 * </pre>
 */
class TimeStampReq extends Asn1Object
      implements Asn1Printable {

  private Asn1Sequence seq;
		
  private Asn1Sequence messageImprintSeq;
  private BigInteger nonce;
  private boolean certReqFlag = false;
  private boolean policyFlag  = false;
  private boolean built       = false;
  private boolean extensionsFlag = false;
  private byte[] messageHash;

  /** TimeStampReq constructor.
   *  @param messageImprint Message hash (digest).
   *  @param algorithmOid   Algorithm identifier
   *  @param nonce  BigInteger containing nonce or null.
   */
  public TimeStampReq(byte[] messageImprint,
                                  ObjectId algorithmOid, BigInteger nonce) 
                    throws java.text.ParseException {
    // The length is checked before anything is built, so a mismatched imprint is never encoded.
    checkHashLength(messageImprint, algorithmOid);
    this.messageHash = messageImprint;
    this.seq = new Asn1Sequence(true);
    // Version v1.
    this.seq.add(new DerInteger(java.math.BigInteger.valueOf(1)));

    this.messageImprintSeq = new Asn1Sequence(true);
    this.messageImprintSeq.add(
               new AlgorithmIdentifier(algorithmOid, new DerNull()));
    this.messageImprintSeq.add(new Asn1OctetString(messageImprint));
    this.seq.add(messageImprintSeq);
    // A null nonce leaves the field out of the encoding.
    if (null != nonce) {
	    this.nonce = nonce;  
	    this.seq.add(new DerInteger(nonce));
	} 
    // certReq is always written as TRUE, which asks the TSA to include its certificate. No
    // reqPolicy or extensions are added.
    this.seq.add(new Asn1Boolean(true));
    built = true;
  }

  /** Checks the hash length for the given hash algorithm OID.
   */
  private final void checkHashLength(byte[] hash,
                ObjectId algorithm) throws java.text.ParseException {
    // Lengths are in bytes. For example, SHA-256 needs 32, so a 20-byte hash with the SHA-256 OID
    // is rejected. Any OID not listed is rejected, whatever the hash length.
    int expectedLength;
    if (algorithm.matches(ObjectId.SHA1)) expectedLength = 20;
    else if (algorithm.matches(ObjectId.MD5)) expectedLength = 16;
    else if (algorithm.matches(ObjectId.RIPEMD160)) expectedLength = 20;
    else if (algorithm.matches(ObjectId.SHA256)) expectedLength = 32;
    else if (algorithm.matches(ObjectId.SHA384)) expectedLength = 48;
    else if (algorithm.matches(ObjectId.SHA224)) expectedLength = 28;
    else if (algorithm.matches(ObjectId.SHA512)) expectedLength = 64;
    else {
      throw new java.text.ParseException(
			"Hash algorithm OID " + algorithm.toDottedString() +
			" is unknown.", 0);
    }
    if (hash.length == expectedLength) return;
    throw new java.text.ParseException("TSP request hash is "+
				  hash.length + " bytes long. Mismatch with "+
				  "required " + expectedLength + " bytes length for "+
				  "OID " + algorithm.toDottedString(), 0);
  }
  //checkHashLength(byte[], ObjectId)

  //////////////////////////////////////////////////////
  // Interface Asn1Object
  /** Returns the DER encoded TimeStampReq.
   */
  @Override
  public byte[] getEncoded() throws IOException {
    return seq.getEncoded();
  }
  /** Returns the length of the DER encoded TimeStampReq.
   * @return long containing the length.
   */
  @Override
  public long getBodyLength() {
    return seq.getBodyLength();
  }
  /** Retuens the total ASN1 data element size of the TimeStampReq.
   * @return long containing the size.
   */
  @Override
  public long getTotalLength() {
    return seq.getTotalLength();
  }
  /** Encodes the TimeStampReq.
   * The object output what is an ASN.1 optimal DER encoding.
   */
  @Override
  public void encodeTo(OutputStream os) throws IOException {
    this.seq.encodeTo(os);
  }
  //////////////////////////////////////////////////////
  // Interface Asn1Printable
  /** Creates the semantic printable description of the TimeStampReq.
   * @param indentBy String with whitespaces by each line is to be
   * indented.
   * @param firstLine to be used for the first line of the output.
   * @return String with the description.
   */
  @Override
  public String format(String indentBy, boolean firstLine) 
	      throws java.text.ParseException {
    // Prints the generic sequence structure, not named request fields.
    return seq.format(indentBy, firstLine);
  }
} // class TimeStampReq
