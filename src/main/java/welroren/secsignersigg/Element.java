package welroren.secsignersigg;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This is an intermediate class to hold information on a single element in an
 * XML document. An element is the node produced by parsing everything
 * beginning with the < tag and ending with the following
 * > tag.
 *  
 */
class Element extends ElementBase implements NamedNode {
	/** Meta data about the position and name of this element. */
	private XmlTag meta;		

	public Element(XmlTag tag) {
		this.meta = tag;
		this.meta.setParent(this);
	}

	public Element(String prefix, String name) {
		this.meta = new XmlTag(this, prefix, name, false);
	}

	/**
	 * Creates a new element object from scratch. The element should have
	 * children & meta data set asap in the remaining construction.
	 */
	protected Element() {
		
	}

	/**
	 * Appends a new child to as last element to the current element's child
	 * list. Note that when this child is discarded, also all it's children
	 * will be discarded from memory.
	 */
	public void addChild(Element childElement) {
		this.addChild(childElement, true);
	}

	/**
	 * Adds a new child to the sibling node list, appended or inserted
	 * depending on the append flag. See {@link #addChild(Element)}.
	 */
	public void addChild(Element childElement, boolean append) {
		if (this.children == null)
			this.children = new NodeSet();

		if (append)
			this.children.add((Node) childElement);
		else
			this.children.add(childElement);
		childElement.setParent(this);

		this.meta.setEmpty(false);
	}

	/**
	 * Appends a text or CDATA node to the current element's child list.
	 */
	public void addNode(XmlTextNode node) {
		this.addNode(node, true);
	}

	/**
	 * Adds a node to the sibling node list, appended or inserted depending on
	 * the append flag. See {@link #addNode(XmlTextNode)}.
	 */
	public void addNode(XmlTextNode node, boolean append) {
		if (this.children == null)
			this.children = new NodeSet();
		if (append)
			this.children.add(node);
		else
			this.children.add(node);
		node.setParent(this);
	}

	/**
	 * Returns the number of children inside this element.
	 * 
	 */
	public int getChildCount() {
		return (null == this.children ? 0 : this.children.size());
	}

	public NodeSet getChildren() {
		if (null == this.children)
			this.children = new NodeSet();
		return this.children;
	}

	/**
	 * Returns an iterator to the contents of this element.
	 */
	public Iterator childIterator() {
		if (null == this.children)
			return new EmptyIterator();
		return this.children.iterator();
	}

	/**
	 * Tells whether there's at least one child with the name matching hint.
	 * 
	 * @param hint
	 *            Element name to search for. Specify "null" to match any name.
	 * @return true if such a child exists.
	 */
	public boolean hasChild(String hint) {
		Element[] elements = this.findChildren(null, hint);
		return (null != elements && elements.length > 0);
	}
	
	/**
	 * Searches for a child with the name matching hint. Of course, this only
	 * works if there's a unique name among the siblings. Otherwise, a
	 * ParseException is thrown.
	 * 
	 * @param prefixHint The child's prefix to match, may be null to leave it out.
	 * @param nameHint
	 *            Element name to search for. Specify "null" to match any name.
	 * @return Returns a child or null if there's no such child.
	 */
	public Element getChild(String prefixHint, String nameHint) throws ParseException {
		Element[] elements = this.findChildren(prefixHint, nameHint);

		if (null == elements)
			return null;

		if (elements.length > 1)
			throw new ParseException("There is another child named " + nameHint, 0);

		return elements[0];
	}

