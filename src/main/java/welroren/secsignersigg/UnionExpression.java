package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Expressions of this type represent a fully collected sequence of operands
 * for the union operator |. A union can contain only node sets,
 * that's why it is evaluated to a node set in this class.
 */
class UnionExpression extends Expression
{
    /** Stores the operands on the left. */
    private UnionExpression left;
    /** Stores the operand on the right. */
    private PathOperand right;

    /**
     * Constructs a union with a single operand.
     * @param ff the only operand
     */
    public UnionExpression(PathOperand ff)
    {
        // A single operand holds no left chain; cost and evaluate pass straight through.
        right=ff;
        this.addSubexpression(right);
    }

    /**
     * Constructs the object from the left side and adds the matched
     * operand on the right hand.
     * @param ue the formerly evaluated left side expression
     * @param mu the right operand
     */
    public UnionExpression(UnionExpression ue, PathOperand mu)
    {
        // "a|b|c" is built left-recursively as ((a)|b)|c, so left holds all earlier operands.
        left=ue;
        right=mu;
        this.addSubexpression(left);
        this.addSubexpression(right);
    }


    /**
     * Returns the estimated runtime costs of the union expression, which are
     * the costs of single operands added by <code>1</code>, if the number
     * of operands exceeds <code>1</code>.
     * @return costs
     */
    public int cost()
    {
        // Each union operator adds 1: three operands cost their sum plus 2.
        int c=null==left ? 0 : left.cost()+1;
        return c+right.cost();
    }


    /**
     * Evaluates all operands from left to right and collects the found
     * values into one big node set.
     * @return a node set containing all operand's values
     * @throws ParseException passed from one of the operands, or if an
     *         operand is no node set
     */
    public Value evaluate(ExpressionContext context) throws ParseException
    {
        // if this is the only operand, that's it.
        if ( null == left )
            return this.right.evaluate(context);

        // Compute the left side, which must be a node set.
        Value leftValue = left.evaluate(context);
        // The type checks apply only with two or more operands; a single operand's value is
        // returned unchecked.
        if ( !( leftValue instanceof NodeSet ))
            throw new ParseException( "Union operator cannot work, because the "
                    + "type of the left operand is no node set, but "
                    + leftValue.getClass().getName(), 0 ) ;
        NodeSet obj1 = (NodeSet) leftValue ;

        // Compute the right side, which must be a node set too.
        Value rightValue = this.right.evaluate(context);
        // The right side is evaluated only after the left passed its check.
        if( !(rightValue instanceof NodeSet))
            throw new ParseException( "Union operator cannot work, because the "
                    + "type of the right operand is no node set, but "
                    + rightValue.getClass().getName(), 0) ;
        // Both sides are node sets here; NodeSetOps decides how they merge.
        NodeSet obj2 = (NodeSet) rightValue ;

        // Return the combined result of both sides.
        return NodeSetOps.union( obj1, obj2 ) ;
    }
}
