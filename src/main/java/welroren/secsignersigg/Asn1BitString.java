package welroren.secsignersigg;

/**
 * ASN.1 BIT STRING. The content is the unused-bits octet followed by the bits.
 */
class Asn1BitString extends DerTaggedBytes {

    /** @param content the content octets: number of unused bits in the last octet, then the bits */
    public Asn1BitString(byte[] content) {
        // 3 is the universal tag of BIT STRING.
        super(content, (byte) 3);
    }

    /** @return the bit octets without the unused-bits octet */
    public byte[] getBytes() {
        // The content needs at least the unused-bits octet: empty content gives a negative array
        // size here.
        byte[] bits = new byte[value.length - 1];
        System.arraycopy(value, 1, bits, 0, bits.length);
        return bits;
    }

    /** @return whether named bit n is set; bit 0 is the most significant bit of the first octet */
    public boolean isBitSet(int n) {
        // For example, content 07 80 holds 8 - 7 = 1 bit, bit 0, which is set; padding bits and
        // negative n read as unset.
        int bitCount = (value.length - 1) * 8 - (value[0] & 0xff);
        if (n < 0 || n >= bitCount)
            return false;
        return (value[1 + n / 8] & (0x80 >> (n % 8))) != 0;
    }

    @Override
    public String format(String indent, boolean firstLine) {
        StringBuffer sb = new StringBuffer();
        formatValue(getBytes(), sb, indent, firstLine);
        return sb.toString();
    }
}
