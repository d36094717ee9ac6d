package welroren.secsignersigg;

/**
 * A canonicalization transform. The nodes pass unchanged; the canonical form is
 * written when the reference is hashed, as inclusive Canonical XML (withComments,
 * output mode 2) or as exclusive Canonical XML (mode 3). The parser keeps no comments.
 */
class CanonicalizationTransform extends DsigTransform {

  private boolean withComments;



  public CanonicalizationTransform (boolean withComments, String prefix)  {
    super (prefix);
    this.withComments = withComments;
  }



  public boolean isWithComments()  {
    return withComments;
  }



  @Override
  public String getName()  {
    // The flag also picks the algorithm: true gives C14N, false gives EXC_C14N.
    return withComments ? C14N : EXC_C14N;
  }



  @Override
  public int getType()  {
    return 2;
  }



  @Override
  protected Element buildElement()  {
    return newTransformElement();
  }



  @Override
  public NodeSet transform (DocumentRootContext root, NodeSet nodes, VariableContext context)  {
    // Nodes pass unchanged, because the canonical form is produced only when the reference is
    // hashed.
    return nodes;
  }
}
