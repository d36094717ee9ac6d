package welroren.secsignersigg;

import java.text.ParseException;

/**
 * A location path that starts at the root of the context document.
 */
class SequenceTerm extends LocationStep {
  
  private NodeStep step;
  private boolean descendant;
  
  public SequenceTerm(NodeStep step, boolean descendant) {
    this.step = step;
    this.descendant = descendant;
  }
  
  @Override
  public int countSteps() {
    return (null == step ? 1 : step.countSteps() + 1);
  }
  
  @Override
  public NodeSet evaluate(ExpressionContext cont, XmlContext xmlContext) throws ParseException {
    NodeSet result;
    if (null == step) {
      // No step: the root, optionally with all its descendants.
      DocumentRootContext root = cont.getContextNode().getRoot();
      result = new NodeSet();
      result.add(root);
      if (descendant) {
        result.addAll(root.getDescendants());
      }
    } else {
      // The root is the context node for the step.
      cont.setNode(cont.getContextNode().getRoot());
      cont.setPosition(1);
      cont.setSize(1);
      result = step.evaluate(cont, xmlContext);
    }
    return result;
  }
}
