package welroren.secsignersigg;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The data of one PNG chunk, read from the stream of the whole image: at most length bytes.
 */
class PngChunk extends FilterInputStream {

    /**
     * Chunk data not yet read. Reads never go past it, so the chunk's CRC stays in the image
     * stream.
     */
    private int remaining;

    public PngChunk(InputStream in, int length) {
        super(in);
        remaining = length;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0)
            return -1;
        int b = in.read();
        if (b >= 0)
            remaining--;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0)
            return -1;
        int n = in.read(b, off, Math.min(len, remaining));
        // An end of stream (-1) leaves remaining as it was.
        if (n > 0)
            remaining -= n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long k = in.skip(Math.min(n, remaining));
        remaining -= (int) k;
        return k;
    }

    @Override
    public int available() throws IOException {
        return Math.min(in.available(), remaining);
    }

    @Override
    public boolean markSupported() {
        // Mark is not offered because a reset would not restore remaining.
        return false;
    }

    /**
     * Skips the rest of the chunk data but leaves the image stream open: its CRC and the next
     * chunk are read from it afterwards.
     */
    @Override
    public void close() throws IOException {
        // The loop stops when skip returns 0, for example at the end of the stream. remaining is
        // then set to 0 anyway, so later reads end.
        while (remaining > 0 && skip(remaining) > 0) {
        }
        remaining = 0;
    }
}
