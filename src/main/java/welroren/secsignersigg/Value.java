package welroren.secsignersigg;

import java.text.ParseException;

/**
 * A value in the XPath world: a boolean, a number, a string or a node set.
 * Comparisons follow XPath 1.0 section 3.4. Operator codes are those of
 * {@link OperatorToken}, e.g. 9 for "=" and 10 for "!=".
 */
abstract class Value
{
    public abstract StringValue stringValue();

    public abstract BooleanValue toBoolean();

    public abstract NumberValue toNumber();

    /** Returns the XPath name of the type, e.g. "boolean". */
    public abstract String typeName();

    /**
     * Tells whether this value equals the node set, i.e. whether some node
     * of the set compares equal to this value.
     */
    public BooleanValue equalsNodeSet(NodeSet nodeSet) throws ParseException
    {
        // Delegates to the node set with operator 9, so the node-set side decides which node
        // matches.
        return nodeSet.evaluateOperation(this, 9);
    }

    /**
     * Computes (this op value2). Equality and inequality compare the booleans,
     * all other operations the numbers.
     */
    public BooleanValue evaluateOperation(BooleanValue value2, int op) throws ParseException
    {
        // With a boolean operand, = and != compare as booleans; the ordering operators always
        // compare both sides as numbers.
        if (op == 9 || op == 10)
            return toBoolean().evaluateOperation(value2, op);
        return toNumber().evaluateOperation(value2.toNumber(), op);
    }

    /** Computes (this op value2) over the numbers. */
    public BooleanValue evaluateOperation(NumberValue value2, int op) throws ParseException
    {
        return toNumber().evaluateOperation(value2, op);
    }

    /**
     * Computes (this op value2). Equality and inequality compare the strings,
     * all other operations the numbers.
     */
    public BooleanValue evaluateOperation(StringValue value2, int op) throws ParseException
    {
        if (op == 9 || op == 10)
            return new BooleanValue(stringValue().getValue().equals(value2.getValue()) == (op == 9));
        return toNumber().evaluateOperation(value2.toNumber(), op);
    }

    /**
     * Computes (this op value2) for any type of the right operand. A node set
     * on the right is compared as the left operand with the operator swapped.
     */
    public BooleanValue evaluateOperation(Value value2, int op) throws ParseException
    {
        if (value2 instanceof BooleanValue)
            return evaluateOperation((BooleanValue) value2, op);
        if (value2 instanceof NumberValue)
            return evaluateOperation((NumberValue) value2, op);
        if (value2 instanceof StringValue)
            return evaluateOperation((StringValue) value2, op);
        // Only a node set or another non-primitive type reaches here. Swapping keeps the meaning,
        // e.g. 3 < $n becomes $n > 3.
        return value2.evaluateOperation(this, swapOperator(op));
    }

    /**
     * Returns the operator that gives the same result with the operands
     * swapped: "&lt;" and "&gt;", "&lt;=" and "&gt;=" are exchanged.
     */
    protected static int swapOperator(int op)
    {
        // 11 and 13 are exchanged, as are 12 and 14; all other codes are returned unchanged.
        switch (op) {
            case 11: return 13;
            case 12: return 14;
            case 13: return 11;
            case 14: return 12;
            default: return op;
        }
    }
}
