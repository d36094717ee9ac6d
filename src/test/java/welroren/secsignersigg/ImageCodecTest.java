package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;

import org.junit.jupiter.api.Test;

class ImageCodecTest {

    /** Left half one colour (runs), right half noise (many LZW codes). */
    private static BufferedImage image(int w, int h, int seed) {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(seed);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                bi.setRGB(x, y, x < w / 2 ? 0x336699 : r.nextInt(0x1000000));
        return bi;
    }

    private static byte[] write(RenderedImage image, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(image, format, out));
        return out.toByteArray();
    }

    private static void assertSamePixels(BufferedImage expected, RenderedImage actual) {
        BufferedImage a = actual instanceof BufferedImage ? (BufferedImage) actual
                : new BufferedImage(actual.getColorModel(), (WritableRaster) actual.getData(), false, null);
        assertEquals(expected.getWidth(), a.getWidth());
        assertEquals(expected.getHeight(), a.getHeight());
        for (int y = 0; y < expected.getHeight(); y++)
            for (int x = 0; x < expected.getWidth(); x++)
                assertEquals(expected.getRGB(x, y), a.getRGB(x, y), "pixel " + x + "," + y);
    }

    private static ImageReader tiffReader(byte[] tiff) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(tiff)));
        return reader;
    }

    /** LZW (little-endian) and PackBits (big-endian) pages come back unchanged through javax.imageio. */
    @Test
    void twoPageTiffWithLzwAndPackBitsReadsBack() throws Exception {
        BufferedImage first = image(40, 21, 1);
        BufferedImage second = image(33, 24, 2);
        for (int compression : new int[]{5, 32773}) {
            TiffDocument doc = new TiffDocument();
            doc.addImage(first);
            doc.addImage(second);
            TiffOptions options = new TiffOptions();
            options.compression = compression;
            if (compression == 32773)
                options.byteOrder = 0x4D4D002A;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TiffWriter2.write(out, doc, options);
            byte[] tiff = out.toByteArray();

            assertArrayEquals(compression == 5 ? ByteOrderMarks.littleEndian : ByteOrderMarks.bigEndian,
                    Arrays.copyOf(tiff, 4));
            ImageReader reader = tiffReader(tiff);
            assertEquals(2, reader.getNumImages(true));
            assertSamePixels(first, reader.read(0));
            assertSamePixels(second, reader.read(1));

            TiffDocument read = (TiffDocument) ImageDecoder.decode(tiff);
            assertEquals(2, read.getPageCount());
            read.setResolution(1);
            assertEquals(1, read.getCurrentPage());
            assertSamePixels(second, read.getPage(1));
        }
    }

    /** A black and white page: G4 (and uncompressed) read back, and the G4 strip decodes with 1 = black. */
    @Test
    void bilevelPageWithG4ReadsBackAndItsStripDecodes() throws Exception {
        int w = 2900, h = 12;
        BufferedImage bw = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        Random r = new Random(5);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; ) {
                int run = 1 + r.nextInt(y % 3 == 0 ? 2800 : 70);
                int rgb = r.nextBoolean() ? 0xFF000000 : 0xFFFFFFFF;
                for (int k = 0; k < run && x < w; k++, x++)
                    bw.setRGB(x, y, rgb);
            }
        TiffDocument doc = new TiffDocument();
        doc.addImage(bw);
        for (int compression : new int[]{4, 1}) {
            TiffOptions options = new TiffOptions();
            options.compression = compression;
            options.rowsPerStrip = h;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TiffWriter2.write(out, doc, options);
            byte[] tiff = out.toByteArray();
            ImageReader reader = tiffReader(tiff);
            assertSamePixels(bw, reader.read(0));
            if (compression != 4)
                continue;

            TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
            int offset = dir.getTIFFField(273).getAsInt(0);
            byte[] strip = Arrays.copyOfRange(tiff, offset, offset + dir.getTIFFField(279).getAsInt(0));
            int stride = (w + 7) / 8;
            byte[] bits = new byte[h * stride];
            new CcittDecoder(w, h, 1, 4).decode(strip, bits);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    assertEquals(bw.getRGB(x, y) == 0xFF000000 ? 1 : 0, bits[y * stride + x / 8] >> (7 - x % 8) & 1);
        }
    }

    /** PNG through PngDecoder, JPEG through JpegDecoder, both made by javax.imageio. */
    @Test
    void pngAndJpegDecodeToTheSamePixels() throws Exception {
        BufferedImage original = image(31, 300, 3);
        MultiPageDocument png = ImageDecoder.decode(write(original, "png"));
        assertTrue(png instanceof PngImage);
        assertSamePixels(original, png);

        byte[] jpeg = write(original, "jpeg");
        BufferedImage expected = ImageIO.read(new ByteArrayInputStream(jpeg));
        MultiPageDocument decoded = ImageDecoder.decode(jpeg);
        assertTrue(decoded instanceof JpegRasterImage);
        assertSamePixels(expected, decoded);
        assertArrayEquals(expected.getRaster().getPixels(0, 0, 31, 300, (int[]) null),
                new JpegDecoder().decodeRaster(jpeg, null, true).getPixels(0, 0, 31, 300, (int[]) null));
        assertEquals(1, ImageDecoder.detectColorSpace(jpeg));
    }

    /** Gray PNGs of 1, 2, 4, 8 bits and palette PNGs of 1, 2, 4, 8 bits through PngDecoder. */
    @Test
    void grayAndPalettePngsOfEveryBitDepthDecode() throws Exception {
        Random r = new Random(6);
        for (int bits : new int[]{1, 2, 4, 8, 16})
            for (boolean gray : bits < 16 ? new boolean[]{true, false} : new boolean[]{true}) {
                BufferedImage original;
                if (gray) {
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
                assertEquals(gray ? 0 : 3, bytes[25], "colour type");
                assertEquals(bits, bytes[24], "bit depth");
                MultiPageDocument png = ImageDecoder.decode(bytes);
                if (!gray) {
                    assertSamePixels(original, png);
                    continue;
                }
                // gray levels compared as samples: getRGB of TYPE_BYTE_GRAY applies a gamma
                assertEquals(13, png.getWidth());
                assertEquals(9, png.getHeight());
                for (int y = 0; y < 9; y++)
                    for (int x = 0; x < 13; x++)
                        assertEquals(bits == 16 ? raster.getSample(x, y, 0) >> 8 : raster.getSample(x, y, 0) * 255 / ((1 << bits) - 1),
                                png.getColorModel().getRGB(png.getData().getDataElements(x, y, null)) & 0xFF,
                                bits + " bit gray pixel " + x + "," + y);
            }
    }

    private static byte[] ramp(int bits) {
        byte[] levels = new byte[1 << bits];
        for (int i = 0; i < levels.length; i++)
            levels[i] = (byte) (i * 255 / (levels.length - 1));
        return levels;
    }

    @Test
    void formatIsDetectedFromTheBytes() throws Exception {
        BufferedImage image = image(10, 10, 4);
        assertEquals(0, ImageFormatDetector.detectFormat(write(image, "tiff")));
        assertEquals(1, ImageFormatDetector.detectFormat(write(image, "jpeg")));
        assertEquals(2, ImageFormatDetector.detectFormat(write(image, "gif")));
        assertEquals(3, ImageFormatDetector.detectFormat(write(image, "png")));
        assertEquals(4, ImageFormatDetector.detectFormat(write(image, "bmp")));
        assertEquals(-1, ImageFormatDetector.detectFormat("plain text".getBytes()));
        assertEquals(-2, ImageFormatDetector.detectFormat(new byte[]{(byte) 0xFF, (byte) 0xD8}));
    }
}
