/*
 * Holds an issuer name and a serial number as a two-element ASN.1 sequence, either built from
 * given values or wrapped around a parsed sequence. For a wrapped sequence, the fields are read on
 * the first getter call. Equality and hashing go through those getters, while encoding and lengths
 * come straight from the sequence.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

class IssuerAndSerialNumber extends Asn1Object implements Asn1Printable {
    private Asn1Sequence sequence;
    protected X500Name issuer;
    protected BigInteger serialNumber;

    // true while the fields still have to be read from the sequence
    private boolean parsed;

    protected IssuerAndSerialNumber(X500Name issuer, BigInteger serial)
	throws ParseException {
	sequence = new Asn1Sequence(true);
	this.issuer = issuer;
	this.serialNumber = serial;

	sequence.add(this.issuer);
	sequence.add(new DerInteger(this.serialNumber));
	// The fields were just filled from the arguments, so no later parse is needed.
	parsed = false;
    }

    protected IssuerAndSerialNumber(Asn1Sequence sequence)
	throws ParseException {
	this.sequence = sequence;
	parsed = true;
    }


    /**
     * Reads the issuer from element 0 and the serial from element 1, then clears the flag so later
     * getters return the stored fields.
     */
    private final void parse() throws ParseException {
	issuer = new X500Name((Asn1Sequence)sequence.get(0));
	serialNumber = 
	    ((DerInteger)sequence.get(1)).toBigInteger();
	parsed = false;
    }

    public X500Name getIssuer() throws ParseException {
	if (parsed) parse();
	return issuer;
    }

    public BigInteger getSerialNumber() throws ParseException {
	if (parsed) parse();
	return serialNumber;
    }

    @Override
    public boolean equals(Object o) {
	return matches(o, false);
    }

    // equal objects have the same serial number
    @Override
    public int hashCode() {
	// A ParseException maps to 0; matches returns false in that case.
	try {
	    return getSerialNumber().hashCode();
	} catch (ParseException ex) {
	    return 0;
	}
    }

    /**
     * Serial numbers are compared first, and issuers only if the serials agree. ignoreSeq is
     * passed on to X500Name.matches, and equals uses false. Any exception, such as a parse failure
     * on either side, gives false.
     */
    protected boolean matches(Object o, boolean ignoreSeq) {
	if (!(o instanceof IssuerAndSerialNumber)) return false;
	try {
	    IssuerAndSerialNumber iasn = (IssuerAndSerialNumber)o;
	    if (!iasn.getSerialNumber().equals(getSerialNumber())) {
		return false;
	    }
	    return iasn.getIssuer().matches(getIssuer(), ignoreSeq);
	} catch (Exception ex) {
	    return false;
	}
    }


    @Override
    public byte[] getEncoded() throws IOException {
	return sequence.getEncoded();
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
	sequence.encodeTo(out);
    }

    @Override
    public long getBodyLength() {
	return sequence.getBodyLength();
    }

    @Override
    public long getTotalLength() {
	return sequence.getTotalLength();
    }


    @Override
    public String format(String indent, boolean isFirst) 
	throws ParseException {

	String add = "    ";
	String inAdd = indent + add;

	StringBuffer sb = new StringBuffer();
	if (isFirst) sb.append(indent);
	sb.append("{\n");
	sb.append(inAdd + "issuer =\n");
	sb.append(getIssuer().format(inAdd, true) + '\n');

	sb.append(inAdd + "serial number = "
		  + getSerialNumber() + '\n');

	sb.append(indent);
	sb.append("}");
	return sb.toString();
    }
}
