/*
 * Evaluates a left-nested chain of multiplicative operators: each Term holds the Term to its left
 * plus one NegationExpression, so "a * b div c" is Term(Term(Term(a), b, MULTIPLY), c, DIV) and is
 * worked out left to right. A Term with no left operand passes its right operand through
 * unchanged.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Multiplies, divides ("div") or takes the remainder ("mod") of the numeric
 * values of its operands.
 */
class Term extends Expression
{
    private Term left;
    private NegationExpression right;
    private int operator;

    public Term(NegationExpression right)
    {
        this(null, right, 0);
    }

    /** @param operator {@link OperatorToken#MULTIPLY}, DIV or MOD */
    public Term(Term left, NegationExpression right, int operator)
    {
        this.left = left;
        this.right = right;
        this.operator = operator;
        addSubexpression(left);
        addSubexpression(right);
    }

    @Override
    public int cost()
    {
        // Each operator adds one to the cost of its operands.
        return null == left ? right.cost() : left.cost() + right.cost() + 1;
    }

    @Override
    public Value evaluate(ExpressionContext context) throws ParseException
    {
        if (null == left)
            return right.evaluate(context);
        double a = left.evaluate(context).toNumber().getValue();
        double b = right.evaluate(context).toNumber().getValue();
        switch (operator) {
            case OperatorToken.MULTIPLY: return new NumberValue(a * b);
            case OperatorToken.DIV: return new NumberValue(a / b);
            // MOD and any other code land here; Java's % keeps the dividend's sign, so -5 mod 2
            // gives -1, and dividing by zero yields Infinity or NaN rather than an exception.
            default: return new NumberValue(a % b);
        }
    }
}
