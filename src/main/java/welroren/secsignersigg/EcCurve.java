package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;

/**
 * Elliptic curve domain parameters, named by an OID or given explicitly (X9.62 ECParameters).
 * The curve tables and arithmetic are Bouncy Castle's.
 */
class EcCurve {

    /** content octets of the curve OID; null for explicit parameters */
    private final byte[] oid;

    private final ECDomainParameters domain;

    /** @param dotted the curve OID, e.g. 1.2.840.10045.3.1.7 */
    protected EcCurve(String dotted) throws ParseException {
        // The Bouncy Castle table returns null for an OID it does not know, which becomes a
        // ParseException.
        X9ECParameters p = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(dotted));
        if (p == null)
            throw new ParseException("unknown elliptic curve " + dotted, 0);
        oid = ObjectId.oid(dotted);
        domain = new ECDomainParameters(p);
    }

    private EcCurve(X9ECParameters p) {
        oid = null;
        domain = new ECDomainParameters(p);
    }

    /**
     * @param parameters the parameters of an id-ecPublicKey algorithm identifier: the curve OID or
     * an explicit ECParameters SEQUENCE
     */
    static EcCurve create(Asn1Object parameters) throws ParseException {
        // The five curves with their own classes are checked first; any other OID goes to the
        // Bouncy Castle table.
        if (parameters instanceof ObjectId) {
            String dotted = ((ObjectId) parameters).toDottedString();
            if (dotted.equals(NamedCurve1.OID))
                return new NamedCurve1();
            if (dotted.equals(NamedCurve2.OID))
                return new NamedCurve2();
            if (dotted.equals(NamedCurve3.OID))
                return new NamedCurve3();
            if (dotted.equals(NamedCurve4.OID))
                return new NamedCurve4();
            if (dotted.equals(NamedCurve5.OID))
                return new NamedCurve5();
            // Throws ParseException if Bouncy Castle does not know the OID.
            return new EcCurve(dotted);
        }
        try {
            // Anything that is not an OID is read as explicit ECParameters; such a curve has no
            // OID, so getOidBytes returns null.
            return new EcCurve(X9ECParameters.getInstance(parameters.getEncoded()));
        } catch (IOException | RuntimeException e) {
            throw new ParseException("bad elliptic curve parameters: " + e, 0);
        }
    }

    /** @return the curve OID's content octets, or null for explicit parameters */
    public byte[] getOidBytes() {
        return oid;
    }

    /** @return the order of the base point */
    public BigInteger getOrder() {
        return domain.getN();
    }

    ECDomainParameters getDomain() {
        return domain;
    }
}
