package welroren.secsignersigg;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads the data of one JBIG2 segment (or a run of segment headers): numbers big-endian, bits
 * most significant first. Byte reads start at the next byte boundary.
 */
class SegmentDataReader {

    private final byte[] data;
    private final int start;
    private final int end;
    /** The next bit to read, counted from the start of data. */
    private long bit;

    SegmentDataReader(byte[] data, int offset, int length) {
        this.data = data;
        this.start = offset;
        this.end = offset + length;
        // bit counts from the start of the whole array, so offset 10 starts at bit 80.
        this.bit = (long) offset << 3;
    }

    /** @return the position of the next byte, relative to the segment data */
    int getPosition() {
        // A partly read byte counts as consumed: after 3 bits of the first byte the position is 1.
        return (int) ((bit + 7) >> 3) - start;
    }

    void seek(int position) {
        bit = (long) (start + position) << 3;
    }

    long getBitPosition() {
        return bit;
    }

    void setBitPosition(long bitPosition) {
        bit = bitPosition;
    }

    /** @return the bytes left after the current byte boundary */
    int remaining() {
        // Never negative, even after a seek past the end.
        return Math.max(0, end - start - getPosition());
    }

    /**
     * @return the byte at a position relative to the segment data, 0xFF past its end (the
     *         arithmetic decoder reads this as the end of the coded data)
     */
    int byteAt(int position) {
        int i = start + position;
        // Positions before the start of the segment data also read as 0xFF.
        return i >= start && i < end ? data[i] & 0xFF : 0xFF;
    }

    void alignByte() {
        // Rounds up to a multiple of 8: bit 81 becomes 88, while an aligned position stays.
        bit = (bit + 7) & ~7L;
    }

    int readBit() throws IOException {
        int i = (int) (bit >> 3);
        // Reading at or past end throws EOFException.
        if (i >= end)
            throw new EOFException("end of JBIG2 segment data");
        int v = (data[i] >> (7 - (int) (bit & 7))) & 1;
        bit++;
        return v;
    }

    /** @return the next n bits (n up to 32) as an unsigned number */
    int readBits(int n) throws IOException {
        int v = 0;
        for (int i = 0; i < n; i++)
            v = (v << 1) | readBit();
        return v;
    }

    int readByte() throws IOException {
        alignByte();
        return readBits(8);
    }

    /** @return one byte, the flags of a halftone region */
    short readFlags() throws IOException {
        return (short) readByte();
    }

    short readShort() throws IOException {
        // Java evaluates the left operand first, so the high byte is read first.
        return (short) (readByte() << 8 | readByte());
    }

    int readInt() throws IOException {
        // The mask stops the low half's sign from filling the high half: 0x0001 and 0x8000 give
        // 0x00018000.
        return readShort() << 16 | (readShort() & 0xFFFF);
    }

    void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    void readFully(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++)
            b[off + i] = (byte) readByte();
    }

    /** Fills one unsigned byte into each element. */
    void readShorts(short[] s) throws IOException {
        for (int i = 0; i < s.length; i++)
            s[i] = (short) readByte();
    }
}
