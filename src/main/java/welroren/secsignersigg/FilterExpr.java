/*
 * Applies a predicate to the node set produced by the expression on its left, or in its base form
 * simply evaluates a primary expression. Filters nest: each instance holds either a primary, or a
 * previous filter plus one predicate. Evaluation therefore recurses down to the primary and
 * filters outward, one predicate at a time.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Iterator;

class FilterExpr extends Expression
{
	private FilterExpr previous; // Part until the last subexpression
	private Predicate predicate;
	private PrimaryExpr primary; // Only filled if no previous

	public FilterExpr (FilterExpr previous, Predicate predicate)
	{
		this.previous = previous;
		this.predicate = predicate;
		addSubexpression(previous);
		addSubexpression(predicate);
	}

	public FilterExpr (PrimaryExpr primary)
	{
		this.primary = primary;
		addSubexpression(primary);
	}

	public int cost() {
		return null == primary ? previous.cost() + predicate.cost() : primary.cost();
	}

	public Value evaluate (ExpressionContext exprContext) throws ParseException
	{
		if (null != primary)
			return primary.evaluate(exprContext);
		Value previousVal = previous.evaluate(exprContext);
		if (!(previousVal instanceof NodeSet))
			throw new ParseException("FilterExpr operator cannot work, because the type of the left operand is no node set, but " + previousVal.getClass().getName(), 0);
		NodeSet nodeSet = (NodeSet) previousVal;
		NodeSet filtered = new NodeSet();
		Iterator iterator = nodeSet.iterator();
		while (iterator.hasNext()) {
			Node node = (Node) iterator.next();
			// Each node is tested with position 1 and size 1, while the current node and the
			// variables pass through unchanged from the outer context.
			ExpressionContext ctx = new ExpressionContext(node, 1, 1, exprContext.currentNode(), exprContext.variables());
			if (predicate.matches(ctx))
				filtered.add(node);
		}
		return filtered;
	}
}
