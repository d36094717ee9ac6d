package welroren.secsignersigg;

/**
 * An XPath name without a colon.
 */
class NCNameToken extends Expression
{
    public NCNameToken()
    {
    }

    /** Returns the name, the text of the first part. */
    public String getText()
    {
        // The first subexpression must be a LiteralString, or the cast fails.
        return ((LiteralString) getSubexpression(0)).getText();
    }
}
