package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

/**
 * An X.509 v1-v3 public key certificate (RFC 5280). The DER octets given are kept and are what
 * getEncoded returns; the signed part is hashed as read.
 */
class Certificate extends AbstractCertificate {

    /** id-ecPublicKey 1.2.840.10045.2.1 */
    private static final byte[] EC_PUBLIC_KEY = { 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 2, 1 };

    /** nameConstraints 2.5.29.30 */
    private static final byte[] NAME_CONSTRAINTS = { 0x55, 0x1d, 0x1e };

    /** qcStatements 1.3.6.1.5.5.7.1.3 and the ETSI statement QcCompliance 0.4.0.1862.1.1 */
    private static final byte[] QC_STATEMENTS = { 0x2b, 6, 1, 5, 5, 7, 1, 3 };
    private static final byte[] QC_COMPLIANCE = { 4, 0, (byte) 0x8e, 0x46, 1, 1 };

    /** admission 1.3.36.8.3.3 (Common PKI) */
    private static final byte[] ADMISSION = { 0x2b, 0x24, 8, 3, 3 };

    /** the subject attribute pseudonym 2.5.4.65 */
    private static final byte[] PSEUDONYM = { 0x55, 4, 0x41 };

    private final byte[] der;

    private final Asn1Sequence certificate;

    private X500Name subject;

    private Asn1Sequence subjectSequence;

    /** the extensions in the order of the certificate */
    private final Vector extensions = new Vector();

    private byte[] modulus;

    private byte[] publicExponent;

    private EcPublicKey ecKey;

    /** the bits of subjectPublicKey */
    private byte[] publicKeyBytes;

    private Integer certClass;

    private Date triggerTime;

    private Integer trustExtClass;

    /** @param der the DER encoding of the certificate */
    public Certificate(byte[] der) throws IOException, ParseException {
        this.der = der;
        Asn1Object obj = Asn1Parser.parse(der);
        if (!(obj instanceof Asn1Sequence))
            throw new ParseException("Certificate is no SEQUENCE: " + obj.getClass().getName(), 0);
        certificate = (Asn1Sequence) obj;
        // Any malformed structure surfaces as ParseException, so callers catch a single type.
        try {
            parse();
        } catch (ClassCastException | ArrayIndexOutOfBoundsException e) {
            throw new ParseException("Bad certificate structure: " + e, 0);
        }
    }

    private void parse() throws IOException, ParseException {
        Asn1Sequence tbs = (Asn1Sequence) certificate.get(0);
        int i = 0;
        // If the explicit [0] version is missing, the certificate is v1 (value 0) and every later
        // index shifts by one.
        version = BigInteger.ZERO;
        if (tbs.get(0) instanceof TaggedObject) {
            version = ((DerInteger) ((TaggedObject) tbs.get(0)).getExplicit()).toBigInteger();
            i++;
        }
        serialNumber = ((DerInteger) tbs.get(i++)).toBigInteger();
        // The algorithm is taken from the outer signatureAlgorithm; the copy inside the TBS is
        // only skipped by the next increment.
        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier((Asn1Sequence) certificate.get(1));
        signatureAlgorithm = sigAlg.getAlgorithm();
        i++;
        issuer = new X500Name((Asn1Sequence) tbs.get(i++));
        Asn1Sequence validity = (Asn1Sequence) tbs.get(i++);
        notBefore = (AsnTime) validity.get(0);
        notAfter = (AsnTime) validity.get(1);
        subjectSequence = (Asn1Sequence) tbs.get(i++);
        subject = new X500Name(subjectSequence);
        parsePublicKey((Asn1Sequence) tbs.get(i++));
        // After subjectPublicKeyInfo only tagged fields follow: [3] holds the extensions, and
        // anything else (the [1] or [2] unique IDs) sets hasUniqueId.
        for (; i < tbs.size(); i++) {
            TaggedObject t = (TaggedObject) tbs.get(i);
            if (t.getTagNo() == 3) {
                Asn1Sequence exts = (Asn1Sequence) t.getExplicit();
                for (int j = 0; j < exts.size(); j++)
                    extensions.addElement(Extension.create((Asn1Sequence) exts.get(j)));
            } else {
                hasUniqueId = true;
            }
        }
        signatureValue = ((Asn1BitString) certificate.get(2)).getBytes();
        // The digest is null for an algorithm not known here; hashTbs then throws.
        digest = digestFor(sigAlg);
    }

