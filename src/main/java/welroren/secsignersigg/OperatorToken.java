package welroren.secsignersigg;

/**
 * An XPath operator. Its code is one of the constants below; 9 and 10 (the
 * equality operators) are also used by the value classes.
 */
class OperatorToken extends TextRenderer
{
    static final int SLASH = 1, DOUBLE_SLASH = 2, UNION = 3, PLUS = 4, MINUS = 5, MULTIPLY = 6, DIV = 7, MOD = 8,
        EQUAL = 9, NOT_EQUAL = 10, LESS = 11, LESS_EQUAL = 12, GREATER = 13, GREATER_EQUAL = 14, AND = 15, OR = 16;

    /** Operator texts, indexed by code. */
    private static final String[] TEXTS = {null, "/", "//", "|", "+", "-", "*", "div", "mod", "=", "!=", "<", "<=", ">", ">=", "and", "or"};

    private int operator;

    private OperatorToken(int operator)
    {
        this.operator = operator;
    }

    /**
     * Reads the operator at the index, or returns null if there is none. A
     * name operator such as "and" must not be followed by a name character.
     */
    static OperatorToken parse(String xPath, int index)
    {
        int best = 0;
        for (int op = 1; op < TEXTS.length; op++) {
            String text = TEXTS[op];
            // The longest matching text wins, so "//" beats "/" and "<=" beats "<"; among equal
            // lengths the lower code stays.
            if (xPath.startsWith(text, index) && text.length() > (0 == best ? 0 : TEXTS[best].length())) {
                int end = index + text.length();
                // A name operator followed by a name character is part of a name: in "order" the
                // "or" is skipped.
                if (Character.isLetter(text.charAt(0)) && end < xPath.length() && isNameChar(xPath.charAt(end)))
                    continue;
                best = op;
            }
        }
        return 0 == best ? null : new OperatorToken(best);
    }

    private static boolean isNameChar(char c)
    {
        // The characters that keep a word operator from matching: letters, digits, '.', '-', '_'
        // and ':'.
        return Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' || c == ':';
    }

    public int getOperator()
    {
        return operator;
    }

    @Override
    public String render(String text, boolean toolTip)
    {
        // Both arguments are ignored; the text depends only on the code.
        return TEXTS[operator];
    }

    @Override
    public int getLength()
    {
        return TEXTS[operator].length();
    }
}
