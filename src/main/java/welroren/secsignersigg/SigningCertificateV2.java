package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Vector;

/**
 * Implements an ASN.1 SigningCertificateV2 attribute.
 * ASN1 Syntax:
 *  SigningCertificateV2 ::= SEQUENCE {
 *          certs        SEQUENCE OF ESSCertIDv2,
 *          policies     SEQUENCE OF PolicyInformation OPTIONAL }
 *
 *  ESSCertIDv2 ::=  SEQUENCE {
 *          hashAlgorithm           AlgorithmIdentifier
 * 		                    DEFAULT {algorithm id-sha256},
 *          certHash                 Hash,
 *          issuerSerial             IssuerSerial OPTIONAL }
 *
 *  Hash ::= OCTET STRING
 *
 *  IssuerSerial ::= SEQUENCE {
 *          issuer                   GeneralNames,
 *          serialNumber             CertificateSerialNumber }
 *
 */
class SigningCertificateV2 extends Asn1Object
    implements Asn1Printable {

    /**
     * the ASN1 sequence data structure
     */	
    private Asn1Sequence seq;
    /**
     * certHashes, hashAlgorithms, issuers and serialNumbers are parallel arrays: index i always
     * refers to the same ESSCertIDv2.
     */
    private byte[][] certHashes;
    
    /** Stores the Object Identifier of the hash algorithm
     * used for the certificate hash.
     */
    private ObjectId[] hashAlgorithms;
    // following fields are for identification of the cert
    private Vector[] issuers;
    private BigInteger[] serialNumbers;
	
    /**
     * Builds a wrapper sequence holding SEQUENCE { SEQUENCE OF ESSCertIDv2 }. Each ESSCertIDv2
     * holds only certHash, so the DEFAULT hashAlgorithm applies and no IssuerSerial is written.
     * This constructor only fills certHashes.
     */
    public SigningCertificateV2 (AbstractCertificate[] certs) {
	if (null == certs) throw new NullPointerException("cert is null in SigningCertificateV2");
	// An empty array is rejected with the same exception type as null.
	if (certs.length < 1) throw new NullPointerException("0 certs in SigningCertificateV2");
	this.seq = new Asn1Sequence(false);
	Asn1Sequence signingCerts =  new Asn1Sequence(true);
	this.seq.add(signingCerts);
	Asn1Sequence certSeq = new Asn1Sequence(true);
	signingCerts.add(certSeq);
	CertDecoder d;
	certHashes = new byte[certs.length][];
	for (int i = 0; i < certs.length; i++) {
	    Asn1Sequence certHashSeq = new Asn1Sequence(true);
	    certSeq.add(certHashSeq);			// SEQ (ESSCertIDv2)
	    // A new digest per certificate keeps the hashes from mixing. Each hash covers the full
	    // encoding of its certificate.
	    d = new CertDecoder();
	    d.update(certs[i].getEncoded());
	    certHashes[i] = d.digest();
	    certHashSeq.add(new Asn1OctetString(certHashes[i]));
	} // for
    } // SigningCertificateV2
    
    /**
     * This constructor takes the ASN1 content of a
     * signing certificate v2 attribute.
     * @param seq Must be a sequence of exactly one element holding
     * the certHashes sequence (sequence of Cert IDs)
     * @param f_sha256 selects SHA-256 instead of SHA-1 as the implied
     * default hash algorithm
     * @throws ParseException if the argument sequence does
     * not have exactly one element or a cert hash cannot be read
     */
    public SigningCertificateV2 (Asn1Sequence seq, boolean f_sha256)
	throws java.text.ParseException {
	// Mirrors the encoding constructor: exactly one wrapper element, whose element 0 is the list
	// of cert IDs. A policies element after it is not read.
	this.seq = seq;
	Asn1Object asnObj;
	if (this.seq.size() != 1) 
	    throw new java.text.ParseException("SigningCert size " + seq.size(), 0);
	// Unwrap the outer sequence
	seq = (Asn1Sequence)this.seq.get(0);
	Asn1Sequence certHashSeq = (Asn1Sequence)seq.get(0);
	
	int numCerts = certHashSeq.size();
	issuers = new Vector[numCerts];
	certHashes = new byte[numCerts][];
	this.hashAlgorithms = new ObjectId[numCerts];
	serialNumbers = new BigInteger[numCerts];
	for (int i = 0; i < certHashSeq.size(); i++) {
	    Asn1Sequence signCert = (Asn1Sequence)certHashSeq.get(i);
	    issuers[i] = new Vector();
	    // Set the implied default or explicit hashAlgorithm:
	    asnObj = signCert.get(0);
	    int seqIndex;
	    // The hashAlgorithm is taken as present only when the first element is a SEQUENCE.
	    // seqIndex then points at certHash: 1 with an explicit algorithm, 0 with the default.
	    if (asnObj instanceof Asn1Sequence) {
		// if explicit
		AlgorithmIdentifier hashAlgI = 
		new AlgorithmIdentifier((Asn1Sequence)asnObj);
		hashAlgorithms[i] = hashAlgI.getAlgorithm();
		seqIndex = 1;
	    } else { // if implied default, determine which one
		// Without an explicit algorithm, f_sha256 picks SHA-256, otherwise SHA-1.
		if (f_sha256) hashAlgorithms[i] = new ObjectId(ObjectId.SHA256);
		else hashAlgorithms[i] = new ObjectId(ObjectId.SHA1);
		seqIndex = 0;
	    } // if there is no default ID
	    // The SHA(256/1) hash:
	    try {
		certHashes[i] = ((Asn1OctetString)
		         signCert.get(seqIndex)).getOctets(); //next seqIndex++
	    } catch (IOException ioEx) {
		throw new java.text.ParseException("SigningCert hash " 
						 + ioEx.getMessage(), 0);
	    }
	    seqIndex++;
	    // Any element after certHash is read as IssuerSerial. Only the first such element is used.
	    if (signCert.size() > seqIndex) { 
		// there are optional fields for id
		// the (optional) issuer/serial number IssuerSerial sequence:
		asnObj = signCert.get(seqIndex); //next seqIndex++
		Asn1Sequence issuerSerial = (Asn1Sequence)asnObj;
		// the GeneralNames sequence:
		Asn1Sequence generalNamesSeq = 
		         (Asn1Sequence)issuerSerial.get(0);
		// Every GeneralNames entry must be a TaggedObject, or the cast throws.
		for (int j = 0; j < generalNamesSeq.size(); j++) {
		    GeneralName generalName = new GeneralName(
		            (TaggedObject)generalNamesSeq.get(j));
		    issuers[i].addElement(generalName);
		}
		//  CertificateSerialNumber within IssuerSerial:
		serialNumbers[i] = ((DerInteger)issuerSerial.get(1))
		                    .toBigInteger();
	    } // if there are optinal fields like serial/issuer for id
	} // for the cert IDs
    } // SigningCertificateV2(Asn1Sequence) [decoding]
		   
    /** Returns the Cert hash list.
     * @return byte[][] list of Cert hashs
     */
    public byte[][] getCertHashes() { 
	// Returns the internal array itself, so changes by the caller affect this object.
	return this.certHashes; 
    }
		    
    /** Returns list of algoritm IDs.
     * @return ObjectId[] list of hash algorithm IDs
     */
    public ObjectId[] getHashAlgorithms() { 
	return this.hashAlgorithms; 
    }
		    
    // Interface Asn1Object
    /** Returns the ASN.1 byte encoding of the SigningCertificateV2 attribute.
     * This implementation output the ASN.1 optimal
     * DER encoding.
     * @return byte[] holding the DER encoding.
     */
    @Override
    public byte[] getEncoded() throws IOException {
	return seq.getEncoded();
    }
    /** Encodes the SigningCertificateV2 attribute.
     * The attribute output what is an ASN.1 optimal DER encoding.
     */
    @Override
    public void encodeTo(OutputStream os) throws IOException {
	seq.encodeTo(os);
    }
    /** Returns the length of the DER encoded SigningCertificateV2 attribute.
     * @return long containing the length.
     */
    @Override
    public long getBodyLength() {
	return seq.getBodyLength();
    }
    /** Retuens the total ASN1 data element size of the SigningCertificateV2 attribute.
     * @return long containing the size.
     */
    @Override
    public long getTotalLength() {
	return seq.getTotalLength();
    }
		
    // Interface Asn1Printable
    /** Creates the semantic printable description of the SigningCertificateV2.
     * @param indentBy String with whitespaces by each line is to be
     * indented. 
     * @param firstLine to be used for the first line of the output.
     * @return String with the description.
     */
    @Override
    public String format(String indentBy, boolean firstLine)
	throws java.text.ParseException {
	String add4   = indentBy + "    ";
	String add8   = indentBy + "        ";
	String add12  = indentBy + "            ";
	StringBuffer sb = new StringBuffer();
	
	// print the sequence of attributes
	if (firstLine) sb.append(indentBy); // indentation to start braces
	sb.append("{\n");
	for (int i = 0; i < certHashes.length; i++) {
	    sb.append(add4 + "{\n");
	    sb.append(add8 + "certHash = " 
		      + Hex.encode(certHashes[i])
		      + '\n');
	    // Issuer and serial are printed only for entries whose serial number was decoded.
	    if (null != serialNumbers[i]) {
		sb.append(add8 + "issuer =\n");
		sb.append(add8 + "{\n");
		for (int j = 0; j < issuers[i].size(); j++) {
		    sb.append(((Asn1Object)issuers[i].elementAt(j))
			      .format(add12, true)
			      + "\n");
		}// for all structures within issuer general name
		sb.append(add8 + "}\n");
		sb.append(add8 + "serial number = " 
			  + serialNumbers[i].toString()
			  + '\n');
	    } // if there are optinal fields like serial/issuer for id
	    sb.append(add4 + "}\n");
	} // for certHashes
	sb.append(indentBy + "}");
	return sb.toString();
    } // format(String, boolean)
} // class SigningCertificateV2
