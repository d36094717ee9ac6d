/*
 * Holds one signature read from a PDF signature dictionary, together with the bytes it covers.
 * Questions about the signer, certificate, digest and verification are answered by branching on
 * the subfilter. The two PKCS#7 subfilters delegate to the LiabilityChecker signer data.
 * adbe.x509.rsa_sha1 instead builds its certificate from its own bytes and recovers the digest
 * algorithm from the raw RSA signature. For that subfilter, verify adds the certificate and a
 * newly built signer entry to the signer data before checking index 0.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

class PdfSignature {
    private byte[] contents;
    /**
     * Bytes the signature covers: verify hashes them for adbe.pkcs7.sha1 and passes them to the
     * detached check for adbe.pkcs7.detached.
     */
    private byte[] signedData;
    private LiabilityChecker signerInfo;
    private Date signingDate;
    /**
     * Used only to name the signature in error messages.
     */
    private int signatureNumber;
    /**
     * Raw signature value from the dictionary, read only by the adbe.x509.rsa_sha1 paths, where it
     * must parse as an ASN.1 octet string.
     */
    private byte[] signatureValue;
    /**
     * Certificate bytes used only for adbe.x509.rsa_sha1; the PKCS#7 subfilters take certificates
     * from the signer data instead.
     */
    private byte[] certBytes;
    private String subFilter;
    private PdfDictionary signatureDict;
    private boolean coversWholeFile;

    public PdfSignature(byte[] contents, byte[] signedData, LiabilityChecker signer, byte[] value, byte[] cert,
            int sigNr, Date signingDate, String subFilter, PdfDictionary dict, boolean coversWholeFile)
            throws ParseException {
        this.contents = contents;
        this.signedData = signedData;
        this.certBytes = cert;
        this.signerInfo = signer;
        this.signingDate = signingDate;
        this.signatureNumber = sigNr;
        this.signatureValue = value;
        this.signatureDict = dict;
        this.coversWholeFile = coversWholeFile;
        // A null or empty subfilter falls back to adbe.pkcs7.detached, so getSubFilter never
        // returns null and the equals calls on it in the other methods need no null check.
        if (subFilter != null && !subFilter.equals(""))
            this.subFilter = subFilter;
        else
            this.subFilter = "adbe.pkcs7.detached";
    }

    public byte[] getContents() {
        return contents;
    }

    public byte[] getSignedData() {
        return signedData;
    }

    public LiabilityChecker getSignerInfo() {
        return signerInfo;
    }

    public Date getSigningDate() {
        return signingDate;
    }

    public SignerInfo getSignerInfoAt(int nr) throws ParseException {
        return signerInfo.getSignerInfo(nr);
    }

    public Certificate getSignerCertificate() throws ParseException {
        // For adbe.x509.rsa_sha1 a new Certificate is parsed from certBytes on each call, and an
        // IOException becomes a ParseException; otherwise the first entry of the signer data is
        // returned.
        if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
            try {
                return new Certificate(certBytes);
            } catch (IOException e) {
                throw new ParseException("PDF.getSignersCert: " + e, 0);
            }
        } else {
            return signerInfo.getEntry(0);
        }
    }

    public String getSignerName(int nr) throws ParseException {
        if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
            // The x509 subfilter gives callers null here instead of a name.
            return null;
        } else {
            return signerInfo.getName3(nr);
        }
    }

    public String[] getSignerChain(int nr) {
        if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
            try {
                // Builds the name chain from the lone certificate; any failure is logged and
                // reported as null rather than thrown.
                return LiabilityChecker.collectNames(new Certificate(certBytes), null);
            } catch (Exception e) {
                Log.exception(e);
                return null;
            }
        } else {
            return signerInfo.getNames(nr);
        }
    }

    public Enumeration findCertificates(Certificate certificate, int signerIndex) throws ParseException {
        if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
            // The x509 subfilter reports no matching certificates, as an empty enumeration.
            return new Vector().elements();
        } else {
            return signerInfo.enumerateEntries(certificate, signerIndex);
        }
    }

    public DigestEngine getDigest(int signerNr) throws ParseException {
        try {
            // Both PKCS#7 subfilters take the digest engine from the signer entry at signerNr; the
            // x509 branch ignores signerNr.
            if (getSubFilter().equals("adbe.pkcs7.detached")) {
                SignerInfo sd = getSignerInfoAt(signerNr);
                return sd.getDigestEngine();
            } else if (getSubFilter().equals("adbe.pkcs7.sha1")) {
                SignerInfo sd = getSignerInfoAt(signerNr);
                return sd.getDigestEngine();
            } else if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
                Certificate cert = new Certificate(certBytes);
                Asn1Object obj;
                try {
                    obj = Asn1Parser.parse(signatureValue);
                } catch (Exception e) {
                    throw new ParseException("Signature in signature dictionary with number " + signatureNumber
                            + " using subfilter " + getSubFilter() + " is not DER encoded: " + e.getMessage(), 0);
                }
                if (!(obj instanceof Asn1OctetString))
                    throw new ParseException("DER encoded signature in signature dictionary with number "
                            + signatureNumber + " using subfilter " + getSubFilter()
                            + " is not an octet string but " + obj.getClass().getName(), 0);

                byte[] sig = ((Asn1OctetString) obj).getOctets();
                // apply the certificate's public key to the raw RSA signature to read the digest algorithm
                BigInteger sigInt = new BigInteger(1, sig);
                BigInteger exp = new BigInteger(1, cert.getPublicExponent());
                BigInteger mod = new BigInteger(1, cert.getModulus());

                // modPow computes sig^e mod n, the RSA public operation; toByteArray returns the
                // minimal two's-complement form, so leading zero bytes of the result are not
                // included.
                byte[] res = sigInt.modPow(exp, mod).toByteArray();
                return HashFactory.createByOid(CryptoUtil.decodeDigestInfo(res, true, (ObjectId) null).getAlgorithm());
            } else
                throw new ParseException("Signature in signature dictionary with number " + signatureNumber
                        + " uses unknown subfilter " + getSubFilter() + ".", 0);
        } catch (IOException e) {
            // An IOException from certificate or signer parsing is logged, then rethrown as a
            // ParseException.
            Log.exception(e);
            throw new ParseException("IOException in verify: " + e, 0);
        }
    }

    public String getSubFilter() {
        return subFilter;
    }

    public PdfDictionary getSignatureDictionary() {
        return signatureDict;
    }

    @Override
    public String toString() {
        // Describes the signer data when present, otherwise a fixed label.
        if (signerInfo != null) {
            return signerInfo.toString();
        } else
            return "PDF signature";
    }

    public boolean isCoversWholeFile() {
        return coversWholeFile;
    }

    public boolean verify(Date now, boolean tolerateEndWeeks, Vector accu) throws ParseException,
            ValidationException {
        try {
            if (getSubFilter().equals("adbe.pkcs7.detached")) {
                // Every branch checks signer 0 only; here the covered bytes go to the signer
                // data's own detached check.
                return signerInfo.verifyWithProcessor(0, signedData, null,
                        null, now, tolerateEndWeeks, accu);
            } else if (getSubFilter().equals("adbe.pkcs7.sha1")) {
                // SHA-1 over the covered bytes must equal the message digest stored for signer 0;
                // the non-short-circuit & means verifyAt still runs when the digests differ.
                Sha1Digest md = new Sha1Digest();
                md.update(signedData);
                byte[] digest = md.digest();
                boolean check = ByteUtil.areEqual(digest, signerInfo.getMessageDigest(0));
                return check & signerInfo.verifyAt(0, now, tolerateEndWeeks, false, accu);
            } else if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
                Certificate cert = new Certificate(certBytes);
                // The certificate is added both as a certificate and as an entry of the signer
                // data. A signer entry is then built with the digest engine from getDigest(0),
                // which parses the signature a second time. The raw signature is attached to it
                // before verifyAt checks index 0.
                signerInfo.addCertificate(cert);
                signerInfo.addEntry(cert);
                Asn1Object obj;
                try {
                    obj = Asn1Parser.parse(signatureValue);
                } catch (Exception e) {
                    throw new ParseException("Signature in signature dictionary with number " + signatureNumber
                            + " using subfilter " + getSubFilter() + " is not DER encoded: " + e.getMessage(), 0);
                }
                if (!(obj instanceof Asn1OctetString))
                    throw new ParseException("DER encoded signature in signature dictionary with number "
                            + signatureNumber + " using subfilter " + getSubFilter()
                            + " is not an octet string but " + obj.getClass().getName(), 0);

                byte[] sig = ((Asn1OctetString) obj).getOctets();
                SignerInfo sd = signerInfo.createSignerInfo(null, getDigest(0), false, cert, null, null, null, null);
                signerInfo.attachSignature(sd, sig);
                return signerInfo.verifyAt(0, now, tolerateEndWeeks, false, accu);
            } else
                throw new ParseException("Signature in signature dictionary with number " + signatureNumber
                        + " uses unknown subfilter " + getSubFilter() + ".", 0);
        } catch (IOException e) {
            Log.exception(e);
            throw new ParseException("IOException in verify: " + e, 0);
        }
    }

    /*
     * read the timestamp embedded in signerinfo
     */
    public DateRange getTimestamp() throws ParseException {
        // Always reads the validity of signer 0.
        return signerInfo.getValidity(0);
    }
}
