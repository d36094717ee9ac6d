/*
 * Holds a PDF number as a BigDecimal, converts it to int or double on request, and writes it as
 * UTF-8 text.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

/**
 * A PDF number backed by a BigDecimal.
 */
class PdfDecimalNumber extends PdfNumber2 {

	/**
	 * Decimal value written as BigDecimal.toPlainString returns it.
	 */
	private BigDecimal value;

	public PdfDecimalNumber(BigDecimal decimal) {
		this.value = decimal;
	}

	@Override
	public int intValue() {
		return value.intValue();
	}

	@Override
	public double doubleValue() {
		return value.doubleValue();
	}

	@Override
	public String toString() {
		return value.toString();
	}

	@Override
	public void write(OutputStream stream) throws IOException {
		// toPlainString avoids exponent notation, so a value that toString shows as 1E+3 is
		// written as 1000.
		stream.write(value.toPlainString().getBytes("UTF-8"));
	}

	@Override
	public Object copy() {
		// BigDecimal is immutable, so the copy shares the value and takes this object's number and
		// generation.
		PdfDecimalNumber copy = new PdfDecimalNumber(value);
		copy.setObjectId(super.objectNumber, this.generationNumber);
		return copy;
	}

}
