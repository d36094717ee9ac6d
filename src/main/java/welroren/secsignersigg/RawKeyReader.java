package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Reads the privateKey octets of a plain PKCS #8 PrivateKeyInfo holding an RSA key
 * (RSAPrivateKey ::= SEQUENCE { version, modulus, publicExponent, privateExponent, ... }).
 */
class RawKeyReader {

    private final BigInteger modulus;

    private final BigInteger publicExponent;

    private final BigInteger privateExponent;

    private final byte[] encoded;

    public RawKeyReader(ByteArrayInputStream in) throws IOException, ParseException {
        // The whole stream is read first, so getPart4 returns exactly the bytes that were parsed.
        encoded = in.readAllBytes();
        try {
            Asn1Sequence key = (Asn1Sequence) Asn1Parser.parse(encoded);
            // Element 0, the version, is skipped. Elements 1 to 3 follow the RSAPrivateKey order
            // of modulus, public exponent and private exponent.
            modulus = ((DerInteger) key.get(1)).toBigInteger();
            publicExponent = ((DerInteger) key.get(2)).toBigInteger();
            privateExponent = ((DerInteger) key.get(3)).toBigInteger();
        } catch (ClassCastException | ArrayIndexOutOfBoundsException e) {
            throw new ParseException("no RSA private key: " + e, 0);
        }
    }

    /** @return the modulus */
    public BigInteger getPart1() {
        return modulus;
    }

    /** @return the public exponent */
    public BigInteger getPart2() {
        return publicExponent;
    }

    /** @return the private exponent */
    public BigInteger getPart3() {
        return privateExponent;
    }

    /** @return the whole RSAPrivateKey encoding */
    public byte[] getPart4() {
        return encoded;
    }
}
