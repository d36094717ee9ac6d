/*
 * Evaluates an XPath path expression in one of two shapes: a location path alone, held in path, or
 * a filter expression, held in filter, optionally followed by a relative path. A non-null path
 * picks the first shape, and then cost and evaluate use path only. In the second shape the
 * filter's value must be a node set, which NodeStep.evaluateFrom then walks with the relative
 * path.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * An XPath path expression: a location path, a filter expression, or a
 * filter expression followed by "/" or "//" and a relative path.
 */
class PathOperand extends Expression
{
    private LocationStep path;
    private FilterExpr filter;
    private NodeStep relativePath;
    /**
     * Handed to NodeStep.evaluateFrom with relativePath; it is read only when relativePath is set.
     */
    private boolean descendant;

    public PathOperand(LocationStep path)
    {
        this.path = path;
        addSubexpression(path);
    }

    public PathOperand(FilterExpr filter)
    {
        this(filter, null, false);
    }

    public PathOperand(FilterExpr filter, NodeStep relativePath, boolean descendant)
    {
        this.filter = filter;
        this.relativePath = relativePath;
        this.descendant = descendant;
        addSubexpression(filter);
        addSubexpression(relativePath);
    }

    @Override
    public int cost()
    {
        if (null != path)
            return path.cost();
        // The extra 1 counts the path step itself: a filter cost of 2 and a relative-path cost of
        // 3 give 6.
        return null == relativePath ? filter.cost() : filter.cost() + relativePath.cost() + 1;
    }

    @Override
    public Value evaluate(ExpressionContext context) throws ParseException
    {
        if (null != path)
            return path.evaluate(context, context.variables());
        Value value = filter.evaluate(context);
        if (null == relativePath)
            return value;
        // The relative path can only be walked from a node set, so a number or string on the left
        // ends in a ParseException at offset 0.
        if (!(value instanceof NodeSet))
            throw new ParseException("Path operator cannot work, because the type of the left operand is no node set, but " + value.typeName(), 0);
        return NodeStep.evaluateFrom((NodeSet) value, relativePath, descendant, context, context.variables());
    }
}
