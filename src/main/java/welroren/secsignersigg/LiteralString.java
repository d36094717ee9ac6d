package welroren.secsignersigg;

/**
 * This class represents an immutable string literal.
 */
class LiteralString extends TextRenderer
{
    /**
     * Must be non-null; getLength() dereferences it.
     */
    private String text;

    /**
     * Constructs an immutable string value with the given text.
     * @param text the text of this string
     */
    public LiteralString(String text)
    {
        this.text = text;
    }

    /**
     * Returns the length of the text.
     * @return the length of the text
     */
    @Override
    public int getLength()
    {
        return text.length();
    }

    /**
     * Gets the text of this string.
     * @return the text of this string.
     */
    public String getText()
    {
        return text;
    }

    /**
     * Returns the rendered value and prepends a prefix, if requested.
     *
     * @param prefix the prefix
     * @param appendPrefix true, if the prefix should be added
     *
     * @return the rendered string value
     */
    @Override
    public String render(String prefix,
            boolean appendPrefix)
    {
        // With appendPrefix set, prefix "a:" and text "b" give "a:b"; without it only "b". A null
        // prefix is appended as the text "null".
        StringBuffer sb=new StringBuffer();
        if ( appendPrefix )
            sb.append(prefix);
        sb.append(text);
        return sb.toString();
    }

}
