package welroren.secsignersigg;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Breaks the text of a signature appearance into lines and encodes them for the WinAnsi fonts
 * of the appearance.
 */
class TextWrapper {

    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    /**
     * Adds the text to lines, broken at spaces (a word wider than a line is split) so that no line
     * is wider than maxWidth at the font size; widths are those of PdfFont.standardWidths.
     */
    public static void addWrappedLines(String text, int maxWidth, int fontSize, Vector lines) {
        if (text == null) {
            return;
        }
        // Lines end at CRLF, CR or LF. split drops trailing empty paragraphs, so trailing line
        // breaks add no lines, but empty text still adds one empty line.
        String[] paragraphs = text.split("\r\n|\r|\n");
        for (int p = 0; p < paragraphs.length; p++) {
            String[] words = paragraphs[p].split(" ");
            StringBuffer line = new StringBuffer();
            for (int w = 0; w < words.length; w++) {
                String word = words[w];
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (width(candidate, fontSize) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                // a word wider than a line is split
                while (word.length() > 1 && width(word, fontSize) > maxWidth) {
                    // Each piece holds at least one character, so every pass shortens the word.
                    int n = 1;
                    while (n < word.length() && width(word.substring(0, n + 1), fontSize) <= maxWidth) {
                        n++;
                    }
                    lines.add(word.substring(0, n));
                    word = word.substring(n);
                }
                // The rest of a split word fits the width and starts the next line.
                line.append(word);
            }
            lines.add(line.toString());
        }
    }

    /** @return the width of the text in points at the font size */
    private static float width(String text, int fontSize) {
        // Characters that windows-1252 cannot map become the charset's replacement byte.
        byte[] b = text.getBytes(WIN_ANSI);
        float w = 0;
        for (int i = 0; i < b.length; i++) {
            // The width table starts at code 32. Codes below it, past its end or with width 0
            // count as 500/1000 em; at 10 pt such a character is 5 points.
            int index = (b[i] & 0xFF) - 32;
            int cw = index >= 0 && index < PdfFont.standardWidths.length ? PdfFont.standardWidths[index] : 0;
            w += (cw > 0 ? cw : 500) * fontSize / 1000f;
        }
        return w;
    }

    /** @return the hex digits of the WinAnsi bytes of the text, for a "<...> Tj" operand */
    public static String encodeHex(String text) {
        return Hex.encode(text.getBytes(WIN_ANSI));
    }
}
