package welroren.secsignersigg;

import java.text.ParseException;

/**
 * An XPath location path, absolute ({@link SequenceTerm}) or relative ({@link NodeStep}).
 */
abstract class LocationStep extends Expression
{
    /**
     * A location path always yields a node set.
     */
    public abstract NodeSet evaluate(ExpressionContext context, VariableContext variables) throws ParseException;
}
