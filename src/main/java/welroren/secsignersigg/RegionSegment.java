package welroren.secsignersigg;

import java.io.IOException;

/**
 * A region segment: reads the region segment information field (T.88 7.4.1) and stores the
 * decoded region on the page or keeps it as an intermediate result.
 */
abstract class RegionSegment extends Segment {

    protected int width, height;
    protected int regionX, regionY;
    private int combinationOp;
    private Bitmap regionBitmap;

    @Override
    public void parse(SegmentDataReader reader, DecodingContext ctx) throws IOException {
        width = reader.readInt();
        height = reader.readInt();
        regionX = reader.readInt();
        regionY = reader.readInt();
        // The low three bits hold the external combination operator.
        combinationOp = reader.readByte() & 7;
        // Height -1 passes this check, but a negative width never does.
        if (width < 0 || (height < 0 && height != -1))
            throw new IOException("invalid JBIG2 region size " + width + "x" + height);
    }

    /** Combines the region into the page if immediate, else keeps it for a refinement. */
    protected void storeRegionBitmap(DecodingContext ctx, Bitmap bitmap, boolean immediate)
            throws IOException {
        // A non-immediate region is kept until a refinement segment fetches it through
        // getRegionBitmap.
        if (immediate)
            ctx.drawOnPage(bitmap, regionX, regionY, combinationOp);
        else
            regionBitmap = bitmap;
    }

    /** @return the intermediate result, or null */
    Bitmap getRegionBitmap() {
        return regionBitmap;
    }
}
