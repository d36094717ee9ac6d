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
    addOperand(left);
    addOperand(right);
  }
  
  public ChoiceTerm(Term right) {
    this.left  = null;
    this.right = right;
    addOperand(right);
  }
  
  public int countSteps() {
    int result = right.countSteps();
    if (null != left) {
      result += left.countSteps() + 1;
    }
    return result;
  }
  
  public Value evaluate(ExpressionContext cont) throws ParseException {
    if (null == left) {
      // Only one operand.
      return right.evaluate(cont);
    } else {
      NumberValue leftValue = left.evaluate(cont).toNumber();
      NumberValue rightValue = right.evaluate(cont).toNumber();
      return (additive? leftValue.add(rightValue) : leftValue.subtract(rightValue));
    }
  }
}
