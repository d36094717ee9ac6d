/*
 * Keeps a list of AttributeEntry objects inside an ASN.1 sequence created with false. The list is
 * filled either through add or by wrapping each element of a given sequence. Access, encoding and
 * formatting all delegate to that sequence.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

class SignerInfos extends Asn1Object implements Asn1Printable {
    private Asn1Sequence sequence;


    public SignerInfos() {
	sequence = new Asn1Sequence(false);
    }

    public SignerInfos(Asn1Sequence sequence)
	throws ParseException {
	this();
	// Each element must be an Asn1Sequence; it is wrapped in a new AttributeEntry rather than kept
	// as it was.
	for (int i = 0; i < sequence.size(); i++) {
	    add(new AttributeEntry((Asn1Sequence)sequence.get(i)));
	}
    }


    public void add(AttributeEntry aEntry) throws ParseException {
	sequence.add(aEntry);
    }

    public AttributeEntry get(int pos) throws ParseException {
	return (AttributeEntry)sequence.get(pos);
    }

    public int size() throws ParseException {
	return sequence.size();
    }


    @Override
    public byte[] getEncoded() throws IOException {
	return sequence.getEncoded();
    }

    public void encodeTo(OutputStream out, boolean multi) 
	throws IOException {
	// Passes multi straight to the sequence's own two-argument encodeTo.
	sequence.encodeTo(out, multi);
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
   public String format(String indent, boolean isFirst) throws ParseException {
	return sequence.format(indent, isFirst);
    }    

}
