package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

import org.bouncycastle.math.ec.ECPoint;

/**
 * An elliptic curve public key: a point on a curve.
 */
class EcPublicKey {

    private final EcCurve curve;

    private final ECPoint point;

    /** @param encodedPoint the point as X9.62 octets (04 X Y, or compressed) */
    EcPublicKey(EcCurve curve, byte[] encodedPoint) throws ParseException {
        this.curve = curve;
        try {
            // Normalizing gives affine coordinates, which getX and getY need. An encoding that is
            // invalid or not on the curve throws at run time and becomes a ParseException.
            point = curve.getDomain().getCurve().decodePoint(encodedPoint).normalize();
        } catch (RuntimeException e) {
            throw new ParseException("bad elliptic curve point: " + e.getMessage(), 0);
        }
    }

    public EcCurve getCurve() {
        return curve;
    }

    /** @return the size of the curve's field in bits */
    public int getKeySize() {
        // For a 256-bit prime field this is 256.
        return curve.getDomain().getCurve().getFieldSize();
    }

    public BigInteger getX() {
        return point.getAffineXCoord().toBigInteger();
    }

    public BigInteger getY() {
        return point.getAffineYCoord().toBigInteger();
    }

    ECPoint getPoint() {
        return point;
    }
}
