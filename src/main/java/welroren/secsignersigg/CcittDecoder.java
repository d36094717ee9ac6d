package welroren.secsignersigg;

import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decoder of CCITT fax data (T.4 one- or two-dimensional, T.6) into packed rows of bits, 1 =
 * black. The data is wrapped as the single strip of a minimal TIFF file and read by the JDK's
 * TIFF reader.
 */
class CcittDecoder {

    private final int columns;
    private final int rows;
    private final int fillOrder;
    private final int format;

    /**
     * @param fillOrder 1 = most significant bit first, 2 = least significant bit first
     * @param format    2 = T.4 two-dimensional, 3 = T.4 one-dimensional, 4 = T.6
     */
    public CcittDecoder(int columns, int rows, int fillOrder, int format) {
        this.columns = columns;
        this.rows = rows;
        this.fillOrder = fillOrder;
        this.format = format;
    }

    /** Decodes in into out, rows of (columns + 7) / 8 bytes, as far as out holds. */
    public void decode(byte[] in, byte[] out) throws IOException {
        Iterator readers = ImageIO.getImageReadersByFormatName("tiff");
        if (!readers.hasNext())
            throw new IOException("no TIFF reader");
        ImageReader reader = (ImageReader) readers.next();
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(wrap(in)))) {
            reader.setInput(stream);
            // The decoded image's data buffer holds the packed bilevel rows.
            byte[] bits = ((DataBufferByte) reader.read(0).getRaster().getDataBuffer()).getData();
            // The copy is bounded by both lengths. A shorter out truncates the rows; a shorter
            // result leaves the rest of out unchanged.
            System.arraycopy(bits, 0, out, 0, Math.min(bits.length, out.length));
        } finally {
            reader.dispose();
        }
    }

    /** @return a big-endian TIFF file of one bilevel page whose only strip is the data */
    private byte[] wrap(byte[] data) {
        // T.6 takes no T4Options tag (292), so it needs 9 entries instead of 10.
        int entries = format == 4 ? 9 : 10;
        // 8-byte header, 2-byte entry count, 12 bytes per entry, 4-byte next-IFD offset. With 10
        // entries this is 134; with 9 it is 122.
        int dataOffset = 8 + 2 + 12 * entries + 4;
        ByteBuffer b = ByteBuffer.allocate(dataOffset + data.length);
        // The IFD starts right after the 8-byte header, at offset 8.
        b.put(ByteOrderMarks.bigEndian).putInt(8).putShort((short) entries);
        // TIFF requires entries in ascending tag order. Add any new tag in its place in the
        // sequence.
        entry(b, 256, 4, columns);
        entry(b, 257, 4, rows);
        entry(b, 258, 3, 1);
        // Compression: 3 means T.4 and 4 means T.6.
        entry(b, 259, 3, format == 4 ? 4 : 3);
        // BlackIsZero: the reader then hands the decoded bits on unchanged, 1 = black
        entry(b, 262, 3, 1);
        entry(b, 266, 3, fillOrder);
        entry(b, 273, 4, dataOffset);
        // RowsPerStrip equals the row count, so the whole image is the one strip at dataOffset.
        entry(b, 278, 4, rows);
        entry(b, 279, 4, data.length);
        if (format != 4)
            entry(b, 292, 4, format == 2 ? 1 : 0);
        // A next-IFD offset of 0 makes this the only page.
        b.putInt(0).put(data);
        return b.array();
    }

    private static void entry(ByteBuffer b, int tag, int type, int value) {
        // The count is always 1. A SHORT (type 3) is left-aligned in the 4-byte value field and
        // padded; a LONG fills the field.
        b.putShort((short) tag).putShort((short) type).putInt(1);
        if (type == 3)
            b.putShort((short) value).putShort((short) 0);
        else
            b.putInt(value);
    }
}
