/*
 * Reads the region flags, the AT bytes unless MMR is used, and the data length, then decodes the
 * rest into a bitmap that storeRegionBitmap keeps, immediately or not as the constructor says.
 */
package welroren.secsignersigg;

import java.io.IOException;

/** A generic region segment (T.88 7.4.6, types 36, 38 and 39). */
class GenericRegionSegment extends RegionSegment {

    private final boolean immediate;

    GenericRegionSegment(boolean immediate) {
        this.immediate = immediate;
    }

    @Override
    public void parse(SegmentDataReader reader, DecodingContext ctx) throws IOException {
        super.parse(reader, ctx);
        int flags = reader.readByte();
        boolean mmr = (flags & 1) != 0;
        int template = (flags >> 1) & 3;
        byte[] at = new byte[8];
        // Template 0 takes eight AT bytes and the others two; with MMR the array stays all zero.
        if (!mmr)
            reader.readFully(at, 0, template == 0 ? 8 : 2);
        int length = reader.remaining();
        if (height == -1) {
            // unknown data length (7.2.7): the data ends with a marker and the row count
            int position = reader.getPosition();
            reader.seek(position + length - 4);
            height = reader.readInt();
            reader.seek(position);
            // The trailing four-byte row count and the two bytes before it are not data, so 100
            // remaining bytes leave 94 to decode.
            length -= 6;
        }
        Bitmap bitmap = new Bitmap(width, height, ctx.getArithmeticDecoder(),
                ctx.getContextStore(), ctx.getPatternContext());
        bitmap.decodeGeneric(mmr, template, (flags & 8) != 0, false, null, at, length);
        storeRegionBitmap(ctx, bitmap, immediate);
    }
}
