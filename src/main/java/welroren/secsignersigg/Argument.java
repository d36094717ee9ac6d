package welroren.secsignersigg;

import java.text.ParseException;

/**
 * An XPath expression: the disjunction ("or") of its operands.
 */
class Argument extends Expression
{
    private Argument left;
    private ConjunctionTerm right;

    public Argument(ConjunctionTerm right)
    {
        this(null, right);
    }

    public Argument(Argument left, ConjunctionTerm right)
    {
        this.left = left;
        this.right = right;
        addSubexpression(left);
        addSubexpression(right);
    }

    @Override
    public int cost()
    {
        // One for the "or" itself plus both sides; a single operand costs only its own. For
        // example, a or b or c costs cost(a) + cost(b) + cost(c) + 2.
        return null == left ? right.cost() : left.cost() + right.cost() + 1;
    }

    /** Evaluates the right operand only if the left one is false. */
    @Override
    public Value evaluate(ExpressionContext context) throws ParseException
    {
        if (null == left)
            return right.evaluate(context);
        // Both sides are turned into booleans first, so operands of any value type work.
        return new BooleanValue(left.evaluate(context).toBoolean().getValue() || right.evaluate(context).toBoolean().getValue());
    }
}
