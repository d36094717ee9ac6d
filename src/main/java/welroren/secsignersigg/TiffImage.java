/*
 * Holds one TIFF page and hands out its pixels as a WritableRaster from one of three sources: a
 * writable raster passed in, a read-only raster copied on the first getWritableRaster call, or a
 * single uncompressed strip decoded into a packed or interleaved raster with a color model built
 * from the directory. For pages read from a file, the coded strips are fetched from the owner's
 * raw bytes using the offset and byte-count fields. dispose and reset drop the pixels, and
 * getWritableRaster rebuilds them from whichever source remains.
 */
package welroren.secsignersigg;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Arrays;

/**
 * One page of a TiffDocument: its directory and its pixels, either as one uncompressed strip or
 * as a decoded raster. Pages read from a file serve their coded strips from the document's raw
 * bytes.
 */
class TiffImage extends MultiPageDocument {

    private TiffDocument owner;
    private ImageFileDirectory directory;
    /** The single uncompressed strip of a page made by TiffDocument.encodePage, or null. */
    private byte[] stripBytes;
    /** A read-only raster given to the constructor, copied on the first write access. */
    private Raster source;

    /**
     * A page of one uncompressed strip laid out as the directory says: 1, 2, 4 or 8 bits of one
     * sample (gray or palette), or 3 samples of 8 bits (RGB).
     */
    public TiffImage(TiffDocument owner, ImageFileDirectory ifd, byte[] stripBytes) throws TiffException {
        // Width and height come from the value slots of tags 256 and 257; a missing tag throws
        // TiffException before any field is set.
        super(fieldValue(ifd, 256), fieldValue(ifd, 257));
        this.owner = owner;
        this.directory = ifd;
        this.stripBytes = stripBytes;
        // Decodes the strip at once, so an unsupported layout surfaces here as an
        // IllegalStateException rather than a TiffException.
        getWritableRaster();
    }

    public TiffImage(TiffDocument owner, ImageFileDirectory ifd, Raster r, ColorModel cm, SampleModel sm) {
        super(r.getWidth(), r.getHeight());
        this.owner = owner;
        this.directory = ifd;
        this.colorModel = cm;
        this.sampleModel = sm;
        if (r instanceof WritableRaster)
            raster = (WritableRaster) r;
        else
            source = r;
        // A missing tag 259 counts as compression 1, "none".
        compression = directory.getInt(259, 1);
    }

    public ImageFileDirectory getDirectory() {
        return directory;
    }

    /** @return the number of stored strips (or tiles) */
    public int getStripCount() {
        if (stripBytes != null)
            return 1;
        // Strip offsets (273) are preferred, with tile offsets (324) as the fallback; there is one
        // offset per stored strip or tile.
        TiffField offsets = directory.getField(273) != null ? directory.getField(273) : directory.getField(324);
        return offsets == null ? 0 : offsets.getCount();
    }

    /** @return the stored, still coded bytes of strip i */
    public byte[] getStripData(int i) throws IOException {
        if (stripBytes != null)
            return stripBytes;
        TiffField offsets = directory.getField(273) != null ? directory.getField(273) : directory.getField(324);
        TiffField counts = directory.getField(279) != null ? directory.getField(279) : directory.getField(325);
        if (owner == null || !owner.hasRawData() || offsets == null || counts == null)
            throw new IOException("the page has no stored strips");
        // getIntAt truncates to int, so the mask restores offsets of 2^31 and above: 0x80000000
        // comes back as -2147483648 and the mask turns it into 2147483648.
        long start = offsets.getIntAt(i) & 0xFFFFFFFFL;
        return owner.readBytes(start, start + (counts.getIntAt(i) & 0xFFFFFFFFL));
    }

    /** Drops the pixels, and with releaseData also the stored strip. */
    public void dispose(boolean releaseData) {
        raster = null;
        source = null;
        if (releaseData)
            stripBytes = null;
    }

    @Override
    public WritableRaster getWritableRaster() {
        // A copied source takes precedence over decoding the strip; source is cleared once copied,
        // so the copy happens only once.
        if (raster == null && source != null) {
            raster = source.createCompatibleWritableRaster();
            raster.setRect(source);
            source = null;
        } else if (raster == null && stripBytes != null) {
            try {
                decodeStrip();
            } catch (TiffException ex) {
                // The override cannot throw a checked exception, so the decoding failure is
                // rethrown unchecked.
                throw new IllegalStateException(ex.getMessage());
            }
        }
        return raster;
    }

