/*
 * Builds JBIG2 streams by hand with the writer W, decodes them with DecodingContext, and compares
 * the page pixel by pixel with jbig2-imageio or, for the halftone, with a rendering computed here.
 * Each test joins segments made by seg, whose data come from W's plain field writers, its Huffman
 * coder huff, or its MQ coder (start, then ai, aid, generic and refine, then flush). The
 * statistics arrays passed to the MQ calls carry adaptive state from call to call, so the calls
 * must follow the order in which the decoder reads the same contexts. Every Random is seeded, so
 * each run builds the same streams.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.imageio.ImageIO;
import org.apache.pdfbox.jbig2.JBIG2ImageReader;
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;
import org.junit.jupiter.api.Test;

/**
 * JBIG2 decoding through DecodingContext, as PdfRenderer's JBIG2Decode path uses it, compared with
 * jbig2-imageio. The streams are built here: segment headers by T.88 7.2, arithmetic data with the
 * MQ encoder of T.88 Annex E, Huffman data with the standard tables, MMR with CcittG4Encoder.
 */
class Jbig2DecoderTest {

    /**
     * Adaptive template offsets as x,y byte pairs: four pairs for generic template 0, two for
     * refinement template 0. The same array is written into the segment and passed to the encoder,
     * so encoder and decoder use one template.
     */
    private static final byte[] DEFAULT_AT = { 3, -1, -3, -1, 2, -2, -2, -2 };
    private static final byte[] REF_AT = { -1, -1, -1, -1 };
    /**
     * Empty referred-to list for seg.
     */
    private static final int[] NONE = {};

    @Test
    void genericMmrAndRefinementRegionsMatchOracle() throws Exception {
        // Segment 0 is the page information: a 64 x 48 page, zero resolutions, a flag byte and no
        // striping.
        Random rnd = new Random(1);
        W page = new W();
        byte[] at0 = { 4, -1, -4, -1, 1, -3, -1, -3 };
        page.raw(seg(0, 48, NONE, new W().i32(64).i32(48).i32(0).i32(0).bytes(0x40).i16(0).done()));
        int id = 1;
        // Templates 0 to 3 in turn: widths 40, 32, 24 and 16 stay whole bytes, each region is
        // placed at (8t, 9t), and t is also its combination operator.
        for (int t = 0; t < 4; t++) {
            Bitmap b = random(rnd, 40 - 8 * t, 20, true); // ops AND, XNOR on whole bytes (the oracle's limit)
            // The flag byte holds the template in bits 1 and 2 and sets bit 3, which matches the
            // true tpgd argument below.
            W w = new W().region(b.getWidth(), 20, 8 * t, 9 * t, t).bytes(t << 1 | 8);
            // Only template 0 takes four AT pairs; the others take one. Each region gets a fresh
            // 64K statistics array because coding contexts start from zero in every segment.
            w.bytes(t == 0 ? at0 : new byte[] { 2, -1 }).start().generic(b, t, t == 0 ? at0 : new byte[] { 2, -1 }, true, new byte[1 << 16], null);
            page.raw(seg(id++, 38, NONE, w.flush().done()));
        }
        Bitmap m = random(rnd, 50, 15, false);
        byte[] mmr = new byte[2000];
        // Flag byte 1 marks the region as MMR, and only the len bytes the encoder produced are
        // copied into it.
        int len = new CcittG4Encoder(null, 50, 15, false).encode(bits(m), mmr);
        page.raw(seg(id++, 38, NONE, new W().region(50, 15, 5, 30, 0).bytes(1).raw(java.util.Arrays.copyOf(mmr, len)).done()));
        // An intermediate region is not drawn on the page; the refinement segment below names it
        // in its referred-to list and refines it in place at offset 0,0.
        Bitmap inter = random(rnd, 20, 12, false);
        page.raw(seg(id++, 36, NONE, new W().region(20, 12, 0, 0, 0).bytes(3 << 1).bytes(2, -1).start()
                .generic(inter, 3, new byte[] { 2, -1 }, false, new byte[1 << 16], null).flush().done()));
        Bitmap refined = random(rnd, 20, 12, false);
        // Flag byte 2 switches on typical prediction for refinement, matching the true tpgr
        // argument to refine.
        page.raw(seg(id, 42, new int[] { id - 1 }, new W().region(20, 12, 40, 30, 2).bytes(2).bytes(REF_AT).start()
                .refine(refined, inter, 0, 0, 0, REF_AT, true, new byte[1 << 13]).flush().done()));
        // End of page, with no data.
        page.raw(seg(++id, 49, NONE, new byte[0]));
        assertDecodesLikeOracle(null, page.done());
    }

