package welroren.secsignersigg;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Splits PDF syntax into words and delimiters. It reads its input byte by byte without reading
 * ahead past a delimiter, so the parser can go on reading raw bytes (strings, streams) right after
 * a token. Unlike StreamTokenizer it takes back two tokens, as the parser does to tell a number
 * from a reference "1 0 R".
 */
class PdfLexer extends StreamTokenizer {

    /** the last tokens read, latest last: ttype, sval */
    private final ArrayList seen = new ArrayList();

    /** tokens pushed back, next first */
    private final ArrayDeque pending = new ArrayDeque();

    @SuppressWarnings("deprecation")
    public PdfLexer(PdfInput in) {
        super(in);
        // resetSyntax drops StreamTokenizer's number parsing, so numbers such as "1.5" or "-3"
        // come back as TT_WORD in sval.
        resetSyntax();
        wordChars(33, 255);
        whitespaceChars(0, 32);
        for (int i = 0; i < PdfCharUtil.DELIMITERS.length(); i++) {
            // Each delimiter is a token of its own, with ttype set to the char itself.
            ordinaryChar(PdfCharUtil.DELIMITERS.charAt(i));
        }
        // This is set after the delimiter loop so it still wins should DELIMITERS contain '%'.
        commentChar('%');
    }

    @Override
    public int nextToken() throws IOException {
        // Pushed-back tokens are served before any new input is read.
        if (!pending.isEmpty()) {
            Object[] t = (Object[]) pending.pop();
            ttype = ((Integer) t[0]).intValue();
            sval = (String) t[1];
            return ttype;
        }
        super.nextToken();
        seen.add(new Object[] { Integer.valueOf(ttype), sval });
        // Only three tokens are kept, so at most three can be pushed back.
        if (seen.size() > 3) {
            seen.remove(0);
        }
        return ttype;
    }

    /** The next call of nextToken returns the current token again; a second call adds the one before. */
    @Override
    public void pushBack() {
        // This is the current token, counted back past those already pushed. With seen A B C and C
        // pushed back, the next call adds B. A token served from pending stays in seen, so the
        // count still holds after a read. With nothing left, it does nothing.
        int i = seen.size() - 1 - pending.size();
        if (i >= 0) {
            pending.push(seen.get(i));
        }
    }
}
