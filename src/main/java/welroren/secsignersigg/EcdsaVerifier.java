package welroren.secsignersigg;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;

/**
 * ECDSA verification of a precomputed hash on any curve (Bouncy Castle's ECDSA), for X9.62
 * signatures (DER SEQUENCE of r and s) and plain ones (r and s given).
 */
class EcdsaVerifier extends SignatureVerifier {

    /** EC group order sizes: smaller keys are not suitable from January 1 of the year */
    private static final int[][] LIMITS = { { 160, 2001 }, { 192, 2011 }, { 224, 2016 } };

    /**
     * The domain used for verification comes from this curve, not from the key's own curve.
     */
    private final EcCurve curve;

    public EcdsaVerifier(EcCurve curve) {
        this.curve = curve;
    }

    @Override
    public String getAlgorithmName() {
        return "ECDSA";
    }

    @Override
    protected int[][] getKeySizeLimits() {
        // A key below 192 bits, for example, is not suitable from 2011.
        return LIMITS;
    }

    /** @param rs the X9.62 signature: SEQUENCE { r INTEGER, s INTEGER } */
    public boolean verify(Asn1Sequence rs, byte[] hash, EcPublicKey key) {
        // A signature that is not exactly two INTEGERs is reported as not verifying rather than as
        // an error.
        if (rs.size() != 2 || !(rs.get(0) instanceof DerInteger) || !(rs.get(1) instanceof DerInteger))
            return false;
        return verify(((DerInteger) rs.get(0)).toBigInteger(), ((DerInteger) rs.get(1)).toBigInteger(), hash, key);
    }

    public boolean verify(BigInteger r, BigInteger s, byte[] hash, EcPublicKey key) {
        // A new signer for each call, so verifications never share state.
        ECDSASigner signer = new ECDSASigner();
        signer.init(false, new ECPublicKeyParameters(key.getPoint(), curve.getDomain()));
        // hash is the precomputed digest; Bouncy Castle uses its leftmost bits when it is longer
        // than the group order.
        return signer.verifySignature(hash, r, s);
    }
}
