/*
 * Evaluates a location path as a left-nested chain of steps, combining the result of the chain so
 * far with the next step through evaluateOperation.
 */
package welroren.secsignersigg;

import java.text.ParseException;

class StepChain extends Expression
{
	private StepChain previous;
	private Step step;
	boolean descendant;

	public StepChain (StepChain previous, Step step, boolean descendant)
	{
		this.previous = previous;
		this.step = step;
		this.descendant = descendant;
		addSubexpression(previous);
		addSubexpression(step);
	}

	public StepChain (Step step)
	{
		this.step = step;
		addSubexpression(this.step);
	}

	/**
	 * Each link adds 1, so three steps costing 2 each give 2, then 2 + 2 + 1 = 5, then 2 + 5 + 1 =
	 * 8.
	 */
	public int cost()
	{
		int count = step.cost();
		if (null != previous)
			count += previous.cost() + 1;
		return count;
	}

	public Value evaluate (ExpressionContext ctx) throws ParseException
	{
		// 1st step of the chain
		if (null == previous)
			return step.evaluate(ctx);
		// Both sides use the same context; descendant selects code 9, otherwise 10.
		return previous.evaluate(ctx).evaluateOperation(step.evaluate(ctx), descendant ? 9 : 10);
	}
}
