package welroren.secsignersigg;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Area;

/**
 * The glyph outlines of a font: those of its embedded program, or else those of a substitute
 * Java font of a similar family.
 */
class FontProgram {

    private String family;

    /** 1 = upright, 2 = italic */
    private int style = 1;

    private String fontId;

    private PdfElement program;

    /** the substitute font at size 1 */
    private Font substitute;

    public void setFamily(String family, int style) {
        this.family = family;
        this.style = style;
        // Clearing the cached font makes the next getGlyph() call derive it again from the new
        // family and style.
        this.substitute = null;
    }

    public String getFamily() {
        return family;
    }

    public void setStyle(int style) {
        this.style = style;
        this.substitute = null;
    }

    public void setFontId(String fontId) {
        this.fontId = fontId;
    }

    public void setProgram(PdfElement program) {
        this.program = program;
    }

    /** @return true if the font has an embedded program */
    public boolean isEmbedded() {
        return program != null;
    }

    /** @return true if the glyphs come from a substitute font, as the program is missing or unreadable */
    public boolean isSubstitute() {
        // A program that is present but unreadable also falls back to the substitute font.
        return program == null || !program.isValid();
    }

    /** @return the name the embedded program gives the code, or null */
    public String lookupName(int code) {
        // Names are given only by a readable program.
        return isSubstitute() ? null : program.lookupName(code);
    }

    /**
     * @param font the font the glyph belongs to
     * @param glyphCode the code of the glyph in the program (for CID fonts the glyph id or CID)
     * @param charName the Unicode text of the character
     * @param width the width of the character in text space
     * @return the outline: from the embedded program in glyph space (1000 units), else that of the
     *         substitute font at size 1 in Java's y-down orientation
     */
    public Area getGlyph(PdfFont font, FontRenderContext frc, int glyphCode, String charName, float width) {
        if (!isSubstitute()) {
            // a CID font gives the glyph itself; a simple font its code, name and text
            boolean cid = font.isCidFont();
            // A CID font is looked up by glyph id alone, so no names are passed.
            Area area = program.getArea(glyphCode, cid ? null : font.lookupCharName(glyphCode), cid ? null : charName, false);
            // A glyph the program lacks gives an empty area, never null.
            return area != null ? area : new Area();
        }
        if (substitute == null) {
            // Size 1 lets callers scale the outline by the font size themselves.
            substitute = substituteFont(family, 1);
            if (style == 2) {
                // Italic is added on top of any style taken from the family name.
                substitute = substitute.deriveFont(substitute.getStyle() | Font.ITALIC);
            }
        }
        // Without text, the substitute font has nothing to draw.
        if (charName == null || charName.length() == 0) {
            return new Area();
        }
        return new Area(substitute.createGlyphVector(frc, charName).getOutline());
    }

    /** @return a Java font for a PDF font name: serif, monospaced or sans serif, bold if the name says so */
    static Font substituteFont(String name, int size) {
        String n = name == null ? "" : name.toLowerCase();
        String logical = Font.SANS_SERIF;
        // && binds tighter than ||, so "serif" counts only without "sans". "Sans-Serif" stays sans
        // serif, while "Times-Bold" gives a bold serif font.
        if (n.contains("times") || n.contains("serif") && !n.contains("sans") || n.contains("roman") || n.contains("georgia")) {
            logical = Font.SERIF;
        } else if (n.contains("courier") || n.contains("mono")) {
            logical = Font.MONOSPACED;
        }
        int awtStyle = n.contains("bold") || n.contains("black") || n.contains("heavy") ? Font.BOLD : Font.PLAIN;
        if (n.contains("italic") || n.contains("oblique")) {
            awtStyle |= Font.ITALIC;
        }
        return new Font(logical, awtStyle, size);
    }

    public void dispose() {
        if (program != null) {
            program.dispose();
        }
        // Once cleared, isSubstitute() is true, and the substitute font is created again when it
        // is next needed.
        program = null;
        substitute = null;
    }
}