    @Test
    void arithmeticSymbolsAndTextMatchOracle() throws Exception {
        // The global symbol dictionary codes 4 symbols in two height classes. Heights are 6, then
        // 6 + 3 = 9. Widths restart in each class: 5 and 5 + 2 = 7, then 4 and 4 + 4 = 8. An OOB
        // width ends each class, and the export runs 0 and 4 export all four symbols.
        Random rnd = new Random(2);
        Bitmap[] g = { random(rnd, 5, 6, false), random(rnd, 7, 6, false), random(rnd, 4, 9, false), random(rnd, 8, 9, false) };
        W gw = new W().i16(1 << 9).bytes(DEFAULT_AT).i32(4).i32(4).start();
        // A fresh Ctx per segment, since each segment's integer and bitmap statistics start from
        // zero.
        Ctx c = new Ctx();
        gw.ai(c.dh, 6).ai(c.dw, 5).generic(g[0], 0, DEFAULT_AT, false, c.gen, null).ai(c.dw, 2)
                .generic(g[1], 0, DEFAULT_AT, false, c.gen, null).ai(c.dw, null);
        gw.ai(c.dh, 3).ai(c.dw, 4).generic(g[2], 0, DEFAULT_AT, false, c.gen, null).ai(c.dw, 4)
                .generic(g[3], 0, DEFAULT_AT, false, c.gen, null).ai(c.dw, null).ai(c.ex, 0).ai(c.ex, 4);
        // Global segments carry page 0; seg's four-argument form puts page 1 on all the others.
        byte[] globals = seg(1, 0, NONE, gw.flush().done(), 0);

        // symbol dictionaries refining one symbol and aggregating two (jbig2-imageio fails on both in one)
        W pw = new W().i16(2).bytes(DEFAULT_AT).bytes(REF_AT).i32(3).i32(1).start();
        // The input is the 4 global symbols plus 1 new one, so symbol IDs take 3 bits (ceil(log2
        // 5)). The single instance refines ID 1, the 7 x 6 g[1], into a 6 x 8 symbol with offset
        // rdy -1. Export runs 1, 2, 1, 1 skip g[0], export g[1] and g[2], skip g[3] and export p0:
        // the 3 exports declared above.
        c = new Ctx();
        Bitmap p0 = random(rnd, 6, 8, false);
        pw.ai(c.dh, 8).ai(c.dw, 6).ai(c.ai, 1).aid(c.id, 1, 3).ai(c.rdx, 0).ai(c.rdy, -1)
                .refine(p0, g[1], 0, -1, 0, REF_AT, false, c.ref).ai(c.dw, null).ai(c.ex, 1).ai(c.ex, 2).ai(c.ex, 1).ai(c.ex, 1);
        W qw = new W().i16(2).bytes(DEFAULT_AT).bytes(REF_AT).i32(1).i32(1).start();
        // One new 9 x 8 symbol is aggregated from two instances: ID 0 as is, and ID 2 (g[2], 4 x
        // 9) refined one row taller into agg. The export runs 4 and 1 export only the new symbol.
        c = new Ctx();
        Bitmap agg = random(rnd, 4, 10, false); // no width change: jbig2-imageio differs there
        qw.ai(c.dh, 8).ai(c.dw, 9).ai(c.ai, 2).ai(c.dt, 0).ai(c.dt, 2).ai(c.fs, 1).aid(c.id, 0, 3).ai(c.ri, 0).ai(c.ds, 0)
                .aid(c.id, 2, 3).ai(c.ri, 1).ai(c.rdw, 0).ai(c.rdh, 1).ai(c.rdx, 0).ai(c.rdy, 0)
                .refine(agg, g[2], 0, 0, 0, REF_AT, false, c.ref).ai(c.ds, null).ai(c.dw, null).ai(c.ex, 4).ai(c.ex, 1);
        W page = new W().raw(seg(0, 48, NONE, new W().i32(90).i32(50).i32(0).i32(0).bytes(0).i16(0).done()));
        // Both dictionaries list the global segment 1, which DecodingContext and the oracle
        // receive as global data.
        page.raw(seg(2, 0, new int[] { 1 }, pw.flush().done())).raw(seg(3, 0, new int[] { 1 }, qw.flush().done()));

        // text region: refinement, 2 strips, DS offset -2
        W tw = new W().region(60, 30, 1, 2, 0).i16(2 | 1 << 2 | 1 << 4 | 30 << 10).bytes(REF_AT).i32(5).start();
        c = new Ctx();
        Bitmap r3 = random(rnd, 6, 10, false);
        // ID 2 is p0. With rdw 0, rdh 2, rdx 1 and rdy 0, the reference offset is 2/2 + 0 = 1 down
        // and 0/2 + 1 = 1 across, which is why refine gets dx 1 and dy 1. The 6 x 10 r3 is p0 made
        // two rows taller.
        tw.ai(c.dt, 0).ai(c.dt, 1).ai(c.fs, 3).ai(c.it, 1).aid(c.id, 0, 2).ai(c.ri, 0).ai(c.ds, 4).ai(c.it, 0)
                .aid(c.id, 2, 2).ai(c.ri, 1).ai(c.rdw, 0).ai(c.rdh, 2).ai(c.rdx, 1).ai(c.rdy, 0)
                .refine(r3, p0, 1, 1, 0, REF_AT, false, c.ref).ai(c.ds, 1).ai(c.it, 1).aid(c.id, 1, 2).ai(c.ri, 0)
                .ai(c.ds, null).ai(c.dt, 6).ai(c.fs, -2).ai(c.it, 0).aid(c.id, 3, 2).ai(c.ri, 0).ai(c.ds, 0)
                .ai(c.it, 1).aid(c.id, 1, 2).ai(c.ri, 0).ai(c.ds, null);
        page.raw(seg(4, 6, new int[] { 2, 3 }, tw.flush().done()));

        // transposed, bottom right corner, default pixel 1, XOR
        tw = new W().region(28, 40, 61, 5, 0).i16(1 << 6 | 2 << 4 | 2 << 7 | 1 << 9).i32(3).start();
        c = new Ctx();
        // Three instances of IDs 1, 2 and 3 in one strip; the 28-wide region at x 61 ends at 89,
        // inside the 90-wide page.
        tw.ai(c.dt, 0).ai(c.dt, 10).ai(c.fs, 2).aid(c.id, 1, 2).ai(c.ds, 3).aid(c.id, 2, 2).ai(c.ds, 0)
                .aid(c.id, 3, 2).ai(c.ds, null);
        page.raw(seg(5, 6, new int[] { 2, 3 }, tw.flush().done()));
        assertDecodesLikeOracle(globals, page.done());
    }

