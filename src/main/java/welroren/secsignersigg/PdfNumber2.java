/*
 * Base of PDF numbers. parse checks the text by hand and returns null instead of throwing when it
 * is not a plain number.
 */
package welroren.secsignersigg;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;

abstract class PdfNumber2 extends PdfObject2 {

  public abstract int intValue();
  
  public abstract double doubleValue();
  
  public PdfNumber2() {
    super();
  }
  
  public static PdfNumber2 parse(String number) throws ParseException {
    if (number.length() < 1) {
      return null;
    }
 
    boolean decimalBasedNumbers = false; // true if the number contains a decimal point
    int decimalIndex = number.indexOf('.');
    
    if (number.indexOf('.') >= 0) {
      decimalBasedNumbers = true;
      
      // A second point anywhere after the first rejects the text, e.g. "1.2.3" gives null.
      if (number.length() > number.indexOf('.') + 1 && number.indexOf('.', number.indexOf('.') + 1) > 0) {
       return null;
      } 
    }
    char firstCharacter = number.charAt(0);
    
    // A sign is allowed only as the first character; "1-2" fails in the loop below.
    if (!(Character.isDigit(firstCharacter) || firstCharacter == '+' || firstCharacter == '-' || firstCharacter == '.')) {
        return null;
      }
    for (int i = 1; i < number.length(); i++) {
      // Only the one decimal point is skipped, so "-.5" passes: '-' comes first, '.' at index 1 is
      // skipped, and '5' is a digit.
      if (decimalBasedNumbers && i == decimalIndex) {
        continue;
      }
      if (!Character.isDigit(number.charAt(i))) {
        return null;
      }
    }

    if (decimalBasedNumbers) {
      // Text with a point becomes a PdfDecimalNumber (e.g. "-.5"); without one it becomes a PdfNumber
      // (e.g. "+42").
      return new PdfDecimalNumber(new BigDecimal(number));
    } else {
      return new PdfNumber(new BigInteger(number));
    }
  }
  
}
