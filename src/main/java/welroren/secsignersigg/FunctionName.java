/*
 * Reads a function's name from the text of its first subexpression, which must be a literal.
 */
package welroren.secsignersigg;

class FunctionName extends Expression
{
	public FunctionName() {
	}

	public String getName() {
		return ((LiteralString) getSubexpression(0)).getText();
	}
}