    @Test
    void huffmanSymbolsAndTextMatchOracle() throws Exception {
        Random rnd = new Random(3);
        // collective bitmaps: uncompressed (13 wide) and MMR; SDRTEMPLATE 1
        W sd = new W().i16(1 | 1 << 12).i32(5).i32(5);
        Bitmap c1 = random(rnd, 13, 5, false);
        // First height class: height 5, widths 4, 4 + 0 and 4 + 1 = 5, summing to the 13 columns
        // of c1. The size value 0 means the collective bitmap follows uncompressed; raw aligns it
        // to a byte.
        sd.huff(HuffmanTables.tableB4, 5).huff(HuffmanTables.tableB2, 4).huff(HuffmanTables.tableB2, 0)
                .huff(HuffmanTables.tableB2, 1).huff(HuffmanTables.tableB2, null).huff(HuffmanTables.tableB1, 0).raw(bits(c1));
        Bitmap c2 = random(rnd, 9, 7, false);
        byte[] mmr = new byte[500];
        int len = new CcittG4Encoder(null, 9, 7, false).encode(bits(c2), mmr);
        // Second class: height 5 + 2 = 7, widths 3 and 6, summing to 9. The size value len is the
        // MMR byte count, and the export runs 0 and 5 export all five symbols.
        sd.huff(HuffmanTables.tableB4, 2).huff(HuffmanTables.tableB2, 3).huff(HuffmanTables.tableB2, 3)
                .huff(HuffmanTables.tableB2, null).huff(HuffmanTables.tableB1, len).raw(java.util.Arrays.copyOf(mmr, len))
                .huff(HuffmanTables.tableB1, 0).huff(HuffmanTables.tableB1, 5);
        W page = new W().raw(seg(0, 48, NONE, new W().i32(48).i32(24).i32(0).i32(0).bytes(0).i16(0).done()));
        page.raw(seg(1, 0, NONE, sd.done()));

        // text region with SBREFINE and SBRTEMPLATE 0: its AT bytes follow the Huffman flags
        W tw = new W().region(40, 20, 2, 2, 0).i16(1 | 2 | 1 << 4).i16(0).bytes(REF_AT).i32(3);
        // The 35 run-code lengths, 4 bits each; only codes 3 and 32 have length 1, so code 3 gets
        // the prefix 0 and code 32 the prefix 1.
        for (int i = 0; i < 35; i++)
            tw.bits(i == 3 || i == 32 ? 1 : 0, 4);
        tw.bits(0, 1).bits(1, 1).bits(1, 2).align(); // RUNCODE3, then RUNCODE32: 4 more of length 3
        // The first value is the initial strip T and the second the strip's T delta. Then come
        // symbol IDs 4, 1 and 2 as 3-bit codes, each followed by a 0 refinement bit. The S deltas
        // are 1 and 2, and OOB closes the only strip.
        tw.huff(HuffmanTables.tableB11, 1).huff(HuffmanTables.tableB11, 2).huff(HuffmanTables.tableB6, 0).bits(4, 3).bits(0, 1)
                .huff(HuffmanTables.tableB8, 1).bits(1, 3).bits(0, 1).huff(HuffmanTables.tableB8, 2).bits(2, 3).bits(0, 1)
                .huff(HuffmanTables.tableB8, null);
        page.raw(seg(2, 6, new int[] { 1 }, tw.done()));
        assertDecodesLikeOracle(null, page.done());
    }

