package welroren.secsignersigg;

interface NamedNode {
	public String getPrefix();

	public String getLocalName();

	/**
	 * Searches for a namespace URI within the namespace declarations of this
	 * node. The specified prefix may be empty.
	 * 
	 */
	public String lookupNamespace(String prefix);
}
