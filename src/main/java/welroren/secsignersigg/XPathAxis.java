/*
 * Parses an axis name into a numeric code from 1 to 13, in alphabetical order of the names, and
 * keeps the name's length for getLength.
 */
package welroren.secsignersigg;

import java.text.ParseException;

class XPathAxis extends Expression
{
	private int axis;
	private int length;

	/**
	 * AxisStep compares these codes for priority and direction, so changing them breaks those
	 * checks. Any other name, including a wrongly cased one, raises a ParseException.
	 */
	public XPathAxis (String name) throws ParseException
	{
		length = name.length();
		if (name.equals("ancestor"))
			axis = 1;
		else if (name.equals("ancestor-or-self"))
			axis = 2;
		else if (name.equals("attribute"))
			axis = 3;
		else if (name.equals("child"))
			axis = 4;
		else if (name.equals("descendant"))
			axis = 5;
		else if (name.equals("descendant-or-self"))
			axis = 6;
		else if (name.equals("following"))
			axis = 7;
		else if (name.equals("following-sibling"))
			axis = 8;
		else if (name.equals("namespace"))
			axis = 9;
		else if (name.equals("parent"))
			axis = 10;
		else if (name.equals("preceding"))
			axis = 11;
		else if (name.equals("preceding-sibling"))
			axis = 12;
		else if (name.equals("self"))
			axis = 13;
		else
			throw new ParseException("Unknown axis name " + name, 0);
	}

	public int getAxis() {
		return axis;
	}

	@Override
	public int getLength() {
		return length;
	}
}
