package welroren.secsignersigg;

/**
 * Character classes of the PDF syntax.
 */
class PdfCharUtil {

    /** the delimiter characters */
    static final String DELIMITERS = "()<>[]{}/%";

    /** @return true for the white-space bytes NUL, TAB, LF, FF, CR and SPACE */
    public static boolean isWhitespace(byte b) {
        return b == 0 || b == 9 || b == 10 || b == 12 || b == 13 || b == 32;
    }

    /** @return true for a byte that is neither white space nor a delimiter */
    public static boolean isTokenChar(byte b) {
        // The mask maps bytes 128..255 to chars 128..255. None of them is a delimiter, so they
        // count as token characters.
        return !isWhitespace(b) && DELIMITERS.indexOf((char) (b & 0xFF)) < 0;
    }
}
