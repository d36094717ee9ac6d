package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes image data of any known format into a MultiPageDocument; TIFF, GIF and BMP are read by
 * javax.imageio. An instance holds one decoded bilevel page (JBIG2) for the PDF renderer.
 */
class ImageDecoder {

    private final BufferedImage page;

    public ImageDecoder(BufferedImage page) {
        this.page = page;
    }

    public BufferedImage toImage() {
        return page;
    }

    /**
     * @param rgbFill red, green and blue of the fill colour
     * @return the page as an image where set bits are the opaque fill colour and all else is
     *         transparent
     */
    public BufferedImage toMaskImage(byte[] rgbFill) {
        // Opaque ARGB: {0x10, 0x20, 0x30} gives 0xFF102030. The & 0xFF keeps bytes above 0x7F from
        // sign-extending. rgbFill needs at least three entries.
        int fill = 0xFF000000 | (rgbFill[0] & 0xFF) << 16 | (rgbFill[1] & 0xFF) << 8 | rgbFill[2] & 0xFF;
        // A new ARGB image is all zero, that is transparent, so only the set pixels need writing.
        BufferedImage mask = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Raster bits = page.getRaster();
        for (int y = 0; y < page.getHeight(); y++)
            for (int x = 0; x < page.getWidth(); x++)
                if (bits.getSample(x, y, 0) != 0)
                    mask.setRGB(x, y, fill);
        return mask;
    }

    /**
     * @return the decoded image; TIFF (and GIF and BMP) as a TiffDocument of all pages
     * @throws IOException if the format is unknown or the data cannot be decoded
     */
    public static MultiPageDocument decode(byte[] data) throws IOException {
        int format = ImageFormatDetector.detectFormat(data);
        switch (format) {
            case 0:
            case 2:
            case 4:
                // Only format 0 keeps the TIFF fields and the raw bytes.
                return readPages(data, format == 0);
            case 1:
                JpegDecoder jpeg = new JpegDecoder();
                jpeg.readImage(new ByteArrayInputStream(data));
                return jpeg.getImageData();
            case 3:
                PngDecoder png = new PngDecoder();
                png.decode(new PdfInput(data));
                return png.createImage();
            case 5:
                PsdDecoder psd = new PsdDecoder();
                psd.decode(new PdfInput(data));
                return psd.createImage();
            default:
                throw new IOException("unsupported image format " + format);
        }
    }

    /**
     * @return the colour space of a JPEG stream by the component count of its frame header: 0 gray,
     *         1 RGB (YCbCr), 3 CMYK; -1 if there is no frame header
     */
    public static int detectColorSpace(byte[] jpeg) {
        // The first two bytes are skipped without a check.
        int i = 2;
        // i + 9 must be in range so the component count can be read. The scan stops at the first
        // byte that does not start a marker and then gives -1.
        while (i + 9 < jpeg.length && (jpeg[i] & 0xFF) == 0xFF) {
            int marker = jpeg[i + 1] & 0xFF;
            // 0xFF fill bytes before a marker are skipped one at a time.
            if (marker == 0xFF) {
                i++;
                continue;
            }
            // SOF0..SOF15, except DHT (C4), JPG (C8) and DAC (CC)
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                // Frame header layout: FF Cn, length (2), precision (1), height (2), width (2),
                // then the component count at offset 9. Counts of 2, or above 4, give -1.
                int components = jpeg[i + 9] & 0xFF;
                return components == 1 ? 0 : components == 3 ? 1 : components == 4 ? 3 : -1;
            }
            // The segment length counts its own two bytes: a segment of length 16 at offset 2 puts
            // the next marker at offset 20.
            i += 2 + ((jpeg[i + 2] & 0xFF) << 8 | jpeg[i + 3] & 0xFF);
        }
        return -1;
    }

    /** Reads every page with javax.imageio; a TIFF keeps its fields and raw bytes. */
    private static TiffDocument readPages(byte[] data, boolean tiff) throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        Iterator readers = ImageIO.getImageReaders(in);
        if (!readers.hasNext())
            throw new IOException("no reader for the image data");
        // Only the first reader found is tried.
        ImageReader reader = (ImageReader) readers.next();
        final TiffDocument doc = new TiffDocument();
        try {
            reader.setInput(in);
            // Warnings only set the flag on the document; reading goes on.
            reader.addIIOReadWarningListener((source, warning) -> doc.warnings = true);
            // true makes the reader count every page, which can mean scanning the whole stream.
            int pages = reader.getNumImages(true);
            for (int i = 0; i < pages; i++) {
                BufferedImage image = reader.read(i);
                ImageFileDirectory ifd = new ImageFileDirectory();
                if (tiff) {
                    // Fields are converted only when tiff is set, since the conversion expects
                    // TIFF metadata.
                    TIFFField[] fields = TIFFDirectory.createFromMetadata(reader.getImageMetadata(i)).getTIFFFields();
                    for (int f = 0; f < fields.length; f++)
                        ifd.addField(toField(fields[f]));
                }
                doc.addPage(new TiffImage(doc, ifd, image.getRaster(), image.getColorModel(), image.getSampleModel()));
            }
        } finally {
            reader.dispose();
            in.close();
        }
        // The raw bytes are kept only after every page was read without error.
        if (tiff)
            doc.setRawData(data);
        if (doc.getPageCount() > 0)
            doc.compression = ((TiffImage) doc.getPage(0)).getCompression();
        return doc;
    }

    private static TiffField toField(TIFFField f) {
        int type = f.getType();
        int count = f.getCount();
        switch (type) {
            case TIFFTag.TIFF_ASCII:
                // the file form: each string ends with NUL, and the count is in bytes
                StringBuffer text = new StringBuffer();
                for (int i = 0; i < count; i++)
                    text.append(f.getAsString(i)).append('\0');
                return new TiffField(f.getTagNumber(), type, text.length(), text.toString());
            case TIFFTag.TIFF_BYTE:
            case TIFFTag.TIFF_SBYTE:
            case TIFFTag.TIFF_UNDEFINED:
                byte[] bytes = f.getAsBytes();
                // The value is the first byte read unsigned, or 0 for an empty field.
                return new TiffField(f.getTagNumber(), type, count, bytes, count > 0 ? bytes[0] & 0xFF : 0);
            case TIFFTag.TIFF_RATIONAL:
            case TIFFTag.TIFF_SRATIONAL:
                Rational[] rationals = new Rational[count];
                for (int i = 0; i < count; i++) {
                    long[] r = type == TIFFTag.TIFF_RATIONAL ? f.getAsRational(i) : toLongs(f.getAsSRational(i));
                    rationals[i] = new Rational((int) r[0], (int) r[1]);
                }
                return new TiffField(f.getTagNumber(), type, count, rationals, 0);
            case TIFFTag.TIFF_FLOAT:
            // DOUBLE values are narrowed to float.
            case TIFFTag.TIFF_DOUBLE:
                float[] floats = new float[count];
                for (int i = 0; i < count; i++)
                    floats[i] = f.getAsFloat(i);
                return new TiffField(f.getTagNumber(), type, count, floats, 0);
            default:
                // All other types, SHORT and LONG among them, are held as long.
                long[] longs = new long[count];
                for (int i = 0; i < count; i++)
                    longs[i] = f.getAsLong(i);
                return new TiffField(f.getTagNumber(), type, count, longs, count > 0 ? longs[0] : 0);
        }
    }

    private static long[] toLongs(int[] values) {
        return new long[]{values[0], values[1]};
    }
}
