/*
 * Holds a TIFF rational as an unreduced numerator and denominator; toString divides nothing and
 * prints the pair, e.g. 3 and 4 give "3/4".
 */
package welroren.secsignersigg;

/**
 * A TIFF RATIONAL value: numerator and denominator.
 */
class Rational {

    private final int numerator;
    private final int denominator;

    public Rational(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public int getNumerator() {
        return numerator;
    }

    public int getDenominator() {
        return denominator;
    }

    @Override
    public String toString() {
        return numerator + "/" + denominator;
    }
}
