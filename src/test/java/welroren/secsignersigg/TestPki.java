/*
 * Builds test keys, X.509 certificates, trust stores and certStack ZIP archives for the other
 * tests. cert issues v3 certificates through Bouncy Castle, and jca turns its DER output into JDK
 * certificates. store and certStack wrap the DER bytes for the code under test. certStack does
 * this by serialising one CA record and the certificate records into a one-entry ZIP through
 * stack. Serial numbers come from a single static counter shared by all calls.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test fixtures: keys and certificates made here with the JDK and Bouncy Castle (the oracle). */
final class TestPki {

  /**
   * Incremented by each cert call, so certificates made in one run get distinct serials counting
   * up from 1000.
   */
  private static long serial = 1000;

  static KeyPair rsa() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    return g.generateKeyPair();
  }

  /**
   * A certificate of subject with key, signed by signerKey in the name of issuer (its key
   * identifier from issuerKey); a CA certificate if ca, a time-stamping one if tsa.
   */
  static byte[] cert(String subject, PublicKey key, String issuer, PublicKey issuerKey, PrivateKey signerKey,
      boolean ca, boolean tsa) throws Exception {
    JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
    long now = System.currentTimeMillis();
    // The certificate is valid from one day before now (86400000 ms) until 30 days after, so it is
    // already valid when it is made.
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial++),
        new Date(now - 86400000L), new Date(now + 30 * 86400000L), new X500Name(subject), key);
    b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(key));
    // The authority key identifier is derived from issuerKey; for a self-signed certificate this
    // is the same key as the subject's.
    b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(issuerKey));
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    // CA certificates may only sign certificates, and all others may only make digital signatures.
    // Both this extension and basic constraints are marked critical.
    b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign : KeyUsage.digitalSignature));
    if (tsa)
      b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
    // The signature algorithm follows the signing key: SHA256withECDSA for EC keys, and
    // SHA256withRSA for any other key.
    String alg = signerKey.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA";
    // A Bouncy Castle provider instance is passed directly, so no provider has to be registered
    // globally.
    return b.build(new JcaContentSignerBuilder(alg).setProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider()).build(signerKey)).getEncoded();
  }

  /** The JDK's form of a DER certificate. */
  static X509Certificate jca(byte[] der) throws Exception {
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
  }

  /** A trust store holding the given certificates. */
  static CertificateStore store(byte[]... trusted) throws Exception {
    java.util.Hashtable certs = new java.util.Hashtable();
    for (byte[] t : trusted)
      CertStore.addTrustedCertificate(certs, t, null, null, null);
    return new CertificateStore(certs, null);
  }

  /** A certStack.zip of the serialized records. */
  static byte[] stack(Object records) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(bytes)) {
      z.putNextEntry(new ZipEntry("stack"));
      // The object stream is flushed but not closed, because closing it would close the ZIP stream
      // before closeEntry.
      ObjectOutputStream o = new ObjectOutputStream(z);
      o.writeObject(records);
      o.flush();
      z.closeEntry();
    }
    return bytes.toByteArray();
  }

  /** A certStack.zip trusting the certificates (one CA record). */
  static byte[] certStack(byte[]... trusted) throws Exception {
    // All certificate records point to CA id 7, the id of the single CA record placed first in the
    // array.
    TrustedCaRecord ca = new TrustedCaRecord();
    ca.setTrustedCaId(Long.valueOf(7));
    ca.setCertClass(Long.valueOf(2));
    Object[] records = new Object[trusted.length + 1];
    records[0] = ca;
    for (int i = 0; i < trusted.length; i++) {
      CertificateRecord r = new CertificateRecord();
      r.setCaId(Long.valueOf(7));
      r.setCertificate(trusted[i]);
      records[i + 1] = r;
    }
    return stack(records);
  }
}
