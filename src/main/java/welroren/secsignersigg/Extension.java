package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A certificate extension (Extension ::= SEQUENCE { extnID, critical DEFAULT FALSE, extnValue
 * OCTET STRING }) or an attribute of an attribute certificate (type and one value). create()
 * returns the subclass that knows the OID, else a plain Extension that keeps the value.
 */
class Extension extends Asn1Object implements Asn1Printable {

    protected ObjectId oid;

    protected boolean critical;

    /** the decoded value: the DER inside extnValue, or the attribute value */
    protected Asn1Object extnValue;

    /** true for an attribute certificate attribute, which is encoded as its value alone */
    private boolean isAttribute;

    protected Extension(ObjectId oid, boolean critical, Asn1Object extnValue, boolean isAttribute) {
        this.oid = oid;
        this.critical = critical;
        this.extnValue = extnValue;
        this.isAttribute = isAttribute;
    }

    /** Decodes a certificate extension SEQUENCE. */
    public static Extension create(Asn1Sequence ext) throws IOException {
        try {
            ObjectId oid = (ObjectId) ext.get(0);
            int i = 1;
            boolean critical = false;
            // critical is DEFAULT FALSE and absent when false, so i moves past it only when a
            // BOOLEAN is present.
            if (ext.get(i) instanceof Asn1Boolean)
                critical = ((Asn1Boolean) ext.get(i++)).getValue();
            byte[] octets = ((Asn1OctetString) ext.get(i)).getOctets();
            // The DER inside extnValue is parsed here, so every subclass receives the decoded
            // object rather than octets.
            return create(Asn1Parser.parse(octets), oid, critical, false);
        } catch (ParseException | RuntimeException e) {
            // Missing elements and wrong types appear as runtime exceptions. Together with parse
            // errors they all become IOException.
            throw new IOException("bad extension: " + e.getMessage());
        }
    }

    /**
     * @param value the decoded extension value, or the value of an attribute
     * @param isAttribute whether it is an attribute certificate attribute
     */
    public static Extension create(Asn1Object value, ObjectId oid, boolean critical, boolean isAttribute)
            throws IOException {
        try {
            // The first matching OID decides the subclass. An unknown OID falls through to a plain
            // Extension that keeps the value unchanged.
            if (oid.matches(ObjectId.AUTHORITY_KEY_ID))
                return new AuthorityKeyId(oid, critical, value, isAttribute);
            if (oid.matches(ObjectId.BASIC_CONSTRAINTS))
                return new BasicConstraints(oid, critical, value, isAttribute);
            if (oid.matches(ObjectId.KEY_USAGE))
                return new KeyUsage(oid, critical, value, isAttribute);
            if (oid.matches(ObjectId.EXT_KEY_USAGE))
                return new ExtKeyUsage(oid, critical, value, isAttribute);
            if (oid.matches(ObjectId.SUBJECT_KEY_ID))
                return new ExtensionValue(oid, critical, value, isAttribute);
            if (oid.matches(ObjectId.CERT_GEN_DATE))
                return new CertificateDate(oid, critical, value, isAttribute);
            if (oid.matches(ObjectId.CERT_HASH))
                return new CertHashExtension(oid, critical, value, isAttribute);
            if (oid.matches(ObjectId.OCSP_ACCESS))
                return new UriName(oid, critical, value, isAttribute);
            if (oid.matches(ObjectId.FLAG_OID))
                return new BooleanExtension(oid, critical, value, isAttribute);
            if (oid.matches(ObjectId.EVIDENCE_RECORD_OID))
                return new EvidenceExtension(oid, critical, value, isAttribute);
        } catch (ParseException | RuntimeException e) {
            // Subclass constructors cast the value. A value of the wrong shape is reported here
            // together with the OID.
            throw new IOException("bad extension " + oid.toDottedString() + ": " + e.getMessage());
        }
        return new Extension(oid, critical, value, isAttribute);
    }

    public ObjectId getOid() {
        return oid;
    }

    private Asn1Object toAsn1() throws IOException {
        // An attribute is encoded as its value alone, without OID or wrapping.
        if (isAttribute)
            return extnValue;
        Asn1Sequence ext = new Asn1Sequence(true);
        ext.add(oid);
        // The BOOLEAN is written only when true, as DER leaves out a value equal to its DEFAULT.
        if (critical)
            ext.add(new Asn1Boolean(true));
        // The value is encoded again and wrapped in an OCTET STRING.
        ext.add(new Asn1OctetString(extnValue.getEncoded()));
        return ext;
    }

    @Override
    public long getBodyLength() {
        try {
            // toAsn1() builds a new structure on every call, so lengths always follow the current
            // fields.
            return toAsn1().getBodyLength();
        } catch (IOException e) {
            // These methods cannot throw IOException, so an encoding failure is rethrown
            // unchecked.
            throw new IllegalStateException(e.toString());
        }
    }

    @Override
    public long getTotalLength() {
        try {
            return toAsn1().getTotalLength();
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        toAsn1().encodeTo(out);
    }

    @Override
    public String format(String indent, boolean firstLine) throws ParseException {
        // A critical extension is shown as the value prefixed with "critical ", with the indent
        // placed before that word.
        return (critical ? (firstLine ? indent : "") + "critical " + extnValue.format(indent, false)
            : extnValue.format(indent, firstLine));
    }
}
