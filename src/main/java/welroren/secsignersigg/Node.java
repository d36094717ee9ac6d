package welroren.secsignersigg;

import java.util.Iterator;

abstract class Node {
	/** Connection to parent element */
	private ElementBase parent;

	/** Children content of this element, consisting of Element or text node objects */
	protected NodeSet children;
	
	public abstract NodeSet getChildren();

	public NodeSet getDescendants() {
		NodeSet list = new NodeSet();
		this.collectDescendants(list);
		return list;
	}

	/**
	 * Should return a list of the attribute nodes this object actually
	 * has, if any.
	 */
	public abstract NodeSet getAttributeNodes();

	protected void collectDescendants(NodeSet list) {
		NodeSet children = this.getChildren();
		for (Iterator ib = children.iterator(); (ib != null && ib.hasNext());) {
			Node obj = (Node) ib.next();
			list.add(obj);
			obj.collectDescendants(list);
		}
	}

	public ElementBase getParent() {
		return parent;
	}

	/**
	 * 
	 * @param parent
	 *            the parent to set
	 */
	public void setParent(ElementBase parent) {
		this.parent = parent;
	}

	/**
	 * Selects the appropriate axis according to the specified axis type
	 * identifier.
	 */
	public NodeSet getAxis(int type) {
		NodeSet list;
		switch (type) {
		case 1: // ancestor
			list = this.collectAncestors();
			break;
		case 2: // ancestor-or-self
			list = this.collectAncestors();
			list.add(this);
			break;
		case 3: // attribute
			list = this.getAttributeNodes();
			break;
		case 4: // child
			list = this.getChildren();
			break;
		case 5: // descendant
			list = this.getDescendants();
			break;
		case 6: // descendant-or-self
			list = this.getDescendants();
			list.insert(0, this);
			break;
		case 7: // following
			list = this.getSiblings(true, true);
			break;
		case 8: // following-sibling
			list = this.getSiblings(true, false);
			break;
		case 9: // namespace
			throw new IllegalArgumentException("Namespace axis not supported.");
		case 10: // parent
			list = new NodeSet();
			if (null != this.getParent()) // the document root has no parent
				list.add(this.getParent());
			break;
		case 11: // preceding
			list = this.getSiblings(false, true);
			break;
		case 12: // preceding-sibling
			list = this.getSiblings(false, false);
			break;
		case 13: // self
			list = new NodeSet();
			list.add(this);
			break;
		default:
			throw new IllegalArgumentException("Unsupported axis name type " + type);
		}
		return list;
	}

	/**
	 * Looks up the XML document root for the current node.
	 */
	public DocumentRootContext getRoot() {
		Node node = this, last = null;
		while (null != (last = node.getParent())) {
			// Loop down
			node = last;
		}
		return (node instanceof DocumentRootContext ? (DocumentRootContext) node      : null);
	}
	
	/**
	 * Computes all ancestor elements.
	 */
	private final NodeSet collectAncestors() {
		NodeSet list = new NodeSet();

		Node item = this, next = null;
		while (null != (next = item.getParent())) {
			list.insert(0, next);
			// Loop up
			item = (Node) next;
		}
		return list;
	}

	/**
	 * Returns all following or all preceding sibling elements. When
	 * withDescendants is set, {@link Node#getDescendants()} is recursively
	 * applied to each sibling node.
	 */
	protected NodeSet getSiblings(boolean following, boolean withDescendants) {
		return new NodeSet();
	}

	public String lookupNamespace(String prefix) {
		return this.getParent().lookupNamespace(prefix);
	}

	/**
	 * Detaches this node including all children from the parent, but keeps
	 * references to the attributes.
	 * 
	 */
	public void detach() {
		if (null != this.children) {
			for (Iterator ib = this.children.iterator(); ib.hasNext();) {
				Node child = (Node) ib.next();
				// Throw away children element references
				child.setParent((ElementBase) null);
				// Throw away children's nodes
				child.detach();
			}
			this.children.clear();
			this.children = null;
		}
		this.parent = null;
	}
	
}