    private void parsePublicKey(Asn1Sequence spki) throws IOException, ParseException {
        AlgorithmIdentifier alg = new AlgorithmIdentifier((Asn1Sequence) spki.get(0));
        byte[] key = ((Asn1BitString) spki.get(1)).getBytes();
        publicKeyBytes = key;
        // RSASSA-PSS keys carry the same RSAPublicKey structure, so they are read the same way.
        if (alg.getAlgorithm().matches(ObjectId.RSA_ENCRYPTION) || alg.getAlgorithm().matches(ObjectId.RSASSA_PSS)) {
            Asn1Sequence rsa = (Asn1Sequence) Asn1Parser.parse(key);
            modulus = ((DerInteger) rsa.get(0)).toBigInteger().toByteArray();
            publicExponent = ((DerInteger) rsa.get(1)).toBigInteger().toByteArray();
            // toByteArray adds a sign byte when the top bit is set: 00 C3 .. becomes C3 ..
            modulus = ByteUtil.stripLeadingZeros(modulus);
            publicExponent = ByteUtil.stripLeadingZeros(publicExponent);
        } else if (alg.getAlgorithm().matches(EC_PUBLIC_KEY)) {
            try {
                ecKey = new EcPublicKey(EcCurve.create(alg.getParameters()), key);
            } catch (ParseException e) {
                // a curve that is not known leaves the certificate readable, without a usable key
                Log.info("EC key of certificate " + serialNumber + " not usable: " + e.getMessage());
            }
        }
    }

    /** @return the hash of the certificate's signature algorithm, or null if it is not known */
    private DigestEngine digestFor(AlgorithmIdentifier sigAlg) throws ParseException {
        ObjectId alg = sigAlg.getAlgorithm();
        if (alg.matches(ObjectId.RSASSA_PSS)) {
            // SHA-1 is passed as the default hash, used when the parameters name none.
            pssParams = new RsaPssParams((Asn1Sequence) sigAlg.getParameters(), new ObjectId(ObjectId.SHA1));
            return HashFactory.createByOid(pssParams.getHashAlgorithm());
        }
        // The order is fixed by the ecdsa table: index i of both arrays names the same hash.
        // Engines from index 5 on match only by their own signature identifiers.
        DigestEngine[] engines = { new Sha1Digest(), new CertDecoder(), new DigestSha384(), new DigestSha512(),
            new DigestSha224(), new DigestMd5(), new DigestRipemd160(), new DigestMd2() };
        // ECDSA with the hash of the engine at the same index
        byte[][] ecdsa = { ObjectId.ECDSA_X962_1, ObjectId.ECDSA_X962_3, ObjectId.ECDSA_X962_4,
            ObjectId.ECDSA_X962_5, ObjectId.ECDSA_X962_2 };
        for (int i = 0; i < engines.length; i++) {
            if (alg.equals(engines[i].getSignatureIdentifier()) || alg.equals(engines[i].getSignatureIdentifierAlt())
                    || (i < ecdsa.length && alg.matches(ecdsa[i])))
                return engines[i];
        }
        if (alg.matches(ObjectId.MD5_SIGNATURE_ALT))
            return new DigestMd5();
        return null;
    }

