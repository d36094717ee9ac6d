package welroren.secsignersigg;

import java.io.IOException;

/**
 * The page segments (T.88 7.4.8 to 7.4.10): page information (type 48) starts a page, end of
 * stripe (50) fixes the height decoded so far of a striped page, end of page (49) ends it.
 */
class PageInformationSegment extends Segment {

    @Override
    public void parse(SegmentDataReader reader, DecodingContext ctx) throws IOException {
        switch (getSegmentType()) {
        case 48:
            int width = reader.readInt();
            int height = reader.readInt();
            reader.readInt(); // resolutions
            reader.readInt();
            // Only bit 2 of the flags byte goes to startPage; the other bits are read and dropped.
            int flags = reader.readByte();
            ctx.startPage(width, height, (flags >> 2) & 1);
            break;
        case 50:
            ctx.endStripe(reader.readInt());
            break;
        // Any type other than 48 and 50, not just 49, ends the page.
        default:
            ctx.endPage();
        }
    }
}
