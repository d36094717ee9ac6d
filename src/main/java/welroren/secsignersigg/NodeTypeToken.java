package welroren.secsignersigg;

/**
 * The name of an XPath node type test: comment, text,
 * processing-instruction or node.
 */
class NodeTypeToken extends Expression
{
    private String name;

    public NodeTypeToken(String name)
    {
        this.name = name;
        // The name is also held as a LiteralString subexpression, in addition to the field.
        addSubexpression(new LiteralString(name));
    }

    public String getName()
    {
        return name;
    }
}
