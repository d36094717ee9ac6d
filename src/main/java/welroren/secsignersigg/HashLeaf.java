/*
 * A leaf of a hash tree: it holds one hash value, encodes it as an ASN.1 OCTET STRING, and answers
 * the tree-node queries as a node that has and allows no children.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

class HashLeaf
    extends HashTreeNode
{
  /** The hash value, encoded as an ASN.1 OCTET STRING. */
  private byte[] hash;

  public HashLeaf(byte[] hash, HashTreeNode parent, ObjectId digestAlgorithm)
  {
    super(parent, digestAlgorithm);
    this.hash = hash;
  }

  public byte[] getHash()
  {
    return this.hash;
  }

  protected Asn1Object toAsn1()
  {
    return new Asn1OctetString(this.hash);
  }

  @Override
  public HashTreeResult getHashResult()
      throws ParseException
  {
    // All four arguments are the same stored array, not copies, so the leaf's hash serves as every
    // value of its result.
    return new HashTreeResult(hash, hash, hash, hash);
  }

  public int getChildCount()
  {
    return 0;
  }

  public boolean getAllowsChildren()
  {
    return false;
  }

  public boolean isLeaf()
  {
    return true;
  }

  public Enumeration children()
  {
    return HashTreeNode.EMPTY_ENUMERATION;
  }

  public TreeNode getChildAt(int childIndex)
  {
    // A leaf has no children.
    return null;
  }

  /**
   * Returns 0 rather than -1 for any argument, including a node that is not a child.
   */
  public int getIndex(TreeNode node)
  {
    // A leaf has no children.
    return 0;
  }
}
