package welroren.secsignersigg;

/**
 * Set operations on node sets that keep document order.
 */
final class NodeSetOps
{
    private NodeSetOps()
    {
    }

    /**
     * Merges two node sets, each in document order, into one set in document
     * order without duplicates.
     */
    static NodeSet union(NodeSet a, NodeSet b)
    {
        // The result is built by merging, so each input must already be in document order or the
        // result will not be in order.
        NodeSet result = new NodeSet();
        int i = 0, j = 0;
        while (i < a.size() || j < b.size()) {
            Node node;
            // Takes from a when b is used up or a's node does not come later; on a tie a's node
            // goes first, and b's equal node is then dropped below.
            if (j >= b.size() || (i < a.size() && compare(a.get(i), b.get(j)) <= 0))
                node = a.get(i++);
            else
                node = b.get(j++);
            // compare also returns 0 for different nodes of different trees, so this checks
            // identity and does not rely on order alone.
            if (!result.contains(node))
                result.add(node);
        }
        return result;
    }

    /**
     * Compares two nodes by document order: an ancestor comes before its
     * descendants, siblings in the order of their parent's children. Nodes of
     * different trees, such as attributes, which have no parent, compare as 0.
     */
    private static int compare(Node a, Node b)
    {
        if (a == b)
            return 0;
        // Each path is read root first: index 0 is compared as the root, and element k-1 as the
        // parent of element k.
        NodeSet pathA = a.getAxis(2), pathB = b.getAxis(2);
        if (pathA.get(0) != pathB.get(0))
            return 0;
        int k = 1;
        while (k < pathA.size() && k < pathB.size() && pathA.get(k) == pathB.get(k))
            k++;
        // One path is a prefix of the other, so the shorter one is the ancestor and comes first;
        // sizes 2 and 4 give -2.
        if (k == pathA.size() || k == pathB.size())
            return pathA.size() - pathB.size();
        // Paths first differ at k, so both nodes there are children of the common node at k-1.
        NodeSet siblings = pathA.get(k - 1).getChildren();
        return siblings.indexOf(pathA.get(k)) - siblings.indexOf(pathB.get(k));
    }
}
