package welroren.secsignersigg;

import java.text.ParseException;

/**
 * An XPath relative location path: one step, or a path followed by "/" or
 * "//" and a step.
 */
class NodeStep extends LocationStep
{
    private NodeStep previous;
    private PredicatedPath step;
    /** The last step alone, applied to each node of the previous path. */
    private NodeStep last;
    private boolean descendant;

    public NodeStep(PredicatedPath step)
    {
        this.step = step;
        addSubexpression(step);
    }

    /** A path, "/" or (descendant set) "//", and a step. */
    public NodeStep(NodeStep previous, PredicatedPath step, boolean descendant)
    {
        this.previous = previous;
        this.step = step;
        this.descendant = descendant;
        // The last step on its own, so that evaluateFrom can run it once for each node the
        // previous path yields.
        this.last = new NodeStep(step);
        addSubexpression(previous);
        addSubexpression(step);
    }

    @Override
    public int cost()
    {
        // Joining adds one to the parts' costs; costs 2 and 3 give 6.
        return null == previous ? step.cost() : previous.cost() + step.cost() + 1;
    }

    @Override
    public NodeSet evaluate(ExpressionContext context, VariableContext variables) throws ParseException
    {
        if (null == previous)
            return step.evaluate(context, variables);
        return evaluateFrom(previous.evaluate(context, variables), last, descendant, context, variables);
    }

    /**
     * Evaluates a path with each input node as context node, or with each
     * node of its descendant-or-self axis for "//", and joins the results in
     * document order.
     */
    static NodeSet evaluateFrom(NodeSet in, LocationStep path, boolean descendant, ExpressionContext context, VariableContext variables) throws ParseException
    {
        NodeSet result = new NodeSet();
        for (int i = 0; i < in.size(); i++) {
            NodeSet starts = in.get(i).getAxis(descendant ? 6 : 13); // descendant-or-self or self
            for (int k = 0; k < starts.size(); k++) {
                // Each start node becomes the context node with position and size 1; the outer
                // current node is kept.
                NodeSet found = path.evaluate(new ExpressionContext(starts.get(k), 1, 1, context.currentNode(), context.variables()), variables);
                // The union keeps document order and drops duplicates, which "//" yields when
                // start nodes lie in each other's subtrees.
                if (!found.isEmpty())
                    result = NodeSetOps.union(result, found);
            }
        }
        return result;
    }
}
