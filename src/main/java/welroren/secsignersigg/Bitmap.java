/*
 * Holds a packed 1-bit JBIG2 bitmap and fills it with the T.88 region decoding procedures. Generic
 * and refinement decoding take one arithmetic-coded bit per pixel, with the context computed by
 * the shared PatternContext. Text decoding reads each symbol instance's position and id,
 * optionally refines the symbol through decodeRefinement, and combines it in with drawPattern. MMR
 * decoding reads T.6 mode and run codes through the lookup maps built once in the static block.
 * The decoder, the context store and its SegmentDataReader are shared with every bitmap made from
 * this one, so each decode moves their common read position.
 */
package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A JBIG2 bitmap (1 = black), packed by rows with the leftmost pixel in the high bit, and the
 * region decoding procedures of ITU-T T.88: generic region (6.2, arithmetic or MMR), generic
 * refinement region (6.3) and text region (6.4). Pixels outside the bitmap read as 0.
 */
class Bitmap {

    /** The SLTP contexts of typical prediction (6.2.5.7), by generic template. */
    private static final int[] TPGD_CONTEXT = { 0x9B25, 0x0795, 0x00E5, 0x0195 };

    /** MMR modes beside the vertical ones 0..6 (a1 = b1 + 3 - mode). */
    private static final int PASS = 7, HORIZONTAL = 8, EOL = 9;
    /**
     * Both maps are keyed by (code length << 16 | code bits), the form readMode and readRun build
     * bit by bit, so one lookup per extra bit finds a code without prefix clashes.
     */
    private static final Map MODE_CODES = new HashMap();
    /**
     * One map per colour, indexed by the colour whose run is read: 0 white, 1 black.
     */
    private static final Map[] RUN_CODES = { new HashMap(), new HashMap() };

    static {
        // Vertical code i maps to mode i, so mode 3 means a1 = b1 and mode 0 means a1 = b1 + 3.
        for (int i = 0; i < 7; i++)
            MODE_CODES.put(key(FaxCodeTables.verticalCodes[i]), i);
        MODE_CODES.put(key(FaxCodeTables.passCode[0]), PASS);
        MODE_CODES.put(key(FaxCodeTables.horizontalCode[0]), HORIZONTAL);
        for (int c = 0; c < 2; c++) {
            // Terminating codes give run lengths 0..63, and makeup code k gives 64 * k. readRun
            // uses a value of 64 or more to know that another code follows.
            for (int i = 0; i < 64; i++)
                RUN_CODES[c].put(key(FaxCodeTables.terminatingCodes[c][i]), i);
            for (int k = 1; k < FaxCodeTables.makeupCodes[c].length; k++)
                RUN_CODES[c].put(key(FaxCodeTables.makeupCodes[c][k]), 64 * k);
        }
    }

    private final int width;
    private final int height;
    /**
     * Bytes per row, rounded up: a width of 10 gives a stride of 2, with the last 6 bits of each
     * row left unused.
     */
    private final int stride;
    private final byte[] data;
    private final ArithmeticDecoder decoder;
    private final ContextStore store;
    private final PatternContext pattern;

