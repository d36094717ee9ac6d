// STAND-IN, part of the CT-API stand-in (see CtApi): a signature card with the file and key layout
// of an A-Trust card (EF.GDO with IIN D0 40 00 00 16, the application by its AID, signature
// certificate EF C000, authentication certificate EF C200, signature PIN 0x90 and secrecy PIN 0x97,
// signature key 0x92 and authentication key 0x93). At construction it makes its RSA keys, a CA and
// X.509 certificates over both keys issued by that CA; the signature certificate is a qualified one
// (qcStatements with QcCompliance and QcSSCD, keyUsage nonRepudiation). The system properties
// welroren.ctapi.simulator.ocsp (an OCSP URL for the certificates' authorityInfoAccess) and
// welroren.ctapi.simulator.ca (a file to which the CA certificate is written, DER) are read here.
// It answers the ISO 7816-4/-8 commands SELECT, READ BINARY, GET CHALLENGE, VERIFY, CHANGE
// REFERENCE DATA, MSE SET, PSO HASH (the data is the hash value), PSO COMPUTE DIGITAL SIGNATURE
// (algorithm 0x22: RIPEMD-160 DigestInfo, PKCS#1 v1.5) and INTERNAL AUTHENTICATE (PKCS#1 v1.5
// padding of the data as given). The signature PIN holds for one signature, the secrecy PIN until
// the card is reset.
package welroren.smartcard.ctapi;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

public class SimulatedCard {

