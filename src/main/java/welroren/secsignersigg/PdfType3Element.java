package welroren.secsignersigg;

import java.awt.geom.Area;
import java.io.IOException;
import java.text.ParseException;

import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * An embedded OpenType program (FontFile3 of subtype OpenType), with CFF or TrueType outlines.
 */
class PdfType3Element extends PdfElement {

    private OpenTypeFont font;

    public PdfType3Element(int type, String name, byte[] data) {
        super(type, name, data);
    }

    @Override
    protected void load(PdfFont pdfFont) throws ParseException {
        try {
            font = new OTFParser(true).parse(new RandomAccessReadBuffer(data));
            valid = true;
        } catch (IOException e) {
            throw new ParseException("OpenType font program cannot be read: " + e.getMessage(), 0);
        }
    }

    /**
     * @param size the character code, for CID fonts the glyph id
     * @param sid the glyph name, or null
     * @param value the Unicode text of the character; both null for a CID font
     * @return the outline in glyph space
     */
    @Override
    public Area getArea(int size, String sid, String value, boolean isReplacement) {
        try {
            if (font.isPostScript()) {
                return PdfType4Element.glyphArea(font.getCFF().getFont(), size, sid, cache);
            }
        } catch (IOException e) {
            Log.debug(e);
            return null;
        }
        int gid = sid == null && value == null ? size : PdfType2Element.glyphId(font, size, sid, value);
        return PdfType5Element.glyphArea(font, gid, cache);
    }
}