    @Override
    public boolean isEmpty() {
        return raster == null && source == null && stripBytes == null;
    }

    /** Drops the raster made from the stored strip; it is made again when needed. */
    @Override
    public void reset() {
        // Without a stored strip the raster is the only copy of the pixels, so it is kept.
        if (stripBytes != null)
            raster = null;
    }

    @Override
    public boolean isInverted() {
        // Photometric 0 is WhiteIsZero.
        return directory.getPhotometric() == 0;
    }

    @Override
    public String getClassName() {
        return "welroren.image.tiff.TIFFImage";
    }

    @Override
    public int getImageType() {
        return 0;
    }

    @Override
    public String getMimeType() {
        return "image/tiff";
    }

    public static String getCompressionName(int code) {
        switch (code) {
            case 1:
                return "none";
            case 2:
                return "CCITT RLE";
            case 3:
                return "CCITT T.4";
            case 4:
                return "CCITT T.6";
            case 5:
                return "LZW";
            case 6:
                return "JPEG (old style)";
            case 7:
                return "JPEG";
            case 8:
            case 32946:
                return "Deflate";
            case 32773:
                return "PackBits";
            default:
                return "unknown (" + code + ")";
        }
    }

    private void decodeStrip() throws TiffException {
        // Only the first BitsPerSample entry is read; both it and SamplesPerPixel (277) default to
        // 1.
        int bits = directory.getField(258) == null ? 1 : directory.getField(258).getIntAt(0);
        int samples = directory.getInt(277, 1);
        int photometric = directory.getPhotometric();
        if (!(samples == 1 && (bits == 1 || bits == 2 || bits == 4 || bits == 8)) && !(samples == 3 && bits == 8))
            throw new TiffException("unsupported strip layout: " + samples + " samples of " + bits + " bits");
        DataBufferByte buffer = new DataBufferByte(stripBytes, stripBytes.length);
        if (bits < 8) {
            // The packed sample model starts each row on a byte boundary, which matches the row
            // padding of an uncompressed strip.
            raster = Raster.createPackedRaster(buffer, width, height, bits, null);
        } else {
            int[] offsets = samples == 3 ? new int[]{0, 1, 2} : new int[]{0};
            // Pixels are interleaved: at width 100, RGB rows are 300 bytes long, with band offsets
            // 0, 1 and 2.
            raster = Raster.createInterleavedRaster(buffer, width, height, width * samples, samples, offsets, null);
        }
        sampleModel = raster.getSampleModel();
        TiffField map = directory.getField(320);
        if (samples == 3) {
            colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
                    ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
        } else if (photometric == 3 && map != null) {
            // The ColorMap (320) holds 3 * n 16-bit entries (all reds, then all greens, then all
            // blues); shifting by 8 keeps the high byte, so 0xFFFF becomes 255. At 4 bits, n is 16
            // and 48 entries are read.
            int n = 1 << bits;
            byte[] rgb = new byte[3 * n];
            for (int i = 0; i < rgb.length; i++)
                rgb[i] = (byte) (map.getIntAt(i) >> 8);
            colorModel = new IndexColorModel(bits, n, Arrays.copyOfRange(rgb, 0, n), Arrays.copyOfRange(rgb, n, 2 * n),
                    Arrays.copyOfRange(rgb, 2 * n, 3 * n));
        } else if (bits == 8) {
            colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
                    ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
        } else {
            // gray ramp; WhiteIsZero (0) runs from white to black
            int n = 1 << bits;
            byte[] gray = new byte[n];
            for (int i = 0; i < n; i++)
                gray[i] = (byte) (255 * (photometric == 0 ? n - 1 - i : i) / (n - 1));
            colorModel = new IndexColorModel(bits, n, gray, gray, gray);
        }
    }

    private static int fieldValue(ImageFileDirectory ifd, int tag) throws TiffException {
        TiffField f = ifd.getField(tag);
        if (f == null)
            throw new TiffException("missing tag " + tag);
        return (int) f.getValue();
    }
}
