/*
 * Wraps a parsed axis and evaluates it by asking the context node for the nodes on that axis,
 * using the numeric codes that XPathAxis assigns.
 */
package welroren.secsignersigg;

class AxisStep extends Expression
{
	private XPathAxis axis;

	public AxisStep (XPathAxis axis)
	{
		this.axis = axis;
	}

	public int cost () {
		return 2;
	}

	public int getAxisType() {
		return axis.getAxis();
	}

	public int getPriority ()
	{
		switch (getAxisType()) {
			case 3 : return 1; // attribute axis
			case 9 : return 2; // namespace axis
			default : return 3;
		}
	}

	public NodeSet evaluate (ExpressionContext ctx)
	{
		return ctx.contextNode().getAxis(getAxisType());
	}

	/**
	 * Every code except the four below counts as forward, so self, child, descendant, following
	 * and the other remaining axes all return true.
	 */
	public boolean isForwardAxis()
	{
		int type = getAxisType();
		// ancestor, ancestor-or-self, preceding and preceding-sibling are reverse axes
		return (type != 1 &&
			type != 2 &&
			type != 11 &&
			type != 12);
	}
}
