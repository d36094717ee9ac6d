/*
 * Parses PBES2 parameters into the PBKDF2 salt, iteration count, optional key length and optional
 * PRF, plus the encryption scheme identifier; any other key derivation function is rejected.
 * Elements of the wrong ASN.1 type or a sequence that is too short raise ClassCastException or
 * ArrayIndexOutOfBoundsException, which getInstance turns into a ParseException.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 * PBES2-params (RFC 8018): SEQUENCE { keyDerivationFunc AlgorithmIdentifier (PBKDF2 with
 * PBKDF2-params { salt, iterationCount, keyLength OPTIONAL, prf DEFAULT hmacWithSHA1 }),
 * encryptionScheme AlgorithmIdentifier }.
 */
class PbeParams {

    /** id-PBKDF2 1.2.840.113549.1.5.12 */
    private static final byte[] PBKDF2 = { 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 5, 12 };

    private byte[] salt;

    private int iterations;

    /**
     * Stays -1 when the parameters carry no keyLength.
     */
    private int keyLength = -1;

    /**
     * Stays null when no prf is given, which is the hmacWithSHA1 default.
     */
    private ObjectId prf;

    private AlgorithmIdentifier encryptionScheme;

    private PbeParams() {
    }

    /** @param params the parameters of a PBES2 algorithm identifier */
    public static PbeParams getInstance(Asn1Object params) throws ParseException, IOException {
        try {
            Asn1Sequence seq = (Asn1Sequence) params;
            AlgorithmIdentifier kdf = new AlgorithmIdentifier((Asn1Sequence) seq.get(0));
            if (!kdf.getAlgorithm().matches(PBKDF2))
                throw new ParseException("PBES2 key derivation " + kdf.getAlgorithm() + " not supported", 0);
            PbeParams p = new PbeParams();
            Asn1Sequence kdfParams = (Asn1Sequence) kdf.getParameters();
            p.salt = ((Asn1OctetString) kdfParams.get(0)).getOctets();
            p.iterations = ((DerInteger) kdfParams.get(1)).toBigInteger().intValue();
            // After salt and count the optional fields are told apart by type: an INTEGER is taken
            // as keyLength, anything else as the prf AlgorithmIdentifier.
            for (int i = 2; i < kdfParams.size(); i++) {
                if (kdfParams.get(i) instanceof DerInteger)
                    p.keyLength = ((DerInteger) kdfParams.get(i)).toBigInteger().intValue();
                else
                    p.prf = new AlgorithmIdentifier((Asn1Sequence) kdfParams.get(i)).getAlgorithm();
            }
            p.encryptionScheme = new AlgorithmIdentifier((Asn1Sequence) seq.get(1));
            return p;
        } catch (ClassCastException | ArrayIndexOutOfBoundsException e) {
            throw new ParseException("bad PBES2 parameters: " + e, 0);
        }
    }
}
