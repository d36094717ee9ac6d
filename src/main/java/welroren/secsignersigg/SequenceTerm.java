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
  public int cost() {
    // Without a step the cost is 1; otherwise it is the step's cost plus one.
    return (null == step ? 1 : step.cost() + 1);
  }
  
  @Override
  public NodeSet evaluate(ExpressionContext cont, VariableContext xmlContext) throws ParseException {
    NodeSet result;
    if (null == step) {
      // No step: the root, optionally with all its descendants.
      DocumentRootContext root = cont.contextNode().getRoot();
      result = new NodeSet();
      result.add(root);
      if (descendant) {
        // The root comes first, followed by all of its descendants.
        result.addAll(root.getDescendants());
      }
    } else {
      // The root is the context node for the step; the caller's context stays as it is.
      result = step.evaluate(new ExpressionContext(cont.contextNode().getRoot(), 1, 1, cont.currentNode(), cont.variables()), xmlContext);
    }
    return result;
  }
}
