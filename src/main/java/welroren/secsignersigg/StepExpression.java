package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The node test of a location step.
 */
abstract class StepExpression extends Expression
{
    /**
     * Returns the nodes of the input that pass the test.
     * @param principalType the principal node type of the axis: 1 attribute, 2 namespace, 3 element
     */
    public abstract NodeSet evaluate(ExpressionContext context, int principalType, NodeSet in) throws ParseException;
}
