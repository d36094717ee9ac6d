package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

/**
 * An ASN 1 structure:
 * MessageImprint ::= SEQUENCE {
 *         hashAlgorithm                AlgorithmIdentifier (Asn1Sequence with ObjectId of hash algorithm),
 *         hashedMessage                OCTET STRING }
 */
class MessageImprint extends Asn1Object implements Asn1Printable {
	
	private Asn1Sequence seq;
	
	private AlgorithmIdentifier hashAlgorithm;
	private Asn1OctetString hashedMessage;
	/** true while the sequence has not been parsed yet. */
	private boolean parsed;
	
	/**
	 * The parsed flag is true while parsing is still pending. The sequence is not inspected here,
	 * so a wrong layout only shows up on the first getter call.
	 */
	public MessageImprint(Asn1Sequence seq) throws java.text.ParseException {
		this.seq = seq;
		parsed = true;
		// parsing is deferred until the first access
	}
	
	/**
	 * Hashes the whole document with the algorithm named in this imprint. The result can be
	 * compared with the octets of getHashedMessage().
	 */
	public byte[] digest(byte[] document) throws java.text.ParseException {
		DigestEngine md = 
			HashFactory.createByOid(getHashAlgorithm().getAlgorithm());
		md.update(document);
		return md.digest();
	} // digest
	
	/**
	 * Checks the hash algorithm of this imprint at the given date.
	 */
    public void verify(Date certValidAt, Vector certpath)
                          throws ValidationException, java.text.ParseException {
	// The check is left to the digest engine for this imprint's OID. Nothing is returned; a failed
	// check comes back as an exception.
	HashFactory.createByOid(getHashAlgorithm().getAlgorithm())
	    .validate(certValidAt, -1, -1, true, certpath);
    } // verify(Date, Vector)
    
	/**
	 * Expects element 0 to be an AlgorithmIdentifier sequence and element 1 an OCTET STRING.
	 * Another layout throws ClassCastException rather than ParseException. The flag is cleared
	 * last, so a failed parse is tried again on the next access.
	 */
	public void parse() throws java.text.ParseException {
		hashAlgorithm = new AlgorithmIdentifier((Asn1Sequence)seq.get(0));
		hashedMessage = (Asn1OctetString)seq.get(1);
		parsed = false;
	}
	
	public AlgorithmIdentifier getHashAlgorithm() throws java.text.ParseException {
		if (parsed) parse();
		return hashAlgorithm;
	}
	
	public Asn1OctetString getHashedMessage() throws java.text.ParseException {
		if (parsed) parse();
		return hashedMessage;
	}

    // Interface Asn1Object
    /** Returns the ASN.1 byte encoding of the MessageImprint.
     * This implementation output the ASN.1 optimal
     * DER encoding.
     * @return byte[] holding the DER encoding.
     */
    @Override
    public byte[] getEncoded() throws IOException {
		return this.seq.getEncoded();
    }
    /** Encodes the MessageImprint.
     * The object output what is an ASN.1 optimal DER encoding.
     */
    @Override
    public void encodeTo(OutputStream os) throws IOException {
		this.seq.encodeTo(os);
    }
    /** Returns the length of the DER encoded MessageImprint.
     * @return long containing the length.
     */
    @Override
    public long getBodyLength() {
		return this.seq.getBodyLength();
    }
    /** Retuens the total ASN1 data element size of the MessageImprint.
     * @return long containing the size.
     */
    @Override
    public long getTotalLength() {
		return this.seq.getTotalLength();
    }
		
    // Interface Asn1Printable
    /** Creates the semantic printable description of the MessageImprint.
     * @param indentBy String with whitespaces by each line is to be
     * indented. 
     * @param firstLine to be used for the first line of the output.
     * @return String with the description.
     */
	@Override
	public String format(String indentBy, boolean firstLine) 
		throws java.text.ParseException {
		
		String add4      = indentBy + "    ";
		String add8      = indentBy + "        ";
		StringBuffer sb  = new StringBuffer();
	
		if (firstLine) sb.append(indentBy); // indentation only at start braces
		sb.append("{\n");
		sb.append(add4  + "hashAlgorithm =\n");
		sb.append(getHashAlgorithm().format(add4, true) + '\n');
		sb.append(add4  + "hashedMessage =\n");
		sb.append(getHashedMessage().format(add8, true) + '\n');
		
		sb.append(indentBy + "}");
		return sb.toString();
	}

}
