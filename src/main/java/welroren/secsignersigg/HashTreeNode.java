package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * Node of the hash tree of an archive time stamp (RFC 4998), shown in a JTree. A node knows its
 * parent and the digest algorithm of the tree; leaves hold a hash value, inner nodes
 * ({@link HashTreeLevel}) combine the values of their children.
 */
abstract class HashTreeNode implements TreeNode {

    /** Children of a leaf. */
    static final Enumeration EMPTY_ENUMERATION = Collections.enumeration(Collections.EMPTY_LIST);

    private final HashTreeNode parent;

    private final ObjectId digestAlgorithm;

    /** 0 plain; 1 hash of the checked object, 2 path to the root, 3 root covered by the time stamp, 4 root not covered. */
    private int state;

    public HashTreeNode(HashTreeNode parent, ObjectId digestAlgorithm) {
        this.parent = parent;
        this.digestAlgorithm = digestAlgorithm;
    }

    /** @return the value of this node under the combination rules of {@link HashTreeResult} */
    public abstract HashTreeResult getHashResult() throws ParseException;

    /** @return the node in the form it is encoded in */
    protected abstract Asn1Object toAsn1();

    public TreeNode getParent() {
        return parent;
    }

    public ObjectId getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** @return the value of the node in hex, as shown in the tree */
    public String getLabel() {
        try {
            // Shows the RFC 4998 value; a tree that cannot be computed shows the error text
            // instead.
            return Hex.encode(getHashResult().getSortedRootHash());
        } catch (ParseException e) {
            return e.getMessage();
        }
    }

    @Override
    public String toString() {
        return getLabel();
    }

    /**
     * Reads a hash tree in the nested (not reduced) form: each element is an OCTET STRING (a
     * leaf) or a SEQUENCE (a subtree).
     */
    public static HashTreeNode fromSequence(Asn1Sequence partialTrees, HashTreeNode parent, ObjectId digestAlgorithm)
            throws ParseException {
        // Children are added in element order, and that order feeds the unsorted variants.
        HashTreeLevel level = new HashTreeLevel(parent, digestAlgorithm);
        for (int i = 0; i < partialTrees.size(); i++) {
            Asn1Object element = partialTrees.get(i);
            try {
                if (element instanceof Asn1OctetString)
                    level.addChild(new HashLeaf(((Asn1OctetString) element).getOctets(), level, digestAlgorithm));
                else if (element instanceof Asn1Sequence)
                    level.addChild(fromSequence((Asn1Sequence) element, level, digestAlgorithm));
                else
                    throw new ParseException("Hash tree element " + i + " is neither a hash nor a subtree", 0);
            } catch (IOException e) {
                throw new ParseException("Hash tree element " + i + ": " + e.getMessage(), 0);
            }
        }
        return level;
    }

    /**
     * @return the hash of the values, concatenated in binary ascending order if sorted, else as
     *         given; a single value is taken as it is (a node with one child has its value)
     */
    protected byte[] combine(byte[][] values, boolean sorted) throws ParseException {
        // One value is not hashed again, so a chain of single children keeps the leaf hash.
        if (values.length == 1)
            return values[0];
        // Sorting a clone leaves the caller's array, and with it the stored order, unchanged.
        byte[][] parts = values.clone();
        if (sorted)
            Arrays.sort(parts, new Comparator() {
                public int compare(Object a, Object b) {
                    return ByteUtil.compare((byte[]) a, (byte[]) b);
                }
            });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++)
            out.write(parts[i], 0, parts[i].length);
        return HashFactory.createByOid(digestAlgorithm).hash(out.toByteArray());
    }
}
