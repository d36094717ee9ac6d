package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Compares its operands with "&lt;", "&lt;=", "&gt;" or "&gt;=".
 */
class Step extends Expression
{
    private Step left;
    private ChoiceTerm right;
    private int operator;

    public Step(ChoiceTerm right)
    {
        // Without a left operand the step only passes on the value of right.
        this(null, right, 0);
    }

    /** @param operator one of the comparison codes of {@link OperatorToken} */
    public Step(Step left, ChoiceTerm right, int operator)
    {
        // Chains are left-nested: a < b < c compares the result of a < b with c.
        this.left = left;
        this.right = right;
        this.operator = operator;
        addSubexpression(left);
        addSubexpression(right);
    }

    @Override
    public int cost()
    {
        // One for each comparison plus the operand costs; a < b < c costs 2 more than its three
        // operands.
        return null == left ? right.cost() : left.cost() + right.cost() + 1;
    }

    @Override
    public Value evaluate(ExpressionContext context) throws ParseException
    {
        if (null == left)
            return right.evaluate(context);
        // The left operand is evaluated before the right.
        return left.evaluate(context).evaluateOperation(right.evaluate(context), operator);
    }
}
