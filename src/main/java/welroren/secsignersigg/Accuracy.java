package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implements the RFC 3161 ASN.1 Accuracy.
 * <pre>
 *  Accuracy ::= SEQUENCE {
 *                  seconds        INTEGER              OPTIONAL,
 *                  millis     [0] INTEGER  (1..999)    OPTIONAL,
 *                  micros     [1] INTEGER  (1..999)    OPTIONAL  }
 * </pre>
 */
class Accuracy extends Asn1Object implements Asn1Printable {

    private Asn1Sequence seq;
    private int seconds;
    private int millis;
    private int micros;
		
    /**
     * Reads the optional fields by kind: an untagged INTEGER is seconds, tag [0] is millis, tag
     * [1] is micros. A field missing from the sequence stays 0.
     */
    public Accuracy(Asn1Sequence seq) throws java.text.ParseException {
	this.seq = seq;
	for (int i = 0; i < seq.size(); i++) {
	    Asn1Object asnObj = seq.get(i);
	    if (asnObj instanceof TaggedObject) {
	        // The tagged content is read as an implicit INTEGER before the tag number is checked,
	        // so every tagged element must hold an INTEGER. Tags other than 0 and 1 are read and
	        // then ignored.
	        DerInteger derInt = 
		  (DerInteger)((TaggedObject)asnObj).getImplicit(2);
		switch (((TaggedObject)asnObj).getTagNo()) {
		case 0:
		    millis = derInt.toBigInteger().intValue();
		    // Negative values and values above 999 are rejected.
		    if (millis < 0 || millis > 999)
			throw new java.text.ParseException("Accuracy: milli "+
						 "seconds out of range [1..999]", 0);
		    break;
		case 1:
		    micros = derInt.toBigInteger().intValue();
		    if (micros < 0 || micros > 999)
			throw new java.text.ParseException("Accuracy: micro "+
						 "seconds out of range [1..999]", 0);
		    break;
		} // switch by tag (class specific, context specific)
	    } else {
		// intValue() keeps only the low 32 bits, so a seconds value beyond the int range wraps.
		seconds = ((DerInteger)asnObj).toBigInteger().intValue();
	    }
	} // for
    } // Accuracy(Asn1Sequence)
			
    public int getSeconds() { return seconds; } 
    public int getMillis() { return millis; } 
    public int getMicros() { return micros; } 
     
    // Interface Asn1Object
    /** Returns the ASN.1 byte encoding of the Accuracy.
     * This implementation output the ASN.1 optimal
     * DER encoding.
     * @return byte[] holding the DER encoding.
     */
    @Override
    public byte[] getEncoded() throws IOException {
	// Encodes the sequence received at construction. The decoded fields are never written back.
	return this.seq.getEncoded();
    }
    /** Encodes the Accuracy.
     * The object output what is an ASN.1 optimal DER encoding.
     */
    @Override
    public void encodeTo(OutputStream os) throws IOException {
	this.seq.encodeTo(os);
    }
    /** Returns the length of the DER encoded Accuracy.
     * @return long containing the length.
     */
    @Override
    public long getBodyLength() {
	return this.seq.getBodyLength();
    }
    /** Retuens the total ASN1 data element size of the Accuracy.
     * @return long containing the size.
     */
    @Override
    public long getTotalLength() {
	return this.seq.getTotalLength();
    }
		
    // Interface Asn1Printable
    /** Creates the semantic printable description of the Accuracy.
     * @param indentBy String with whitespaces by each line is to be
     * indented. 
     * @param firstLine to be used for the first line of the output.
     * @return String with the description.
     * @throws java.text.ParseException 
     */
    @Override
    public String format(String indentBy, boolean firstLine)
	throws java.text.ParseException {
	String add4      = indentBy + "    ";
	StringBuffer sb  = new StringBuffer();
	
	if (firstLine) sb.append(indentBy); // indentation only at start braces
	sb.append("{\n");
	sb.append(add4  + "seconds = " + getSeconds() + '\n');
	sb.append(add4  + "milli seconds = " + getMillis() + '\n');
	sb.append(add4  + "micro seconds = " + getMicros() + '\n');
	sb.append(indentBy + "}");
	return sb.toString();
    }

}
