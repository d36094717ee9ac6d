package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * An integer PDF number.
 */
class PdfNumber extends PdfNumber2 {

    /**
     * BigInteger keeps numbers wider than long exact when they are written back.
     */
    private final BigInteger value;

    public PdfNumber(BigInteger value) {
        this.value = value;
    }

    public PdfNumber(int value) {
        this(BigInteger.valueOf(value));
    }

    @Override
    public int intValue() {
        // For a value beyond int range, only its low 32 bits are kept.
        return value.intValue();
    }

    @Override
    public double doubleValue() {
        return value.doubleValue();
    }

    /**
     * Reads the decimal number of len bytes at start, e.g. an xref offset; an optional sign comes
     * first, and the number ends at the first other byte.
     */
    public static int parseDigits(byte[] buf, int start, int len) {
        // This clamps to the array, so a len past the end of buf does not throw.
        int end = Math.min(start + len, buf.length);
        int i = start;
        boolean negative = false;
        if (i < end && (buf[i] == '-' || buf[i] == '+')) {
            negative = buf[i] == '-';
            i++;
        }
        int result = 0;
        // Reading stops at the first non-digit: "-42 0" gives -42.
        for (; i < end && buf[i] >= '0' && buf[i] <= '9'; i++) {
            result = result * 10 + (buf[i] - '0');
        }
        // A sign alone, or no digits at all, gives 0.
        return negative ? -result : result;
    }

    /** Reads the decimal number that the bytes spell, e.g. an operand of a content stream. */
    public static int parseInt(byte[] digits) {
        return parseDigits(digits, 0, digits.length);
    }

    /** @return one number object per value */
    public static PdfNumber[] fromArray(int[] values) {
        PdfNumber[] result = new PdfNumber[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = new PdfNumber(values[i]);
        }
        return result;
    }

    @Override
    public void write(OutputStream stream) throws IOException {
        // The digits and '-' are ASCII, so UTF-8 gives one byte each.
        stream.write(value.toString().getBytes("UTF-8"));
    }

    @Override
    public Object copy() {
        PdfNumber copy = new PdfNumber(value);
        // The copy keeps the object id of the original.
        copy.setObjectId(objectNumber, generationNumber);
        return copy;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
