package welroren.secsignersigg;

import java.awt.geom.Area;

import org.apache.fontbox.cff.CFFType1Font;

/**
 * An embedded bare CFF program of a simple font (FontFile3 of subtype Type1C).
 */
class PdfType6Element extends PdfType4Element {

    public PdfType6Element(int type, String name, byte[] data) {
        super(type, name, data);
    }

    /**
     * @param size the character code
     * @param sid the glyph name, or null for the name of the program's encoding
     * @return the outline in glyph space
     */
    @Override
    public Area getArea(int size, String sid, String value, boolean isReplacement) {
        return glyphArea(font, size, sid, cache);
    }

    @Override
    public String lookupName(int code) {
        // A CID-keyed CFF has no encoding, so no code has a name.
        if (!(font instanceof CFFType1Font)) {
            return null;
        }
        String glyph = ((CFFType1Font) font).getEncoding().getName(code);
        // .notdef counts as no glyph.
        return ".notdef".equals(glyph) ? null : glyph;
    }
}
