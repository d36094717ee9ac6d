package welroren.secsignersigg;

/**
 * A string in the XPath world.
 */
class StringValue extends Value
{
    private String value;

    public StringValue(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value;
    }

    @Override
    public StringValue stringValue()
    {
        return this;
    }

    /** The empty string is false, all others true. */
    @Override
    public BooleanValue toBoolean()
    {
        return new BooleanValue(value.length() > 0);
    }

    /**
     * Converts an optionally signed decimal number with surrounding
     * whitespace; anything else is NaN.
     */
    @Override
    public NumberValue toNumber()
    {
        String s = value.trim();
        // Only plain decimals pass: " 1.5 " gives 1.5, ".5" gives 0.5, while "+1", "1e3" and
        // "Infinity" give NaN though Double.parseDouble would take them.
        if (!s.matches("-?(\\d+(\\.\\d*)?|\\.\\d+)"))
            return new NumberValue(Double.NaN);
        return new NumberValue(Double.parseDouble(s));
    }

    @Override
    public String typeName()
    {
        return "string";
    }
}
