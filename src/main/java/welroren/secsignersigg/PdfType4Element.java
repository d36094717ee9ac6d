package welroren.secsignersigg;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.cff.CFFType1Font;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * An embedded CID-keyed CFF program (CIDFontType0, CIDFontType0C): glyphs by CID. The bare CFF
 * programs of simple fonts (PdfType6Element) extend it.
 */
class PdfType4Element extends PdfElement {

    protected CFFFont font;

    public PdfType4Element(int type, String name, byte[] data) {
        super(type, name, data);
    }

    /** Reads the first font of the CFF program. */
    @Override
    protected void load(PdfFont pdfFont) throws ParseException {
        try {
            // Only the first font is used. An empty font set throws IndexOutOfBoundsException,
            // which becomes a ParseException.
            font = (CFFFont) new CFFParser().parse(new RandomAccessReadBuffer(data)).get(0);
            valid = true;
        } catch (IOException | IndexOutOfBoundsException e) {
            throw new ParseException("CFF font program cannot be read: " + e.getMessage(), 0);
        }
    }

    /**
     * @param size the CID
     * @return the outline in glyph space
     */
    @Override
    public Area getArea(int size, String sid, String value, boolean isReplacement) {
        // With no name, the glyph is found by CID.
        return glyphArea(font, size, null, cache);
    }

    /**
     * @return the outline of a glyph of a CFF font, by name if the font has the name, else by CID
     *         (CID-keyed font) or by the code of its encoding; scaled to 1000 units per em
     */
    static Area glyphArea(CFFFont font, int code, String name, HashMap cache) {
        // Names are keyed as String and codes as Integer, so one cache holds both without clashes.
        Object key = name != null ? (Object) name : Integer.valueOf(code);
        Area area = (Area) cache.get(key);
        if (area == null) {
            try {
                GeneralPath path;
                if (font instanceof CFFType1Font) {
                    CFFType1Font t1 = (CFFType1Font) font;
                    // A name the font lacks falls back to the code's name in the font's encoding.
                    String glyph = name != null && t1.hasGlyph(name) ? name : t1.getEncoding().getName(code);
                    path = t1.getPath(glyph);
                } else {
                    // In a CID-keyed font the code is the CID.
                    path = font.getType2CharString(code).getPath();
                }
                // A font matrix of 0.001 gives scale 1, i.e. 1000 units per em.
                double scale = font.getFontMatrix().get(0).doubleValue() * 1000;
                area = new Area(AffineTransform.getScaleInstance(scale, scale).createTransformedShape(path));
            } catch (IOException e) {
                Log.debug(e);
                return null;
            }
            cache.put(key, area);
        }
        // A clone is returned so the cached outline is never changed by callers.
        return (Area) area.clone();
    }
}
