package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Base of the XPath tokens and expression tree nodes. An expression is made
 * of subexpressions; its text and length are those of its parts.
 */
abstract class Expression extends TextRenderer
{
    private ArrayList subexpressions = new ArrayList();

    protected Expression()
    {
    }

    /** Appends a part; null is ignored. */
    public void addSubexpression(TextRenderer part)
    {
        // Ignoring null lets optional parts be passed in without a check, and keeps getLength()
        // and render() free of null tests.
        if (null != part)
            subexpressions.add(part);
    }

    public TextRenderer getSubexpression(int index)
    {
        return (TextRenderer) subexpressions.get(index);
    }

    /** Returns the sum of the lengths of the parts. */
    @Override
    public int getLength()
    {
        int length = 0;
        // An expression with no parts has length 0.
        for (int i = 0; i < subexpressions.size(); i++)
            length += getSubexpression(i).getLength();
        return length;
    }

    /** Returns the rendered parts one after another. */
    @Override
    public String render(String text, boolean toolTip)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < subexpressions.size(); i++)
            sb.append(getSubexpression(i).render(text, toolTip));
        return sb.toString();
    }

    /** Returns the estimated cost of evaluating this expression. */
    public int cost()
    {
        // Subclasses override this with their own estimate.
        return 1;
    }

    /** Evaluates this expression; tokens and other parts cannot be evaluated. */
    public Value evaluate(ExpressionContext context) throws ParseException
    {
        // Only subclasses that override this method can be evaluated. Plain tokens always end here
        // with a ParseException.
        throw new ParseException("XPath part \"" + this + "\" cannot be evaluated.", 0);
    }
}
