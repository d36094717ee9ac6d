/*
 * Round-trip tests for the image codec classes, using javax.imageio both to encode test inputs
 * independently and to read back independently what the library writes. Test images come from
 * seeded Random instances, so every run sees the same pixels. Pixels are compared as ARGB through
 * assertSamePixels, or as raw samples where a gray colour model's getRGB would alter the level.
 * TIFF output is inspected through TIFFDirectory tags addressed by number, and the last test
 * checks the codes ImageFormatDetector returns for files that ImageIO wrote.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;

import org.junit.jupiter.api.Test;

class ImageCodecTest {

    /** Left half one colour (runs), right half noise (many LZW codes). */
    private static BufferedImage image(int w, int h, int seed) {
        // For w = 40, columns 0 to 19 take the fixed colour and columns 20 to 39 random 24-bit
        // values; a given seed always yields the same image.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(seed);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                bi.setRGB(x, y, x < w / 2 ? 0x336699 : r.nextInt(0x1000000));
        return bi;
    }

    private static byte[] write(RenderedImage image, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer accepts the image for that format, so this
        // assertion reports a missing writer instead of letting an empty array through.
        assertTrue(ImageIO.write(image, format, out));
        return out.toByteArray();
    }

    private static void assertSamePixels(BufferedImage expected, RenderedImage actual) {
        // A result that is not a BufferedImage is wrapped with its own colour model so getRGB can
        // be compared; this relies on getData returning a WritableRaster.
        BufferedImage a = actual instanceof BufferedImage ? (BufferedImage) actual
                : new BufferedImage(actual.getColorModel(), (WritableRaster) actual.getData(), false, null);
        assertEquals(expected.getWidth(), a.getWidth());
        assertEquals(expected.getHeight(), a.getHeight());
        // The compared int includes alpha, so an opaque expected pixel also requires an opaque
        // decoded pixel; the message names the first pixel that differs.
        for (int y = 0; y < expected.getHeight(); y++)
            for (int x = 0; x < expected.getWidth(); x++)
                assertEquals(expected.getRGB(x, y), a.getRGB(x, y), "pixel " + x + "," + y);
    }

    private static ImageReader tiffReader(byte[] tiff) throws Exception {
        // Takes whichever TIFF reader ImageIO lists first, so the library's output is checked by a
        // reader that does not share its code.
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(tiff)));
        return reader;
    }

    /** LZW (little-endian) and PackBits (big-endian) pages come back unchanged through javax.imageio. */
    @Test
    void twoPageTiffWithLzwAndPackBitsReadsBack() throws Exception {
        BufferedImage first = image(40, 21, 1);
        BufferedImage second = image(33, 24, 2);
        // In the TIFF Compression tag, 5 is LZW and 32773 is PackBits.
        for (int compression : new int[]{5, 32773}) {
            TiffDocument doc = new TiffDocument();
            doc.addImage(first);
            doc.addImage(second);
            TiffOptions options = new TiffOptions();
            options.compression = compression;
            // 0x4D4D002A is the big-endian header, "MM" followed by 42; the LZW pass keeps the
            // default byte order, which the assertion below expects to be little-endian.
            if (compression == 32773)
                options.byteOrder = 0x4D4D002A;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TiffWriter2.write(out, doc, options);
            byte[] tiff = out.toByteArray();

            assertArrayEquals(compression == 5 ? ByteOrderMarks.littleEndian : ByteOrderMarks.bigEndian,
                    Arrays.copyOf(tiff, 4));
            ImageReader reader = tiffReader(tiff);
            // getNumImages(true) walks the whole file, so a count of 2 shows the second page's
            // directory is linked from the first.
            assertEquals(2, reader.getNumImages(true));
            assertSamePixels(first, reader.read(0));
            assertSamePixels(second, reader.read(1));

            TiffDocument read = (TiffDocument) ImageDecoder.decode(tiff);
            assertEquals(2, read.getPageCount());
            // The test expects setResolution(1) to leave page 1 current and getPage(1) to return
            // the second image unchanged.
            read.setResolution(1);
            assertEquals(1, read.getCurrentPage());
            assertSamePixels(second, read.getPage(1));
        }
    }

    /** A decoded 8-bit BMP with a 32-colour palette is written as a palette TIFF with a full colour map. */
    @Test
    void indexedImageIsWrittenAsPaletteTiff() throws Exception {
        Random r = new Random(9);
        // The 32 random entries leave most of an 8-bit image's 256 indices unused, yet the colour
        // map count checked below must still cover all of them.
        byte[] red = new byte[32], green = new byte[32], blue = new byte[32];
        r.nextBytes(red);
        r.nextBytes(green);
        r.nextBytes(blue);
        BufferedImage original = new BufferedImage(13, 9, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 32, red, green, blue));
        for (int y = 0; y < 9; y++)
            for (int x = 0; x < 13; x++)
                original.getRaster().setSample(x, y, 0, r.nextInt(32));
        // The palette has to survive BMP bytes, then ImageDecoder, then TiffDocument, then TIFF
        // bytes.
        byte[] tiff = ((TiffDocument) ImageDecoder.decode(write(original, "bmp"))).toByteArray();

        ImageReader reader = tiffReader(tiff);
        TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
        // Tag 262 is PhotometricInterpretation, and 3 means palette colour.
        assertEquals(3, dir.getTIFFField(262).getAsInt(0), "photometric");
        // Tag 320 is ColorMap, holding 3 × 2^BitsPerSample values, 768 for 8 bits, however many
        // colours are in use.
        assertEquals(3 * 256, dir.getTIFFField(320).getCount());
        BufferedImage read = reader.read(0);
        for (int y = 0; y < 9; y++)
            for (int x = 0; x < 13; x++) {
                // Indices must match exactly, while each 8-bit colour channel may differ by 1
                // after passing through the 16-bit colour map.
                assertEquals(original.getRaster().getSample(x, y, 0), read.getRaster().getSample(x, y, 0));
                // colour map entries are v << 8
                for (int shift = 0; shift < 24; shift += 8)
                    assertEquals(original.getRGB(x, y) >> shift & 0xFF, read.getRGB(x, y) >> shift & 0xFF, 1, "pixel " + x + "," + y);
            }
    }

    /** A black and white page: G4 (and uncompressed) read back, and the G4 strip decodes with 1 = black. */
    @Test
    void bilevelPageWithG4ReadsBackAndItsStripDecodes() throws Exception {
        // On every third row, runs reach 2800 pixels, beyond 2560, the largest single makeup code
        // in T.4/T.6 coding; the other rows use short runs of up to 70.
        int w = 2900, h = 12;
        BufferedImage bw = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        Random r = new Random(5);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; ) {
                int run = 1 + r.nextInt(y % 3 == 0 ? 2800 : 70);
                // Opaque black or opaque white, the two values getRGB returns for this binary
                // image.
                int rgb = r.nextBoolean() ? 0xFF000000 : 0xFFFFFFFF;
                for (int k = 0; k < run && x < w; k++, x++)
                    bw.setRGB(x, y, rgb);
            }
        TiffDocument doc = new TiffDocument();
        doc.addImage(bw);
        // 4 is CCITT Group 4 and 1 means no compression; only the Group 4 pass goes on to decode
        // its strip.
        for (int compression : new int[]{4, 1}) {
            TiffOptions options = new TiffOptions();
            options.compression = compression;
            // A single strip covers all 12 rows, so tags 273 and 279 each hold one value that
            // describes the whole image.
            options.rowsPerStrip = h;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TiffWriter2.write(out, doc, options);
            byte[] tiff = out.toByteArray();
            ImageReader reader = tiffReader(tiff);
            assertSamePixels(bw, reader.read(0));
            if (compression != 4)
                continue;

            TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
            // 273 is StripOffsets and 279 is StripByteCounts, so the copy is exactly the
            // compressed strip.
            int offset = dir.getTIFFField(273).getAsInt(0);
            byte[] strip = Arrays.copyOfRange(tiff, offset, offset + dir.getTIFFField(279).getAsInt(0));
            // Each decoded row is padded to whole bytes: 2900 pixels take 363 bytes.
            int stride = (w + 7) / 8;
            byte[] bits = new byte[h * stride];
            new CcittDecoder(w, h, 1, 4).decode(strip, bits);
            // Pixel x sits in byte x / 8 at bit 7 - x % 8, most significant first, and the test
            // expects 1 for black.
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    assertEquals(bw.getRGB(x, y) == 0xFF000000 ? 1 : 0, bits[y * stride + x / 8] >> (7 - x % 8) & 1);
        }
    }

    /** 16-bit gray and 16-bit RGB images are binarized by their high bytes: dark to black, bright to white. */
    @Test
    void sixteenBitSamplesAreBinarized() {
        BufferedImage gray = new BufferedImage(2, 1, BufferedImage.TYPE_USHORT_GRAY);
        // 16-bit levels whose high bytes are 3 and 234.
        gray.getRaster().setPixels(0, 0, 2, 1, new int[]{1000, 60000});
        ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
        BufferedImage rgb = new BufferedImage(cm, cm.createCompatibleWritableRaster(2, 1), false, null);
        // Three bands per pixel: (1000, 2000, 500) for the first pixel and (60000, 65535, 62000)
        // for the second.
        rgb.getRaster().setPixels(0, 0, 2, 1, new int[]{1000, 2000, 500, 60000, 65535, 62000});
        for (BufferedImage image : new BufferedImage[]{gray, rgb}) {
            // The same call and arguments serve the gray and the RGB image; the result must use
            // one bit per pixel.
            RenderedImage bw = ImageConverter.convertToBilevel(image, 301, 128);
            assertEquals(1, bw.getColorModel().getPixelSize());
            assertEquals(0xFF000000, ((BufferedImage) bw).getRGB(0, 0));
            assertEquals(0xFFFFFFFF, ((BufferedImage) bw).getRGB(1, 0));
        }
    }

    /** Colour pixels are thresholded to the same levels as their gray values, with the default palette. */
    @Test
    void colourIsThresholdedLikeItsGrayValues() {
        // A 2×1 image, three bytes per pixel: one white pixel and one black pixel.
        byte[] rgb = {(byte) 255, (byte) 255, (byte) 255, 0, 0, 0};
        // Dithering the gray conversion and dithering the colour bytes directly, with the same
        // size and arguments, must give byte-identical output.
        assertArrayEquals(ImageByteConverter.ditherGray(ImageByteConverter.toGrayscale(rgb, 3), 2, 1, null, 301, 128),
                ImageByteConverter.ditherColor(rgb, 3, 2, 1, null, 301, 128));
    }

    /** PNG through PngDecoder, JPEG through JpegDecoder, both made by javax.imageio. */
    @Test
    void pngAndJpegDecodeToTheSamePixels() throws Exception {
        // PNG is lossless, so the decoded pixels must equal the source image itself.
        BufferedImage original = image(31, 300, 3);
        MultiPageDocument png = ImageDecoder.decode(write(original, "png"));
        assertTrue(png instanceof PngImage);
        assertSamePixels(original, png);

        byte[] jpeg = write(original, "jpeg");
        // JPEG is lossy, so the reference is ImageIO's own reading of the same bytes, not the
        // original image.
        BufferedImage expected = ImageIO.read(new ByteArrayInputStream(jpeg));
        MultiPageDocument decoded = ImageDecoder.decode(jpeg);
        assertTrue(decoded instanceof JpegRasterImage);
        assertSamePixels(expected, decoded);
        // Beyond the ARGB values, the raw samples from decodeRaster must match ImageIO's raster
        // sample for sample.
        assertArrayEquals(expected.getRaster().getPixels(0, 0, 31, 300, (int[]) null),
                new JpegDecoder().decodeRaster(jpeg, null, true).getPixels(0, 0, 31, 300, (int[]) null));
        assertEquals(1, ImageDecoder.detectColorSpace(jpeg));
    }

    /** Gray PNGs of 1, 2, 4, 8 bits and palette PNGs of 1, 2, 4, 8 bits through PngDecoder. */
    @Test
    void grayAndPalettePngsOfEveryBitDepthDecode() throws Exception {
        Random r = new Random(6);
        // PNG allows palettes only up to 8 bits, so 16 bits is tried for gray only.
        for (int bits : new int[]{1, 2, 4, 8, 16})
            for (boolean gray : bits < 16 ? new boolean[]{true, false} : new boolean[]{true}) {
                BufferedImage original;
                if (gray) {
                    // Below 8 bits, a gray image is an evenly spaced palette from ramp, which the
                    // test expects ImageIO to write as colour type 0.
                    original = bits == 16 ? new BufferedImage(13, 9, BufferedImage.TYPE_USHORT_GRAY)
                            : bits == 8 ? new BufferedImage(13, 9, BufferedImage.TYPE_BYTE_GRAY)
                            : new BufferedImage(13, 9, BufferedImage.TYPE_BYTE_BINARY,
                                    new IndexColorModel(bits, 1 << bits, ramp(bits), ramp(bits), ramp(bits)));
                } else {
                    byte[] red = new byte[1 << bits], green = new byte[1 << bits], blue = new byte[1 << bits];
                    r.nextBytes(red);
                    r.nextBytes(green);
                    r.nextBytes(blue);
                    IndexColorModel palette = new IndexColorModel(bits, 1 << bits, red, green, blue);
                    original = bits == 8 ? new BufferedImage(13, 9, BufferedImage.TYPE_BYTE_INDEXED, palette)
                            : new BufferedImage(13, 9, BufferedImage.TYPE_BYTE_BINARY, palette);
                }
                WritableRaster raster = original.getRaster();
                for (int y = 0; y < 9; y++)
                    for (int x = 0; x < 13; x++)
                        raster.setSample(x, y, 0, r.nextInt(1 << bits));
                byte[] bytes = write(original, "png");
                // Offsets 24 and 25 are the bit depth and colour type in IHDR, which follows the
                // 8-byte signature and the chunk's 4-byte length and 4-byte type.
                assertEquals(gray ? 0 : 3, bytes[25], "colour type");
                assertEquals(bits, bytes[24], "bit depth");
                MultiPageDocument png = ImageDecoder.decode(bytes);
                if (!gray) {
                    // Palette images have no gamma issue, so their ARGB values are compared
                    // directly.
                    assertSamePixels(original, png);
                    continue;
                }
                // gray levels compared as samples: getRGB of TYPE_BYTE_GRAY applies a gamma
                assertEquals(13, png.getWidth());
                assertEquals(9, png.getHeight());
                // Expected level: 16-bit samples keep their high byte, and lower depths scale to
                // 0..255, e.g. a 2-bit sample of 2 gives 2 * 255 / 3 = 170; only the blue byte of
                // the decoded RGB is compared.
                for (int y = 0; y < 9; y++)
                    for (int x = 0; x < 13; x++)
                        assertEquals(bits == 16 ? raster.getSample(x, y, 0) >> 8 : raster.getSample(x, y, 0) * 255 / ((1 << bits) - 1),
                                png.getColorModel().getRGB(png.getData().getDataElements(x, y, null)) & 0xFF,
                                bits + " bit gray pixel " + x + "," + y);
            }
    }

    /** A grey+alpha PNG and interlaced (Adam7) RGB and grey PNGs decode like javax.imageio reads them. */
    @Test
    void grayAlphaAndInterlacedPngsDecode() throws Exception {
        Random r = new Random(7);
        ComponentColorModel grayAlphaModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        // Two 8-bit bands, gray then alpha, both filled with random values below.
        BufferedImage grayAlpha = new BufferedImage(grayAlphaModel, grayAlphaModel.createCompatibleWritableRaster(13, 9), false, null);
        BufferedImage gray = new BufferedImage(13, 9, BufferedImage.TYPE_BYTE_GRAY);
        for (BufferedImage bi : new BufferedImage[]{grayAlpha, gray})
            for (int y = 0; y < 9; y++)
                for (int x = 0; x < 13; x++)
                    for (int b = 0; b < bi.getRaster().getNumBands(); b++)
                        bi.getRaster().setSample(x, y, b, r.nextInt(256));
        for (BufferedImage original : new BufferedImage[]{grayAlpha, image(13, 9, 8), gray}) {
            byte[] bytes;
            if (original == grayAlpha) {
                bytes = write(original, "png");
                // Colour type 4 is gray with alpha; this image is written without interlacing.
                assertEquals(4, bytes[25], "colour type");
            } else {
                ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
                ImageWriteParam param = writer.getDefaultWriteParam();
                // With MODE_DEFAULT the PNG writer uses Adam7 interlacing, which byte 28, the IHDR
                // interlace field, confirms.
                param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                writer.setOutput(ImageIO.createImageOutputStream(out));
                writer.write(null, new IIOImage(original, null, null), param);
                writer.dispose();
                bytes = out.toByteArray();
                assertEquals(1, bytes[28], "interlace method");
            }
            BufferedImage expected = ImageIO.read(new ByteArrayInputStream(bytes));
            MultiPageDocument png = ImageDecoder.decode(bytes);
            assertEquals(13, png.getWidth());
            assertEquals(9, png.getHeight());
            Raster raster = expected.getRaster();
            // For one or two bands, the expected ARGB is built from samples: alpha comes from band
            // 1 or is opaque, and the gray level is copied into red, green and blue, so gray 0x40
            // gives 0x404040.
            for (int y = 0; y < 9; y++)
                for (int x = 0; x < 13; x++) {
                    // gray levels compared as samples: getRGB of a gray image applies a gamma
                    int argb = raster.getNumBands() == 3 ? expected.getRGB(x, y)
                            : (raster.getNumBands() == 2 ? raster.getSample(x, y, 1) : 0xFF) << 24 | raster.getSample(x, y, 0) * 0x10101;
                    assertEquals(argb, png.getColorModel().getRGB(png.getData().getDataElements(x, y, null)),
                            raster.getNumBands() + " band pixel " + x + "," + y);
                }
        }
    }

    /** An uncompressed RGB PSD of two rows through PsdDecoder. */
    @Test
    void uncompressedRgbPsdDecodes() throws Exception {
        ByteArrayOutputStream psd = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(psd);
        // Header fields in order: signature, version 1, six reserved bytes, 3 channels, height 2,
        // width 3, depth 8, colour mode 3 (RGB).
        out.writeBytes("8BPS");
        out.writeShort(1);
        out.write(new byte[6]);
        out.writeShort(3);
        out.writeInt(2);
        out.writeInt(3);
        out.writeShort(8);
        out.writeShort(3);
        // Zero lengths for the colour mode data, the image resources and the layer and mask
        // section, four bytes each.
        out.write(new byte[12]);
        // Compression 0 means raw, planar data follows.
        out.writeShort(0);
        // the red, green and blue planes, each row by row
        out.write(new byte[]{10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, (byte) 130, (byte) 140, (byte) 150, (byte) 160, (byte) 170, (byte) 180});
        BufferedImage expected = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        // Pixel i takes the i-th byte of each plane: i = 4, at x 1 and y 1, gives red 50, green
        // 110 and blue 170.
        for (int i = 0; i < 6; i++)
            expected.setRGB(i % 3, i / 3, (10 + 10 * i) << 16 | (70 + 10 * i) << 8 | 130 + 10 * i);
        MultiPageDocument decoded = ImageDecoder.decode(psd.toByteArray());
        assertTrue(decoded instanceof PsdImage);
        assertSamePixels(expected, decoded);
    }

    private static byte[] ramp(int bits) {
        // Evenly spaced levels from 0 to 255: for 2 bits, 0, 85, 170 and 255.
        byte[] levels = new byte[1 << bits];
        for (int i = 0; i < levels.length; i++)
            levels[i] = (byte) (i * 255 / (levels.length - 1));
        return levels;
    }

    @Test
    void formatIsDetectedFromTheBytes() throws Exception {
        BufferedImage image = image(10, 10, 4);
        // The test expects codes 0 to 4 for TIFF, JPEG, GIF, PNG and BMP, in that order.
        assertEquals(0, ImageFormatDetector.detectFormat(write(image, "tiff")));
        assertEquals(1, ImageFormatDetector.detectFormat(write(image, "jpeg")));
        assertEquals(2, ImageFormatDetector.detectFormat(write(image, "gif")));
        assertEquals(3, ImageFormatDetector.detectFormat(write(image, "png")));
        assertEquals(4, ImageFormatDetector.detectFormat(write(image, "bmp")));
        // -1 for bytes that match no format.
        assertEquals(-1, ImageFormatDetector.detectFormat("plain text".getBytes()));
        // -2 for input that holds only the two-byte JPEG start-of-image marker, which the test
        // expects to be told apart from unknown data.
        assertEquals(-2, ImageFormatDetector.detectFormat(new byte[]{(byte) 0xFF, (byte) 0xD8}));
    }
}