    @Override
    public byte[] hashTbs() throws IOException {
        if (null == digest)
            throw new IOException("Signature algorithm " + signatureAlgorithm.toDottedString() + " not supported");
        // the outer SEQUENCE header, then the TBSCertificate as read
        int start = der[1] < 0 ? 2 + (der[1] & 0x7f) : 2;
        // start skips the outer header: 2 bytes in short form, or 2 plus the number of length
        // bytes (der[1] = 0x82 gives start 4). The TBS header follows. For example, 30 82 03 1A
        // gives header 4 and len 794, so 798 bytes are hashed.
        int len = der[start + 1] & 0xff;
        int header = 2;
        if (len >= 0x80) {
            header += len & 0x7f;
            len = 0;
            for (int i = start + 2; i < start + header; i++)
                len = (len << 8) | (der[i] & 0xff);
        }
        // A new instance keeps the stored digest untouched between calls.
        DigestEngine engine = digest.newInstance();
        // The TBS bytes are hashed exactly as received, not re-encoded.
        engine.updateRange(der, start, header + len);
        return engine.digest();
    }

    @Override
    public Extension[] getAttributesByOid(ObjectId oid) {
        Vector found = new Vector();
        for (int i = 0; i < extensions.size(); i++)
            if (((Extension) extensions.elementAt(i)).getOid().equals(oid))
                found.addElement(extensions.elementAt(i));
        // The result is null rather than an empty array when nothing matches.
        return found.isEmpty() ? null : (Extension[]) found.toArray(new Extension[found.size()]);
    }

    @Override
    protected Asn1Sequence toSequence() {
        return certificate;
    }

    @Override
    public byte[] getEncoded() {
        return der;
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        out.write(der);
    }

    @Override
    public long getTotalLength() {
        return der.length;
    }

    @Override
    public long getBodyLength() {
        // The body length is the total length minus the outer tag and length bytes.
        return der.length - (der[1] < 0 ? 2 + (der[1] & 0x7f) : 2);
    }

    public X500Name getSubject() {
        return subject;
    }

    /** @return the RSA modulus (unsigned, no leading zero), or null if the key is no RSA key */
    public byte[] getModulus() {
        return modulus;
    }

    /** @return the RSA public exponent, or null if the key is no RSA key */
    public byte[] getPublicExponent() {
        return publicExponent;
    }

    /** @return the length of the RSA modulus in bytes, 0 if the key is no RSA key */
    public int getModulusLength() {
        return null == modulus ? 0 : modulus.length;
    }

    /** @return the EC public key, or null if the key is no (usable) EC key */
    public EcPublicKey getEcKey() {
        return ecKey;
    }

    /** @return the RSASSA-PSS parameters of the certificate's signature, or null */
    public RsaPssParams getPssParams() {
        return pssParams;
    }

    /** @return the subject key identifier, or null */
    public byte[] getSubjectKeyId() {
        Extension[] ski = getAttributesByOid(new ObjectId(ObjectId.SUBJECT_KEY_ID));
        // Only the first subjectKeyIdentifier extension is read.
        return null == ski ? null : ((ExtensionValue) ski[0]).getValue();
    }

    /** @return subject and serial number, for messages */
    public String getDescription() {
        return subject.getNameString() + ", SN=0x" + serialNumber.toString(16);
    }

    /** @return whether the certificate is issued to a pseudonym (subject attribute pseudonym) */
    public boolean isFlagged() {
        for (int i = 0; i < subjectSequence.size(); i++) {
            Asn1Sequence rdn = (Asn1Sequence) subjectSequence.get(i);
            for (int j = 0; j < rdn.size(); j++)
                if (((ObjectId) ((Asn1Sequence) rdn.get(j)).get(0)).matches(PSEUDONYM))
                    return true;
        }
        return false;
    }

    /** @return whether the certificate is from a test CA of medisign (the issuer's name says both) */
    public boolean isMedisignTest() {
        // The match is a case-insensitive substring test on the issuer name, and both words must
        // occur.
        String issuer = getIssuer().getNameString().toLowerCase();
        return issuer.contains("medisign") && issuer.contains("test");
    }

