package welroren.secsignersigg;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes JBIG2 data as PDF's JBIG2Decode filter hands it (T.88 embedded organisation: segments
 * without a file header), optionally with the segments of a JBIG2Globals stream. Each page
 * becomes an ImageDecoder in the decoder chain.
 */
class DecodingContext {

    private final DecoderChain chain = new DecoderChain();
    private final PatternContext patternContext = new PatternContext();
    private Map segments = new HashMap();
    private Map globalSegments = new HashMap();
    private String globalId;
    private boolean globalsSet;
    private ArithmeticDecoder arithmeticDecoder;
    private ContextStore contextStore;
    private Bitmap page;
    private boolean striped;
    private int defaultPixel;

    public DecodingContext() {
    }

    /**
     * Sets the global segments for the next decode; they are parsed once per id (null: always).
     */
    public void setGlobalData(byte[] globals, String id) throws IOException {
        if (id == null || !id.equals(globalId)) {
            // globalId is cleared first. If parsing throws, a later call with the same id parses
            // again instead of reusing partial segments.
            globalId = null;
            globalSegments = new HashMap();
            // The globals are parsed into segments, which then becomes globalSegments. During that
            // parse getSegment finds only globals already parsed.
            segments = new HashMap();
            parseSegments(globals);
            globalSegments = segments;
            globalId = id;
        }
        // decode() clears this flag, so each decode that should use globals needs its own
        // setGlobalData call just before it.
        globalsSet = true;
    }

    /** Decodes the pages of the data into the decoder chain. */
    public void decode(byte[] data) throws IOException {
        // Without a setGlobalData call since the last decode, the globals are dropped.
        if (!globalsSet) {
            globalSegments = new HashMap();
            globalId = null;
        }
        globalsSet = false;
        segments = new HashMap();
        page = null;
        try {
            parseSegments(data);
            endPage();
        } finally {
            segments = new HashMap();
            page = null;
        }
    }

    public DecoderChain getDecoderChain() {
        return chain;
    }

    ArithmeticDecoder getArithmeticDecoder() {
        return arithmeticDecoder;
    }

    ContextStore getContextStore() {
        return contextStore;
    }

    PatternContext getPatternContext() {
        return patternContext;
    }

    /** @return the segment of that number, of the data or of the globals, or null */
    Segment getSegment(int number) {
        Segment s = (Segment) segments.get(number);
        // A data segment hides a global segment with the same number.
        return s != null ? s : (Segment) globalSegments.get(number);
    }

    /** Reads the segment headers (7.2) and decodes each segment. */
    private void parseSegments(byte[] data) throws IOException {
        SegmentDataReader in = new SegmentDataReader(data, 0, data.length);
        // 11 bytes is the shortest header: number 4, flags 1, count 1, page association 1, length
        // 4.
        while (in.remaining() >= 11) {
            int number = in.readInt();
            int flags = in.readByte();
            int type = flags & 0x3F;
            int count = in.readByte();
            int retainBytes = 0;
            // A count of 7 in the top three bits selects the long form. That is a 29-bit count in
            // four bytes, then count + 1 retention bits. Example: count 10 gives 11 bits, and (10
            // + 8) >> 3 = 2 bytes.
            if (count >> 5 == 7) {
                count = (count & 0x1F) << 24 | in.readByte() << 16 | in.readShort() & 0xFFFF;
                retainBytes = (count + 8) >> 3;
            } else {
                // In the short form the low five bits are retention flags, and they are ignored.
                count >>= 5;
            }
            // This bounds the refs array by the bytes left, so a huge long-form count cannot
            // allocate beyond the data.
            if (count > in.remaining())
                throw new IOException("invalid JBIG2 segment header");
            in.seek(in.getPosition() + retainBytes);
            int[] refs = new int[count];
            for (int i = 0; i < count; i++)
                refs[i] = number <= 256 ? in.readByte()
                        : number <= 65536 ? in.readShort() & 0xFFFF : in.readInt();
            // Flag bit 6 selects a 4-byte page association instead of 1 byte. The value is
            // skipped.
            if ((flags & 0x40) != 0)
                in.readInt(); // page association
            else
                in.readByte();
            long length = in.readInt() & 0xFFFFFFFFL;
            int start = in.getPosition();
            // Only an immediate generic region (type 38) may give the unknown length 0xFFFFFFFF.
            // Its length is then found by scanning.
            if (length == 0xFFFFFFFFL && type == 38)
                length = unknownLength(data, start);
            // The comparison is done in long arithmetic, so the (int) casts below cannot overflow.
            if (length > data.length - start)
                throw new IOException("JBIG2 segment " + number + " exceeds the data");
            Segment seg = createSegment(type);
            seg.setHeader(type, refs, length);
            segments.put(number, seg);
            SegmentDataReader reader = new SegmentDataReader(data, start, (int) length);
            // A fresh decoder and context store over this segment's bytes are created for every
            // segment. The segment reaches them through the getters while parsing.
            arithmeticDecoder = new ArithmeticDecoder(reader);
            contextStore = new ContextStore(reader);
            seg.parse(reader, this);
            // The next header is read at the declared end, however much parse() consumed.
            in.seek(start + (int) length);
            // Type 51 (end of file) stops parsing, and any bytes after it are ignored.
            if (type == 51)
                break;
        }
    }

