package welroren.secsignersigg;

import java.text.ParseException;
import java.util.TreeMap;

abstract class ElementBase extends Node {

	public ElementBase() {
		super();
	}

	public abstract String toXmlString() throws ParseException;

	/**
	 * Collects all namespace declarations from the entire ancestor path. Values
	 * in inner positions override ancestor values.
	 * 
	 */
	public abstract TreeMap getNamespaces();

}
