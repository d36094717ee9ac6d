/*
 * Wraps a DER Name sequence and flattens its attribute type/value pairs into one array in encoding
 * order. The size of each RDN is kept so that RDN boundaries can be rebuilt. Display strings walk
 * the RDNs from last to first, while comparison, hashing and ordering all work on a normalized
 * "type=value" form. Encoding calls go straight to the wrapped sequence.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import javax.security.auth.x500.X500Principal;

/**
 * X.500 Name: SEQUENCE OF RelativeDistinguishedName, each a SET OF SEQUENCE { type, value }.
 */
class X500Name extends Asn1Object implements Asn1Printable, Comparable {

    /**
     * Short keywords for well-known attribute types; other types are shown in their dotted form.
     */
    private static final Hashtable KEYWORDS = new Hashtable();

    static {
        String[] k = { "2.5.4.3", "CN", "2.5.4.4", "SURNAME", "2.5.4.5", "SERIALNUMBER", "2.5.4.6", "C",
            "2.5.4.7", "L", "2.5.4.8", "ST", "2.5.4.9", "STREET", "2.5.4.10", "O", "2.5.4.11", "OU",
            "2.5.4.12", "T", "2.5.4.42", "GIVENNAME", "1.2.840.113549.1.9.1", "E",
            "0.9.2342.19200300.100.1.25", "DC" };
        for (int i = 0; i < k.length; i += 2)
            KEYWORDS.put(k[i], k[i + 1]);
    }

    private final Asn1Sequence sequence;

    /** the attributes, most significant first: {type (dotted), value text} */
    private final String[][] attributes;

    /** number of attributes in each RDN, in sequence order */
    private final int[] rdnSizes;

    public X500Name(Asn1Sequence sequence) {
        this.sequence = sequence;
        // The first pass counts the attributes of every RDN so the flat array can be sized
        // exactly.
        rdnSizes = new int[sequence.size()];
        int n = 0;
        for (int i = 0; i < sequence.size(); i++) {
            rdnSizes[i] = ((Asn1Sequence) sequence.get(i)).size();
            n += rdnSizes[i];
        }
        attributes = new String[n][];
        n = 0;
        for (int i = 0; i < sequence.size(); i++) {
            Asn1Sequence rdn = (Asn1Sequence) sequence.get(i);
            for (int j = 0; j < rdn.size(); j++) {
                Asn1Sequence ava = (Asn1Sequence) rdn.get(j);
                // The second pass fills the array; each entry's type comes from its OID and its
                // value from the value object's toString.
                attributes[n++] = new String[] { ((ObjectId) ava.get(0)).toDottedString(), ava.get(1).toString() };
            }
        }
    }

    /** @return the value of the last (most specific) common name, or null */
    public String getCommonName() {
        // Searching from the end returns the last CN in encoding order.
        for (int i = attributes.length - 1; i >= 0; i--)
            if ("2.5.4.3".equals(attributes[i][0]))
                return attributes[i][1];
        return null;
    }

    /** @return the name for display, most specific first, e.g. "CN=Max Muster, O=Org, C=DE" */
    public String getNameString() {
        StringBuffer sb = new StringBuffer();
        int n = attributes.length;
        for (int i = rdnSizes.length - 1; i >= 0; i--) {
            // n counts down from the array length to the first attribute of RDN i; for example,
            // sizes {1,1,2} give starts 2, 1, 0 in this loop. Attributes of one RDN are joined by
            // "+", so the sequence C=DE, O=Org, {CN=A, serial 1} yields "CN=A+SERIALNUMBER=1,
            // O=Org, C=DE".
            n -= rdnSizes[i];
            if (sb.length() > 0)
                sb.append(", ");
            for (int j = 0; j < rdnSizes[i]; j++) {
                String[] a = attributes[n + j];
                String key = (String) KEYWORDS.get(a[0]);
                sb.append(j > 0 ? "+" : "").append(key != null ? key : a[0]).append('=').append(a[1]);
            }
        }
        return sb.toString();
    }

    /** @return the RFC 2253 string (XML-DSig X509IssuerName / X509SubjectName) */
    public String getString() {
        // Reparses the DER encoding through X500Principal to get the RFC 2253 form.
        return new X500Principal(getEncoded()).getName(X500Principal.RFC2253);
    }

    /**
     * @param ignoreSeq whether the order of the attributes does not matter
     * @return whether other names the same attributes (values compared case- and space-insensitively)
     */
    public boolean matches(X500Name other, boolean ignoreSeq) {
        if (other == null)
            return false;
        String[] a = normalized();
        String[] b = other.normalized();
        if (ignoreSeq) {
            // Sorting compares attribute sets regardless of order and RDN grouping. normalized
            // returns new arrays, so the stored attributes keep their order.
            Arrays.sort(a);
            Arrays.sort(b);
        } else if (!Arrays.equals(rdnSizes, other.rdnSizes)) {
            return false;
        }
        return Arrays.equals(a, b);
    }

    private String[] normalized() {
        String[] s = new String[attributes.length];
        for (int i = 0; i < s.length; i++)
            s[i] = attributes[i][0] + "=" + attributes[i][1].trim().replaceAll("\\s+", " ").toLowerCase();
        return s;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof X500Name && matches((X500Name) o, false);
    }

    @Override
    public int hashCode() {
        // Hashes the normalized form in order, consistent with equals, which uses ordered
        // matching.
        return Arrays.hashCode(normalized());
    }

    public int compareTo(Object o) {
        // Orders by the comma-joined normalized attributes; the cast fails for anything but an
        // X500Name.
        return String.join(",", normalized()).compareTo(String.join(",", ((X500Name) o).normalized()));
    }

    @Override
    public byte[] getEncoded() {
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
    public String format(String indent, boolean firstLine) {
        return (firstLine ? indent : "") + getNameString();
    }
}
