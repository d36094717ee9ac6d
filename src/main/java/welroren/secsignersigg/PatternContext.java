package welroren.secsignersigg;

/**
 * Forms the context number of a pixel from its already decoded neighbours: the generic region
 * templates (T.88 6.2.5.3) and the refinement templates (6.3.5.3), with their adaptive pixels.
 */
class PatternContext {

    /** The context of pixel (x, y) of b for generic template 0..3; at holds the AT pixels x1,y1,... */
    int generic(Bitmap b, int x, int y, int template, byte[] at) {
        // The nearest left pixel is bit 0. Template 0 gives 16 bits and reads at[0..7], template 1
        // gives 13 bits, and template 2 gives 10 bits. Any other template value is handled as
        // template 3, which gives 10 bits. Templates 1 to 3 read only at[0..1]. Moving a bit
        // changes which context statistics each pixel uses.
        switch (template) {
        case 0:
            return b.getPixel(x - 1, y) | b.getPixel(x - 2, y) << 1 | b.getPixel(x - 3, y) << 2
                    | b.getPixel(x - 4, y) << 3 | b.getPixel(x + at[0], y + at[1]) << 4
                    | b.getPixel(x + 2, y - 1) << 5 | b.getPixel(x + 1, y - 1) << 6
                    | b.getPixel(x, y - 1) << 7 | b.getPixel(x - 1, y - 1) << 8
                    | b.getPixel(x - 2, y - 1) << 9 | b.getPixel(x + at[2], y + at[3]) << 10
                    | b.getPixel(x + at[4], y + at[5]) << 11 | b.getPixel(x + 1, y - 2) << 12
                    | b.getPixel(x, y - 2) << 13 | b.getPixel(x - 1, y - 2) << 14
                    | b.getPixel(x + at[6], y + at[7]) << 15;
        case 1:
            return b.getPixel(x - 1, y) | b.getPixel(x - 2, y) << 1 | b.getPixel(x - 3, y) << 2
                    | b.getPixel(x + at[0], y + at[1]) << 3 | b.getPixel(x + 2, y - 1) << 4
                    | b.getPixel(x + 1, y - 1) << 5 | b.getPixel(x, y - 1) << 6
                    | b.getPixel(x - 1, y - 1) << 7 | b.getPixel(x - 2, y - 1) << 8
                    | b.getPixel(x + 2, y - 2) << 9 | b.getPixel(x + 1, y - 2) << 10
                    | b.getPixel(x, y - 2) << 11 | b.getPixel(x - 1, y - 2) << 12;
        case 2:
            return b.getPixel(x - 1, y) | b.getPixel(x - 2, y) << 1
                    | b.getPixel(x + at[0], y + at[1]) << 2 | b.getPixel(x + 1, y - 1) << 3
                    | b.getPixel(x, y - 1) << 4 | b.getPixel(x - 1, y - 1) << 5
                    | b.getPixel(x - 2, y - 1) << 6 | b.getPixel(x + 1, y - 2) << 7
                    | b.getPixel(x, y - 2) << 8 | b.getPixel(x - 1, y - 2) << 9;
        default:
            return b.getPixel(x - 1, y) | b.getPixel(x - 2, y) << 1 | b.getPixel(x - 3, y) << 2
                    | b.getPixel(x - 4, y) << 3 | b.getPixel(x + at[0], y + at[1]) << 4
                    | b.getPixel(x + 1, y - 1) << 5 | b.getPixel(x, y - 1) << 6
                    | b.getPixel(x - 1, y - 1) << 7 | b.getPixel(x - 2, y - 1) << 8
                    | b.getPixel(x - 3, y - 1) << 9;
        }
    }

    /**
     * The context of pixel (x, y) of b for refinement template 0 or 1; the reference pixel that
     * corresponds to it is (x - dx, y - dy) of ref.
     */
    int refinement(Bitmap b, Bitmap ref, int x, int y, int dx, int dy, int template, byte[] at) {
        // The matching reference pixel is shifted by the offsets: x = 5 with dx = 1 reads column 4
        // of ref.
        int rx = x - dx;
        int ry = y - dy;
        // These three decoded neighbours of b are bits 0..2 in both refinement templates.
        int cx = b.getPixel(x - 1, y) | b.getPixel(x + 1, y - 1) << 1 | b.getPixel(x, y - 1) << 2;
        // Template 0 gives 13 bits and reads at[0..3]. Any other value is handled as template 1,
        // which gives 10 bits and reads no adaptive pixels.
        if (template == 0)
            return cx | b.getPixel(x + at[0], y + at[1]) << 3 | ref.getPixel(rx + 1, ry + 1) << 4
                    | ref.getPixel(rx, ry + 1) << 5 | ref.getPixel(rx - 1, ry + 1) << 6
                    | ref.getPixel(rx + 1, ry) << 7 | ref.getPixel(rx, ry) << 8
                    | ref.getPixel(rx - 1, ry) << 9 | ref.getPixel(rx + 1, ry - 1) << 10
                    | ref.getPixel(rx, ry - 1) << 11 | ref.getPixel(rx + at[2], ry + at[3]) << 12;
        return cx | b.getPixel(x - 1, y - 1) << 3 | ref.getPixel(rx + 1, ry + 1) << 4
                | ref.getPixel(rx, ry + 1) << 5 | ref.getPixel(rx + 1, ry) << 6
                | ref.getPixel(rx, ry) << 7 | ref.getPixel(rx - 1, ry) << 8
                | ref.getPixel(rx, ry - 1) << 9;
    }
}
