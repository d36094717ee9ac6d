package welroren.secsignersigg;

/**
 * An XPath node test: a name test or a node type test. A prefix of a name
 * test is resolved with the current node, or else with the namespace context
 * of the variables or the document root. If it or the node's prefix cannot be
 * resolved, the prefixes themselves are compared; a name without prefix
 * matches nodes without prefix, "*" all nodes of the axis' principal type.
 */
class NodeTest extends StepExpression
{
    private NodeType type;
    private NameTestToken name;

    /** A node type test; the literal of processing-instruction() is not needed (see NodeTestLiteral). */
    public NodeTest(NodeType type, NodeTestLiteral literal)
    {
        // The literal is ignored; only the type name is used in matching.
        this.type = type;
    }

    public NodeTest(NameTestToken name)
    {
        this.name = name;
        addSubexpression(name);
    }

    @Override
    public NodeSet evaluate(ExpressionContext context, int principalType, NodeSet in)
    {
        NodeSet out = new NodeSet();
        for (int i = 0; i < in.size(); i++)
            if (matches(context, principalType, in.get(i)))
                out.add(in.get(i));
        return out;
    }

    private boolean matches(ExpressionContext context, int principalType, Node node)
    {
        if (null != type) {
            // The parser keeps no comments or processing instructions.
            String typeName = type.getName();
            // comment() and processing-instruction() never match; node() matches any node, text()
            // only XmlTextNode.
            return typeName.equals("node") || (typeName.equals("text") && node instanceof XmlTextNode);
        }
        // A principal type of 1 lets only Attribute nodes through; any other value lets only
        // Element nodes through.
        if (!(principalType == 1 ? node instanceof Attribute : node instanceof Element))
            return false;
        NamedNode named = (NamedNode) node;
        // A null local name is "*" or "prefix:*", which matches any local name.
        if (null != name.getLocalName() && !name.getLocalName().equals(named.getLocalName()))
            return false;
        String prefix = name.getPrefix();
        if (null == prefix)
            return null == name.getLocalName() || null == named.getPrefix();
        String uri = resolve(context, prefix);
        String nodeUri = null == named.getPrefix() ? null : named.lookupNamespace(named.getPrefix());
        // When both URIs are known, namespaces are compared, so different prefixes bound to the
        // same URI match.
        if (null != uri && null != nodeUri)
            return uri.equals(nodeUri);
        // A node without a prefix never matches here, since the test's prefix is not null.
        return prefix.equals(named.getPrefix());
    }

    private static String resolve(ExpressionContext context, String prefix)
    {
        // Resolution order: the current node, then the variables' namespace context, then the root
        // of the context node.
        Node resolver = context.currentNode();
        if (null == resolver && null != context.variables())
            resolver = context.variables().getNamespaceContext();
        if (null == resolver)
            resolver = context.contextNode().getRoot();
        return null == resolver ? null : resolver.lookupNamespace(prefix);
    }
}