    /**
     * jbig2-imageio reads HRX/HRY as signed and handles HENABLESKIP otherwise than T.88 (jbig2dec
     * agrees with this decoder), so the halftone is compared with the rendering of T.88 6.6.5.2.
     */
    @Test
    void halftoneOnStripedPageMatchesPatternRendering() throws Exception {
        Random rnd = new Random(4);
        Bitmap patterns = random(rnd, 16, 4, false);
        byte[] pdAt = { -4, 0, -3, -1, 2, -2, -2, -2 };
        // The page height is written as all ones (unknown) with striping on and at most 300 rows a
        // stripe. The end-of-stripe segment later fixes the height at 199 + 1 = 200.
        W page = new W().raw(seg(0, 48, NONE, new W().i32(270).i32(-1).i32(0).i32(0).bytes(0).i16(0x8000 | 300).done()));
        // The pattern dictionary holds 4 x 4 patterns and the largest gray value 3, so 4 patterns
        // side by side form the 16 x 4 collective bitmap. Its first AT pair is the negated pattern
        // width.
        page.raw(seg(1, 16, NONE, new W().bytes(0, 4, 4).i32(3).start().generic(patterns, 0, pdAt, false, new byte[1 << 16], null).flush().done()));

        // 4x3 grid, vectors HRX 0x8100, HRY 0x0100: the 4th column and the 3rd row fall off the region
        int hgw = 4, hgh = 3, hrx = 0x8100, hry = 0x0100;
        Bitmap skip = new Bitmap(hgw, hgh, null, null, null);
        Bitmap[] planes = { new Bitmap(hgw, hgh, null, null, null), new Bitmap(hgw, hgh, null, null, null) };
        Bitmap expected = new Bitmap(270, 200, null, null, null);
        for (int mg = 0; mg < hgh; mg++) {
            for (int ng = 0; ng < hgw; ng++) {
                // Grid positions use 8 fractional bits. Cell ng 1, mg 0 lands at x 33024 >> 8 =
                // 129, y -256 >> 8 = -1, which still overlaps the region. Cell ng 3 lands at x 387
                // and cell mg 2 at y 258, both outside 270 x 200, so they are marked in skip with
                // gray 0.
                int x = (mg * hry + ng * hrx) >> 8;
                int y = (mg * hrx - ng * hry) >> 8;
                int gray = rnd.nextInt(4);
                if (x + 4 <= 0 || x >= 270 || y + 4 <= 0 || y >= 200) {
                    skip.setPixel(ng, mg, 1);
                    gray = 0;
                }
                // The gray value is stored in Gray code across two planes: gray 2 gives plane 1 =
                // 1 and plane 0 = (1 ^ 2) & 1 = 1, and XOR of the planes gives back 2.
                planes[1].setPixel(ng, mg, gray >> 1);
                planes[0].setPixel(ng, mg, (gray >> 1 ^ gray) & 1);
                expected.drawPattern(patterns.getSubBitmap(4 * gray, 0, 4, 4), x, y, 0);
            }
        }
        // Flag bit 3 turns on skipping, and the two 16-bit vectors follow the zero grid origin.
        // Planes are coded from the most significant one down, sharing one statistics array, and
        // skip keeps the encoder from coding marked cells, as the decoder does.
        W hw = new W().region(270, 200, 0, 0, 0).bytes(8).i32(hgw).i32(hgh).i32(0).i32(0).i16(hrx).i16(hry).start();
        byte[] stats = new byte[1 << 16];
        hw.generic(planes[1], 0, DEFAULT_AT, false, stats, skip).generic(planes[0], 0, DEFAULT_AT, false, stats, skip);
        page.raw(seg(2, 22, new int[] { 1 }, hw.flush().done()));
        page.raw(seg(3, 50, NONE, new W().i32(199).done())).raw(seg(4, 49, NONE, new byte[0]));
        Bitmap decoded = decode(null, page.done());
        assertEquals(200, decoded.getHeight());
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 270; x++)
                assertEquals(expected.getPixel(x, y), decoded.getPixel(x, y), "pixel " + x + "," + y);
    }

    @Test
    void regionWithoutPageInformationFails() {
        // A lone generic region with no page information segment before it must make decode throw.
        byte[] region = seg(0, 38, NONE, new W().region(8, 1, 0, 0, 0).bytes(1).bytes(0x80).done());
        assertThrows(IOException.class, () -> new DecodingContext().decode(region));
    }

    private static Bitmap decode(byte[] globals, byte[] data) throws IOException {
        DecodingContext dc = new DecodingContext();
        if (globals != null)
            dc.setGlobalData(globals, "7 0");
        dc.decode(data);
        // The first decoder in the chain renders the page. Pixels equal to opaque black become 1,
        // anything else 0.
        BufferedImage img = ((ImageDecoder) dc.getDecoderChain().get(0)).toImage();
        Bitmap b = new Bitmap(img.getWidth(), img.getHeight(), null, null, null);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                b.setPixel(x, y, img.getRGB(x, y) == 0xFF000000 ? 1 : 0);
        return b;
    }

    private static void assertDecodesLikeOracle(byte[] globals, byte[] data) throws Exception {
        DecodingContext dc = new DecodingContext();
        if (globals != null)
            dc.setGlobalData(globals, "7 0");
        dc.decode(data);
        BufferedImage mine = ((ImageDecoder) dc.getDecoderChain().get(0)).toImage();
        JBIG2ImageReader r = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
        // The oracle parses the globals separately and gets them attached before it reads the
        // page.
        if (globals != null)
            r.setGlobals(r.processGlobals(ImageIO.createImageInputStream(new ByteArrayInputStream(globals))));
        r.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
        BufferedImage expected = r.read(0, r.getDefaultReadParam());
        assertEquals(expected.getWidth(), mine.getWidth());
        assertEquals(expected.getHeight(), mine.getHeight());
        int black = 0;
        for (int y = 0; y < mine.getHeight(); y++) {
            for (int x = 0; x < mine.getWidth(); x++) {
                assertEquals(expected.getRGB(x, y), mine.getRGB(x, y), "pixel " + x + "," + y);
                black += mine.getRGB(x, y) == 0xFF000000 ? 1 : 0;
            }
        }
        // Demanding more than 20 black pixels and more than 20 others keeps an all-white or
        // all-black result from passing the comparison.
        assertTrue(black > 20 && black < mine.getWidth() * mine.getHeight() - 20, "mostly blank page");
    }

    /** A random bitmap; with repeats, some rows repeat the one above (for typical prediction). */
    private static Bitmap random(Random rnd, int w, int h, boolean repeats) {
        Bitmap b = new Bitmap(w, h, null, null, null);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.setPixel(x, y, repeats && y % 3 == 1 ? b.getPixel(x, y - 1) : rnd.nextInt(2));
        return b;
    }

    /** The rows of b, padded to bytes. */
    private static byte[] bits(Bitmap b) {
        W w = new W();
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++)
                w.bits(b.getPixel(x, y), 1);
            // Each row ends on a byte boundary, the layout written for uncompressed and MMR
            // bitmaps.
            w.align();
        }
        return w.done();
    }

    private static byte[] seg(int number, int type, int[] refs, byte[] data) {
        return seg(number, type, refs, data, 1);
    }

    /** A segment header (T.88 7.2) and its data. */
    private static byte[] seg(int number, int type, int[] refs, byte[] data, int page) {
        // Header: a 4-byte number, a flag byte that is just the type, and a byte with the
        // reference count in its top 3 bits. References and the page are one byte each, which
        // holds as long as numbers stay below 256, then a 4-byte data length.
        W w = new W().i32(number).bytes(type, refs.length << 5);
        for (int r : refs)
            w.bytes(r);
        return w.bytes(page).i32(data.length).raw(data).done();
    }

    /** Statistics of the integer procedures and the bitmap contexts of one segment. */
    private static final class Ctx {
        /**
         * The 512-entry arrays cover every context ib can form (at most 511). The ID array covers
         * 8-bit symbol codes, gen covers 16-bit generic contexts, and ref covers 13-bit refinement
         * contexts.
         */
        final byte[] dh = new byte[512], dw = new byte[512], ex = new byte[512], ai = new byte[512],
                rdx = new byte[512], rdy = new byte[512], rdw = new byte[512], rdh = new byte[512],
                dt = new byte[512], fs = new byte[512], ds = new byte[512], it = new byte[512],
                ri = new byte[512], id = new byte[1 << 8], gen = new byte[1 << 16], ref = new byte[1 << 13];
    }

    /** Writes bits, bytes and MQ-coded data (T.88 Annex E encoder). */
    private static final class W {
        private static final int[] QE = { 0x5601, 0x3401, 0x1801, 0x0AC1, 0x0521, 0x0221, 0x5601,
                0x5401, 0x4801, 0x3801, 0x3001, 0x2401, 0x1C01, 0x1601, 0x5601, 0x5401, 0x5101,
                0x4801, 0x3801, 0x3401, 0x3001, 0x2801, 0x2401, 0x2201, 0x1C01, 0x1801, 0x1601,
                0x1401, 0x1201, 0x1101, 0x0AC1, 0x09C1, 0x08A1, 0x0521, 0x0441, 0x02A1, 0x0221,
                0x0141, 0x0111, 0x0085, 0x0049, 0x0025, 0x0015, 0x0009, 0x0005, 0x0001, 0x5601 };
        private static final int[] NMPS = { 1, 2, 3, 4, 5, 38, 7, 8, 9, 10, 11, 12, 13, 29, 15,
                16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36,
                37, 38, 39, 40, 41, 42, 43, 44, 45, 45, 46 };
        private static final int[] NLPS = { 1, 6, 9, 12, 29, 33, 6, 14, 14, 14, 17, 18, 20, 21,
                14, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
                33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 46 };
        /**
         * The typical-prediction context that generic uses, indexed by template.
         */
        private static final int[] TPGD = { 0x9B25, 0x0795, 0x00E5, 0x0195 };

        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final PatternContext pc = new PatternContext();
        /**
         * acc and nbits gather bits MSB first. a, c, ct and b are the MQ interval, code register,
         * shift counter and pending output byte (-1 before the first). prev is the running
         * integer-coding context.
         */
        private int acc, nbits, a, c, ct, b, prev;

        W bits(long v, int n) {
            for (int i = n - 1; i >= 0; i--) {
                acc = acc << 1 | (int) (v >> i) & 1;
                if (++nbits == 8) {
                    out.write(acc);
                    acc = nbits = 0;
                }
            }
            return this;
        }

        W align() {
            // Zero bits fill the rest of a partial byte, so an already aligned writer adds
            // nothing.
            return nbits > 0 ? bits(0, 8 - nbits) : this;
        }

        W bytes(int... v) {
            // Byte fields always start on a byte boundary, even after Huffman bits.
            align();
            for (int x : v)
                out.write(x);
            return this;
        }

        W bytes(byte[] v) {
            return raw(v);
        }

        W raw(byte[] v) {
            align();
            out.write(v, 0, v.length);
            return this;
        }

        W i16(int v) {
            return bits(v & 0xFFFF, 16);
        }

        W i32(int v) {
            return bits(v & 0xFFFFFFFFL, 32);
        }

        W region(int w, int h, int x, int y, int op) {
            return i32(w).i32(h).i32(x).i32(y).bytes(op);
        }

        byte[] done() {
            return align().out.toByteArray();
        }

        /** Codes v (null: out of band) with a standard table. */
        W huff(int[][] table, Integer v) {
            // Row layout, going by the code: r[0] is the range's low value, r[1] the prefix
            // length, r[2] the range length in bits and r[3] the prefix. The first row whose range
            // holds v is used; rows with a negative range length match only as OOB.
            for (int[] r : table) {
                if (v == null ? r[2] == ContextStore.OOB
                        : r[2] >= 0 && v >= r[0] && v - r[0] < (1L << r[2])) {
                    bits(r[3], r[1]);
                    return v == null ? this : bits(v - r[0], r[2]);
                }
            }
            throw new IllegalArgumentException("no code for " + v);
        }

        W start() {
            align();
            a = 0x8000;
            c = 0;
            ct = 12;
            b = -1;
            return this;
        }

        /**
         * Each statistics byte packs the state index above the MPS bit. An MPS keeps the top of
         * the interval unless a falls below 0x8000, and the two branches swap the subintervals
         * when the less probable one is larger. Renormalisation doubles a and c until bit 15 of a
         * is set, emitting a byte every time ct runs out.
         */
        void mq(byte[] st, int cx, int d) {
            int i = st[cx] >> 1;
            int mps = st[cx] & 1;
            int qe = QE[i];
            a -= qe;
            if (d == mps) {
                if ((a & 0x8000) != 0) {
                    c += qe;
                    return;
                }
                if (a < qe)
                    a = qe;
                else
                    c += qe;
                i = NMPS[i];
            } else {
                if (a < qe)
                    c += qe;
                else
                    a = qe;
                // These are the states where a less probable symbol flips the sense of the MPS.
                if (i == 0 || i == 6 || i == 14)
                    mps = 1 - mps;
                i = NLPS[i];
            }
            st[cx] = (byte) (i << 1 | mps);
            do {
                a <<= 1;
                c <<= 1;
                if (--ct == 0)
                    byteOut();
            } while ((a & 0x8000) == 0);
        }

        private void byteOut() {
            // A carry out of the code register goes into the pending byte, unless that byte is
            // 0xFF, after which only 7 bits are taken. The first call has no pending byte to
            // write.
            if (b != 0xFF && c >= 0x8000000) {
                if (b >= 0)
                    b++;
                c &= 0x7FFFFFF;
            }
            if (b >= 0)
                out.write(b);
            if (b == 0xFF) {
                b = c >>> 20;
                c &= 0xFFFFF;
                ct = 7;
            } else {
                b = c >>> 19;
                c &= 0x7FFFF;
                ct = 8;
            }
        }

        W flush() {
            // The final code value is chosen inside the last interval with as many trailing ones
            // as possible. Two byte outputs flush it, and the stream ends with the 0xFF 0xAC
            // marker; a pending 0xFF already supplies its first byte.
            int t = c + a;
            c |= 0xFFFF;
            if (c >= t)
                c -= 0x8000;
            c <<= ct;
            byteOut();
            c <<= ct;
            byteOut();
            out.write(b);
            if (b != 0xFF)
                out.write(0xFF);
            out.write(0xAC);
            return this;
        }

        private void ib(byte[] st, int d) {
            mq(st, prev, d);
            // Bits shift into the context until it passes 256; after that only the low 8 bits and
            // bit 8 are kept.
            prev = prev < 256 ? prev << 1 | d : ((prev << 1 | d) & 511) | 256;
        }

        /** The integer encoding procedure (A.2); null codes OOB. */
        W ai(byte[] st, Integer v) {
            // Example: -5 codes sign 1, then 1 and 0 because 4 <= 5 < 20, then 5 - 4 in 4 bits as
            // 0001. OOB codes sign 1 with magnitude 0 in the shortest form.
            long m = v == null ? 0 : Math.abs((long) v);
            int[] lim = { 4, 20, 84, 340, 4436 };
            int[] nb = { 2, 4, 6, 8, 12, 32 };
            prev = 1;
            ib(st, v == null || v < 0 ? 1 : 0);
            int k = 0;
            while (k < 5 && m >= lim[k]) {
                ib(st, 1);
                k++;
            }
            if (k < 5)
                ib(st, 0);
            long off = k == 0 ? 0 : lim[k - 1];
            for (int i = nb[k] - 1; i >= 0; i--)
                ib(st, (int) ((m - off) >> i) & 1);
            return this;
        }

        /** IAID (A.3). */
        W aid(byte[] st, int id, int len) {
            // The context starts at 1 and takes each bit in, MSB first, so for len bits it stays
            // below 2^len.
            int p = 1;
            for (int i = len - 1; i >= 0; i--) {
                int d = id >> i & 1;
                mq(st, p, d);
                p = p << 1 | d;
            }
            return this;
        }

        W generic(Bitmap bm, int t, byte[] at, boolean tpgd, byte[] st, Bitmap skip) {
            int ltp = 0;
            for (int y = 0; y < bm.getHeight(); y++) {
                // A row equal to the one above is typical. Only a change in that status is coded,
                // and typical rows are then not coded pixel by pixel.
                if (tpgd) {
                    int typical = 1;
                    for (int x = 0; x < bm.getWidth(); x++)
                        typical &= bm.getPixel(x, y) == bm.getPixel(x, y - 1) ? 1 : 0;
                    mq(st, TPGD[t], typical ^ ltp);
                    ltp = typical;
                    if (ltp == 1)
                        continue;
                }
                for (int x = 0; x < bm.getWidth(); x++)
                    if (skip == null || skip.getPixel(x, y) == 0)
                        mq(st, pc.generic(bm, x, y, t, at), bm.getPixel(x, y));
            }
            return this;
        }

        W refine(Bitmap bm, Bitmap ref, int dx, int dy, int t, byte[] at, boolean tpgr, byte[] st) {
            int ltp = 0;
            for (int y = 0; y < bm.getHeight(); y++) {
                // A row is typical when every pixel with a uniform 3 x 3 reference neighbourhood
                // equals that reference value. In typical rows only pixels with mixed
                // neighbourhoods are coded.
                if (tpgr) {
                    int typical = 1;
                    for (int x = 0; x < bm.getWidth(); x++) {
                        int v = uniform(ref, x - dx, y - dy);
                        typical &= v < 0 || bm.getPixel(x, y) == v ? 1 : 0;
                    }
                    mq(st, t == 0 ? 0x10 : 0x8, typical ^ ltp);
                    ltp = typical;
                }
                for (int x = 0; x < bm.getWidth(); x++)
                    if (ltp == 0 || uniform(ref, x - dx, y - dy) < 0)
                        mq(st, pc.refinement(bm, ref, x, y, dx, dy, t, at), bm.getPixel(x, y));
            }
            return this;
        }

        /**
         * Returns the value shared by the 3 x 3 block around (x, y) in r, or -1 if any pixel
         * differs.
         */
        private static int uniform(Bitmap r, int x, int y) {
            int v = r.getPixel(x, y);
            for (int j = -1; j <= 1; j++)
                for (int i = -1; i <= 1; i++)
                    if (r.getPixel(x + i, y + j) != v)
                        return -1;
            return v;
        }
    }
}
