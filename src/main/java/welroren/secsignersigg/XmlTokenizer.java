package welroren.secsignersigg;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Splits the inside of an XML tag into words and quoted strings, with the
 * API of {@link java.io.StreamTokenizer}. Unlike that class it keeps quoted
 * strings as they are: a backslash is no escape and a line break does not
 * end the string, as XML attribute values need.
 */
class XmlTokenizer
{
    public static final int TT_EOF = -1;
    public static final int TT_EOL = '\n';
    public static final int TT_WORD = -3;

    private static final int WHITESPACE = 1, WORD = 2, QUOTE = 3;

    /** Type of the last token: TT_EOF, TT_WORD, a quote character or an ordinary character. */
    public int ttype;

    /** Text of the last word or quoted string, otherwise null. */
    public String sval;

    private Reader reader;
    /**
     * -2 means nothing is pushed back. -1 is a valid value here: the end of input.
     */
    private int peeked = -2;
    private boolean eolSignificant;
    /** Character ranges {low, high, type}; later entries win. */
    private ArrayList syntax = new ArrayList();

    public XmlTokenizer(Reader reader)
    {
        this.reader = reader;
    }

    /** Makes every character ordinary. */
    public void resetSyntax()
    {
        syntax.clear();
    }

    public void eolIsSignificant(boolean flag)
    {
        eolSignificant = flag;
    }

    public void wordChars(int low, int high)
    {
        syntax.add(new int[] {low, high, WORD});
    }

    public void whitespaceChars(int low, int high)
    {
        syntax.add(new int[] {low, high, WHITESPACE});
    }

    public void quoteChar(int ch)
    {
        syntax.add(new int[] {ch, ch, QUOTE});
    }

    private int typeOf(int ch)
    {
        // Searching from the end makes later settings win. Example: wordChars('a', 'z') then
        // whitespaceChars('x', 'x') makes 'x' whitespace.
        for (int i = syntax.size() - 1; i >= 0; i--) {
            int[] range = (int[]) syntax.get(i);
            if (ch >= range[0] && ch <= range[1])
                return range[2];
        }
        // 0 marks an ordinary character, returned as its own token.
        return 0;
    }

    private int read() throws IOException
    {
        int ch = peeked;
        peeked = -2;
        return ch != -2 ? ch : reader.read();
    }

    /** Reads the next token and returns its type, also stored in ttype. */
    public int nextToken() throws IOException
    {
        sval = null;
        int ch = read();
        while (ch >= 0 && typeOf(ch) == WHITESPACE) {
            // Only a '\n' that is set as whitespace gives TT_EOL here. An ordinary '\n' comes back
            // as itself, which has the same value.
            if (eolSignificant && ch == '\n')
                return ttype = TT_EOL;
            ch = read();
        }
        if (ch < 0)
            return ttype = TT_EOF;
        int type = typeOf(ch);
        if (type == QUOTE) {
            StringBuffer text = new StringBuffer();
            int next;
            // No escapes: a quoted string ends at the same quote character, or at end of input if
            // unterminated. The closing quote is consumed.
            while ((next = read()) >= 0 && next != ch)
                text.append((char) next);
            sval = text.toString();
            // As in StreamTokenizer, the type of a quoted string is its quote character.
            return ttype = ch;
        }
        if (type == WORD) {
            StringBuffer text = new StringBuffer().append((char) ch);
            int next;
            while ((next = read()) >= 0 && typeOf(next) == WORD)
                text.append((char) next);
            // The character that ended the word, or -1, is pushed back for the next call.
            peeked = next;
            sval = text.toString();
            return ttype = TT_WORD;
        }
        return ttype = ch;
    }
}
