/*
 * Holds an XPath qualified name as an optional prefix token and a local name token, and adds them
 * as subexpressions in source order, so the name reads prefix, colon, local name.
 */
package welroren.secsignersigg;

/**
 * An XPath name with an optional prefix: "local" or "prefix:local".
 */
class QNameToken extends Expression
{
    private NCNameToken prefix;
    private NCNameToken localName;

    public QNameToken(NCNameToken localName)
    {
        this(null, localName);
    }

    public QNameToken(NCNameToken prefix, NCNameToken localName)
    {
        this.prefix = prefix;
        this.localName = localName;
        // Without a prefix only the local name is added, so no colon appears.
        if (null != prefix) {
            addSubexpression(prefix);
            addSubexpression(new LiteralString(":"));
        }
        addSubexpression(localName);
    }

    /** Returns the prefix or null. */
    public String getPrefix()
    {
        return null == prefix ? null : prefix.getText();
    }

    public String getLocalName()
    {
        return localName.getText();
    }
}
