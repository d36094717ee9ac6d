package welroren.secsignersigg;

import java.math.BigDecimal;
import java.text.ParseException;

/**
 * A number in the XPath world. It wraps a double.
 */
class NumberValue extends Value
{
    private double value;

    public NumberValue(long value)
    {
        // Longs beyond 2^53 lose precision when they become a double.
        this.value = value;
    }

    public NumberValue(double value)
    {
        this.value = value;
    }

    public double getValue()
    {
        return value;
    }

    public NumberValue add(NumberValue other)
    {
        return new NumberValue(value + other.value);
    }

    public NumberValue subtract(NumberValue other)
    {
        return new NumberValue(value - other.value);
    }

    /**
     * Returns the XPath string of the number: "NaN", "Infinity", "-Infinity",
     * integers without a decimal point, other numbers without an exponent.
     */
    @Override
    public StringValue stringValue()
    {
        if (Double.isNaN(value))
            return new StringValue("NaN");
        if (Double.isInfinite(value))
            return new StringValue(value > 0 ? "Infinity" : "-Infinity");
        // BigDecimal.valueOf uses Double.toString, so 1.0E10 gives "10000000000", 2.50 gives "2.5"
        // and 100.0 gives "100"; -0.0 gives "0".
        return new StringValue(BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
    }

    /** Zero and NaN are false, all other numbers true. */
    @Override
    public BooleanValue toBoolean()
    {
        // NaN != 0 is true, so NaN needs its own check.
        return new BooleanValue(value != 0 && !Double.isNaN(value));
    }

    @Override
    public NumberValue toNumber()
    {
        return this;
    }

    /** Compares the two numbers; NaN compares false except with "!=". */
    @Override
    public BooleanValue evaluateOperation(NumberValue value2, int op) throws ParseException
    {
        double v2 = value2.value;
        switch (op) {
            // With Java double comparison, NaN makes every case false except !=, which is true.
            case 9: return new BooleanValue(value == v2);
            case 10: return new BooleanValue(value != v2);
            case 11: return new BooleanValue(value < v2);
            case 12: return new BooleanValue(value <= v2);
            case 13: return new BooleanValue(value > v2);
            case 14: return new BooleanValue(value >= v2);
            // Only operator codes 9 to 14 are comparisons here.
            default: throw new ParseException("Unsupported comparison operator " + op, 0);
        }
    }

    /** A string is compared with a number as a number, also for "=" and "!=". */
    @Override
    public BooleanValue evaluateOperation(StringValue value2, int op) throws ParseException
    {
        // Converting the string first makes "=" numeric too, so "1.0" equals 1.
        return evaluateOperation(value2.toNumber(), op);
    }

    @Override
    public String typeName()
    {
        return "number";
    }
}
