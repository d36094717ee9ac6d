package welroren.secsignersigg;

import java.io.IOException;

/**
 * ASN.1 OCTET STRING.
 */
class Asn1OctetString extends DerTaggedBytes {

    public Asn1OctetString(byte[] octets) {
        super(octets, (byte) 4);
    }

    /** @return the octets (the content, without tag and length) */
    public byte[] getOctets() throws IOException {
        // Returns the held array itself; changing it changes what is encoded.
        return value;
    }

    @Override
    public String format(String indent, boolean firstLine) {
        return format(indent, firstLine, true);
    }

    /** @param detailed whether the octets are shown in hex, or only their number */
    public String format(String indent, boolean firstLine, boolean detailed) {
        StringBuffer sb = new StringBuffer();
        if (detailed) {
            formatValue(value, sb, indent, firstLine);
        } else {
            if (firstLine)
                sb.append(indent);
            // The short form shows only the count, e.g. "OCTET STRING (20 octets)".
            sb.append("OCTET STRING (" + value.length + " octets)");
        }
        return sb.toString();
    }
}
