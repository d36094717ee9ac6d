/*
 * Reads the value of the Common PKI certHash OCSP extension into its hash algorithm and the
 * certificate hash octets, which the two getters return.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 * Common PKI certHash (1.3.36.8.3.13), an OCSP single response extension:
 * SEQUENCE { hashAlgorithm AlgorithmIdentifier, certificateHash OCTET STRING }.
 */
class CertHashExtension extends Extension {

    private final AlgorithmIdentifier hashAlgorithm;

    private final byte[] certHash;

    CertHashExtension(ObjectId oid, boolean critical, Asn1Object value, boolean isAttribute)
            throws ParseException, IOException {
        super(oid, critical, value, isAttribute);
        // The value must be a SEQUENCE whose element 0 is the AlgorithmIdentifier and whose
        // element 1 is the OCTET STRING; any other shape fails with ClassCastException.
        Asn1Sequence seq = (Asn1Sequence) value;
        hashAlgorithm = new AlgorithmIdentifier((Asn1Sequence) seq.get(0));
        certHash = ((Asn1OctetString) seq.get(1)).getOctets();
    }

    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    public byte[] getCertHash() {
        return certHash;
    }
}
