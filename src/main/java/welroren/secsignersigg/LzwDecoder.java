package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Decoder of LZW data as PDF and TIFF use it: codes of 9 to 12 bits, most significant bit first,
 * 256 clears the table, 257 ends the data, and the code width grows one code early.
 */
class LzwDecoder {

    private byte[] data;
    private int bitPos;

    /**
     * The image shape (width, height, bits per component and output bits) is taken for the filter
     * call; the decoded bytes are the same for any shape, (0, 0, 0, 0) for plain data.
     */
    public LzwDecoder(int width, int height, int bitsPerComponent, int outBits) {
    }

    /**
     * Writes the decoded bytes to out. A corrupt code ends decoding with an IOException; what was
     * decoded before it stays in out.
     */
    public void decode(byte[] in, ByteArrayOutputStream out) throws IOException {
        // Input and bit position are fields, so one decoder must not decode two inputs at once.
        data = in;
        bitPos = 0;
        // 4096 entries cover every 12-bit code; 0 to 255 are the single bytes.
        byte[][] table = new byte[4096][];
        for (int i = 0; i < 256; i++)
            table[i] = new byte[]{(byte) i};
        // 256 (clear) and 257 (end) take no entry, so new entries start at 258.
        int nextCode = 258;
        int codeLength = 9;
        byte[] previous = null;
        int code;
        // Running out of bits ends decoding like code 257; a missing end code is no error.
        while ((code = readCode(codeLength)) >= 0 && code != 257) {
            if (code == 256) {
                // Older entries stay in the table but cannot be reached, since only codes below
                // nextCode are accepted.
                nextCode = 258;
                codeLength = 9;
                previous = null;
                continue;
            }
            byte[] entry;
            // A code equal to nextCode is not in the table yet: it stands for the previous string
            // plus that string's first byte.
            if (code < nextCode && table[code] != null)
                entry = table[code];
            else if (code == nextCode && previous != null)
                entry = append(previous, previous[0]);
            else
                throw new IOException("corrupt LZW code " + code + " at bit " + bitPos);
            out.write(entry);
            // A full table stops growing; later codes decode against it unchanged.
            if (previous != null && nextCode < 4096)
                table[nextCode++] = append(previous, entry[0]);
            previous = entry;
            // The width grows one code early: when nextCode reaches 511, 1023 and 2047, to 10, 11
            // and 12 bits.
            if (nextCode >= (1 << codeLength) - 1 && codeLength < 12)
                codeLength++;
        }
    }

    /** @return the next code, or -1 at the end of the data */
    private int readCode(int length) {
        // Fewer bits left than one code are ignored.
        if (bitPos + length > data.length * 8)
            return -1;
        int code = 0;
        for (int i = 0; i < length; i++, bitPos++)
            code = code << 1 | (data[bitPos >> 3] >> (7 - (bitPos & 7)) & 1);
        return code;
    }

    private static byte[] append(byte[] b, byte last) {
        byte[] r = new byte[b.length + 1];
        System.arraycopy(b, 0, r, 0, b.length);
        r[b.length] = last;
        return r;
    }
}