	/**
	 * Returns all child elements matching the given prefix and name hints, or
	 * null if there are none.
	 */
	public Element[] findChildren(String prefixHint, String nameHint) {
		Element[] foundChild = null;

		if (null != this.children) {
			NodeSet collided = new NodeSet();
			for (Iterator ib = this.children.iterator(); ib.hasNext();)
				// Only Elements are considered here
				// Name must match, if tested
				// Prefix must match, if tested.
				{
					Object obj = ib.next();
					if (obj instanceof Element) {
						Element elem = (Element) obj;

						// Test only for the name if the method's caller
						// demands to
						boolean nameMatch = true;
						if (nameHint != null)
							nameMatch = nameHint.equalsIgnoreCase(elem.getLocalName());
						boolean prefixMatch = true;
						if (null != prefixHint)
							prefixMatch = prefixHint.equalsIgnoreCase(elem.getPrefix());

						if (nameMatch && prefixMatch)
							collided.add((Node) elem);
					}
				}

			if (collided.size() == 0)
				return null;

			foundChild = collided.toElementArray();
		}

		return foundChild;
	}

	/**
	 * Extracts a text node from this element assuming there's only a single
	 * text child.
	 * 
	 * @return Text or null if there's no such
	 */
	public XmlTextNode getTextNode() {
		if (null != this.children) {
			for (Iterator ib = this.children.iterator(); ib.hasNext();) {
				Object obj = ib.next();
				if (obj instanceof XmlTextNode) {
					return (XmlTextNode) obj;
				}
			}
		}
		return null;
	}


	public NodeSet getAttributeNodes() {
		NodeSet list = new NodeSet();
		for (Iterator ib = this.meta.getAttributeEntries(); ib.hasNext();) {
			Map.Entry entry = (Map.Entry) ib.next();
			list.add((Attribute) entry.getValue());
		}
		return list;
	}
	
	/**
	 * Returns all following or all preceding sibling elements. When withDescendants is set, {@link Node#getDescendants()} is recursively
	 * applied to each sibling node. 
	 */
	protected NodeSet getSiblings(boolean following, boolean withDescendants) {
		NodeSet siblings = this.getParent().getChildren();

		int pos = siblings.indexOf(this);
		if (0 > pos) // Didn't find myself...
			throw new IllegalArgumentException("Did not find myself in the list of siblings.");
		
		NodeSet subtree = new NodeSet();
		// Select only the siblings after (or before) this node
		for (int j = (following ? pos + 1 : 0), last = (following ? siblings.size() : pos); j < last; j++) {			
			Node curr = siblings.get(j);
			subtree.add(curr);
			if (withDescendants) {
				subtree.addAll(curr.getDescendants());
			}
		}

		return subtree;
	}

	/**
	 * Returns an XML document representing this element and all it's children.
	 * 
	 */
	public String toXmlString() throws ParseException {
		return this.encode(null, new HashMap(), 1);
	}

	/**
	 * Writes this element and all it's children to the writer.
	 */
	public void writeTo(Writer writer) throws ParseException, IOException {
		this.writeTo(writer, null, new HashMap(), 1);
	}

	/**
	 * Builds string representations for the current element's opening tag plus
	 * all of it's children and its according close tag.
	 */
	public void writeTo(Writer writer, NodeSet selection, Map declaredNamespaces, int encodeMode) throws java.text.ParseException, IOException {
		// Ensure whe always have the default namespace identifier registered -- whether in that URI was overwritten in an ancestor element
		// or not
		if (!declaredNamespaces.containsKey("")) {
			declaredNamespaces.put("", "");
		}

		// Collect all prefixes used in this attribute into a string set before
		// starting the attribute encoding process
		TreeSet prefixesUsed = null;
		if (encodeMode == 3) {
			prefixesUsed = new TreeSet();
			this.collectPrefixes(prefixesUsed);
		}

		LinkedHashMap localNamespaces = new LinkedHashMap();
		String tagOpen = this.meta.toStartTagString(declaredNamespaces, prefixesUsed, encodeMode, localNamespaces);

		HashMap effectiveNamespaces = new HashMap();
		effectiveNamespaces.putAll(declaredNamespaces);
		effectiveNamespaces.putAll(localNamespaces);
		writer.write(tagOpen);

		// Have elements write their child contents immediately, as well
		this.writeContent(writer, selection, effectiveNamespaces, encodeMode);

		String tagClose = null;
		if (this.meta.isEmpty() && encodeMode == 1) {
			// Note: The start tag then already states an empty element.
			tagClose = null;
		} else {
			tagClose = this.meta.getClosingTagString();
		}
		if (null != tagClose)
			writer.write(tagClose);
	}

