/*
 * Evaluates a left-nested chain of additions and subtractions: each node holds the chain so far
 * and one more Term, so a - b + c becomes ((a - b) + c).
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Adds or subtracts the numeric values of its operands.
 */
class ChoiceTerm extends Expression {
  
  private ChoiceTerm left;
  
  private Term right;
  
  private boolean additive;
  
  public ChoiceTerm(ChoiceTerm left, Term right, boolean additive) {
    this.left  = left;
    this.right = right;
    this.additive = additive;
    addSubexpression(left);
    addSubexpression(right);
  }
  
  public ChoiceTerm(Term right) {
    this.left  = null;
    this.right = right;
    addSubexpression(right);
  }
  
  /**
   * Cost is the operands' costs plus one per operator; e.g. a two-operand node with costs 2 and 3
   * gives 6.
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
      // The left operand is evaluated before the right.
      NumberValue leftValue = left.evaluate(cont).toNumber();
      NumberValue rightValue = right.evaluate(cont).toNumber();
      return (additive? leftValue.add(rightValue) : leftValue.subtract(rightValue));
    }
  }
}
