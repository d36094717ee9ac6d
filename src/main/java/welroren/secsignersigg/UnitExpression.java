package welroren.secsignersigg;

/**
 * An expression with a fixed evaluation cost of one.
 */
class UnitExpression extends Expression
{
    /**
     * There are no operands to collect, thus this constructor does not
     * need to link any objects.
     */
    public UnitExpression()
    {
    }


    /**
     * @return the costs of this expression, which are always one.
     */
    public int cost()
    {
        // Fixed at 1, independent of any context; no subexpressions are registered.
        return 1 ;
    }

}
