package welroren.secsignersigg;

import java.awt.geom.Area;
import java.io.IOException;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;

/**
 * An embedded TrueType program of a simple font (FontFile2): character codes are mapped to glyphs.
 */
class PdfType2Element extends PdfType5Element {

    public PdfType2Element(int type, String name, byte[] data) {
        super(type, name, data);
    }

    /**
     * @param size the character code
     * @param sid the glyph name, or null
     * @param value the Unicode text of the character
     * @return the outline in glyph space
     */
    @Override
    public Area getArea(int size, String sid, String value, boolean isReplacement) {
        return glyphArea(glyphId(size, sid, value));
    }

    /**
     * @return the glyph of a character of a simple TrueType font: by glyph name, by Unicode, by the
     *         symbolic (3,0) or Macintosh (1,0) cmap, else the code itself
     */
    protected int glyphId(int code, String name, String text) {
        try {
            // Glyph id 0 means not found, so each later lookup runs only while gid is still 0.
            int gid = name == null ? 0 : font.nameToGID(name);
            if (gid == 0 && text != null && text.length() > 0) {
                CmapLookup unicode = font.getUnicodeCmapLookup(false);
                // Only the first code point of the text is looked up.
                gid = unicode == null ? 0 : unicode.getGlyphId(text.codePointAt(0));
            }
            CmapTable cmap = font.getCmap();
            if (gid == 0 && cmap != null) {
                CmapSubtable symbol = cmap.getSubtable(CmapTable.PLATFORM_WINDOWS, CmapTable.ENCODING_WIN_SYMBOL);
                CmapSubtable mac = cmap.getSubtable(CmapTable.PLATFORM_MACINTOSH, CmapTable.ENCODING_MAC_ROMAN);
                if (symbol != null) {
                    gid = symbol.getGlyphId(code);
                    if (gid == 0) {
                        // Symbol cmaps often map the codes into the range at 0xF000, e.g. 0x41 as
                        // 0xF041.
                        gid = symbol.getGlyphId(0xF000 + code);
                    }
                } else if (mac != null) {
                    gid = mac.getGlyphId(code);
                }
            }
            // If every lookup fails, the code is used as the glyph id: code 65 gives glyph 65.
            return gid != 0 ? gid : code;
        } catch (IOException e) {
            Log.debug(e);
            return code;
        }
    }
}
