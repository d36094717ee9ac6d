/*
 * Renders small documents built in memory and checks chosen pixels, strings and numbers against
 * what the drawing commands must produce. Most PDF tests save a PDFBox document to bytes and hand
 * the bytes to PdfRenderer. They let print draw page 0 onto the Graphics2D of a 200 by 200
 * TYPE_INT_RGB image and then read pixels; one PDF point falls on one pixel with y flipped, so PDF
 * y 20 to 60 becomes image rows 140 to 180. Other tests drive the CCITT decoder, the
 * DocumentViewer's image, XML and ZIP views (found by searching its component tree), the
 * PrintQueue, PathBuilder clipping, BufferedStyledDocument and PdfFunction directly. The static
 * helpers make quadrant images, sample streams and shading functions, and compare colours with a
 * tolerance.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.event.DocumentEvent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.filter.FilterFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.image.CCITTFactory;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;

/** PdfRenderer on pages made with PDFBox, the CCITT filter, and the document viewer's views, headless. */
class PdfRendererTest {

    /**
     * Fills every pixel from a 2 by 2 colour table, chosen by which half of each axis the pixel
     * lies in. The row is y * 2 / h, so for h = 20 rows 0 to 9 take rgb[0] and rows 10 to 19 take
     * rgb[1], and columns work likewise; rgb needs two rows of two entries.
     */
    private static BufferedImage image(int w, int h, int type, int[][] rgb) {
        BufferedImage bi = new BufferedImage(w, h, type);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                bi.setRGB(x, y, rgb[y * 2 / h][x * 2 / w]);
        return bi;
    }

    /** Left/right and top/bottom halves in the given colours. */
    private static BufferedImage quadrants(int w, int h, int type, int tl, int tr, int bl, int br) {
        // Builds the table row by row, top then bottom, in the same order as the arguments.
        return image(w, h, type, new int[][]{{tl, tr}, {bl, br}});
    }

    /**
     * Compares only the three low bytes, blue at shift 0, green at 8 and red at 16, so alpha is
     * ignored and each channel may differ by up to tolerance. For example 0xF3000C is near
     * 0xFF0000 within 16, because red and blue each differ by 12.
     */
    private static boolean near(int rgb, int expected, int tolerance) {
        for (int s = 0; s < 24; s += 8)
            if (Math.abs((rgb >> s & 255) - (expected >> s & 255)) > tolerance)
                return false;
        return true;
    }

    /**
     * Counts pixels in the half-open box x0 to x1, y0 to y1 whose low (blue) byte is under 96.
     * Black and grey text count, but so would pure red, so callers pick boxes with no red in them.
     */
    private static int dark(BufferedImage img, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((img.getRGB(x, y) & 0xFF) < 96)
                    n++;
        return n;
    }

