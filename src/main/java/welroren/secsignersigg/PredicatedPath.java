package welroren.secsignersigg;

import java.text.ParseException;

/**
 * A node set chosen by an axis step, passed through a further step and then filtered by predicates
 * in order.
 */
class PredicatedPath extends Expression
{
    private AxisStep head;
    private StepExpression step;
    private Predicate[] predicates;

    /**
     *
     * @param h the axis step selecting the initial node set
     * @param s the step applied to the selected node set
     * @param preds the predicates filtering the result
     */
    public PredicatedPath(AxisStep h, StepExpression s,
            Predicate[] preds )
    {
        this.head = h;
        this.step=s;
        this.predicates=preds;
    }

    /**
     * Gets an estimated value of the costs to evaluate this expression.
     * It is calculated as the sum of the costs of the encapsulated path
     * and the costs of all predicates on the path.
     * @return costs
     */
    public int cost()
    {
        int  costs = head.cost() + step.cost() ;
        // The predicate array must be non-null; an empty array means no filtering and adds no
        // cost.
        for ( int i=0; i < predicates.length; i++ )
            costs = costs + predicates[i].cost() ;
        return costs ;
    }

    /**
     * Evaluates the predicated path by first selecting a node set and then
     * applying the predicates to the resulting node set one at a
     * time from left to right. The position of each node is counted in
     * the direction of the axis.
     *
     * @param context the expression context
     * @param vc the variable context, may be <code>null</code>
     *
     * @return the node set working finally as node set of the context for
     * the following steps
     */
    public NodeSet evaluate(ExpressionContext context,VariableContext vc ) throws ParseException
    {
        // Reuse the bound depth-first list for axis type 6 of the same context.
        NodeSet result=null;
        // The bound "DepthFirstList" is reused only when the variable context belongs to the very
        // same namespace context object and the axis type is 6.
        if(vc!=null&&vc.getNamespaceContext()==context.getNamespaceContext()&&head.getAxisType()==6)
        {
            result=vc.getVariable("DepthFirstList");
        }
        // The head is also evaluated when the variable is not bound or the cached list is not
        // taken.
        if(result==null)
        {
            result= this.head.evaluate(context);
        }
        // The step receives the head's priority together with the chosen node set.
        NodeSet set=step.evaluate(context,head.getPriority(),result);

        // Apply the predicates one after another.
        for(int i=0; i<predicates.length; i++)
        {
            // The result node set.
            NodeSet predOut = new NodeSet();
            // Evaluate all elements of the resulted node set.
            NodeSet in = set;
            // The size is taken from the set left by the previous predicate, so positions restart
            // for each predicate.
            int contextSize = in.size();

            // Loop through node set elements.
            for(int k=0; k<contextSize; k++)
            {
                Node node=in.get(k);
                // If the axis is a forward axis, take as position
                // k+1, otherwise take contextSize-k
                int position = this.head.isForwardAxis() ? k + 1 : contextSize - k ;
                // Each node becomes the context node; the outer current node and the variables are
                // passed on unchanged.
                ExpressionContext childContext=new ExpressionContext(node,contextSize,
                        position,context.currentNode(),context.variables());
                // Evaluate the predicates by using the new context.
                if(predicates[i].matches(childContext))
                    predOut.add(node);
            }
            // The filtered set feeds the next predicate.
            set=predOut;
        }
        return set;
    }

}
