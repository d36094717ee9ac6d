/*
 * Decodes a pattern dictionary by reading the flags, the pattern width and height and the highest
 * gray value, then decoding one generic region that holds every pattern side by side in a single
 * row. It cuts that region into grayMax + 1 bitmaps of patternWidth columns each, so getSymbol(g)
 * gives the pattern for gray value g.
 */
package welroren.secsignersigg;

import java.io.IOException;

/** A pattern dictionary segment (T.88 7.4.4 and 6.7, type 16): the patterns of halftones. */
class PatternDictionarySegment extends Segment implements SymbolDictionary {

    private Bitmap[] patterns = new Bitmap[0];

    @Override
    public void parse(SegmentDataReader reader, DecodingContext ctx) throws IOException {
        int flags = reader.readByte();
        int patternWidth = reader.readByte();
        int patternHeight = reader.readByte();
        int grayMax = reader.readInt();
        // The combined region is (grayMax + 1) * patternWidth pixels wide, e.g. 256 patterns of 8
        // pixels give 2048 columns; widths beyond int range are refused here.
        if (grayMax < 0 || (long) (grayMax + 1) * patternWidth > Integer.MAX_VALUE)
            throw new IOException("invalid JBIG2 pattern dictionary");
        Bitmap all = new Bitmap((grayMax + 1) * patternWidth, patternHeight,
                ctx.getArithmeticDecoder(), ctx.getContextStore(), ctx.getPatternContext());
        // The first adaptive pixel lies one pattern width to the left, at the same spot in the
        // preceding pattern.
        byte[] at = { (byte) -patternWidth, 0, -3, -1, 2, -2, -2, -2 };
        // Bit 0 of the flags selects MMR coding and bits 1 to 2 the template.
        all.decodeGeneric((flags & 1) != 0, (flags >> 1) & 3, false, false, null, at,
                reader.remaining());
        patterns = new Bitmap[grayMax + 1];
        // Pattern i starts at column i * patternWidth, e.g. with width 4 pattern 3 covers columns
        // 12 to 15.
        for (int i = 0; i <= grayMax; i++)
            patterns[i] = all.getSubBitmap(i * patternWidth, 0, patternWidth, patternHeight);
    }

    public int getSymbolCount() {
        return patterns.length;
    }

    public Bitmap getSymbol(int index) {
        return patterns[index];
    }
}
