package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The class represents the unary minus of XPath expressions. An instance
 * either wraps a union expression or negates another negation.
 */
class NegationExpression extends Expression
{
    /** Stores the negated negation, if this instance is a minus sign. */
    private NegationExpression operand;
    /** Stores a union expression */
    private UnionExpression expression;

    /**
     * Constructs a negation of another negation.
     * @param ue the operand to be negated
     */
    public NegationExpression(NegationExpression ue)
    {
        // Exactly one of operand and expression is set, chosen by the constructor; the other stays
        // null.
        operand=ue;
        this.addSubexpression(ue);
    }

    /**
     * Constructs the instance from a union expression, which is not negated.
     * @param ue the union expression
     */
    public NegationExpression(UnionExpression ue)
    {
        expression=ue;
        this.addSubexpression(ue);
    }

    /**
     * Returns the estimated runtime costs, which are the costs of the
     * union expression, or the costs of the negated operand added by
     * <code>1</code>.
     * @return costs
     */
    public int cost()
    {
        // Each minus sign adds 1 to the cost, so "--x" costs cost(x) plus 2.
        if ( null == expression )
            return 1 + operand.cost();
        return expression.cost();
    }

    /**
     * Evaluates the expression. If the minus sign is present, then it
     * negates the numeric value of the operand and returns the result.
     * @param context the expression context
     * @return the computed value
     * @throws ParseException passed from the operand
     */
    public Value evaluate(ExpressionContext context) throws ParseException
    {
        if ( null != expression )
            return expression.evaluate(context);

        // Only the minus-sign form reaches this point; the operand may be any value and is
        // converted to a number first.
        NumberValue operand1 = operand.evaluate(context).toNumber() ;
        // Negation is computed as 0 minus the operand, so a double minus yields the original
        // number.
        return new NumberValue(0L).subtract(operand1) ;
    }
}
