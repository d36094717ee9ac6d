/*
 * Loads an embedded Type 1 program by splitting it after the "eexec" keyword into a clear-text
 * part and an encrypted part, trimming the zeros and cleartomark trailer, and handing both to
 * FontBox. getArea then resolves a glyph name, scales its outline from the font matrix and caches
 * it per glyph.
 */
package welroren.secsignersigg;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.IOException;
import java.text.ParseException;

import org.apache.fontbox.encoding.Encoding;
import org.apache.fontbox.type1.Type1Font;

/**
 * An embedded Type 1 font program (FontFile): clear-text part, then the eexec-encrypted part.
 */
class PdfType1Element extends PdfElement {

    private Type1Font font;

    public PdfType1Element(int type, String name, byte[] data) {
        super(type, name, data);
    }

    @Override
    protected void load(PdfFont pdfFont) throws ParseException {
        try {
            // Positions in text are used below as offsets into data, which assumes one char per
            // byte.
            String text = ByteUtil.fromBytes(data);
            int eexec = text.indexOf("eexec");
            if (eexec < 0) {
                throw new ParseException("Type 1 font program without eexec part", 0);
            }
            // Skips the five letters of "eexec" and then one white-space byte or a CR LF pair.
            int start = eexec + 5;
            if (text.startsWith("\r\n", start)) {
                start += 2;
            } else if (start < data.length && " \t\r\n".indexOf(text.charAt(start)) >= 0) {
                start++;
            }
            // the encrypted part ends before the 512 zeros and cleartomark of the trailer
            int end = text.lastIndexOf("cleartomark");
            if (end < start) {
                // Without a cleartomark after the start, everything to the end is taken as
                // encrypted.
                end = data.length;
            } else {
                // Walks back over the trailer's zeros and white space, so
                // "...ab\n0000\ncleartomark" ends right after "ab".
                while (end > start && "0\r\n\t ".indexOf(text.charAt(end - 1)) >= 0) {
                    end--;
                }
            }
            byte[] clear = new byte[start];
            byte[] encrypted = new byte[end - start];
            System.arraycopy(data, 0, clear, 0, clear.length);
            System.arraycopy(data, start, encrypted, 0, encrypted.length);
            font = Type1Font.createWithSegments(clear, encrypted);
            valid = true;
        } catch (IOException e) {
            throw new ParseException("Type 1 font program cannot be read: " + e.getMessage(), 0);
        }
    }

    /**
     * @param size the character code
     * @param sid the glyph name, or null for the name of the program's encoding
     * @return the outline in glyph space
     */
    @Override
    public Area getArea(int size, String sid, String value, boolean isReplacement) {
        // The glyph name is used only if the font has it; otherwise the code goes through the
        // program's encoding.
        String glyph = sid != null && font.hasGlyph(sid) ? sid : lookupName(size);
        if (glyph == null) {
            return null;
        }
        Area area = (Area) cache.get(glyph);
        if (area == null) {
            try {
                // A font matrix of 0.001 gives scale 1, so outlines come out in 1000-unit glyph
                // space.
                double scale = font.getFontMatrix().get(0).doubleValue() * 1000;
                area = new Area(AffineTransform.getScaleInstance(scale, scale).createTransformedShape(font.getPath(glyph)));
            } catch (IOException e) {
                Log.debug(e);
                return null;
            }
            cache.put(glyph, area);
        }
        // Returns a clone so callers can transform the area without changing the cached one.
        return (Area) area.clone();
    }

    @Override
    public String lookupName(int code) {
        Encoding encoding = font.getEncoding();
        String glyph = encoding == null ? null : encoding.getName(code);
        // .notdef counts as no glyph, so getArea returns null for it.
        return ".notdef".equals(glyph) ? null : glyph;
    }
}
