/*
 * Stores one attribute's value with its name split into prefix and local name, and resolves the
 * prefix to a namespace URI through the owning tag. Attributes sort by namespace URI, then by
 * local name.
 */
package welroren.secsignersigg;

class Attribute extends Node implements Comparable, NamedNode {
	private XmlTag owner;

	private String prefix, localName;

	private String value;

	public Attribute(XmlTag owner, String name, String value) {
		this.owner = owner;
		this.value = value;
		// A colon at the start or end leaves the name unsplit with a null prefix, so ":a" stays
		// whole, while "xs:id" gives prefix "xs" and local name "id".
		int nspIdx = name.indexOf(':');
		if (nspIdx <= 0 || nspIdx + 1 >= name.length()) {
			this.prefix = null;
			this.localName = name;
		} else {
			this.prefix = name.substring(0, nspIdx);
			this.localName = name.substring(nspIdx + 1);
		}
	}

	public String getPrefix() {
		return prefix;
	}
	
	public String getNamespace() {
		return null == this.prefix ? "" : this.owner.getNamespaceUri(this.prefix);
	}


	public String lookupNamespace(String namespacePrefix) {
		return this.owner.getNamespaceUri(namespacePrefix);
	}

	public String getLocalName() {
		return this.localName;
	}

	public String getQualifiedName() {
		if (null != this.prefix)
			return this.prefix + ":" + this.localName;
		else
			return this.localName;
	}

	public String getValue(boolean clean) {
		String val = this.value;
		// Unescaping first avoids double escaping, and "&" is replaced before the other characters
		// so the entities they add are kept; "a&amp;b" becomes "a&b" and then "a&amp;b" again.
		if (clean) {
			val = StringUtil.unescapeXml(val);
			val = StringUtil.replaceAllOccurrences(val, "&", "&amp;");
			val = StringUtil.replaceAllOccurrences(val, "<", "&lt;");
			val = StringUtil.replaceAllOccurrences(val, "\"", "&quot;");
			val = StringUtil.replaceAllOccurrences(val, "\t", "&#x9;");
			val = StringUtil.replaceAllOccurrences(val, new String(new char[] {'\n'}), "&#xA;");
			val = StringUtil.replaceAllOccurrences(val, new String(new char[] {'\r'}), "&#xD;");
		}
		return val;
	}

	public NodeSet getChildren() {
		return new NodeSet();
	}

	public NodeSet getAttributeNodes() {
		return new NodeSet();
	}

	public int compareTo(Object other) {
		if (!(other instanceof Attribute))
			return 1;

		Attribute attr = (Attribute) other;

		// Namespace comparison takes precedence
		int cmp = this.getNamespace().compareTo(attr.getNamespace());
		// If namespaces are different, return result
		if (cmp != 0) {
			return cmp;
		}

		// Now compare local names as well
		return this.getLocalName().compareTo(attr.getLocalName());
	}

	public String toString() {
		return this.getValue(false);
	}
}