	public String encode(NodeSet selection, Map declaredNamespaces, int encodeMode) throws ParseException {
		// Ensure whe always have the default namespace identifier registered --
		// whether in that URI was overwritten in an ancestor element or not
		if (!declaredNamespaces.containsKey("")) {
			declaredNamespaces.put("", "");
		}

		// Collect all prefixes used in this attribute into a string set before
		// starting the attribute encoding process
		TreeSet prefixesUsed = null;
		if (encodeMode == 3) {
			prefixesUsed = new TreeSet();
			this.collectPrefixes(prefixesUsed);
		}

		//  Start tag
		LinkedHashMap localNamespaces = new LinkedHashMap();
		String tagOpen = this.meta.toStartTagString(declaredNamespaces, prefixesUsed, encodeMode, localNamespaces);

		HashMap effectiveNamespaces = new HashMap();
		effectiveNamespaces.putAll(declaredNamespaces);
		effectiveNamespaces.putAll(localNamespaces);
		
		// Encode self & children
		String xmlContent = this.encodeContent(selection, effectiveNamespaces, encodeMode);

		// ...and close tag, if this element is in non-empty form
		String tagClose = null;
		if (this.meta.isEmpty() && encodeMode == 1)
			tagClose = null; // The start tag then already states an empty element.
		else
			tagClose = this.meta.getClosingTagString();

		// Combine string. Take preallocated StringBuffer to save resources.
		int reqLength = (tagOpen.length() + (null == xmlContent ? 0 : xmlContent.length()) + (null == tagClose ? 0 : tagClose
				.length()));
		StringBuffer xmlBuf = new StringBuffer(reqLength);
		xmlBuf.append(tagOpen);
		if (null != xmlContent)
			xmlBuf.append(xmlContent);
		if (null != tagClose)
			xmlBuf.append(tagClose);
		return xmlBuf.toString();
	}

	/**
	 * Simplified toString() functionality for Element objects; simply invokes
	 * {@link #toXmlString()}
	 * 
	 */
	public String toString() {
		try {
			return this.toXmlString();
		} catch (ParseException pe) {
			Log.exception(pe);
			return "Could not encode this XML element: " + pe;
		}
	}

	public String getPrefix() {
		return this.meta.getPrefix();
	}

	public String getLocalName() {
		return this.meta.getName();
	}

	/**
	 * Searches for a namespace URI within the namespace declarations of this
	 * element. The specified prefix may be empty. The element's own prefix is
	 * applied, when demanded.
	 * 
	 * @param ns Namespace identifier or null for the default namespace
	 * @return The namespace URI
	 */
	public String getNamespaceUri(String ns) {
		return meta.getAttributeValue(ns);
	}

	public Iterator attributeIterator() {
		return this.meta.getAttributeNames();
	}

	/**
	 * Adds an attribute to the node's tag. Conflicts with previous attributes
	 * must be resolved upstream before calling this function.
	 * 
	 * @param attr XML attribute to be added to this node
	 */
	public void addAttribute(Attribute attr) {
		this.meta.putAttribute(attr);
	}

	/**
	 * Puts an attribute onto this node.
	 * 
	 * @param name Name of the key in the attribute hash
	 * @param value Value to associate the given key
	 */
	public void setAttribute(String name, String value) {
		this.meta.setAttribute(name, value);
	}

	/**
	 * Searches for an attribute by key.
	 * 
	 * @param name Name of the key in the attribute hash
	 * @return The attribute's value
	 */
	public Attribute getAttribute(String name) {
		return this.meta.getAttribute(name);
	}

