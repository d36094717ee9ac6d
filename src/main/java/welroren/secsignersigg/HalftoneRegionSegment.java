/*
 * Decodes a halftone region by reading the flag byte and grid geometry, decoding a grid of gray
 * values and drawing the matching pattern from the one referred-to segment at each grid cell. Gray
 * values are built plane by plane through generic-region decoding: arithmetic unless the MMR flag
 * is set, with a skip mask that can exclude cells. Each plane is merged using Gray-code decoding.
 * Grid positions are fixed-point with 8 fractional bits and become pixels only when shifted right
 * by 8. The finished bitmap is handed to storeRegionBitmap.
 */
package welroren.secsignersigg;

import java.io.IOException;

class HalftoneRegionSegment extends RegionSegment {

    private int enableSkip;
    private int combinationOperator;
    private int defaultPixel;
    private int gridOffsetX;
    private int gridOffsetY;
    private int gridWidth;
    private int gridHeight;
    private int gridStepX;
    private int gridStepY;
    private int template;
    private int mmr;
    private byte[] grayScanPattern;
    private boolean immediate;

    public HalftoneRegionSegment(boolean immediate) {
        this.immediate = immediate;
    }

    @Override
    public void parse(SegmentDataReader reader, DecodingContext decodingContext)
            throws IOException {
        super.parse(reader, decodingContext);

        short flags = reader.readFlags();
        this.mmr = flags & 0x1;
        // Flag byte layout: bit 0 MMR, bits 1-2 template, bit 3 skip, bits 4-6 combination
        // operator, bit 7 default pixel; for example 0x95 gives MMR 1, template 2, skip 0,
        // operator 1, default 1.
        this.template = (flags >> 1) & 3;
        this.enableSkip = (flags >> 3) & 0x1;
        combinationOperator = (flags >> 4) & 7;
        defaultPixel = (flags >> 7) & 0x1;
        gridWidth = reader.readInt();
        gridHeight = reader.readInt();
        // The product is checked as a long because grayValues is later allocated with gridWidth *
        // gridHeight entries, which must fit in an int.
        if (gridWidth < 0 || gridHeight < 0
                || (long) gridWidth * (long) gridHeight > Integer.MAX_VALUE) {
            throw new IOException("invalid halftone grid size " + gridWidth + "x" + gridHeight);
        }
        gridOffsetX = reader.readInt();
        gridOffsetY = reader.readInt();
        // Steps are read as unsigned 16-bit values, so they never go negative.
        gridStepX = reader.readShort() & 0xFFFF;
        gridStepY = reader.readShort() & 0xFFFF;

        grayScanPattern = new byte[8];
        // Only the first entry depends on the template (templates 0-1 versus 2-3); the array is
        // passed unchanged to every plane's decodeGeneric call.
        grayScanPattern[0] = (byte) ((template <= 1) ? 3 : 2);
        grayScanPattern[1] = (byte) -1;
        grayScanPattern[2] = (byte) -3;
        grayScanPattern[3] = (byte) -1;
        grayScanPattern[4] = (byte) 2;
        grayScanPattern[5] = (byte) -2;
        grayScanPattern[6] = (byte) -2;
        grayScanPattern[7] = (byte) -2;

        ArithmeticDecoder d = decodingContext.getArithmeticDecoder();
        ContextStore ctxStore = decodingContext.getContextStore();
        PatternContext pContext = decodingContext.getPatternContext();
        boolean mmrDecoder = mmr != 0;

        // The arithmetic decoder is prepared only for non-MMR decoding.
        if (!mmrDecoder) {
            d.setGenericTemplate(template, null);
            d.finish();
        }

        int immediates[] = getReferredToSegments();

        // Exactly one referred-to segment is accepted; any other count is rejected before lookup.
        if (immediates.length != 1) {
            throw new IOException("error in halftone segment. number of referenced segments has to be 1.");
        }
        Segment seg = decodingContext.getSegment(immediates[0]);

        // 16 is the symbol dictionary segment type
        if (seg.getSegmentType() != 16) {
            throw new IOException("error in halftone segment. bad symbol dictionary reference ("
                    + seg.getClass().getName() + ")");
        }
        SymbolDictionary referredTo = (SymbolDictionary) seg;

        int patternWidth, patternHeight; // max width and height for the pattern
        int gridX, gridY, nextGridX, nextGridY;
        Bitmap pp; // current pattern
        int numberOfGrayPlanes = 0;

        // Counts planes as ceil(log2(symbolCount)): 5 symbols give bits 1, 2, 4 and so 3 planes,
        // while a single symbol gives 0 planes and every gray value stays 0.
        for (int bit = 1; bit < referredTo.getSymbolCount(); bit <<= 1) {
            numberOfGrayPlanes++;
        }
        // Pattern size for the skip test is taken from symbol 0.
        pp = referredTo.getSymbol(0);
        patternWidth = pp.getWidth();
        patternHeight = pp.getHeight();

        // The output uses the inherited region width and height, not the grid size.
        Bitmap grayImage = new Bitmap(width, height, d, ctxStore, pContext);
        grayImage.setDefaultPixel(defaultPixel);

        Bitmap tmpPic;
        Bitmap skip = null;

        if (enableSkip == 1) {
            skip = new Bitmap(gridWidth, gridHeight, d, ctxStore, pContext);
            skip.setDefaultPixel(0);

            for (int m = 0; m < gridHeight; m++) {
                for (int n = 0; n < gridWidth; n++) {
                    // A cell is marked to skip when its pattern would lie wholly outside the
                    // region; with offsets 0 and stepX 256, cell n=3, m=0 lands at pixel (3, 0).
                    gridX = (gridOffsetX + m * gridStepY + n * gridStepX) >> 8;
                    gridY = (gridOffsetY + m * gridStepX - n * gridStepY) >> 8;

                    if ((gridX + patternWidth) <= 0 || gridX >= width
                            || (gridY + patternHeight) <= 0 || gridY >= height) {
                        skip.setPixel(n, m, 1);
                    }
                }
            }
        }

        // build up gray scale
        int[] grayValues = new int[gridWidth * gridHeight];
        int x=0;

        // Planes arrive most significant first, so each pass shifts earlier bits left.
        for (int bit = numberOfGrayPlanes - 1; bit >= 0; bit--) {
            tmpPic = new Bitmap(gridWidth, gridHeight, d, ctxStore, pContext);
            tmpPic.decodeGeneric(mmrDecoder, template, false, enableSkip != 0, skip, grayScanPattern, -1);

            // update gray scale
            for (int m = 0; m < gridHeight; m++) {
                for (int n = 0; n < gridWidth; n++) {
                    // Since & binds before ^, the new bit is XORed with the value's current lowest
                    // bit, turning Gray code into binary: bits 1 then 1 give 1, then 1^1=0, so the
                    // value becomes 2.
                    x = tmpPic.getPixel(n, m) ^ grayValues[m * gridWidth + n] & 0x1;
                    grayValues[m * gridWidth + n] = grayValues[m * gridWidth + n] << 1 | x;
                }
            }

        }

        // draw everything into picture
        gridX = gridOffsetX + gridStepY * 0;
        gridY = gridOffsetY + gridStepX * 0;

        for (int m = 0; m < gridHeight; m++) {
            nextGridX = gridX;
            nextGridY = gridY;

            for (int n = 0; n < gridWidth; n++) {
                if (enableSkip == 0 || skip.getPixel(n, m) != 1) {
                    int grayValue = grayValues[m * gridWidth + n];
                    // Each gray value must index an existing pattern; otherwise decoding fails.
                    if (grayValue < 0 || grayValue >= referredTo.getSymbolCount()) {
                        throw new IOException("invalid halftone gray value " + grayValue);
                    }
                    pp = referredTo.getSymbol(grayValue);
                    grayImage.drawPattern(pp, nextGridX >> 8, nextGridY >> 8, combinationOperator);
                }
                nextGridX += gridStepX;
                nextGridY -= gridStepY;
            }

            gridX += gridStepY;
            gridY += gridStepX;
        }
        storeRegionBitmap(decodingContext, grayImage, immediate);
    } // end parseData
}
