/*
 * Evaluates a left-nested chain of logical ANDs over StepChain operands, converting each operand
 * value to a boolean and combining them into a BooleanValue.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Logical conjunction of its operands.
 */
class ConjunctionTerm extends Expression {
  
  private ConjunctionTerm left;
  private StepChain right;
  
  public ConjunctionTerm(ConjunctionTerm left, StepChain right) {
    this.left  = left;
    this.right = right;
    addSubexpression(left);
    addSubexpression(right);
  }
  
  public ConjunctionTerm(StepChain right) {
    this.left  = null;
    this.right = right;
    addSubexpression(right);
  }
  
  /**
   * Cost is the operand costs plus one per conjunction; three operands of cost 1 each give 5.
   */
  public int cost() {
    int result = right.cost();
    if (null != left) {
      result += left.cost() + 1;
    }
    return result;
  }
  
  public Value evaluate(ExpressionContext cont) throws ParseException {
    if (null == left) {
      // Only one operand.
      return right.evaluate(cont);
    } else {
      // left and right.
      boolean leftBool = left.evaluate(cont).toBoolean().getValue();
      // Both sides are always evaluated; the right operand is not skipped when the left is false.
      boolean rightBool = right.evaluate(cont).toBoolean().getValue();
      boolean result = (leftBool && rightBool);
      return new BooleanValue(result);
    }
  }
}
