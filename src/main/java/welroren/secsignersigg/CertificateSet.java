/*
 * Keeps two parallel vectors: the decoded certificates, which serve get, size and format, and the
 * elements as they are encoded, which serve getBodyLength and encodeTo. The constructor and add
 * each append to both vectors, so index i refers to the same certificate in each. Encoding writes
 * a constructed SET header and then every stored element.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Vector;

/**
 * CMS CertificateSet: SET OF CertificateChoices; a SEQUENCE is an X.509 certificate, [1] and
 * [2] are (implicitly tagged) attribute certificates. The elements are written in their order.
 */
class CertificateSet extends Asn1Object implements Asn1Printable {

    /**
     * Decoded certificates, in step with elements; get and size read only this vector.
     */
    private final Vector certificates = new Vector();

    /** the elements as encoded (certificate, or tagged attribute certificate) */
    private final Vector elements = new Vector();

    public CertificateSet() {
    }

    public CertificateSet(Asn1Sequence set) throws ParseException {
        for (int i = 0; i < set.size(); i++) {
            Asn1Object o = set.get(i);
            try {
                if (o instanceof Asn1Sequence) {
                    // The SEQUENCE is re-read from its own DER bytes as an X.509 certificate.
                    certificates.addElement(new Certificate(o.getEncoded()));
                } else if (o instanceof TaggedObject
                        && (((TaggedObject) o).getTagNo() == 1 || ((TaggedObject) o).getTagNo() == 2)) {
                    // getImplicit(16) reads the tagged content as a SEQUENCE, the universal tag
                    // 16.
                    certificates.addElement(new AttributeCertificate((Asn1Sequence) ((TaggedObject) o).getImplicit(16)));
                } else {
                    throw new ParseException("Certificate choice " + o.getClass().getName() + " not supported", i);
                }
            } catch (IOException e) {
                // Decoding IOExceptions become ParseExceptions, with the element index as the
                // error offset.
                throw new ParseException("Certificate " + i + " in set: " + e.getMessage(), i);
            }
            // The element is kept as read, so re-encoding reproduces the original tagging. It is
            // added only after decoding succeeds, which keeps both vectors the same length.
            elements.addElement(o);
        }
    }

    /**
     * For example, an attribute certificate of version 0 is wrapped as [1] and any other version
     * as [2]. An X.509 certificate is stored unwrapped.
     */
    public void add(AbstractCertificate cert) {
        certificates.addElement(cert);
        // v2AttrCert [2], v1AttrCert [1] (version 0)
        elements.addElement(cert instanceof AttributeCertificate
            ? new TaggedObject(cert, cert.version.intValue() == 0 ? 1 : 2, true) : cert);
    }

    public AbstractCertificate get(int i) {
        return (AbstractCertificate) certificates.elementAt(i);
    }

    public int size() {
        return certificates.size();
    }

    @Override
    public long getBodyLength() {
        // The body is the sum of each element's total length, header included.
        long len = 0;
        for (int i = 0; i < elements.size(); i++)
            len += ((Asn1Object) elements.elementAt(i)).getTotalLength();
        return len;
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        // Tag 17 is SET, written constructed.
        Asn1Parser.writeHeader(out, 17, true, false, getBodyLength());
        for (int i = 0; i < elements.size(); i++)
            ((Asn1Object) elements.elementAt(i)).encodeTo(out);
    }

    @Override
    public String format(String indent, boolean firstLine) throws ParseException {
        StringBuffer sb = new StringBuffer();
        if (firstLine)
            sb.append(indent);
        sb.append("{\n");
        for (int i = 0; i < size(); i++)
            sb.append(get(i).format(indent + "    ", true)).append('\n');
        return sb.append(indent).append('}').toString();
    }
}
