/*
 * Wraps a keyUsage extension value and answers whether particular named bits are set, reading each
 * at its RFC 5280 bit position.
 */
package welroren.secsignersigg;

/**
 * keyUsage (2.5.29.15): a BIT STRING of named bits (RFC 5280 4.2.1.3).
 */
class KeyUsage extends Extension {

    private final Asn1BitString bits;

    KeyUsage(ObjectId oid, boolean critical, Asn1Object value, boolean isAttribute) {
        super(oid, critical, value, isAttribute);
        // The cast fails with a ClassCastException when the value is not a bit string.
        bits = (Asn1BitString) value;
    }

    public boolean isDigitalSignature() {
        return bits.isBitSet(0);
    }

    public boolean isKeyEncipherment() {
        return bits.isBitSet(2);
    }

    public boolean isKeyAgreement() {
        return bits.isBitSet(4);
    }

    public boolean isKeyCertSign() {
        return bits.isBitSet(5);
    }
}
