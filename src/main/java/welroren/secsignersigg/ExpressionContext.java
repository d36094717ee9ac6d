package welroren.secsignersigg;

/**
 * The context of an XPath evaluation: the context node with its position in
 * and the size of the node set being processed, the current node (the result
 * of here()) and the variables.
 */
class ExpressionContext
{
    private Node node;
    private int size;
    private int position;
    private Node current;
    private VariableContext variables;

    /**
     * All values are kept as given; no check is made that position lies within size.
     */
    public ExpressionContext(Node node, int size, int position, Node current, VariableContext variables)
    {
        this.node = node;
        this.size = size;
        this.position = position;
        this.current = current;
        this.variables = variables;
    }

    public Node contextNode()
    {
        return node;
    }

    public int size()
    {
        return size;
    }

    public int position()
    {
        return position;
    }

    public Node currentNode()
    {
        return current;
    }

    public VariableContext variables()
    {
        return variables;
    }

    /**
     * Returns the document root when it is the context node, otherwise null.
     * Lists bound to a variable context for its document root are thus only
     * reused where they apply.
     */
    public DocumentRootContext getNamespaceContext()
    {
        // instanceof is false for null, so a null context node also gives null.
        return node instanceof DocumentRootContext ? (DocumentRootContext) node : null;
    }
}
