package welroren.secsignersigg;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.IOException;
import java.text.ParseException;

import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * An embedded TrueType program of a CIDFontType2 font (FontFile2): glyphs by glyph id. The
 * TrueType programs of simple fonts (PdfType2Element) and OpenType programs (PdfType3Element)
 * extend it.
 */
class PdfType5Element extends PdfElement {

    protected TrueTypeFont font;

    public PdfType5Element(int type, String name, byte[] data) {
        super(type, name, data);
    }

    @Override
    protected void load(PdfFont pdfFont) throws ParseException {
        try {
            // Subclasses choose the format through parser().
            font = parser().parse(new RandomAccessReadBuffer(data));
            valid = true;
        } catch (IOException e) {
            throw new ParseException("font program cannot be read: " + e.getMessage(), 0);
        }
    }

    /** @return the parser of the program's format */
    protected TTFParser parser() {
        return new TTFParser(true);
    }

    /**
     * @param size the glyph id
     * @return the outline in glyph space
     */
    @Override
    public Area getArea(int size, String sid, String value, boolean isReplacement) {
        return glyphArea(size);
    }

    /** @return the outline of the glyph, scaled to 1000 units per em, or null */
    protected Area glyphArea(int gid) {
        Integer key = Integer.valueOf(gid);
        Area area = (Area) cache.get(key);
        if (area == null) {
            try {
                GlyphData glyph = font.getGlyph().getGlyph(gid);
                // A missing glyph is not cached, so it is looked up again on each call.
                if (glyph == null) {
                    return null;
                }
                // This is 1000 units per em: unitsPerEm 2048 gives about 0.488, and 1000 gives 1.
                double scale = 1000.0 / font.getUnitsPerEm();
                area = new Area(AffineTransform.getScaleInstance(scale, scale).createTransformedShape(glyph.getPath()));
            } catch (IOException e) {
                Log.debug(e);
                return null;
            }
            cache.put(key, area);
        }
        // A clone is returned so callers cannot change the cached outline.
        return (Area) area.clone();
    }
}