	/**
	 * Collects all namespace declarations from the entire ancestor path. Values
	 * in inner positions override ancestor values.
	 * 
	 */
	public TreeMap getNamespaces() {
		TreeMap all = new TreeMap();
		ElementBase parent = this.getParent();
		if (null != parent) {
			TreeMap inherited = parent.getNamespaces();
			if (null != inherited)
				all.putAll(inherited);
		}
		all.putAll(this.meta.getNamespaceDeclarations());
		return all;
	}

	/**
	 * Collects all prefixes used within this element's name and all of it's
	 * attribute values into the provided set.
	 * 
	 */
	private final void collectPrefixes(Set copyTo) {
		String thisPrefix = this.getPrefix();
		if (thisPrefix == null)
			copyTo.add("");
		else
			copyTo.add(thisPrefix);

		for (Iterator ib = this.meta.getAttributeEntries(); ib.hasNext();) {
			Map.Entry ambo = (Map.Entry) ib.next();
			String prefix = ((Attribute) ambo.getValue()).getPrefix();
			if (null != prefix)
				copyTo.add(prefix);
		}
	}

	/**
	 * Queries for a namespace URI associated with the specified prefix. First,
	 * it searches among the namespace declarations attached to this element,
	 * then consults the ancestors for any URI.
	 * 
	 * @param namespacePrefix Prefix to compute the namespace URI for.
	 * @return A namespace URI matching the prefix or "null" in case it wasn't
	 *         declared in the entire scoped hierarchy. Note that this method
	 *         does not require the namespace prefix to be set properly for the
	 *         element under consideration.
	 */
	public String lookupNamespace(String namespacePrefix) {
		String ns = (String) this.meta.getNamespaceDeclarations().get(namespacePrefix);
		if (null == ns) {
			// Consult the ancestors, if search failed here
			ElementBase par = this.getParent();
			if (null != par && !(par instanceof DocumentRootContext))
				ns = par.lookupNamespace(namespacePrefix);
		}
		return ns;
	}

	public void setAttributeValue(String name, String value) {
		this.meta.putNamespace(name, value);
	}

	/**
	 * Gets the inner content of this element.
	 * 
	 */
	public String getContentXml() throws ParseException {
		return this.encodeContent(null, new HashMap(), 1);
	}

	public String encodeContent(NodeSet selection, Map effectiveNamespaces, int encodeMode) throws ParseException {
		LinkedList strings = new LinkedList();
		int strLen = 0;
		if (this.children != null) {
			for (Iterator ib = this.children.iterator(); ib.hasNext();) {
				Object child = ib.next();

				boolean mustEncode = true;
				// If there's a selection, then encode an object only if listed
				// therein.
				if (null != selection) {
					mustEncode = selection.contains(child);
				}

				// Only encode, whether the child is selected
				if (mustEncode) {
					String childCode;
					if (child instanceof Element) {
						childCode = ((Element) child).encode(selection, effectiveNamespaces, encodeMode);

					} else {
						// This function is used recursively. All text nodes must
						// be XmlTextNodes. There's no other way to define text
						// nodes.
						childCode = ((XmlTextNode) child).getTextAt(encodeMode);

						// in order to keep this implementation secure (Have all
						// text encoded into '&lt;' and entity sequences,
						// otherwise invalid XML data):
						// Transform data to the canonical representation of
						// it's contained information and replace all XML
						// information-carrying characters.
						if (encodeMode != 1) {
							childCode = StringUtil.unescapeXml(childCode);
							int codeLength = childCode.length();
							StringBuffer safeCodeBuf = new StringBuffer(codeLength);
							for (int k = 0; k < codeLength; k++) {
								char chr = childCode.charAt(k);
								switch (chr) {
								case '&':
									safeCodeBuf.append("&amp;");
									break;

								case 0x3C: // '<' character
									safeCodeBuf.append("&lt;");
									break;

								case 0x3E: // '>' character
									safeCodeBuf.append("&gt;");
									break;

								case 0x0D:
									safeCodeBuf.append("&#xD;");
									break;

								default:
									safeCodeBuf.append(chr);
								}
							}
							childCode = safeCodeBuf.toString();
							safeCodeBuf = null;
						}
					}
					if (null == childCode) {
						Log.warn("null child content " + child.getClass().getName());
					}
					strings.add(childCode);
					strLen += childCode.length();
				}
			}
		}

		// Combine results to XML string
		StringBuffer newXml = new StringBuffer(strLen);
		for (Iterator ib = strings.iterator(); ib.hasNext();) {
			newXml.append((String) ib.next());
		}
		return newXml.toString();
	}

