package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * A plain RSA private key: modulus, public and private exponent, and its RSAPrivateKey encoding.
 */
class RawKeyInfo extends KeyInfo {

    private final BigInteger modulus;

    private final BigInteger publicExponent;

    private final BigInteger privateExponent;

    /**
     * The encoding is held next to the parsed numbers. The array is stored as given, not copied.
     */
    private final byte[] encoded;

    public RawKeyInfo(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, byte[] encoded) {
        // There is no check here that the numbers agree with encoded.
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        this.privateExponent = privateExponent;
        this.encoded = encoded;
    }
}
