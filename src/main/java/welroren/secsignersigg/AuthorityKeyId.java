package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * authorityKeyIdentifier (2.5.29.35): SEQUENCE { keyIdentifier [0] IMPLICIT OCTET STRING,
 * authorityCertIssuer [1] IMPLICIT GeneralNames, authorityCertSerialNumber [2] IMPLICIT INTEGER },
 * all optional.
 */
class AuthorityKeyId extends Extension {

    private byte[] keyIdentifier;

    private X500Name certIssuer;

    private BigInteger certSerialNumber;

    AuthorityKeyId(ObjectId oid, boolean critical, Asn1Object value, boolean isAttribute)
            throws ParseException, IOException {
        super(oid, critical, value, isAttribute);
        // The value must be a SEQUENCE of tagged objects, or the casts throw. Absent fields stay
        // null.
        Asn1Sequence seq = (Asn1Sequence) value;
        for (int i = 0; i < seq.size(); i++) {
            TaggedObject t = (TaggedObject) seq.get(i);
            switch (t.getTagNo()) {
            case 0:
                keyIdentifier = ((Asn1OctetString) t.getImplicit(4)).getOctets();
                break;
            case 1:
                Asn1Sequence names = (Asn1Sequence) t.getImplicit(16);
                // Keeps the first GeneralName that yields a non-null name and ignores the rest.
                for (int j = 0; j < names.size() && certIssuer == null; j++)
                    certIssuer = new GeneralName((TaggedObject) names.get(j)).getName();
                break;
            case 2:
                certSerialNumber = ((DerInteger) t.getImplicit(2)).toBigInteger();
                break;
            default:
                // An unknown tag number rejects the whole extension.
                throw new ParseException("authorityKeyIdentifier tag " + t.getTagNo(), 0);
            }
        }
    }

    /** @return the key identifier, or null */
    public byte[] getKeyIdentifier() {
        return keyIdentifier;
    }

    /** @return the directory name of the issuer's issuer, or null */
    public X500Name getCertIssuer() {
        return certIssuer;
    }

    /** @return the serial number of the issuer certificate, or null */
    public BigInteger getCertSerialNumber() {
        return certSerialNumber;
    }
}
