/*
 * Decodes a refinement region. The superclass reads the region information, then a flags byte and
 * a reference bitmap are taken, and a bitmap of the region's size is decoded against the
 * reference. The result is drawn on the page or kept, by the immediate flag.
 */
package welroren.secsignersigg;

import java.io.IOException;

/**
 * A generic refinement region segment (T.88 7.4.7, types 40, 42 and 43): refines the
 * intermediate region it refers to, or else the page area it covers.
 */
class RefinementRegionSegment extends RegionSegment {

    private final boolean immediate;

    RefinementRegionSegment(boolean immediate) {
        this.immediate = immediate;
    }

    @Override
    public void parse(SegmentDataReader reader, DecodingContext ctx) throws IOException {
        super.parse(reader, ctx);
        int flags = reader.readByte();
        int template = flags & 1;
        byte[] at = new byte[4];
        // Only template 0 reads the four at bytes; for template 1 they stay zero.
        if (template == 0)
            reader.readFully(at);
        Bitmap reference;
        // A referred-to segment must be a region segment that kept its bitmap, else decoding
        // fails; without references, the page area under the region is the reference.
        if (getReferredToSegmentCount() > 0) {
            Segment seg = ctx.getSegment(getReferredToSegments()[0]);
            reference = seg instanceof RegionSegment ? ((RegionSegment) seg).getRegionBitmap() : null;
            if (reference == null)
                throw new IOException("JBIG2 refinement without an intermediate region");
        } else {
            reference = ctx.getPageArea(regionX, regionY, width, height);
        }
        Bitmap bitmap = new Bitmap(width, height, ctx.getArithmeticDecoder(),
                ctx.getContextStore(), ctx.getPatternContext());
        bitmap.decodeRefinement(template, (flags & 2) != 0, reference, 0, 0, at);
        storeRegionBitmap(ctx, bitmap, immediate);
    }
}