    /** @return whether a QC statement declares the certificate qualified (ETSI QcCompliance) */
    public boolean isQualified() {
        Extension[] qc = getAttributesByOid(new ObjectId(QC_STATEMENTS));
        if (null == qc)
            return false;
        // Only the first qcStatements extension is read. Each statement is a SEQUENCE whose first
        // element is its id.
        Asn1Sequence statements = (Asn1Sequence) qc[0].extnValue;
        for (int i = 0; i < statements.size(); i++)
            if (((ObjectId) ((Asn1Sequence) statements.get(i)).get(0)).matches(QC_COMPLIANCE))
                return true;
        return false;
    }

    /**
     * @return the profession items of the admission extension (AdmissionSyntax of Common PKI),
     *         separated by ", ", or null if there are none
     */
    public String getProfessionInfo() throws ParseException {
        Extension[] adm = getAttributesByOid(new ObjectId(ADMISSION));
        if (null == adm)
            return null;
        StringBuffer sb = new StringBuffer();
        try {
            // the last element of each level is the list: contentsOfAdmissions, professionInfos
            Asn1Sequence syntax = (Asn1Sequence) adm[0].extnValue;
            Asn1Sequence contents = (Asn1Sequence) syntax.get(syntax.size() - 1);
            for (int i = 0; i < contents.size(); i++) {
                Asn1Sequence admissions = (Asn1Sequence) contents.get(i);
                Asn1Sequence infos = (Asn1Sequence) admissions.get(admissions.size() - 1);
                for (int j = 0; j < infos.size(); j++) {
                    Asn1Sequence info = (Asn1Sequence) infos.get(j);
                    // professionItems follows the optional [0] namingAuthority
                    Asn1Sequence items = (Asn1Sequence) info.get(info.get(0) instanceof Asn1Sequence ? 0 : 1);
                    for (int k = 0; k < items.size(); k++)
                        sb.append(sb.length() > 0 ? ", " : "").append(new String(items.get(k).getBodyBytes(), "UTF-8"));
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new ParseException("Bad admission extension: " + e, 0);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /** @return whether the certificate has expired or expires within 30 days */
    public boolean hasExpiryWarning() {
        // The long arithmetic matters: 30 days is 2,592,000,000 ms, more than an int holds. An
        // expired certificate gives a negative difference and also returns true.
        return getNotAfter().getTime() - System.currentTimeMillis() < 30L * 24 * 3600 * 1000;
    }

    /** @return the bits of the subjectPublicKey BIT STRING (hashed for the OCSP issuerKeyHash) */
    public byte[] getPublicKeyBytes() {
        return publicKeyBytes;
    }

    /**
     * @return the revocation date the trust store records for this certificate: null, as the trust
     *         store (CertStore) reads no revocation of its certificates
     */
    public Date getRevocationDate() {
        return null;
    }

    /** @return the revocation reason the trust store records: -1, none */
    public int getRevocationReason() {
        return -1;
    }

    /** @return the nameConstraints extension, or null */
    public Object getNameConstraints() {
        Extension[] nc = getAttributesByOid(new ObjectId(NAME_CONSTRAINTS));
        // Only the first nameConstraints extension is returned.
        return null == nc ? null : nc[0];
    }

    public void setCertClass(Integer certClass) {
        this.certClass = certClass;
    }

    public void setTriggerTime(Date triggerTime) {
        this.triggerTime = triggerTime;
    }

    public void setTrustExtClass(Integer trustExtClass) {
        this.trustExtClass = trustExtClass;
    }

    @Override
    public String format(String indent, boolean firstLine) {
        String in = indent + "    ";
        return (firstLine ? indent : "") + "{\n" + in + "subject = " + subject.getNameString() + '\n'
            + in + "issuer = " + issuer.getNameString() + '\n' + in + "serialNumber = " + serialNumber + '\n'
            + in + "valid not before = " + getNotBefore() + '\n' + in + "valid not after = " + getNotAfter() + '\n'
            + indent + "}";
    }
}