    /** @return the length of immediate generic region data up to its end marker and row count */
    private static long unknownLength(byte[] data, int start) throws IOException {
        // Byte 17 follows the 17-byte region information and holds the generic region flags; bit 0
        // selects MMR. If the data is too short, the region counts as not MMR.
        boolean mmr = start + 17 < data.length && (data[start + 17] & 1) != 0;
        for (int i = start + 18; i + 6 <= data.length; i++)
            if (mmr ? data[i] == 0 && data[i + 1] == 0 : data[i] == (byte) 0xFF && data[i + 1] == (byte) 0xAC)
                return i + 6 - start;
        throw new IOException("no end of JBIG2 generic region data");
    }

    private static Segment createSegment(int type) {
        switch (type) {
        case 0:
            return new SymbolDictionarySegment();
        case 4:
        case 6:
        case 7:
            // The flag is true for the immediate types and false for the intermediate one. The
            // three region classes below follow the same pattern.
            return new TextRegionSegment(type != 4);
        case 16:
            return new PatternDictionarySegment();
        case 20:
        case 22:
        case 23:
            return new HalftoneRegionSegment(type != 20);
        case 36:
        case 38:
        case 39:
            return new GenericRegionSegment(type != 36);
        case 40:
        case 42:
        case 43:
            return new RefinementRegionSegment(type != 40);
        case 48:
        case 49:
        case 50:
            // Page information, end of page and end of stripe share one class, which gets the type
            // through setHeader.
            return new PageInformationSegment();
        default:
            // tables, profiles, extensions, end of file: not needed for the bitmap
            return new Segment() {
                public void parse(SegmentDataReader reader, DecodingContext ctx) {
                }
            };
        }
    }

    /** Starts a page; a height of 0xFFFFFFFF means striped, growing with its regions. */
    void startPage(int width, int height, int defaultPixel) throws IOException {
        // A new page information segment ends the previous page, so a stream with several pages
        // yields several chain entries.
        endPage();
        // A height of 0xFFFFFFFF reads as -1. A striped page starts with 0 rows.
        striped = height == -1;
        this.defaultPixel = defaultPixel;
        page = new Bitmap(width, striped ? 0 : height, null, null, null);
        page.setDefaultPixel(defaultPixel);
    }

    void endStripe(int y) throws IOException {
        if (page != null && striped)
            growPage(y + 1);
    }

    /** Ends the current page, if any, and adds it to the decoder chain. */
    void endPage() throws IOException {
        if (page == null)
            return;
        // A striped page with no stripe end and no region still has height 0 and is rejected here.
        if (page.getWidth() == 0 || page.getHeight() == 0)
            throw new IOException("empty JBIG2 page");
        chain.add(new ImageDecoder(page.toImage()));
        page = null;
    }

    /** Combines a region into the page. */
    void drawOnPage(Bitmap region, int x, int y, int combOp) throws IOException {
        if (page == null)
            throw new IOException("JBIG2 region without page information");
        if (striped)
            growPage(y + region.getHeight());
        page.drawPattern(region, x, y, combOp);
    }

    /** @return a copy of the page area, the reference of a refinement of the page */
    Bitmap getPageArea(int x, int y, int width, int height) throws IOException {
        if (page == null)
            throw new IOException("JBIG2 region without page information");
        return page.getSubBitmap(x, y, width, height);
    }

    private void growPage(int height) {
        // The page only ever grows.
        if (height <= page.getHeight())
            return;
        Bitmap grown = new Bitmap(page.getWidth(), height, null, null, null);
        grown.setDefaultPixel(defaultPixel);
        // Operator 4 (replace) copies the old rows to the top. The new rows keep the default
        // pixel.
        grown.drawPattern(page, 0, 0, 4);
        page = grown;
    }
}
