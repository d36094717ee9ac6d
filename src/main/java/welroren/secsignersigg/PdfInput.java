package welroren.secsignersigg;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream over a window of a byte array that can be repositioned. Positions are absolute
 * indexes into the array, so they can be used on the array directly.
 */
class PdfInput extends InputStream {

    private final byte[] data;
    private final int end;
    private int pos;
    private int markPos;

    public PdfInput(byte[] data) {
        this(data, 0, data.length);
    }

    /** A window of len bytes from off; a window running past the array ends with the array. */
    public PdfInput(byte[] data, int off, int len) {
        this.data = data;
        this.pos = off;
        this.markPos = off;
        // The sum is taken as a long so it cannot overflow. An array of 100 bytes with off 90 and
        // len 20 ends at 100.
        this.end = (int) Math.min((long) off + len, data.length);
    }

    @Override
    public int read() {
        // Bytes come back as 0..255, so -1 means only the end.
        return pos < end ? data[pos++] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // A zero-length read returns 0 even at the end, as InputStream requires.
        if (len == 0)
            return 0;
        if (pos >= end)
            return -1;
        int n = Math.min(len, end - pos);
        System.arraycopy(data, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public long skip(long n) {
        // A negative n skips nothing, and skipping never goes past the end.
        long k = Math.max(0, Math.min(n, end - pos));
        pos += (int) k;
        return k;
    }

    @Override
    public int available() {
        return Math.max(0, end - pos);
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readLimit) {
        // The read limit does not matter, because the whole array stays reachable.
        markPos = pos;
    }

    @Override
    public void reset() {
        pos = markPos;
    }

    /** Moves to an absolute position. */
    public void seek(long position) {
        // The position is not checked. At or past the end, reads report the end.
        pos = (int) position;
    }

    /** @return the absolute position */
    public long getFilePointer() {
        return pos;
    }

    /** @return the absolute end of the window */
    public long length() {
        return end;
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        // The check comes first, so an EOFException consumes nothing.
        if (len > end - pos)
            throw new EOFException();
        read(b, off, len);
    }

    public int skipBytes(int n) {
        return (int) skip(n);
    }

    public short readShort() throws IOException {
        // The cast keeps the sign: bytes FF FE give -2.
        return (short) readNumber(2);
    }

    public int readInt() throws IOException {
        return (int) readNumber(4);
    }

    /** Reads n bytes, most significant first. */
    private long readNumber(int n) throws IOException {
        // The check comes first, so nothing is consumed at the end. The bytes 01 02 give 258.
        if (n > end - pos)
            throw new EOFException();
        long v = 0;
        for (int i = 0; i < n; i++)
            v = v << 8 | (data[pos++] & 0xFF);
        return v;
    }
}
