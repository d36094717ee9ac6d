package welroren.secsignersigg;

/**
 * An XPath number: digits with an optional decimal part.
 */
class NumberToken extends TextRenderer
{
    private String text;

    public NumberToken(String digits)
    {
        this.text = digits;
    }

    /** A number with a decimal point; either part may be empty. */
    public NumberToken(String digits, String fraction)
    {
        // Either part may be empty: "3" and "" give "3.", and "" and "5" give ".5". If both are
        // empty, the text "." makes getValue throw NumberFormatException.
        this.text = digits + "." + fraction;
    }

    public double getValue()
    {
        return Double.parseDouble(text);
    }

    @Override
    public String render(String prefix, boolean toolTip)
    {
        return text;
    }

    @Override
    public int getLength()
    {
        return text.length();
    }
}