	public void writeContent(Writer writer, NodeSet selection, Map effectiveNamespaces, int encodeMode) throws ParseException, IOException {
		if (this.children != null) {
			for (Iterator ib = this.children.iterator(); ib.hasNext();) {
				Object child = ib.next();

				boolean mustEncode = true;
				// If there's a selection, then encode an object only if listed
				// therein.
				if (null != selection) {
					mustEncode = selection.contains(child);
				}

				// Only encode, whether the child is selected
				if (mustEncode) {
					String childCode;
					if (child instanceof Element) {
						((Element) child).writeTo(writer, selection, effectiveNamespaces, encodeMode);

					} else {
						// This function is used recursively. All text nodes must
						// be XmlTextNodes. There's no other way to define text
						// nodes.
						childCode = ((XmlTextNode) child).getTextAt(encodeMode);

						// in order to keep this implementation secure (Have all
						// text encoded into '&lt;' and entity sequences,
						// otherwise invalid XML data):
						// Transform data to the canonical representation of
						// it's contained information and replace all XML
						// information-carrying characters.
						if (encodeMode != 1) {
							childCode = StringUtil.unescapeXml(childCode);
							int codeLength = childCode.length();
							StringBuffer safeCodeBuf = new StringBuffer(codeLength);
							for (int k = 0; k < codeLength; k++) {
								char chr = childCode.charAt(k);
								switch (chr) {
								case '&':
									safeCodeBuf.append("&amp;");
									break;

								case 0x3C: // '<' character
									safeCodeBuf.append("&lt;");
									break;

								case 0x3E: // '>' character
									safeCodeBuf.append("&gt;");
									break;

								case 0x0D:
									safeCodeBuf.append("&#xD;");
									break;

								default:
									safeCodeBuf.append(chr);
								}
							}
							childCode = safeCodeBuf.toString();
							safeCodeBuf = null;
						}
						writer.write(childCode);
					}
				}
			}
		}
	}

	/**
	 * Returns the canonical text of the first text child of this element, or
	 * null if there is none.
	 */
	public String getText() {
		XmlTextNode node = getTextNode();
		return (null == node) ? null : node.getCanonicalText();
	}

	/**
	 * Clones this element including all it's attribute and children.
	 * 
	 */
	public Object clone() {
		Element copy = new Element();
		copy.meta = (XmlTag) this.meta.clone();
		copy.meta.setParent(copy);

		if (this.children != null) {
			Iterator iChilds = this.children.iterator();
			copy.children = new NodeSet();
			while (iChilds.hasNext()) {
				Node child = (Node) iChilds.next();
				child = (Node) (child instanceof Element ? ((Element) child).clone() : ((XmlTextNode) child).clone());

				copy.children.add(child);
				child.setParent(copy);
			}
		}

		Map localNamespaces = this.getNamespaces();
		for (Iterator in = localNamespaces.keySet().iterator(); in.hasNext();) {
			String prefix = (String) in.next();
			String uri = (String) localNamespaces.get(prefix);
			copy.setAttributeValue(prefix, uri);
		}
		return copy;
	}

	private class EmptyIterator implements Iterator {
		public boolean hasNext() {
			return false;
		}
	
		public Object next() {
			return null;
		}
	
		public void remove() {
	
		}	
	}
}
