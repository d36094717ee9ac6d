/*
 * Holds the fields shared by parsed certificates (issuer, serial number, validity window,
 * signature bytes and algorithm, digest, RSA-PSS parameters) and the logic built on them.
 * Subclasses supply hashTbs, getAttributesByOid and toSequence. Signature checks hash the
 * to-be-signed part through hashTbs and test signatureValue against the issuer's key. Encoding and
 * length queries rebuild the ASN.1 sequence through toSequence on every call. Ordering and
 * equality go by serial number, then issuer.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

abstract class AbstractCertificate
        extends Asn1Object
        implements Comparable, Asn1Printable {

    protected BigInteger version;

    protected X500Name issuer;

    protected BigInteger serialNumber;

    protected AsnTime notBefore;

    protected AsnTime notAfter;

    /**
     * Validation time and path index are only stored and returned here, through their setters and
     * getters.
     */
    private Date validationTime;

    private Integer pathIndex;

    protected byte[] signatureValue;

    protected ObjectId signatureAlgorithm;

    protected DigestEngine digest;

    protected boolean hasUniqueId;

    protected RsaPssParams pssParams;

    public AbstractCertificate() {
    }

    public X500Name getIssuer() {
        return this.issuer;
    }

    public BigInteger getSerialNumber() {
        return this.serialNumber;
    }

    public Date getNotAfter() {
        return notAfter.getTime();
    }

    public Date getNotBefore() {
        return notBefore.getTime();
    }

    public Date getValidationTime() {
        return this.validationTime;
    }

    public void setValidationTime(Date validationTime) {
        this.validationTime = validationTime;
    }

    public Integer getPathIndex() {
        return this.pathIndex;
    }

    public void setPathIndex(Integer pathIndex) {
        this.pathIndex = pathIndex;
    }

    public abstract byte[] hashTbs()
            throws IOException;

    public abstract Extension[] getAttributesByOid(ObjectId oid);

    public boolean isCa() {
        // Only the first basic-constraints extension is read. A null or empty result gives false,
        // and a first element that is not a BasicConstraints makes the cast throw
        // ClassCastException.
        Extension[] basicConstraints =
                getAttributesByOid(new ObjectId(ObjectId.BASIC_CONSTRAINTS));

        return (null == basicConstraints) ? false :
                basicConstraints.length > 0 && ((BasicConstraints) basicConstraints[0]).isCa();
    }

    /**
     * Verifies the signature with the issuer's public key: ECDSA with an EC key, else RSA.
     */
    public boolean verifySignature(Certificate issuer) throws IOException {
        EcPublicKey ecKey = issuer.getEcKey();
        // An issuer without an EC key is treated as RSA, using its exponent and modulus.
        if (null == ecKey)
            return verifySignature(issuer.getPublicExponent(), issuer.getModulus());
        try {
            // The ECDSA signature value is itself DER-encoded, so it is parsed into a sequence
            // first. A ParseException is rethrown as IOException so callers handle one exception
            // type.
            return new EcdsaVerifier(ecKey.getCurve()).verify((Asn1Sequence) Asn1Parser.parse(signatureValue),
                    hashTbs(), ecKey);
        } catch (java.text.ParseException e) {
            throw new IOException("bad ECDSA signature: " + e.getMessage());
        }
    }

    public boolean verifySignature(byte[] exponent, byte[] modulus)
            throws IOException {
        byte[] certHash = hashTbs();

        // Signum 1 reads the bytes as unsigned, so a leading 0x80 byte gives 128 rather than -128.
        BigInteger pubExp = new BigInteger(1, exponent);
        BigInteger pubMod = new BigInteger(1, modulus);

        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(pubMod, pubExp);

        // The salt length passed to the verifier stays 0 unless RSA-PSS parameters were set.
        int sLen = 0;

        if (pssParams != null) {
            sLen = pssParams.getSaltLength();

            Log.info("Validating a RSA PSS certificate signature with "
                             + "hash alg=" + digest.getAlgorithmName()
                             + " and salt length=" + sLen + ".");
        }

        boolean verified = RsaSignatureVerifier.verify(signatureValue,
                                           certHash,
                                           sLen,
                                           digest.getAlgorithmIdentifier(),
                                           publicKeySpec);

        // A failed check is logged in hex at level 40 and reported as false, not thrown.
        if (!verified) {
            Log.log("Cert verify failed. Sig="+Hex.encode(signatureValue)
                            +", certHash="+Hex.encode(certHash)
                            +", pub exp="+Hex.encode(exponent)
                            +", mod="+Hex.encode(modulus), 40 );
        }

        return verified;
    }


    protected abstract Asn1Sequence toSequence()
            throws IOException;

    /**
     * IOException is turned into an unchecked IllegalArgumentException, with a short tag that
     * differs among the three encoding methods.
     */
    public byte[] getEncoded() {

        try {
            return toSequence().getEncoded();
        }
        catch ( IOException e ) {
            Log.exception(e);
            throw new IllegalArgumentException("cert.genc " + e.getMessage());
        }
    }

    public long getBodyLength() {

        try {
            return toSequence().getBodyLength();
        }
        catch ( IOException e ) {
            Log.exception(e);
            throw new IllegalArgumentException("cert.gvdl " + e.getMessage());
        }
    }

    public long getTotalLength() {

        try {
            return toSequence().getTotalLength();
        }
        catch ( IOException e ) {
            Log.exception(e);
            throw new IllegalArgumentException("cert.gdl "+e.getMessage());
        }
    }

    /**
     * The cast throws ClassCastException for non-certificates, and a null argument fails with
     * NullPointerException when its serial number is read.
     */
    public int compareTo( Object that ) {
        AbstractCertificate that2 = (AbstractCertificate) that;

        int ascending = this.serialNumber.compareTo(that2.serialNumber);

        if ( 0 != ascending )
            return ascending;
        return this.issuer.compareTo(that2.issuer);
    }


    /**
     * Equality matches the ordering, so two certificates are equal exactly when both serial and
     * issuer compare as equal.
     */
    public boolean equals( Object that ) {
        return (0 == compareTo(that) );
    }

    /**
     * Equal certificates share a serial number, so this agrees with equals. Only the low 32 bits
     * count, so serials 1 and 2^32+1 collide.
     */
    public int hashCode() {
        return this.serialNumber.intValue();
    }
}
