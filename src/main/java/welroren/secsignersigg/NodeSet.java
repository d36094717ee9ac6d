package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * An ordered list of XML nodes, which is also a node-set value in the XPath
 * world. Membership is tested by identity in constant time.
 */
class NodeSet extends Value
{
    private ArrayList nodes = new ArrayList();

    /**
     * Mirrors nodes so contains takes constant time; add, insert and clear keep both in step.
     */
    private IdentityHashMap members = new IdentityHashMap();

    public NodeSet()
    {
    }

    /** Appends a node. */
    public void add(Node node)
    {
        // The list may hold a node twice; the map then has it once.
        nodes.add(node);
        members.put(node, node);
    }

    public void addAll(NodeSet other)
    {
        for (int i = 0; i < other.size(); i++)
            add(other.get(i));
    }

    /** Inserts a node at the given position. */
    public void insert(int index, Node node)
    {
        nodes.add(index, node);
        members.put(node, node);
    }

    public Node get(int index)
    {
        return (Node) nodes.get(index);
    }

    public int size()
    {
        return nodes.size();
    }

    public boolean isEmpty()
    {
        return nodes.isEmpty();
    }

    /** Tells whether this very object is in the set. */
    public boolean contains(Object node)
    {
        return members.containsKey(node);
    }

    public int indexOf(Node node)
    {
        // indexOf goes by equals, contains by identity.
        return nodes.indexOf(node);
    }

    public Iterator iterator()
    {
        // Read-only: remove on this iterator throws UnsupportedOperationException.
        return Collections.unmodifiableList(nodes).iterator();
    }

    public void clear()
    {
        nodes.clear();
        members.clear();
    }

    /** Returns the nodes, which must all be elements, as an array. */
    public Element[] toElementArray()
    {
        // A node that is not an Element makes toArray throw ArrayStoreException.
        return (Element[]) nodes.toArray(new Element[nodes.size()]);
    }

    /**
     * Returns the string value of a node: an attribute's value, a text node's
     * text or, for elements and the document root, the text of all descendant
     * text nodes. Text is taken as it stands in the document, entities unresolved.
     */
    static String stringOf(Node node)
    {
        if (node instanceof Attribute)
            return ((Attribute) node).getValue(false);
        if (node instanceof XmlTextNode)
            return ((XmlTextNode) node).getPrefix();
        StringBuffer text = new StringBuffer();
        // Texts are joined in the order getDescendants gives.
        for (Iterator i = node.getDescendants().iterator(); i.hasNext();) {
            Object child = i.next();
            if (child instanceof XmlTextNode)
                text.append(((XmlTextNode) child).getPrefix());
        }
        return text.toString();
    }

    /** The string value of the first node, or "" for an empty set. */
    @Override
    public StringValue stringValue()
    {
        // Only the first node in list order counts.
        return new StringValue(isEmpty() ? "" : stringOf(get(0)));
    }

    /** A node set is true when it is not empty. */
    @Override
    public BooleanValue toBoolean()
    {
        return new BooleanValue(!isEmpty());
    }

    @Override
    public NumberValue toNumber()
    {
        return stringValue().toNumber();
    }

    /** Compares the boolean value of this set with the boolean. */
    @Override
    public BooleanValue evaluateOperation(BooleanValue value2, int op) throws ParseException
    {
        return toBoolean().evaluateOperation(value2, op);
    }

    /** True when the string value of some node compares true with the number. */
    @Override
    public BooleanValue evaluateOperation(NumberValue value2, int op) throws ParseException
    {
        return anyNode(value2, op);
    }

    /** True when the string value of some node compares true with the string. */
    @Override
    public BooleanValue evaluateOperation(StringValue value2, int op) throws ParseException
    {
        return anyNode(value2, op);
    }

    /** A node set on the right is true when some pair of nodes compares true. */
    @Override
    public BooleanValue evaluateOperation(Value value2, int op) throws ParseException
    {
        if (!(value2 instanceof NodeSet))
            return super.evaluateOperation(value2, op);
        NodeSet other = (NodeSet) value2;
        // Each right node's string is compared with every left node, so an empty set on either
        // side gives false. This takes up to size() times other.size() comparisons.
        for (int i = 0; i < other.size(); i++)
            if (anyNode(new StringValue(stringOf(other.get(i))), op).getValue())
                return new BooleanValue(true);
        return new BooleanValue(false);
    }

    private BooleanValue anyNode(Value value2, int op) throws ParseException
    {
        // An empty set gives false for every operator.
        for (int i = 0; i < size(); i++)
            if (new StringValue(stringOf(get(i))).evaluateOperation(value2, op).getValue())
                return new BooleanValue(true);
        return new BooleanValue(false);
    }

    @Override
    public String typeName()
    {
        return "node-set";
    }
}
