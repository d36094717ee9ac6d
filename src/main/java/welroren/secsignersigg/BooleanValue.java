package welroren.secsignersigg;

import java.text.ParseException;

/**
 * This class gives access to a boolean value in the X-Path world.
 * It wraps a primitive boolean.
 */
class BooleanValue extends Value
{
    /** The wrapped Java boolean. */
    private boolean value;

    /**
     * Generates a boolean XPath expression value, which is represented
     * by this class.
     * @param value the boolean value to be wrapped by this instance.
     */
    public BooleanValue( boolean value )
    {
        // The wrapped value is fixed at construction; no setter exists.
        this.value = value ;
    }

    /**
     * Returns this boolean value as string value, built from toString().
     */
    @Override
    public StringValue stringValue()
    {
        // A new StringValue is created on every call; its text is whatever toString() yields for
        // this instance.
        return new StringValue(this.toString());
    }

    /**
     * Returns <code>this</code>, because this instance is already of type
     * boolean.
     * @return <code>this</code>
     */
    @Override
    public BooleanValue toBoolean()
    {
        return this;
    }

    /**
     * Casts this boolean object to a number. 'true' is represented by
     * 1, and the 'false' as 0. If you really need the boolean value of
     * this instance, you can use getValue().
     * @return the numeric representation of this Boolean.
     */
    @Override
    public NumberValue toNumber() {
        // Arithmetic and ordering on booleans go through this: true becomes 1 and false becomes 0,
        // so true compared with false is 1 against 0.
        return new NumberValue(value ? 1L : 0L);
    }

    /**
     * Compares this value with the boolean value of the node set.
     * @param nodeSet the node set which is to be compared
     * @return true, if the boolean value of the node set equals this value.
     */
    @Override
    public BooleanValue equalsNodeSet(NodeSet nodeSet)
    {
        // The node set is reduced to its own boolean conversion before comparing, so no node
        // content is looked at here.
        return new BooleanValue(getValue() == nodeSet.toBoolean().getValue());
    }

    /**
     * Executes operations on two boolean values. Except for equality and
     * inequality, they are casted to numbers.
     * @param value2 the right operand of this operation
     * @param op the operation to do
     * @return the computed result (always boolean)
     * @throws ParseException if the operation is not supported
     */
    @Override
    public BooleanValue evaluateOperation(BooleanValue value2, int op)
            throws ParseException
    {
        // Do EQUAL, NOT_EQUAL on two booleans.
        if(op==9 || op==10)
        {
            // Booleans are compared directly for both operators, never via numbers.
            boolean result = getValue() == value2.getValue();
            // 9 returns the equality as is and 10 its negation, so true with false gives false for
            // 9 and true for 10.
            return new BooleanValue(op == 9 ? result : !result);
        }
        // Computes all other operations over the numbers of the two values.
        return toNumber().evaluateOperation(value2.toNumber(), op );
    }

    /**
     * Executes operations on a boolean and a number value. The operation
     * is delegated to the number with swapped operands.
     * @param value2 the right operand of this operation
     * @param op the operation to do
     * @return the computed result (always boolean)
     * @throws ParseException if the operation is not supported
     */
    @Override
    public BooleanValue evaluateOperation(NumberValue value2, int op)
            throws ParseException
    {
        // ( value1 op value2 ) is computed as ( value2 swapped-op value1 ).
        return value2.evaluateOperation(this, swapOperator( op )) ;
    }

    /**
     * Computes the operation with the StringValue as second operand.
     * Equality and inequality are computed on the string values,
     * all other operations are computed on the numbers.
     * @param value2 the right operand
     * @param op the operation
     * @return the computed value
     * @throws ParseException if the operation or the data types are not
     *          supported
     */
    @Override
    public BooleanValue evaluateOperation(StringValue value2, int op)
            throws ParseException
    {
        // For equality and inequality the string operand becomes the receiver and this boolean's
        // string form the argument, so the comparison is done by StringValue.
        if ( op==9 || op==10)
        {
            return value2.evaluateOperation(this.stringValue(),op);
        }
        // Every other operator converts both sides to numbers; how the string becomes a number is
        // up to StringValue.
        return toNumber().evaluateOperation(value2.toNumber(), op) ;
    }

    /**
     * Names this value kind as plain text.
     */
    @Override
    public String typeName()
    {
        return "boolean" ;
    }

    /**
     * Returns the simple java boolean value of this instance.
     * @return the boolean value of this object
     */
    public boolean getValue()
    {
        return value ;
    }

}
