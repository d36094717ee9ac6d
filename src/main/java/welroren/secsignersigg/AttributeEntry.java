package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A CMS attribute: SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET OF value }.
 */
class AttributeEntry extends Asn1Object implements Asn1Printable {

    private final ObjectId oid;

    /** the SET of values as read, or as given (a SET, SigningCertificateV2 or SenderDetails) */
    private final Asn1Object values;

    public AttributeEntry(Asn1Sequence attribute) throws ParseException {
        // A parsed SET is also an Asn1Sequence, so this check does not tell a SET from a SEQUENCE.
        if (attribute.size() != 2 || !(attribute.get(0) instanceof ObjectId)
                || !(attribute.get(1) instanceof Asn1Sequence))
            throw new ParseException("Attribute is no SEQUENCE { OID, SET }", 0);
        oid = (ObjectId) attribute.get(0);
        values = attribute.get(1);
    }

    /** @param values the SET of values, or an object that encodes as that SET */
    public AttributeEntry(ObjectId oid, Asn1Object values) {
        this.oid = oid;
        this.values = values;
    }

    public ObjectId getOid() {
        return oid;
    }

    /** @return the SET of values */
    public Asn1Object getValueSet() {
        return values;
    }

    /**
     * @return the value by attribute type: SigningCertificateV2 for the (ESS) signing certificate
     *         attributes, CertificateSet for SIGNING_CERTIFICATE, a SET of AttributeCertificate for
     *         CERTIFICATE_CHAIN (as read, or as given), Mailbox for SENDER_MAILBOX, else the first value
     */
    public Asn1Object getValue() throws ParseException {
        // Typed values given to the constructor are returned as they are.
        if (values instanceof SigningCertificateV2 || values instanceof SenderDetails)
            return values;
        // Any other values object must be an Asn1Sequence, or the cast throws.
        Asn1Sequence set = (Asn1Sequence) values;
        if (oid.matches(ObjectId.SKIPPED_ATTRIBUTE_1) || oid.matches(ObjectId.SKIPPED_ATTRIBUTE_2))
            return new SigningCertificateV2(set, oid.matches(ObjectId.SKIPPED_ATTRIBUTE_2));
        if (oid.matches(ObjectId.SIGNING_CERTIFICATE))
            return new CertificateSet(set);
        if (oid.matches(ObjectId.CERTIFICATE_CHAIN)) {
            Asn1Sequence certs = new Asn1Sequence(false);
            for (int i = 0; i < set.size(); i++)
                certs.add(set.get(i) instanceof AttributeCertificate ? set.get(i)
                        : new AttributeCertificate((Asn1Sequence) set.get(i)));
            return certs;
        }
        if (oid.matches(ObjectId.SENDER_MAILBOX))
            return new Mailbox((Asn1Sequence) set.get(0));
        // Only the first value is returned; an empty set throws.
        return set.get(0);
    }

    private Asn1Sequence toSequence() {
        // A new SEQUENCE is built on every call, so lengths and encoding depend on values encoding
        // as the SET.
        Asn1Sequence seq = new Asn1Sequence(true);
        seq.add(oid);
        seq.add(values);
        return seq;
    }

    @Override
    public long getBodyLength() {
        return toSequence().getBodyLength();
    }

    @Override
    public long getTotalLength() {
        return toSequence().getTotalLength();
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        toSequence().encodeTo(out);
    }

    @Override
    public String format(String indent, boolean firstLine) throws ParseException {
        // The values start right after "=", so their first line is not indented.
        return (firstLine ? indent : "") + oid.toDottedString() + " = " + values.format(indent + "    ", false);
    }
}