    /**
     * A 200 x 200 page: a red filled rectangle, "HI" in Helvetica, a Flate RGB image, a JPEG and
     * a CCITT G4 image; checked at known spots and against PDFBox's renderer.
     */
    @Test
    void pageWithTextPathAndImagesRendersLikePdfBox() throws Exception {
        byte[] pdf;
        // A 200 by 200 point page, so at scale 1 the rendered page exactly fills the 200 by 200
        // test image.
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 200));
            doc.addPage(page);
            // Green top-left quarter, blue elsewhere. Drawn at 120, 20 with size 60, it covers
            // image columns and rows 120 to 180, so its green quarter holds pixel 130, 130 and its
            // blue one holds 170, 170.
            PDImageXObject flate = LosslessFactory.createFromImage(doc,
                    quadrants(20, 20, BufferedImage.TYPE_INT_RGB, 0x00FF00, 0x0000FF, 0x0000FF, 0x0000FF));
            // Yellow left half and cyan right half, drawn at 120, 100 with size 40, which is
            // columns 120 to 160 and rows 60 to 100. JPEG is lossy, hence the wider tolerance of
            // 40 below.
            PDImageXObject jpeg = JPEGFactory.createFromImage(doc,
                    quadrants(16, 16, BufferedImage.TYPE_INT_RGB, 0xFFFF00, 0x00FFFF, 0xFFFF00, 0x00FFFF), 0.95f);
            // Black top half and white bottom half, drawn at 20, 70 with size 40: rows 90 to 110
            // are black and rows 110 to 130 are white.
            PDImageXObject fax = CCITTFactory.createFromImage(doc,
                    quadrants(32, 32, BufferedImage.TYPE_BYTE_BINARY, 0, 0, 0xFFFFFF, 0xFFFFFF));
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.setNonStrokingColor(1f, 0f, 0f);
                cs.addRect(20, 20, 60, 40);
                cs.fill();
                cs.beginText();
                cs.setNonStrokingColor(0f, 0f, 0f);
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 48);
                // The baseline sits at PDF y 120, which is image row 80, so the capitals rise into
                // rows 44 to 80 that are checked below.
                cs.newLineAtOffset(20, 120);
                cs.showText("HI");
                cs.endText();
                cs.drawImage(flate, 120, 20, 60, 60);
                cs.drawImage(jpeg, 120, 100, 40, 40);
                cs.drawImage(fax, 20, 70, 40, 40);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            pdf = out.toByteArray();
        }

        PdfRenderer renderer = new PdfRenderer(pdf);
        assertEquals(1, renderer.getNumberOfPages());
        BufferedImage ours = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = ours.createGraphics();
        // 0 is Printable.PAGE_EXISTS; the page format is null here.
        assertEquals(0, renderer.print(g, null, 0));
        g.dispose();

        // The rectangle spans columns 20 to 80 and rows 140 to 180, and solid fills are expected
        // to match exactly.
        assertEquals(0xFF0000, ours.getRGB(50, 160) & 0xFFFFFF, "filled rectangle");
        assertEquals(0xFFFFFF, ours.getRGB(10, 190) & 0xFFFFFF, "page background");
        assertTrue(dark(ours, 20, 44, 80, 80) > 300, "glyphs of HI");
        // The same band to the right of the text must have no dark pixels, so the glyphs are
        // neither misplaced nor drawn too wide.
        assertEquals(0, dark(ours, 90, 44, 110, 80), "nothing right of HI");
        assertTrue(near(ours.getRGB(130, 130), 0x00FF00, 8), "Flate image, green quarter");
        assertTrue(near(ours.getRGB(170, 170), 0x0000FF, 8), "Flate image, blue quarter");
        assertTrue(near(ours.getRGB(128, 80), 0xFFFF00, 40), "JPEG, yellow half");
        assertTrue(near(ours.getRGB(152, 80), 0x00FFFF, 40), "JPEG, cyan half");
        assertEquals(0x000000, ours.getRGB(40, 95) & 0xFFFFFF, "CCITT image, black half");
        assertEquals(0xFFFFFF, ours.getRGB(40, 125) & 0xFFFFFF, "CCITT image, white half");

        BufferedImage theirs;
        // PDFBox renders at scale 1 to a 200 by 200 image, the same grid as ours, so pixels
        // compare one to one.
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            theirs = new PDFRenderer(doc).renderImage(0, 1f);
        }
        int differing = 0;
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                if (!near(ours.getRGB(x, y), theirs.getRGB(x, y), 64))
                    differing++;
        // Up to 799 of 40000 pixels, about 2 percent, may differ by more than 64 in a channel,
        // leaving room for anti-aliased edges and differences in JPEG decoding.
        assertTrue(differing < 800, differing + " of 40000 pixels differ from PDFBox");
    }

    /** An 8-bit image of w x h pixels, all of the given samples, stored with the filter or unfiltered (null). */
    private static PDImageXObject samples(PDDocument doc, COSName filter, int w, int h, PDColorSpace cs, int... pixel) throws Exception {
        // One byte per sample, with pixel.length samples per pixel, which must match the colour
        // space. A 2 by 2 RGB image of 255, 0, 0 gives 12 bytes that repeat the triple.
        byte[] data = new byte[w * h * pixel.length];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) pixel[i % pixel.length];
        if (filter != null) {
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            // Uses PDFBox's own encoder for the named filter with empty parameters, so the
            // renderer must decode the stream through that same filter name.
            FilterFactory.INSTANCE.getFilter(filter).encode(new ByteArrayInputStream(data), encoded, new COSDictionary(), 0);
            data = encoded.toByteArray();
        }
        return new PDImageXObject(doc, new ByteArrayInputStream(data), filter, w, h, 8, cs);
    }

    /**
     * Images without a filter, LZW-compressed and in DeviceCMYK (C 0.5 and K 1 is black), and
     * fills in an ICCBased sRGB space: red, green, then red again.
     */
    @Test
    void imagesAreDrawnWhateverTheirFilter() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 200));
            doc.addPage(page);
            // An ICC profile stream needs N, the number of components, which is 3 for the sRGB
            // profile data written below.
            COSStream profile = doc.getDocument().createCOSStream();
            profile.setInt(COSName.N, 3);
            try (OutputStream o = profile.createOutputStream()) {
                o.write(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData());
            }
            COSArray icc = new COSArray();
            icc.add(COSName.ICCBASED);
            icc.add(profile);
            PDColorSpace srgb = PDICCBased.create(icc, null);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                // At 20, 120 with size 60 this image covers rows 20 to 80, so it holds pixel 50,
                // 50. The LZW image beside it holds 150, 50 and the CMYK one below holds 50, 150.
                cs.drawImage(samples(doc, null, 2, 2, PDDeviceRGB.INSTANCE, 255, 0, 0), 20, 120, 60, 60);
                cs.drawImage(samples(doc, COSName.LZW_DECODE, 16, 16, PDDeviceRGB.INSTANCE, 0, 255, 0), 120, 120, 60, 60);
                // 128 is cyan of about 0.5 and 255 is full black, so the expected colour is
                // exactly black despite the cyan.
                cs.drawImage(samples(doc, null, 2, 2, PDDeviceCMYK.INSTANCE, 128, 0, 0, 255), 20, 20, 60, 60);
                float[][] fills = { { 1, 0, 0 }, { 0, 1, 0 }, { 1, 0, 0 } };
                for (int i = 0; i < fills.length; i++) {
                    cs.setNonStrokingColor(new PDColor(fills[i], srgb));
                    // Rectangles at PDF y 20, 40 and 60, each 20 high, land on image rows 160 to
                    // 180, 140 to 160 and 120 to 140, which are sampled at rows 170, 150 and 130.
                    // The third rectangle checks that going back to red after green in the same
                    // space takes effect.
                    cs.addRect(120, 20 + 20 * i, 60, 20);
                    cs.fill();
                }
            }
            doc.save(out);
        }
        BufferedImage shot = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = shot.createGraphics();
        assertEquals(0, new PdfRenderer(out.toByteArray()).print(g, null, 0));
        g.dispose();
        assertEquals(0xFF0000, shot.getRGB(50, 50) & 0xFFFFFF, "unfiltered RGB image");
        assertEquals(0x00FF00, shot.getRGB(150, 50) & 0xFFFFFF, "LZW image");
        assertEquals(0x000000, shot.getRGB(50, 150) & 0xFFFFFF, "DeviceCMYK image");
        assertTrue(near(shot.getRGB(150, 170), 0xFF0000, 8), "ICC fill 1, red");
        assertTrue(near(shot.getRGB(150, 150), 0x00FF00, 8), "ICC fill 2, green");
        assertTrue(near(shot.getRGB(150, 130), 0xFF0000, 8), "ICC fill 3, red again");
    }

    /** Each page starts with the renderer's first state: page 2 fills blue, page 1 after it keeps black text. */
    @Test
    void pageStartsWithTheFirstState() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            PDPage first = new PDPage(new PDRectangle(200, 200));
            PDPage second = new PDPage(new PDRectangle(200, 200));
            doc.addPage(first);
            doc.addPage(second);
            try (PDPageContentStream cs = new PDPageContentStream(doc, first)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 48);
                cs.newLineAtOffset(20, 120);
                cs.showText("HI");
                cs.endText();
            }
            try (PDPageContentStream cs = new PDPageContentStream(doc, second)) {
                // Only the second page changes the fill colour; the first page's text never sets
                // one and so should use the initial black.
                cs.setNonStrokingColor(0f, 0f, 1f);
                cs.addRect(20, 20, 60, 40);
                cs.fill();
            }
            doc.save(out);
        }
        PdfRenderer renderer = new PdfRenderer(out.toByteArray());
        BufferedImage shot = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        // Prints page index 1 first and then page 0 over the same image with the same renderer, so
        // page 1's blue would show in the text if the state carried over. The blue rectangle lies
        // in rows 140 to 180, away from the text band.
        for (int page = 1; page >= 0; page--) {
            Graphics2D g = shot.createGraphics();
            assertEquals(0, renderer.print(g, null, page));
            g.dispose();
        }
        int black = 0;
        // Counts exact black only, so blue or grey text would not reach 300.
        for (int y = 44; y < 80; y++)
            for (int x = 20; x < 80; x++)
                if ((shot.getRGB(x, y) & 0xFFFFFF) == 0)
                    black++;
        assertTrue(black > 300, black + " black pixels in HI");
    }

    /** K < 0 is G4; the rows are Columns wide; without BlackIs1 the bits are inverted (1 = white). */
    @Test
    void ccittStreamIsDecodedWithItsParameters() throws Exception {
        // Rows of 24 pixels pack into 3 bytes each. The quadrants make the top 4 rows black then
        // white, and the bottom 4 rows white then black.
        int w = 24, h = 8;
        BufferedImage bw = quadrants(w, h, BufferedImage.TYPE_BYTE_BINARY, 0, 0xFFFFFF, 0xFFFFFF, 0);
        byte[] g4;
        try (PDDocument doc = new PDDocument()) {
            // Takes the raw stream, still G4-encoded, since CCITTFactory stores the image
            // compressed for the CCITTFaxDecode filter.
            g4 = CCITTFactory.createFromImage(doc, bw).getCOSObject().createRawInputStream().readAllBytes();
        }
        PdfDictionary parms = new PdfDictionary(null);
        parms.put("K", new PdfNumber(-1));
        parms.put("Columns", new PdfNumber(w));
        parms.put("BlackIs1", new PdfBoolean(true));
        // the width argument is not the row width: Columns is
        byte[] bits = PdfStreamFilters.ccittFaxDecode(g4, 1728, h, parms);
        // With BlackIs1 true a 1 bit is black. In the top rows columns 0 to 11 are black, giving
        // 0xFF in byte 0 and 0xF0 in byte 1 for columns 8 to 11. In the bottom rows columns 12 to
        // 23 are black, giving 0x0F in byte 1 and 0xFF in byte 2.
        byte[] expected = new byte[h * 3];
        for (int y = 0; y < h; y++)
            expected[y * 3 + (y < h / 2 ? 0 : 2)] = (byte) 0xFF;
        for (int y = 0; y < h; y++)
            expected[y * 3 + 1] |= (byte) (y < h / 2 ? 0xF0 : 0x0F);
        assertArrayEquals(expected, bits);

        parms.put("BlackIs1", new PdfBoolean(false));
        // The same stream with BlackIs1 false must give every byte complemented; this call passes
        // the true width of 24.
        byte[] inverted = PdfStreamFilters.ccittFaxDecode(g4, w, h, parms);
        for (int i = 0; i < expected.length; i++)
            assertEquals((byte) ~expected[i], inverted[i]);
    }

    /**
     * Searches the component tree depth first: each child is tested before its own children, in
     * getComponents order, and the first match wins. c itself is not tested, and null means no
     * match anywhere.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** A two-page TIFF in the viewer: the image view paints the page the viewer turns to. */
    @Test
    void tiffPagesAreShownInTheImageView() throws Exception {
        // Takes the first TIFF writer ImageIO offers and writes two images as one multi-page file:
        // the first is red on the left half and white on the right, the second is all blue.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            writer.writeToSequence(new javax.imageio.IIOImage(
                    quadrants(40, 30, BufferedImage.TYPE_INT_RGB, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF), null, null), null);
            writer.writeToSequence(new javax.imageio.IIOImage(
                    quadrants(40, 30, BufferedImage.TYPE_INT_RGB, 0x0000FF, 0x0000FF, 0x0000FF, 0x0000FF), null, null), null);
            writer.endWriteSequence();
        }
        DocumentViewer viewer = new DocumentViewer(null, false);
        // Gives the viewer a size without showing it on screen.
        viewer.setBounds(0, 0, 400, 300);
        viewer.setDocument(new LoadedContent(tiff.toByteArray(), null, "a.tif"), "a.tif");
        assertEquals(7, viewer.getMode());
        ImageView view = find(viewer, ImageView.class);

        // Sizing the view to its preferred size and painting it directly draws the page without a
        // window; the test image takes the view's size.
        view.setSize(view.getPreferredSize());
        BufferedImage shot = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = shot.createGraphics();
        view.paint(g);
        g.dispose();
        // Column 5 lies in the red left half and column 35 in the white right half of the 40 pixel
        // wide page, which assumes the page is painted at 1:1 from the view's corner.
        assertEquals(new Color(255, 0, 0).getRGB(), shot.getRGB(5, 15));
        assertEquals(Color.white.getRGB(), shot.getRGB(35, 15));

        // Page numbers are 0-based here: showPage(1) turns to the second, blue page, and the view
        // reports 1.
        viewer.showPage(1);
        assertEquals(1, view.getCurrentPage());
        g = shot.createGraphics();
        view.paint(g);
        g.dispose();
        assertEquals(Color.blue.getRGB(), shot.getRGB(35, 15));
    }

    /** XML is shown as coloured source, a ZIP archive as the list of its entries. */
    @Test
    void xmlAndZipAreShownInTheirViews() throws Exception {
        DocumentViewer viewer = new DocumentViewer(null, false);
        viewer.setBounds(0, 0, 400, 300);
        // One element with an attribute and text content, so the tag, the attribute value and the
        // text sit at offsets that indexOf can find.
        String xml = "<?xml version=\"1.0\"?><a x=\"1\">text</a>";
        viewer.setDocument(new LoadedContent(xml.getBytes("UTF-8"), "UTF-8", "a.xml"), "a.xml");
        assertEquals(3, viewer.getMode());
        XmlView xmlView = find(viewer, XmlView.class);
        assertEquals(xml, xmlView.getText());
        StyledDocument doc = (StyledDocument) xmlView.getDocument();
        // Reads the foreground colour of the character at each offset. The tag must differ in
        // colour from both the text and the attribute value.
        Color tag = StyleConstants.getForeground(doc.getCharacterElement(xml.indexOf("<a")).getAttributes());
        Color text = StyleConstants.getForeground(doc.getCharacterElement(xml.indexOf("text")).getAttributes());
        Color value = StyleConstants.getForeground(doc.getCharacterElement(xml.indexOf("\"1\"")).getAttributes());
        assertNotEquals(tag, text);
        assertNotEquals(tag, value);

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // One entry of 1234 zero bytes under a directory path; the view must list it with its full
        // path and with its size as a string.
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("dir/readme.txt"));
            z.write(new byte[1234]);
            z.closeEntry();
        }
        // The same viewer takes a new document, which replaces the XML one.
        viewer.setDocument(new LoadedContent(zip.toByteArray(), null, "a.zip"), "a.zip");
        assertEquals(6, viewer.getMode());
        ZipView zipView = find(viewer, ZipView.class);
        assertEquals(1, zipView.getRowCount());
        assertEquals("dir/readme.txt", zipView.getValueAt(0, 0));
        assertEquals("1234", zipView.getValueAt(0, 1));
    }

    /**
     * Builds a COS array of numbers for the dictionaries below.
     */
    private static COSArray floats(float... values) {
        COSArray array = new COSArray();
        array.setFloatArray(values);
        return array;
    }

    /** sh fills the clip with an axial shading of one exponential function and no BBox: red on the left, blue on the right. */
    @Test
    void axialShadingOfOneExponentialFunction() throws Exception {
        // The axis runs from x 0 to 200, so pixel 10 sits about 1/20 of the way along. Red is then
        // about 255 * 0.95 = 242 and blue about 13, near 0xF3 and 0x0C; pixel 190 mirrors this.
        BufferedImage shot = shade(exponential(floats(1, 0, 0), floats(0, 0, 1)));
        assertTrue(near(shot.getRGB(10, 100), 0xF3000C, 16), Integer.toHexString(shot.getRGB(10, 100)));
        assertTrue(near(shot.getRGB(190, 100), 0x0C00F3, 16), Integer.toHexString(shot.getRGB(190, 100)));
    }

    /** A stitching function of two direct sub-functions: red to green on the left half, green to blue on the right. */
    @Test
    void axialShadingOfAStitchingFunction() throws Exception {
        COSArray parts = new COSArray();
        parts.add(exponential(floats(1, 0, 0), floats(0, 1, 0)));
        parts.add(exponential(floats(0, 1, 0), floats(0, 0, 1)));
        COSDictionary function = new COSDictionary();
        // Type 3 splits the domain 0 to 1 at Bounds 0.5. Encode 0, 1 for each part maps each half
        // onto its sub-function's full range of 0 to 1.
        function.setInt(COSName.FUNCTION_TYPE, 3);
        function.setItem(COSName.DOMAIN, floats(0, 1));
        function.setItem(COSName.FUNCTIONS, parts);
        function.setItem(COSName.BOUNDS, floats(0.5f));
        function.setItem(COSName.ENCODE, floats(0, 1, 0, 1));
        BufferedImage shot = shade(function);
        // Pixel 4 is at t of about 0.02, which the first part sees as 0.04, so it is nearly red.
        // Pixel 99 is near the split, so it is green. Pixel 196 is at t 0.98, which the second
        // part sees as 0.96, so it is nearly blue.
        assertTrue(near(shot.getRGB(4, 100), 0xFF0000, 16), Integer.toHexString(shot.getRGB(4, 100)));
        assertTrue(near(shot.getRGB(99, 100), 0x00FF00, 16), Integer.toHexString(shot.getRGB(99, 100)));
        assertTrue(near(shot.getRGB(196, 100), 0x0000FF, 16), Integer.toHexString(shot.getRGB(196, 100)));
    }

    /**
     * Type 2 with N 1 interpolates linearly, C0 + t * (C1 - C0), over the domain 0 to 1. The
     * dictionary is marked direct so it is written inline in the array or dictionary that holds
     * it.
     */
    private static COSDictionary exponential(COSArray c0, COSArray c1) {
        COSDictionary function = new COSDictionary();
        function.setDirect(true);
        function.setInt(COSName.FUNCTION_TYPE, 2);
        function.setItem(COSName.DOMAIN, floats(0, 1));
        function.setItem(COSName.C0, c0);
        function.setItem(COSName.C1, c1);
        function.setInt(COSName.N, 1);
        return function;
    }

    /** @return a 200 point page whose clip is filled with an axial RGB shading from left to right */
    private static BufferedImage shade(COSDictionary function) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 200));
            doc.addPage(page);
            // An empty dictionary is made into an axial shading; no BBox or Extend is set, as the
            // test requires.
            PDShadingType2 shading = new PDShadingType2(new COSDictionary());
            shading.setShadingType(PDShading.SHADING_TYPE2);
            shading.setColorSpace(PDDeviceRGB.INSTANCE);
            // Coords are x0 y0 x1 y1: a horizontal axis across the page width, so the colour
            // depends only on x.
            shading.setCoords(floats(0, 0, 200, 0));
            shading.getCOSObject().setItem(COSName.FUNCTION, function);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                // sh paints the whole current clip, so clipping to the page rectangle makes the
                // shading cover every pixel.
                cs.addRect(0, 0, 200, 200);
                cs.clip();
                cs.shadingFill(shading);
            }
            doc.save(out);
        }
        BufferedImage shot = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = shot.createGraphics();
        assertEquals(0, new PdfRenderer(out.toByteArray()).print(g, null, 0));
        g.dispose();
        return shot;
    }

    /** The print queue gives the pages of its documents in turn, and an earlier page again when it is asked for. */
    @Test
    void printQueueGivesAnEarlierPageAgain() throws Exception {
        // Each colour becomes a one-page image document added to the queue, red first.
        PrintQueue queue = new PrintQueue();
        for (Color colour : new Color[]{Color.RED, Color.BLUE}) {
            BufferedImage page = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = page.createGraphics();
            g.setColor(colour);
            g.fillRect(0, 0, 20, 20);
            g.dispose();
            queue.addPrintObject(queue.createImageObject(page));
        }
        // the page count of the two documents, as the print job counts it before its dialog
        queue.pageCount = 2;
        // Java's printing may call print more than once for the same page, so asking for page 0
        // again after page 1 must give the red page again.
        for (int pageIndex : new int[]{0, 1, 0}) {
            BufferedImage shot = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = shot.createGraphics();
            assertEquals(Printable.PAGE_EXISTS, queue.print(g, PrintQueue.createPageFormat(), pageIndex));
            g.dispose();
            // getRGB returns opaque ARGB, hence the 0xFF alpha byte in the expected values.
            assertEquals(pageIndex == 0 ? 0xFFFF0000 : 0xFF0000FF, shot.getRGB(5, 5), "page " + pageIndex);
        }
    }

    /** In clip mode a subpath that is not closed, the only one or the last one, is part of the area. */
    @Test
    void unclosedSubpathIsPartOfTheClipArea() {
        PathBuilder path = new PathBuilder();
        // The rectangle is a closed subpath. The three points after it form an open subpath whose
        // implied closing line makes a triangle with corners 20, 0, 30, 0 and 30, 10.
        path.appendRectangle(0, 0, 10, 10);
        path.moveTo(20f, 0f);
        path.lineTo(30f, 0f);
        path.lineTo(30f, 10f);
        Shape clip = path.toShape(Matrix.IDENTITY, true, false);
        // Point 5, 5 is inside the rectangle and point 28, 2 is inside the triangle, since 2 is
        // below the triangle's height of 8 at x 28.
        assertTrue(clip.contains(5, 5) && clip.contains(28, 2));
    }

    /** The pending text of the XML view's document is inserted as one edit that its listeners are told of. */
    @Test
    void pendingTextIsOneInsertForTheListeners() throws Exception {
        BufferedStyledDocument doc = new BufferedStyledDocument();
        int[] inserted = new int[1];
        // Each undoable edit's length is added, so the total counts every inserted character.
        doc.addUndoableEditListener(e -> inserted[0] += ((DocumentEvent) e.getEdit()).getLength());
        doc.appendText("<a>", null);
        doc.appendParagraphBreak(null);
        // Places the buffered "<a>" and the paragraph break at offset 0: three characters and one
        // newline make 4.
        doc.insertPending(0);
        assertEquals(4, inserted[0]);
        assertEquals("<a>\n", doc.getText(0, 4));
    }

    /** Sampled (interpolated, decoded), exponential and PostScript calculator functions. */
    @Test
    void functionsOfTheThreeKinds() {
        PdfFunction sampled = new PdfFunction(0);
        sampled.setDomain(new float[]{0, 1});
        sampled.setRange(new float[]{0, 1, 0, 1});
        sampled.setSize(new int[]{3});
        // Two outputs per sample, interleaved: sample 0 is 0 and 255, sample 1 is 100 and 0,
        // sample 2 is 200 and 255.
        sampled.setSamples(new byte[]{0, (byte) 255, (byte) 100, 0, (byte) 200, (byte) 255}, 8);
        // Input 0.75 maps to index 0.75 * (3 - 1) = 1.5, halfway between samples 1 and 2. That
        // gives 150 and 127.5, which are divided by 255 into the range 0 to 1.
        assertArrayEquals(new float[]{150f / 255, 0.5f}, sampled.evaluate(new float[]{0.75f}), 1e-5f);
        // Input 7 is clipped to the domain end of 1, which is index 2, so the result is sample 2
        // exactly.
        assertArrayEquals(new float[]{200f / 255, 1}, sampled.evaluate(new float[]{7}), 1e-5f);

        PdfFunction exponential = new PdfFunction(2);
        exponential.setC0(new float[]{0, 1});
        exponential.setC1(new float[]{1, 0});
        exponential.setExponent(2);
        // With exponent 2, t = 0.5 becomes 0.25, and C0 + 0.25 * (C1 - C0) gives 0.25 and 0.75.
        assertArrayEquals(new float[]{0.25f, 0.75f}, exponential.evaluate(new float[]{0.5f}), 1e-6f);

        PdfFunction calculator = new PdfFunction(4);
        calculator.setRange(new float[]{0, 10, 0, 1});
        calculator.setData("{ dup 2 mul exch 0.5 gt { 1 } { 0 } ifelse }".getBytes());
        // For 0.75 the program leaves 0.75 * 2 = 1.5 and then, since 0.75 > 0.5, also 1. For 0.25
        // it leaves 0.5 and 0. Both results lie inside the Range of 0 to 10 and 0 to 1.
        assertArrayEquals(new float[]{1.5f, 1}, calculator.evaluate(new float[]{0.75f}), 1e-6f);
        assertArrayEquals(new float[]{0.5f, 0}, calculator.evaluate(new float[]{0.25f}), 1e-6f);
    }
}
