package welroren.secsignersigg;

import java.awt.geom.Area;
import java.io.IOException;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TTFParser;

/**
 * An embedded OpenType program (FontFile3 of subtype OpenType), with CFF or TrueType outlines.
 */
class PdfType3Element extends PdfType2Element {

    public PdfType3Element(int type, String name, byte[] data) {
        super(type, name, data);
    }

    @Override
    protected TTFParser parser() {
        return new OTFParser(true);
    }

    /**
     * @param size the character code, for CID fonts the glyph id
     * @param sid the glyph name, or null
     * @param value the Unicode text of the character; both null for a CID font
     * @return the outline in glyph space
     */
    @Override
    public Area getArea(int size, String sid, String value, boolean isReplacement) {
        OpenTypeFont otf = (OpenTypeFont) font;
        // CFF outlines go through the CFF glyph lookup and share this element's cache.
        if (otf.isPostScript()) {
            try {
                CFFFont cff = otf.getCFF().getFont();
                if (sid == null && value == null && !(cff instanceof CFFCIDFont)) {
                    // a CID font over a name-keyed CFF program: the CID is the glyph id
                    sid = cff.getCharset().getNameForGID(size);
                }
                // In a CID-keyed CFF, size is used as the CID.
                return PdfType4Element.glyphArea(cff, size, sid, cache);
            } catch (IOException e) {
                Log.debug(e);
                return null;
            }
        }
        // With TrueType outlines, a CID font takes size as glyph id; a simple font goes through
        // the cmaps.
        return sid == null && value == null ? glyphArea(size) : super.getArea(size, sid, value, isReplacement);
    }
}
