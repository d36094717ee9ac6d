/*
 * Turns an abbreviated step into a node() step with no predicates: the text "." selects the self
 * axis, and any other text selects the parent axis.
 */
package welroren.secsignersigg;

import java.text.ParseException;

class AbbreviatedStep extends PredicatedPath
{
	private LiteralString abbreviation;

	public AbbreviatedStep (LiteralString abbreviation) throws ParseException
	{
		super (new AxisStep(new XPathAxis (abbreviation.getText().equals(".") ? "self" : "parent")),
		new NodeTest (new NodeType("node"), (NodeTestLiteral) null), new Predicate[0]);
		this.abbreviation = abbreviation;
	}

	@Override
	public int cost() {
		return 1;
	}
}
