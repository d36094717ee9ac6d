package welroren.secsignersigg;

/**
 * The text state of a PDF content stream: font, size, spacing, scaling, leading, rise and the text
 * and line matrices (PDF 32000-1, 9.3 and 9.4.2).
 */
class TextState implements Cloneable {

    /** the font used when a Tf names a font the page does not have */
    static PdfFont defaultFont = new PdfFont();

    /**
     * Starts with defaultFont until a font is set.
     */
    private PdfFont font = defaultFont;
    private float fontSize;
    private float charSpacing;
    private float wordSpacing;
    /**
     * 1 is Tz 100, no scaling.
     */
    private float horizontalScale = 1;
    private float leading;
    private float textRise;
    /**
     * Both matrices start as the 3x3 identity.
     */
    private Matrix textMatrix = Matrix.identity(3);
    private Matrix lineMatrix = Matrix.identity(3);
    /** true while a text show continues where the previous one ended */
    private boolean continued;

    public PdfFont getFont() {
        return font;
    }

    public void setFont(PdfFont font) {
        this.font = font;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public float getCharSpacing() {
        return charSpacing;
    }

    public void setCharSpacing(float charSpacing) {
        this.charSpacing = charSpacing;
    }

    public float getWordSpacing() {
        return wordSpacing;
    }

    public void setWordSpacing(float wordSpacing) {
        this.wordSpacing = wordSpacing;
    }

    /** @return the horizontal scaling as a factor (Tz 100 = 1) */
    public float getHorizontalScale() {
        return horizontalScale;
    }

    public void setHorizontalScale(float horizontalScale) {
        this.horizontalScale = horizontalScale;
    }

    public float getLeading() {
        return leading;
    }

    public void setLeading(float leading) {
        this.leading = leading;
    }

    public float getTextRise() {
        return textRise;
    }

    public void setTextRise(float textRise) {
        this.textRise = textRise;
    }

    public Matrix getTextMatrix() {
        // Returns the matrix itself, not a copy; changing it changes this state.
        return textMatrix;
    }

    public void setTextMatrix(Matrix textMatrix) {
        // Stored as given, without copying; the line matrix is not changed.
        this.textMatrix = textMatrix;
    }

    /** @return the matrix at the start of the current line */
    public Matrix getLineMatrix() {
        return lineMatrix;
    }

    /** Starts a new line: the line matrix becomes a copy of the text matrix. */
    public void updateLineMatrix() {
        // A copy, so later changes to the text matrix do not move the line start.
        lineMatrix = copy(textMatrix);
    }

    public boolean isContinued() {
        return continued;
    }

    public void setContinued(boolean continued) {
        this.continued = continued;
    }

    /** @return a copy with its own matrices; the font is shared */
    @Override
    public Object clone() {
        try {
            // super.clone() would share the matrices, so both are copied.
            TextState c = (TextState) super.clone();
            c.textMatrix = copy(textMatrix);
            c.lineMatrix = copy(lineMatrix);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Matrix copy(Matrix m) {
        // Each row is copied, so no array is shared with m.
        double[][] v = new double[m.values.length][];
        for (int i = 0; i < v.length; i++) {
            v[i] = m.values[i].clone();
        }
        return new Matrix(v);
    }
}
