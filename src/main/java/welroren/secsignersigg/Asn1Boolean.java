package welroren.secsignersigg;

/**
 * ASN.1 BOOLEAN.
 */
class Asn1Boolean extends DerTaggedBytes {

    public Asn1Boolean(boolean b) {
        // DER encodes TRUE as the single octet 0xFF and FALSE as 0x00; BOOLEAN has tag number 1.
        super(new byte[] {(byte) (b ? 0xff : 0)}, (byte) 1);
    }

    /** @param content the one content octet as decoded (any non-zero value is true) */
    Asn1Boolean(byte[] content) {
        super(content, (byte) 1);
    }

    public boolean getValue() {
        return value[0] != 0;
    }

    @Override
    public String format(String indent, boolean firstLine) {
        return (firstLine ? indent : "") + getValue();
    }
}