    Bitmap(int width, int height, ArithmeticDecoder decoder, ContextStore store,
            PatternContext pattern) {
        // The long product keeps the size check itself from overflowing before the byte array is
        // allocated.
        if (width < 0 || height < 0 || (long) ((width + 7) >> 3) * height > Integer.MAX_VALUE)
            throw new IllegalArgumentException("invalid JBIG2 bitmap size " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.stride = (width + 7) >> 3;
        this.data = new byte[stride * height];
        this.decoder = decoder;
        this.store = store;
        this.pattern = pattern;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getPixel(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            return 0;
        // Pixel x sits in byte x >> 3 of its row at bit 7 - (x & 7). For x = 10 that is byte 1,
        // shift 5.
        return (data[y * stride + (x >> 3)] >> (7 - (x & 7))) & 1;
    }

    void setPixel(int x, int y, int v) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            return;
        int i = y * stride + (x >> 3);
        int m = 0x80 >> (x & 7);
        data[i] = (byte) (v != 0 ? data[i] | m : data[i] & ~m);
    }

    /** Sets every pixel to v. */
    void setDefaultPixel(int v) {
        Arrays.fill(data, (byte) (v != 0 ? 0xFF : 0));
    }

    /**
     * Pixels outside this bitmap copy as 0. The new bitmap shares this one's decoder, store and
     * pattern context.
     */
    Bitmap getSubBitmap(int x, int y, int w, int h) {
        Bitmap b = new Bitmap(w, h, decoder, store, pattern);
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                b.setPixel(i, j, getPixel(x + i, y + j));
        return b;
    }

    /**
     * Combines src into this bitmap with its top left pixel at (x, y); combOp 0 OR, 1 AND, 2 XOR,
     * 3 XNOR, 4 REPLACE.
     */
    void drawPattern(Bitmap src, int x, int y, int combOp) {
        // Clips the copied area to this bitmap. The long arithmetic keeps height - y from
        // overflowing for a large negative y. The loops below start at -x or -y so that columns
        // and rows left of or above this bitmap are skipped: x = -3 starts at source column 3.
        int y1 = (int) Math.min(src.height, (long) height - y);
        int x1 = (int) Math.min(src.width, (long) width - x);
        for (int sy = Math.max(0, -y); sy < y1; sy++) {
            for (int sx = Math.max(0, -x); sx < x1; sx++) {
                int s = src.getPixel(sx, sy);
                int d = getPixel(x + sx, y + sy);
                switch (combOp) {
                case 0:
                    d |= s;
                    break;
                case 1:
                    d &= s;
                    break;
                case 2:
                    d ^= s;
                    break;
                case 3:
                    // XNOR: yields 1 when d and s are equal.
                    d = 1 - (d ^ s);
                    break;
                default:
                    d = s;
                }
                setPixel(x + sx, y + sy, d);
            }
        }
    }

    /** @return this bitmap as a 1-bit image, 1 = black */
    BufferedImage toImage() {
        byte[] bw = PaletteDefaults.DEFAULT_PALETTE;
        // TYPE_BYTE_BINARY with a 2-entry colour model packs rows byte-aligned with the leftmost
        // pixel in the high bit. Its raster therefore has the same layout as data and can be
        // filled with one array copy.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(1, 2, bw, bw, bw));
        byte[] dst = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        System.arraycopy(data, 0, dst, 0, Math.min(dst.length, data.length));
        return img;
    }

    /**
     * The generic region decoding procedure (6.2) into this (empty) bitmap. With MMR, mmrLen is
     * the length of the coded data, or -1 when it ends with EOFB or its last row (the bitplanes
     * of a gray-scale image, C.5); otherwise the arithmetic decoder is used with the statistics
     * set by setGenericTemplate, and at holds the AT pixels.
     */
    void decodeGeneric(boolean mmr, int template, boolean tpgdOn, boolean useSkip, Bitmap skip,
            byte[] at, int mmrLen) throws IOException {
        if (mmr) {
            decodeMmr(mmrLen);
            return;
        }
        ArithmeticDecoder.ContextArray stats = decoder.genericStats;
        int ltp = 0;
        for (int y = 0; y < height; y++) {
            // LTP is toggled by one decoded bit per row. While it is set, the row is a copy of the
            // row above, and row 0 stays as it is.
            if (tpgdOn) {
                ltp ^= decoder.decodeBit(stats, TPGD_CONTEXT[template]);
                if (ltp != 0) {
                    if (y > 0)
                        System.arraycopy(data, (y - 1) * stride, data, y * stride, stride);
                    continue;
                }
            }
            for (int x = 0; x < width; x++) {
                // Skipped pixels are not decoded and keep their current value.
                if (useSkip && skip.getPixel(x, y) != 0)
                    continue;
                setPixel(x, y, decoder.decodeBit(stats, pattern.generic(this, x, y, template, at)));
            }
        }
    }

    /**
     * The generic refinement region decoding procedure (6.3): ref is the reference bitmap, placed
     * at (dx, dy) relative to this one; at holds the two AT pixels of template 0.
     */
    void decodeRefinement(int template, boolean tpgrOn, Bitmap ref, int dx, int dy, byte[] at)
            throws IOException {
        ArithmeticDecoder.ContextArray stats = decoder.refinementStats;
        int ltp = 0;
        for (int y = 0; y < height; y++) {
            // Refinement uses the same toggle. While LTP is set, a pixel whose 3x3 neighbourhood
            // in the reference is uniform takes that value without decoding a bit. Other pixels
            // are still decoded.
            if (tpgrOn)
                ltp ^= decoder.decodeBit(stats, template == 0 ? 0x0010 : 0x0008);
            for (int x = 0; x < width; x++) {
                if (ltp != 0) {
                    // The reference pixel matching (x, y) is at (x - dx, y - dy), and reference
                    // pixels outside it read as 0.
                    int v = ref.getPixel(x - dx, y - dy);
                    boolean typical = true;
                    for (int j = -1; j <= 1; j++)
                        for (int i = -1; i <= 1; i++)
                            typical &= ref.getPixel(x - dx + i, y - dy + j) == v;
                    if (typical) {
                        setPixel(x, y, v);
                        continue;
                    }
                }
                setPixel(x, y, decoder.decodeBit(stats,
                        pattern.refinement(this, ref, x, y, dx, dy, template, at)));
            }
        }
    }

    /**
     * The text region decoding procedure (6.4): places numInstances symbol instances, each one
     * of syms or a refinement of it, into this bitmap. Huffman-coded values are read with the
     * given tables (symCodeTable null: fixed codes of symCodeLen bits), else with the arithmetic
     * decoder's integer contexts.
     */
    void decodeText(boolean huff, boolean refine, int numInstances, int logStrips, int numSyms,
            int[][] symCodeTable, int symCodeLen, Bitmap[] syms, int defPixel, int combOp,
            boolean transposed, int refCorner, int dsOffset, int[][] fs, int[][] ds, int[][] dt,
            int[][] rdw, int[][] rdh, int[][] rdx, int[][] rdy, int[][] rsize, int refTemplate,
            byte[] refAt, SegmentDataReader reader) throws IOException {
        ArithmeticDecoder d = decoder;
        // Fills the whole region with the default pixel first, because instances are only combined
        // onto it.
        setDefaultPixel(defPixel);
        int strips = 1 << logStrips;
        // STRIPT begins at minus the first decoded delta times the strip size. With logStrips 2
        // and values 1 then 2, it starts at -4 and the first strip lands at T = 4.
        int stripT = -textInt(huff, dt, d.deltaTContext) * strips;
        int firstS = 0;
        int instances = 0;
        while (instances < numInstances) {
            // Each strip adds a T delta and a FIRSTS delta. Both accumulate across strips.
            stripT += textInt(huff, dt, d.deltaTContext) * strips;
            firstS += textInt(huff, fs, d.firstSContext);
            int curS = firstS;
            // The first instance of a strip sits at FIRSTS. Each later one reads an S delta, and
            // an out-of-band value, seen through hasValue, ends the strip.
            for (boolean first = true;; first = false) {
                if (!first) {
                    int ids = textInt(huff, ds, d.deltaSContext);
                    if (huff ? !store.hasValue() : !d.hasValue())
                        break;
                    curS += ids + dsOffset;
                }
                int t = stripT;
                // With more than one strip, each instance adds its own offset within the strip,
                // read as logStrips raw bits when Huffman-coded.
                if (strips > 1)
                    t += huff ? reader.readBits(logStrips) : d.decodeInt(d.instanceTContext);
                int id = !huff ? (int) d.decodeSymbolId(symCodeLen, d.symbolIdContext)
                        : symCodeTable == null ? reader.readBits(symCodeLen) : store.decode(symCodeTable);
                // Rejects ids outside the symbol array or pointing at a missing symbol before any
                // pixel is drawn.
                if (id < 0 || id >= numSyms || syms[id] == null)
                    throw new IOException("invalid JBIG2 symbol id " + id);
                Bitmap ib = syms[id];
                if (refine && (huff ? reader.readBit() : d.decodeInt(d.refinementFlagContext)) != 0) {
                    int dw = textInt(huff, rdw, d.refinementDwContext);
                    int dh = textInt(huff, rdh, d.refinementDhContext);
                    int rx = textInt(huff, rdx, d.refinementDxContext);
                    int ry = textInt(huff, rdy, d.refinementDyContext);
                    int size = 0;
                    int start = 0;
                    // Huffman-coded refinement data is a separately sized, byte-aligned block
                    // decoded with the arithmetic decoder. The decoder is restarted at its start,
                    // and afterwards the reader jumps to start + size whatever the refinement
                    // consumed.
                    if (huff) {
                        size = store.decode(rsize);
                        reader.alignByte();
                        start = reader.getPosition();
                        d.init();
                    }
                    // The refined symbol is the original grown by dw and dh. Its reference is
                    // offset by half the growth, floored, plus rdx and rdy: dw = 3 with rdx = -1
                    // gives an offset of 0, and dw = -3 gives -2 plus rdx.
                    Bitmap r = new Bitmap(ib.width + dw, ib.height + dh, d, store, pattern);
                    r.decodeRefinement(refTemplate, false, ib, (dw >> 1) + rx, (dh >> 1) + ry, refAt);
                    if (huff)
                        reader.seek(start + size);
                    ib = r;
                }
                // REFCORNER: 0 bottom left, 1 top left, 2 bottom right, 3 top right
                boolean right = refCorner >= 2;
                boolean top = (refCorner & 1) != 0;
                // S runs along x here and T along y. Both branches put the symbol's left edge at
                // the incoming S and leave curS on its right edge. REFCORNER only decides whether
                // T names the top or the bottom row.
                if (!transposed) {
                    if (right)
                        curS += ib.width - 1;
                    drawPattern(ib, right ? curS - ib.width + 1 : curS, top ? t : t - ib.height + 1, combOp);
                    if (!right)
                        curS += ib.width - 1;
                } else {
                    if (!top)
                        curS += ib.height - 1;
                    drawPattern(ib, right ? t - ib.width + 1 : t, top ? curS : curS - ib.height + 1, combOp);
                    if (top)
                        curS += ib.height - 1;
                }
                instances++;
            }
        }
    }

    private int textInt(boolean huff, int[][] table, ArithmeticDecoder.ContextArray cx)
            throws IOException {
        return huff ? store.decode(table) : decoder.decodeInt(cx);
    }

    /** MMR (T.6) decoding of this bitmap from the segment data; 1 = black. */
    private void decodeMmr(int length) throws IOException {
        SegmentDataReader r = store.reader;
        r.alignByte();
        int start = r.getPosition();
        // Changing-element rows: positions where the colour changes, terminated by width
        // sentinels. Rows start white, so even entries start black runs and odd ones white runs.
        // Both arrays start as an all-white reference line.
        int[] ref = new int[2 * width + 8];
        int[] cur = new int[2 * width + 8];
        ref[0] = ref[1] = ref[2] = width;
        boolean eofb = false;
        for (int y = 0; y < height && !eofb; y++) {
            int a0 = -1;
            int color = 0;
            int n = 0;
            int i = 0;
            while (a0 < width) {
                int mode = readMode(r);
                if (mode == EOL) {
                    eofb = true;
                    break;
                }
                // i is the first reference change to the right of a0. j then moves to the next one
                // if needed, so that b1 is a change into the colour opposite to a0's.
                while (ref[i] <= a0)
                    i++;
                int j = (i & 1) == color ? i : i + 1;
                int b1 = ref[j];
                int b2 = ref[j + 1];
                int s = Math.max(a0, 0);
                int a1;
                // Pass mode paints up to b2 without recording a change or switching colour.
                // Horizontal mode records both run ends and ends on the same colour. Vertical mode
                // records one change and flips the colour.
                if (mode == PASS) {
                    a1 = b2;
                    fill(y, s, b2, color);
                } else if (mode == HORIZONTAL) {
                    int m = Math.min(s + readRun(r, color), width);
                    a1 = Math.min(m + readRun(r, 1 - color), width);
                    fill(y, s, m, color);
                    fill(y, m, a1, 1 - color);
                    cur[n++] = m;
                    cur[n++] = a1;
                } else {
                    a1 = Math.min(b1 + 3 - mode, width);
                    fill(y, s, a1, color);
                    cur[n++] = a1;
                    color = 1 - color;
                }
                // Codes must move a0 strictly forward. The n bound keeps cur large enough for the
                // three sentinels written after the row.
                if (a1 <= a0 || a1 < 0 || n > 2 * width + 2)
                    throw new IOException("invalid MMR data");
                a0 = a1;
            }
            // The row just decoded becomes the reference for the next one.
            cur[n] = cur[n + 1] = cur[n + 2] = width;
            int[] swap = ref;
            ref = cur;
            cur = swap;
        }
        // With a known length, the data is skipped to its end regardless of EOFB or padding.
        if (length >= 0) {
            r.seek(start + length);
            return;
        }
        // Without a length, a following EOL is taken as the first half of EOFB and the next 12
        // bits as its second. Anything else, including a read failure, rewinds to the mark.
        long mark = r.getBitPosition();
        if (!eofb) {
            try {
                eofb = readMode(r) == EOL;
            } catch (IOException e) {
                eofb = false;
            }
        }
        if (!eofb)
            r.setBitPosition(mark);
        if (eofb)
            r.readBits(12);
        r.alignByte();
    }

    private void fill(int y, int from, int to, int color) {
        // Only black runs are written. White relies on the bitmap starting at 0.
        if (color != 0)
            for (int x = from; x < to; x++)
                setPixel(x, y, 1);
    }

    private static int key(int entry) {
        int len = entry & 0xFFFF;
        // Table entries hold the code bits left-aligned in the high bits and the length in the low
        // 16. The shift moves the code down to its length.
        return len << 16 | (entry >>> (32 - len));
    }

    private static int readMode(SegmentDataReader r) throws IOException {
        int code = 0;
        for (int len = 1; len <= 7; len++) {
            code = code << 1 | r.readBit();
            Integer m = (Integer) MODE_CODES.get(len << 16 | code);
            if (m != null)
                return m;
        }
        // Seven zero bits match no mode code. If the next five bits read as 1, the twelve bits
        // together form an EOL.
        if (code == 0 && r.readBits(5) == 1)
            return EOL;
        throw new IOException("unsupported MMR code");
    }

    private static int readRun(SegmentDataReader r, int color) throws IOException {
        int run = 0;
        int v;
        do {
            v = -1;
            int code = 0;
            for (int len = 1; len <= 13 && v < 0; len++) {
                code = code << 1 | r.readBit();
                Integer c = (Integer) RUN_CODES[color].get(len << 16 | code);
                if (c != null)
                    v = c;
            }
            if (v < 0)
                throw new IOException("invalid MMR run code");
            run += v;
        } while (v >= 64);
        return run;
    }
}

