/*
 * Holds exactly one form, set by its constructor: a constant (string or number), a subexpression
 * (parenthesized expression or function call), or a variable name. Evaluation checks these in that
 * order, and cost follows the same split.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * An XPath primary expression: a variable reference, an expression in
 * parentheses, a literal, a number or a function call.
 */
class PrimaryExpr extends Expression
{
    private String variable;
    private Expression expression;
    private Value constant;

    /** A variable reference "$name". */
    public PrimaryExpr(UnitExpression variable)
    {
        // The rendered reference starts with "$", so dropping its first character leaves the bare
        // name used for lookup and in the error message.
        this.variable = variable.render("", false).substring(1);
        addSubexpression(variable);
    }

    /** An expression in parentheses. */
    public PrimaryExpr(Argument expression)
    {
        this.expression = expression;
        addSubexpression(expression);
    }

    public PrimaryExpr(FunctionCall call)
    {
        this.expression = call;
        addSubexpression(call);
    }

    public PrimaryExpr(LiteralToken literal)
    {
        this.constant = new StringValue(literal.getValue());
        addSubexpression(literal);
    }

    public PrimaryExpr(NumberToken number)
    {
        this.constant = new NumberValue(number.getValue());
        addSubexpression(number);
    }

    @Override
    public int cost()
    {
        // Constants and variable references count as 1; a wrapped expression or call passes on its
        // own cost.
        return null == expression ? 1 : expression.cost();
    }

    @Override
    public Value evaluate(ExpressionContext context) throws ParseException
    {
        if (null != constant)
            return constant;
        if (null != expression)
            return expression.evaluate(context);
        // A context without variables and an unbound name both end in the ParseException below,
        // never a null result.
        NodeSet value = null == context.variables() ? null : context.variables().getVariable(variable);
        if (null == value)
            throw new ParseException("XPath variable $" + variable + " is not bound.", 0);
        return value;
    }
}
