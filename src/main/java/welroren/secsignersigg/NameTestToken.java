package welroren.secsignersigg;

/**
 * An XPath name test: "*", "prefix:*" or a qualified name.
 */
class NameTestToken extends TextRenderer
{
    private String prefix;
    /** The local name, null for a wildcard. */
    private String localName;

    /** The name test "*". */
    public NameTestToken()
    {
    }

    /** The name test "prefix:*". */
    public NameTestToken(NCNameToken prefix)
    {
        // localName stays null, so the test renders as "prefix:*".
        this.prefix = prefix.getText();
    }

    public NameTestToken(QNameToken name)
    {
        this.prefix = name.getPrefix();
        this.localName = name.getLocalName();
    }

    public String getPrefix()
    {
        return prefix;
    }

    /** Returns the local name, or null if any name matches. */
    public String getLocalName()
    {
        return localName;
    }

    @Override
    public String render(String text, boolean toolTip)
    {
        // Both arguments are ignored: the result is "*", "p:*", "p:name" or "name".
        return (null == prefix ? "" : prefix + ":") + (null == localName ? "*" : localName);
    }

    @Override
    public int getLength()
    {
        // The length of the rendered form: "p:*" gives 3.
        return render("", false).length();
    }
}
