package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/**
 * One entry of a TIFF image file directory: tag, type (1 BYTE, 2 ASCII, 3 SHORT, 4 LONG,
 * 5 RATIONAL, 6 SBYTE, 7 UNDEFINED, 8 SSHORT, 9 SLONG, 11 FLOAT), value count and values.
 * The value slot holds the inline value of a single value, or the offset of the values once they
 * are written elsewhere.
 */
class TiffField {

    /**
     * Indexed by type code, this gives the bytes per value; RATIONAL takes 8 and FLOAT 4.
     */
    private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    private final int tag;
    private int type;
    private final int count;
    private long value;
    /** short[], long[], String, byte[], Rational[] or float[]; null for a single inline value. */
    private final Object values;

    public TiffField(int tag, int type, int count, int value) {
        this(tag, type, count, null, value);
    }

    public TiffField(int tag, int type, int count, short[] values) {
        // The first value is read unsigned, so 0xFFFF gives 65535, not -1. An empty array gives 0.
        this(tag, type, count, values, values.length > 0 ? values[0] & 0xFFFF : 0);
    }

    public TiffField(int tag, int type, int count, long[] values) {
        this(tag, type, count, values, values.length > 0 ? values[0] : 0);
    }

    public TiffField(int tag, int type, int count, String value) {
        this(tag, type, count, value, 0);
    }

    /**
     * A field read from a file; values is a short[], long[], String, byte[], Rational[] or
     * float[] array of count values.
     */
    public TiffField(int tag, int type, int count, Object values, long value) {
        this.tag = tag;
        this.type = type;
        this.count = count;
        this.values = values;
        this.value = value;
    }

    public int getTag() {
        return tag;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public long getValue() {
        return value;
    }

    public void setOffset(long offset) {
        value = offset;
    }

    /** @return the bytes the values take in a file; up to 4 fit into the entry itself */
    public int getValueSize() {
        // An unknown type counts one byte per value. For example, 2 SHORTs take 4 bytes and fit
        // the entry, while 1 RATIONAL takes 8 and does not.
        return count * (type > 0 && type < TYPE_SIZES.length ? TYPE_SIZES[type] : 1);
    }

    public String getStringValue() {
        if (values instanceof byte[])
            return new String((byte[]) values, StandardCharsets.UTF_8);
        return values == null ? String.valueOf(value) : values.toString();
    }

    public int getIntAt(int i) {
        if (values instanceof short[])
            return ((short[]) values)[i] & 0xFFFF;
        if (values instanceof long[])
            return (int) ((long[]) values)[i];
        if (values instanceof byte[])
            return ((byte[]) values)[i] & 0xFF;
        // Without a short, long or byte array, the inline value is returned whatever i is.
        return (int) value;
    }

    public float getFloatAt(int i) {
        return values instanceof float[] ? ((float[]) values)[i] : getIntAt(i);
    }

    /** @return value i; a Rational for RATIONAL fields */
    public Object getObject(int i) {
        if (values instanceof Rational[])
            return ((Rational[]) values)[i];
        if (values instanceof float[])
            return Float.valueOf(getFloatAt(i));
        return Integer.valueOf(getIntAt(i));
    }

    public byte[] getByteArray() {
        if (values instanceof byte[])
            return (byte[]) values;
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++)
            b[i] = (byte) getIntAt(i);
        return b;
    }

    public short[] getShortArray() {
        if (values instanceof short[])
            return (short[]) values;
        short[] s = new short[count];
        for (int i = 0; i < count; i++)
            s[i] = (short) getIntAt(i);
        return s;
    }

    /** @return the name of the tags that the writer reports on, else the number */
    public static String getTagName(int tag) {
        switch (tag) {
            case 273:
                return "StripOffsets";
            case 279:
                return "StripByteCounts";
            case 324:
                return "TileOffsets";
            case 325:
                return "TileByteCounts";
            default:
                return String.valueOf(tag);
        }
    }
}
