package welroren.secsignersigg;

import java.util.HashMap;

/**
 * To be able to use variables inside an XPath expression, the context
 * is supported by the <code>VariableContext</code>.
 */
class VariableContext
{
    /** Variable names bound to node sets. */
    private HashMap variables=new HashMap();

    /**
     * The namespace resolving context of the compiled document.
     */
    private DocumentRootContext namespaceContext ;

    /**
     * Generate the context.
     */
    public VariableContext()
    {

    }

    /**
     * Binds a node set to a variable name.
     * @param name the name of the variable
     * @param nodeSet some nodes that represent the value of the variable
     */
    public void bindVariable(String name,NodeSet nodeSet)
    {
        // Rebinding a name replaces its previous node set.
        this.variables.put(name,nodeSet);
    }

    /**
     * Gets the bound node set associated to the variable-name. This
     * method returns null, if the variable is not bound.
     * @param name the name of the variable string
     * @return a node set to which the variable is bound in this context
     */
    public NodeSet getVariable(String name)
    {
        // Returns null both when the name is unbound and when it is bound to null.
        return (NodeSet)this.variables.get( name ) ;
    }

    /**
     * Sets the namespace resolving context.
     * @param c the namespace resolving context
     * @see DocumentRootContext
     */
    public void setNamespaceContext(DocumentRootContext c)
    {
        // PredicatedPath reuses "DepthFirstList" only when this is the same object as the
        // expression context's namespace context.
        this.namespaceContext=c;
    }

    /**
     * Returns the the namespace resolving context of the compiled document.
     * @return context for resolving namespace prefixes
     */
    public DocumentRootContext getNamespaceContext()
    {
        // May be null until set; identity, not equality, is what callers compare.
        return this.namespaceContext  ;
    }

}
