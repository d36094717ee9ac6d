package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Inner node of a hash tree. In the reduced form of RFC 4998 (a SEQUENCE OF PartialHashtree,
 * the list of the data object's siblings first) a level holds the hashes of one list and the
 * level below it; it is built from the last list down. In the nested form its children are the
 * elements of one SEQUENCE.
 */
class HashTreeLevel extends HashTreeNode {

    private final Vector children = new Vector();

    /** the level below in the reduced form, or null */
    private HashTreeLevel lower;

    /** the reduced hash tree this level was read from, or null for the nested form */
    private Asn1Sequence reducedHashtree;

    /**
     * Reads list index of a reduced hash tree and the lists below it.
     *
     * @param overhashPos position of the lower level among the hashes of this list
     */
    public HashTreeLevel(Asn1Sequence reducedHashtree, int index, HashTreeNode parent, ObjectId digestAlgorithm,
            int overhashPos) throws ParseException {
        super(parent, digestAlgorithm);
        this.reducedHashtree = reducedHashtree;
        // Index 0 is the list of the data object's siblings; each recursion reads the list one
        // index lower.
        Asn1Sequence list = (Asn1Sequence) reducedHashtree.get(index);
        for (int i = 0; i < list.size(); i++) {
            try {
                // Every list element must be an OCTET STRING; anything else fails the whole tree.
                children.add(new HashLeaf(((Asn1OctetString) list.get(i)).getOctets(), this, digestAlgorithm));
            } catch (IOException | ClassCastException e) {
                throw new ParseException("Partial hash tree " + index + ", element " + i + " is no hash value", 0);
            }
        }
        if (index > 0) {
            // Levels further down are always inserted at position 0.
            lower = new HashTreeLevel(reducedHashtree, index - 1, this, digestAlgorithm, 0);
            // Clamps the overhash position into 0..size, e.g. 5 in a list of two hashes appends at
            // index 2, and a negative value puts it first.
            children.add(Math.max(0, Math.min(overhashPos, children.size())), lower);
        }
    }

    /** An empty level of the nested form; see {@link HashTreeNode#fromSequence}. */
    HashTreeLevel(HashTreeNode parent, ObjectId digestAlgorithm) {
        super(parent, digestAlgorithm);
    }

    void addChild(HashTreeNode child) {
        children.add(child);
    }

    @Override
    public HashTreeResult getHashResult() throws ParseException {
        int n = children.size();
        // values[v][i] is variant v of child i; leaves holds variant 0 of every child except the
        // lower level. With no children, combine hashes empty input.
        byte[][][] values = new byte[4][n][];
        byte[][] leaves = new byte[n - (lower == null ? 0 : 1)][];
        for (int i = 0, k = 0; i < n; i++) {
            byte[][] variants = ((HashTreeNode) children.get(i)).getHashResult().getVariants();
            for (int v = 0; v < 4; v++)
                values[v][i] = variants[v];
            if (children.get(i) != lower)
                leaves[k++] = variants[0];
        }
        // The lower level's own variants, to test whether its value is already stored as a hash of
        // this list.
        byte[][] own = lower == null ? null : lower.getHashResult().getVariants();
        // variants 2 and 3: a list that already holds the value of the lower level is taken as it is
        return new HashTreeResult(combine(values[0], true), combine(values[1], false),
                own != null && contains(leaves, own[2]) ? combine(leaves, true) : combine(values[2], true),
                own != null && contains(leaves, own[3]) ? combine(leaves, false) : combine(values[3], false));
    }

    private static boolean contains(byte[][] list, byte[] value) {
        for (int i = 0; i < list.length; i++)
            if (ByteUtil.areEqual(list[i], value))
                return true;
        return false;
    }

    /** @return the overhash position and the tree as encoded in the archive time stamp */
    public ArchiveAttributes getAttributes() {
        // Null without a lower level, otherwise its index among the children.
        Integer position = lower == null ? null : Integer.valueOf(children.indexOf(lower));
        return new ArchiveAttributes(position, toAsn1());
    }

    @Override
    protected Asn1Object toAsn1() {
        // Nested form: one SEQUENCE of the children in their order.
        if (reducedHashtree == null) {
            Asn1Sequence seq = new Asn1Sequence(true);
            for (int i = 0; i < children.size(); i++)
                seq.add(((HashTreeNode) children.get(i)).toAsn1());
            return seq;
        }
        // Reduced form: the lower levels' lists come first and this list last, so the lists keep
        // their index order. The lower level is left out of this list, since its value is implied.
        Asn1Sequence lists = lower == null ? new Asn1Sequence(true) : (Asn1Sequence) lower.toAsn1();
        Asn1Sequence list = new Asn1Sequence(true);
        for (int i = 0; i < children.size(); i++)
            if (children.get(i) != lower)
                list.add(((HashTreeNode) children.get(i)).toAsn1());
        lists.add(list);
        return lists;
    }

    /** @return the leaf holding hash below this level, or null */
    HashLeaf findLeaf(byte[] hash) {
        // Searches depth-first in child order; the first match wins.
        for (int i = 0; i < children.size(); i++) {
            Object child = children.get(i);
            if (child instanceof HashLeaf && ByteUtil.areEqual(((HashLeaf) child).getHash(), hash))
                return (HashLeaf) child;
            if (child instanceof HashTreeLevel) {
                HashLeaf leaf = ((HashTreeLevel) child).findLeaf(hash);
                if (leaf != null)
                    return leaf;
            }
        }
        return null;
    }

    public TreeNode getChildAt(int childIndex) {
        return (TreeNode) children.get(childIndex);
    }

    public int getChildCount() {
        return children.size();
    }

    public int getIndex(TreeNode node) {
        return children.indexOf(node);
    }

    public boolean getAllowsChildren() {
        return true;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public Enumeration children() {
        return children.elements();
    }
}
