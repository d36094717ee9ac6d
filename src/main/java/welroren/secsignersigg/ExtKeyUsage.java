/*
 * Holds the purpose OIDs of an extended key usage value and answers whether time stamping or OCSP
 * signing is among them; the constructor checks each entry once so that allows can cast without
 * further checks.
 */
package welroren.secsignersigg;

/**
 * extKeyUsage (2.5.29.37): SEQUENCE OF KeyPurposeId.
 */
class ExtKeyUsage extends Extension {

    /** id-kp-timeStamping 1.3.6.1.5.5.7.3.8 and id-kp-OCSPSigning 1.3.6.1.5.5.7.3.9 */
    private static final byte[] TIME_STAMPING = { 0x2b, 6, 1, 5, 5, 7, 3, 8 };
    private static final byte[] OCSP_SIGNING = { 0x2b, 6, 1, 5, 5, 7, 3, 9 };

    private final Asn1Sequence purposes;

    ExtKeyUsage(ObjectId oid, boolean critical, Asn1Object value, boolean isAttribute) {
        super(oid, critical, value, isAttribute);
        // A value that is not a SEQUENCE, or an entry that is not an OID, throws
        // ClassCastException, which Extension.create reports as an IOException.
        purposes = (Asn1Sequence) value;
        for (int i = 0; i < purposes.size(); i++)
            if (!(purposes.get(i) instanceof ObjectId))
                throw new ClassCastException("extKeyUsage holds " + purposes.get(i).getClass().getName());
    }

    /**
     * An empty sequence allows no purpose.
     */
    private boolean allows(byte[] purpose) {
        for (int i = 0; i < purposes.size(); i++)
            if (((ObjectId) purposes.get(i)).matches(purpose))
                return true;
        return false;
    }

    public boolean allowsTimeStamping() {
        return allows(TIME_STAMPING);
    }

    public boolean isOcspSigningAllowed() {
        return allows(OCSP_SIGNING);
    }
}
