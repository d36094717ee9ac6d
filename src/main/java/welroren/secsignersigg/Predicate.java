package welroren.secsignersigg;

import java.text.ParseException;

/**
 * An XPath predicate [expression].
 */
class Predicate extends Expression
{
    private Argument expression;

    public Predicate(Argument expression)
    {
        this.expression = expression;
        addSubexpression(expression);
    }

    /**
     * Tells whether the context node passes: a number must equal the context
     * position, any other value is converted to a boolean.
     */
    public boolean matches(ExpressionContext context) throws ParseException
    {
        Value value = expression.evaluate(context);
        // [2] keeps only the second node, the short form of [position() = 2].
        if (value instanceof NumberValue)
            return ((NumberValue) value).getValue() == context.position();
        return value.toBoolean().getValue();
    }

    @Override
    public int cost()
    {
        // One for the test itself, plus the cost of its expression.
        return 1 + expression.cost();
    }
}
