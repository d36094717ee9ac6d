package welroren.secsignersigg;

import java.math.BigInteger;
import java.security.spec.RSAPublicKeySpec;

/**
 * RSA signature verification of a precomputed hash: PKCS #1 v1.5 (EMSA-PKCS1-v1_5) or, with a
 * salt length, RSASSA-PSS with MGF1 over the same hash (RFC 8017).
 */
class RsaSignatureVerifier extends SignatureVerifier {

    /** RSA modulus sizes: smaller keys are not suitable from January 1 of the year */
    private static final int[][] LIMITS = { { 1024, 2000 }, { 1280, 2008 }, { 1536, 2009 }, { 1728, 2010 },
        { 1976, 2011 } };

    public RsaSignatureVerifier() {
    }

    @Override
    public String getAlgorithmName() {
        return "RSA";
    }

    @Override
    protected int[][] getKeySizeLimits() {
        return LIMITS;
    }

    /**
     * @param sig the signature value
     * @param hash the hash of the signed data
     * @param saltLen 0 for PKCS #1 v1.5, else the PSS salt length
     * @param hashOid the hash algorithm
     * @return whether sig is a valid signature of hash under key
     */
    public static boolean verify(byte[] sig, byte[] hash, int saltLen, ObjectId hashOid, RSAPublicKeySpec key) {
        BigInteger n = key.getModulus();
        BigInteger s = new BigInteger(1, sig);
        // A signature representative not below the modulus is out of range for RSAVP1, so it is
        // rejected before exponentiation.
        if (s.compareTo(n) >= 0)
            return false;
        BigInteger m = s.modPow(key.getPublicExponent(), n);
        try {
            DigestEngine engine = HashFactory.createByOid(hashOid);
            // A hash of the wrong length for hashOid is rejected before any encoding is compared.
            if (hash.length != engine.getDigestLength())
                return false;
            if (saltLen == 0) {
                // k is the modulus length in bytes, e.g. 256 for a 2048-bit modulus.
                int k = (n.bitLength() + 7) / 8;
                byte[] expected = CryptoUtil.padPkcs1(CryptoUtil.encodeDigest(hash, engine), k, (byte) 1);
                return ByteUtil.areEqual(expected, ByteUtil.toFixedLength(m.toByteArray(), k));
            }
            // emBits is one less than the modulus bit length: a 2048-bit key gives emBits 2047 and
            // emLen 256.
            return verifyPss(m, n.bitLength() - 1, hash, saltLen, engine);
        } catch (Exception e) {
            Log.debug("RSA verification failed: " + e);
            return false;
        }
    }

    /** EMSA-PSS-VERIFY (RFC 8017 9.1.2). */
    private static boolean verifyPss(BigInteger m, int emBits, byte[] mHash, int sLen, DigestEngine h)
            throws Exception {
        int hLen = mHash.length;
        int emLen = (emBits + 7) / 8;
        // Example: SHA-256 (hLen 32) with salt length 32 needs emLen of at least 66 bytes.
        if (m.bitLength() > emBits || emLen < hLen + sLen + 2)
            return false;
        byte[] em = ByteUtil.toFixedLength(m.toByteArray(), emLen);
        // 0xbc is the fixed trailer byte of an EMSA-PSS encoding.
        if (em[emLen - 1] != (byte) 0xbc)
            return false;
        // em is maskedDB || H || 0xbc; db takes the first emLen - hLen - 1 bytes and hh the next
        // hLen.
        byte[] db = new byte[emLen - hLen - 1];
        byte[] hh = new byte[hLen];
        System.arraycopy(em, 0, db, 0, db.length);
        System.arraycopy(em, db.length, hh, 0, hLen);
        byte[] mask = mgf1(hh, db.length, h);
        for (int i = 0; i < db.length; i++)
            db[i] ^= mask[i];
        // Clears the 8 * emLen - emBits leftmost unused bits; for emBits 2047 and emLen 256 that
        // is the top bit.
        db[0] &= (byte) (0xff >>> (8 * emLen - emBits));
        // The unmasked DB must be psLen zero bytes, one 0x01 byte, then the salt.
        int psLen = emLen - hLen - sLen - 2;
        for (int i = 0; i < psLen; i++)
            if (db[i] != 0)
                return false;
        if (db[psLen] != 1)
            return false;
        h.reset();
        // M' is 8 zero bytes || mHash || salt; its hash must equal hh.
        h.update(new byte[8]);
        h.update(mHash);
        h.updateRange(db, db.length - sLen, sLen);
        return ByteUtil.areEqual(hh, h.digest());
    }

    private static byte[] mgf1(byte[] seed, int len, DigestEngine h) {
        byte[] out = new byte[len];
        // Each round hashes seed || counter; the last block is cut to the bytes still needed.
        for (int counter = 0, pos = 0; pos < len; counter++) {
            h.reset();
            h.update(seed);
            h.update(ByteUtil.toBytes(counter));
            byte[] t = h.digest();
            System.arraycopy(t, 0, out, pos, Math.min(t.length, len - pos));
            pos += t.length;
        }
        return out;
    }
}