    private static final byte[] AID = { (byte) 0xD0, 0x40, 0x00, 0x00, 0x16, 0x00, 0x00, 0x01 };
    private static final byte[] ATR = { 0x3B, (byte) 0xBB, 0x18, 0x00, (byte) 0xC0, 0x10, 0x31, (byte) 0xFE,
            0x45, (byte) 0x80, 0x67, 0x04, 0x12, (byte) 0xB0, 0x03, 0x03, 0x00, 0x00, (byte) 0x81, 0x05, 0x3C };
    /** DigestInfo header of a RIPEMD-160 hash (algorithm 0x22) */
    private static final byte[] RIPEMD160_INFO = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x24, 0x03, 0x02, 0x01,
            0x05, 0x00, 0x04, 0x14 };

    private final KeyPair signKey;
    private final KeyPair authKey;
    private final Map files = new HashMap();
    private final Map pins = new HashMap();
    private final Map retries = new HashMap();
    private final SecureRandom random = new SecureRandom();
    private boolean signPinVerified;
    private boolean secrecyPinVerified;
    private byte[] selected;
    /** key and algorithm references set by MSE for the digital signature (B6) and authentication (A4) */
    private int signKeyRef;
    private int signAlgorithm;
    private int authKeyRef;
    private byte[] toBeSigned;

    /**
     * A card with signature PIN "123456" and secrecy PIN "1234".
     */
    public SimulatedCard() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            signKey = g.generateKeyPair();
            authKey = g.generateKeyPair();
            KeyPair ca = g.generateKeyPair();
            X500Name caName = new X500Name("CN=CT-API stand-in CA,O=Simulated card,C=AT");
            X500Name holder = new X500Name("CN=Simulated Card Holder,C=AT");
            ExtensionsGenerator e = new ExtensionsGenerator();
            e.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            e.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            byte[] caCert = certificate(caName, caName, ca.getPublic(), ca.getPrivate(), e);
            e = extensions(KeyUsage.nonRepudiation);
            e.addExtension(Extension.qCStatements, false, new DERSequence(new ASN1Encodable[] {
                    new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance),
                    new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD) }));
            files.put(Integer.valueOf(0xC000), certificate(caName, holder, signKey.getPublic(), ca.getPrivate(), e));
            e = extensions(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
            files.put(Integer.valueOf(0xC200), certificate(caName, holder, authKey.getPublic(), ca.getPrivate(), e));
            String caFile = System.getProperty("welroren.ctapi.simulator.ca");
            if (null != caFile)
                Files.write(Paths.get(caFile), caCert);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
        files.put(Integer.valueOf(0x2F02), new byte[] { 0x5A, 0x0A, (byte) 0xD0, 0x40, 0x00, 0x00, 0x16, 0x01, 0x23, 0x45, 0x67, (byte) 0x89 });
        files.put(Integer.valueOf(0x0010), new byte[0]);
        setPin(0x90, "123456");
        setPin(0x97, "1234");
    }

    /** keyUsage of an end-entity certificate, and the OCSP URL of welroren.ctapi.simulator.ocsp */
    private static ExtensionsGenerator extensions(int keyUsage) throws IOException {
        ExtensionsGenerator e = new ExtensionsGenerator();
        e.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        String ocsp = System.getProperty("welroren.ctapi.simulator.ocsp");
        if (null != ocsp)
            e.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocsp))));
        return e;
    }

    /** @return a DER X.509 v3 certificate signed with SHA-256/RSA, valid from yesterday for two years */
    private byte[] certificate(X500Name issuer, X500Name subject, PublicKey key, PrivateKey issuerKey,
            ExtensionsGenerator extensions) throws GeneralSecurityException, IOException {
        AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        long day = 24L * 3600 * 1000;
        V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
        g.setSerialNumber(new ASN1Integer(new BigInteger(63, random)));
        g.setSignature(alg);
        g.setIssuer(issuer);
        g.setStartDate(new Time(new Date(System.currentTimeMillis() - day)));
        g.setEndDate(new Time(new Date(System.currentTimeMillis() + 730 * day)));
        g.setSubject(subject);
        g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        g.setExtensions(extensions.generate());
        TBSCertificate tbs = g.generateTBSCertificate();
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(issuerKey);
        s.update(tbs.getEncoded(ASN1Encoding.DER));
        return new DERSequence(new ASN1Encodable[] { tbs, alg, new DERBitString(s.sign()) }).getEncoded(ASN1Encoding.DER);
    }

    /** Sets a PIN and gives it 3 tries. */
    public synchronized void setPin(int reference, String pin) {
        pins.put(Integer.valueOf(reference), pin);
        retries.put(Integer.valueOf(reference), Integer.valueOf(3));
    }

    byte[] getAtr() {
        return ATR.clone();
    }

    synchronized void reset() {
        signPinVerified = false;
        secrecyPinVerified = false;
        selected = null;
        signKeyRef = signAlgorithm = authKeyRef = 0;
        toBeSigned = null;
    }

    /**
     * @return the response with its status word
     */
    public synchronized byte[] process(byte[] apdu) {
        if (apdu.length < 4 || 0 != apdu[0])
            return SimulatedTerminal.sw(0x6E00);
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        switch (apdu[1] & 0xFF) {
        case 0xA4:
            return select(p1, p2, data);
        case 0xB0:
            return readBinary((p1 << 8) | p2, apdu.length == 5 ? apdu[4] & 0xFF : 0);
        case 0x84:
            byte[] challenge = new byte[0 == (apdu[4] & 0xFF) ? 8 : apdu[4] & 0xFF];
            random.nextBytes(challenge);
            return SimulatedTerminal.concat(challenge, SimulatedTerminal.sw(0x9000));
        case 0x20:
            return verify(p2, apdu.length == 4 ? null : data);
        case 0x24:
            return change(p2, data);
        case 0x22:
            return manageSecurityEnvironment(p2, data);
        case 0x2A:
            if (0x90 == p1 && 0x81 == p2) {
                // PSO HASH: the data is the hash value, to be signed under the algorithm set before
                if (0x22 != signAlgorithm)
                    return SimulatedTerminal.sw(0x6985);
                if (20 != data.length)
                    return SimulatedTerminal.sw(0x6700);
                toBeSigned = SimulatedTerminal.concat(RIPEMD160_INFO, data);
                return SimulatedTerminal.sw(0x9000);
            }
            if (0x9E == p1 && 0x9A == p2)
                return computeSignature();
            return SimulatedTerminal.sw(0x6A86);
        case 0x88:
            if (!secrecyPinVerified)
                return SimulatedTerminal.sw(0x6982);
            if (0x93 != authKeyRef)
                return SimulatedTerminal.sw(0x6985);
            return sign(authKey.getPrivate(), data);
        default:
            return SimulatedTerminal.sw(0x6D00);
        }
    }

    /** MSE SET: key reference (tag 84) and algorithm reference (tag 80) of a control reference template. */
    private byte[] manageSecurityEnvironment(int template, byte[] data) {
        int key = 0;
        int algorithm = 0;
        for (int i = 0; i + 2 < data.length; i += 2 + (data[i + 1] & 0xFF)) {
            if ((byte) 0x84 == data[i])
                key = data[i + 2] & 0xFF;
            if ((byte) 0x80 == data[i])
                algorithm = data[i + 2] & 0xFF;
        }
        if (0xB6 == template && 0x92 == key) {
            signKeyRef = key;
            signAlgorithm = algorithm;
            toBeSigned = null;
        } else if (0xA4 == template && 0x93 == key) {
            authKeyRef = key;
        } else {
            return SimulatedTerminal.sw(0x6A88);
        }
        return SimulatedTerminal.sw(0x9000);
    }

    private byte[] select(int p1, int p2, byte[] data) {
        if (4 == p1) {
            if (!Arrays.equals(AID, data))
                return SimulatedTerminal.sw(0x6A82);
            selected = null;
            return SimulatedTerminal.sw(0x9000);
        }
        if (data.length != 2)
            return SimulatedTerminal.sw(0x6A86);
        int fid = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        if (0x3F00 == fid) {
            selected = null;
            return SimulatedTerminal.sw(0x9000);
        }
        byte[] file = (byte[]) files.get(Integer.valueOf(fid));
        if (null == file)
            return SimulatedTerminal.sw(0x6A82);
        selected = file;
        if (0x0C == (p2 & 0x0C))
            return SimulatedTerminal.sw(0x9000);
        return new byte[] { 0x62, 0x04, (byte) 0x80, 0x02, (byte) (file.length >> 8), (byte) file.length, (byte) 0x90, 0x00 };
    }

    private byte[] readBinary(int offset, int le) {
        if (null == selected)
            return SimulatedTerminal.sw(0x6986);
        if (offset > selected.length)
            return SimulatedTerminal.sw(0x6B00);
        int want = 0 == le ? 256 : le;
        int n = Math.min(want, selected.length - offset);
        return SimulatedTerminal.concat(Arrays.copyOfRange(selected, offset, offset + n),
                SimulatedTerminal.sw(n < want ? 0x6282 : 0x9000));
    }

    private byte[] verify(int ref, byte[] data) {
        String pin = (String) pins.get(Integer.valueOf(ref));
        if (null == pin)
            return SimulatedTerminal.sw(0x6A88);
        int left = ((Integer) retries.get(Integer.valueOf(ref))).intValue();
        if (0 == left)
            return SimulatedTerminal.sw(0x6983);
        if (null == data)
            return SimulatedTerminal.sw(0x90 == ref && signPinVerified ? 0x9000 : 0x63C0 | left);
        if (!pin.equals(decodePin(data))) {
            retries.put(Integer.valueOf(ref), Integer.valueOf(--left));
            return SimulatedTerminal.sw(0 == left ? 0x6983 : 0x63C0 | left);
        }
        retries.put(Integer.valueOf(ref), Integer.valueOf(3));
        if (0x90 == ref)
            signPinVerified = true;
        if (0x97 == ref)
            secrecyPinVerified = true;
        return SimulatedTerminal.sw(0x9000);
    }

    private byte[] change(int ref, byte[] data) {
        int half = data.length / 2;
        byte[] result = verify(ref, Arrays.copyOfRange(data, 0, half));
        if ((byte) 0x90 != result[0])
            return result;
        pins.put(Integer.valueOf(ref), decodePin(Arrays.copyOfRange(data, half, data.length)));
        return result;
    }

    /** PSO COMPUTE DIGITAL SIGNATURE over the hash of PSO HASH, once per verification of the signature PIN */
    private byte[] computeSignature() {
        if (!signPinVerified)
            return SimulatedTerminal.sw(0x6982);
        if (null == toBeSigned || 0x92 != signKeyRef)
            return SimulatedTerminal.sw(0x6985);
        byte[] data = toBeSigned;
        signPinVerified = false;
        toBeSigned = null;
        return sign(signKey.getPrivate(), data);
    }

    private static byte[] sign(PrivateKey key, byte[] data) {
        try {
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initSign(key);
            s.update(data);
            return SimulatedTerminal.concat(s.sign(), SimulatedTerminal.sw(0x9000));
        } catch (GeneralSecurityException e) {
            return SimulatedTerminal.sw(0x6700);
        }
    }

    /** An ASCII PIN padded with 00 or FF, or a format-2 block. */
    private static String decodePin(byte[] b) {
        if (b.length == 8 && 0x20 == (b[0] & 0xF0) && (b[0] & 0x0F) <= 14) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < (b[0] & 0x0F); i++)
                s.append((char) ('0' + ((b[1 + i / 2] >> (0 == i % 2 ? 4 : 0)) & 0x0F)));
            return s.toString();
        }
        int n = b.length;
        while (n > 0 && (0 == b[n - 1] || (byte) 0xFF == b[n - 1]))
            n--;
        return new String(b, 0, n, StandardCharsets.ISO_8859_1);
    }
}
