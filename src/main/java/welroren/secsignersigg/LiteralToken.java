package welroren.secsignersigg;

/**
 * An XPath string literal with its quotes, e.g. 'abc'.
 */
class LiteralToken extends LiteralString
{
    public LiteralToken(String quoted)
    {
        super(quoted);
    }

    /** Returns the text without the quotes. */
    public String getValue()
    {
        String text = getText();
        // Drops the first and last character, so the text must be at least two characters long.
        return text.substring(1, text.length() - 1);
    }
}
