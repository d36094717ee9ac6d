package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The type of a node type test: comment, text, processing-instruction or node.
 */
class NodeType
{
    private String name;

    public NodeType(String name) throws ParseException
    {
        // Only the four XPath node type names are accepted; any other name fails parsing at offset
        // 0.
        if (!name.equals("comment") && !name.equals("text") && !name.equals("processing-instruction") && !name.equals("node"))
            throw new ParseException("Unknown node type " + name, 0);
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
