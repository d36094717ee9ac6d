package welroren.secsignersigg;

import java.io.IOException;

/**
 * An extension whose value is an OCTET STRING, here the subjectKeyIdentifier (2.5.29.14).
 */
class ExtensionValue extends Extension {

    private final byte[] octets;

    ExtensionValue(ObjectId oid, boolean critical, Asn1Object value, boolean isAttribute) throws IOException {
        super(oid, critical, value, isAttribute);
        // A value that is not an OCTET STRING fails the cast, and create() reports that as an
        // IOException.
        octets = ((Asn1OctetString) value).getOctets();
    }

    public byte[] getValue() {
        return octets;
    }
}
