/*
 * Builds a small RSA chain once, a self-signed root and a leaf signed by the root key, and uses it
 * to test certificate parsing, signature checks and chain validation. It also tests loading a
 * zipped trust stack of serialized records, decrypting password-encrypted PKCS#8 keys, reading
 * PKCS#12 files, ECDSA and RSA-PSS verification, and the key-size check. The static fields are set
 * in the @BeforeAll method before any test runs. Tests only read them, and some sign new
 * certificates with the root key so those certificates chain to the same root.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class X509PkiTest {

  /**
   * Key pair of the root, kept so that later tests can issue more certificates under the same
   * root.
   */
  private static KeyPair rootKey;
  private static byte[] root;
  private static byte[] leaf;

  @BeforeAll
  static void makeChain() throws Exception {
    rootKey = TestPki.rsa();
    KeyPair leafKey = TestPki.rsa();
    // The arguments are the subject name, the subject key, the issuer name, the issuer key and the
    // signing key, then two flags. The first flag is true only here, and the tests later see the
    // root as a CA through isCa.
    root = TestPki.cert("CN=Test Root, O=Test, C=DE", rootKey.getPublic(), "CN=Test Root, O=Test, C=DE",
        rootKey.getPublic(), rootKey.getPrivate(), true, false);
    leaf = TestPki.cert("CN=Erika Mustermann, C=DE", leafKey.getPublic(), "CN=Test Root, O=Test, C=DE",
        rootKey.getPublic(), rootKey.getPrivate(), false, false);
  }

  /**
   * Validates one encoded certificate against the given store at the current time, collecting
   * messages into the caller's vector. The tests read the result as 1 for a chain ending at a
   * trusted root, -1 for a rejected signature and 0 when no issuer is found in the store.
   */
  private static int validate(CertificateStore store, byte[] cert, Vector messages) throws Exception {
    return new ChainValidator(store).validate(new Certificate(cert), new Date(), messages, new Vector(), false, false,
        false);
  }

  /** The chain made here validates up to the trusted root; the leaf's signature checks with the root key. */
  @Test
  void chainValidatesToTrustedRoot() throws Exception {
    Certificate c = new Certificate(leaf);
    Certificate r = new Certificate(root);
    assertEquals("Erika Mustermann", c.getSubject().getCommonName());
    // The modulus length reported here must match the size of the keys that TestPki.rsa makes.
    assertEquals(256, c.getModulusLength());
    assertTrue(c.verifySignature(r.getPublicExponent(), r.getModulus()));
    // The leaf was signed with the root key, so its own key must not verify its signature.
    assertFalse(c.verifySignature(c.getPublicExponent(), c.getModulus()));
    assertTrue(r.isCa());
    assertFalse(c.isCa());
    assertEquals(1, validate(TestPki.store(root), leaf, new Vector()));
  }

  /** A certificate claiming the root as issuer but signed with another key is rejected; an unknown CA gives 0. */
  @Test
  void forgedIssuerRejectedAndUnknownCaReported() throws Exception {
    KeyPair other = TestPki.rsa();
    // The issuer name and issuer key point at the root, but the signature comes from a different
    // private key, so only the signature check can tell them apart.
    byte[] forged = TestPki.cert("CN=Mallory, C=DE", other.getPublic(), "CN=Test Root, O=Test, C=DE",
        rootKey.getPublic(), other.getPrivate(), false, false);
    assertEquals(-1, validate(TestPki.store(root), forged, new Vector()));
    // An empty store has no issuer for the leaf, giving 0 rather than -1.
    assertEquals(0, validate(TestPki.store(), leaf, new Vector()));
  }

  /** certStack.zip of serialized CA and certificate records is read into the trust store. */
  @Test
  void certStackLoadsTrustedCertificates() throws Exception {
    // The CA record's id 7 is what links it to the certificate record below through setCaId.
    TrustedCaRecord ca = new TrustedCaRecord();
    ca.setTrustedCaId(Long.valueOf(7));
    ca.setCertClass(Long.valueOf(2));
    ca.setOcspUrl("http://127.0.0.1:1/ocsp");
    CertificateRecord rec = new CertificateRecord();
    rec.setCaId(Long.valueOf(7));
    rec.setCertificate(root);
    CertStore certStore = new CertStore(null);
    // The first argument is the zipped stack of both records, and the second is a label for this
    // load.
    CertificateStore store = certStore.parseCertStack(TestPki.stack(new Object[] { ca, rec }), "test");
    assertEquals(1, validate(store, leaf, new Vector()));
    assertEquals(1, certStore.getInfos().size());

    // anything but the record classes is refused, and the stack stays empty
    CertificateStore refused = new CertStore(null).parseCertStack(TestPki.stack(new Object[] { ca, rec, new java.util.HashMap() }), "t");
    // An empty store gives 0, the same result as an unknown CA.
    assertEquals(0, validate(refused, leaf, new Vector()));
  }

  /** PKCS#8 keys encrypted by the JDK with PBES1 MD5/DES and PKCS#12 SHA-1/3DES are decrypted; a wrong password fails. */
  @Test
  void encryptedPkcs8KeysDecrypt() throws Exception {
    byte[] plain = rootKey.getPrivate().getEncoded();
    for (String alg : new String[] { "PBEWithMD5AndDES", "PBEWithSHA1AndDESede" }) {
      // Each round encrypts the same DER key under the same password. Decrypting must give back
      // exactly the original bytes.
      byte[] file = encryptKey(plain, alg, "geheim");
      Asn1Sequence key = PrivateKeyDecryptor.decryptKeyInfo(new ByteArrayInputStream(file), "geheim");
      assertArrayEquals(plain, key.getEncoded(), alg);
      // A wrong password must fail with InitException rather than yield garbage bytes.
      assertThrows(InitException.class,
          () -> PrivateKeyDecryptor.decryptKeyInfo(new ByteArrayInputStream(file), "falsch"), alg);
    }
  }

  /**
   * Encrypts a DER private key with a password-based JDK cipher, using a fixed 8-byte salt and
   * 1000 iterations. The cipher's parameters go into the EncryptedPrivateKeyInfo, so the
   * algorithm, salt and count travel in the file and the decryptor must read them from there.
   */
  private static byte[] encryptKey(byte[] plain, String alg, String password) throws Exception {
    PBEParameterSpec spec = new PBEParameterSpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 1000);
    Cipher c = Cipher.getInstance(alg);
    c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(password.toCharArray())),
        spec);
    return new EncryptedPrivateKeyInfo(c.getParameters(), c.doFinal(plain)).getEncoded();
  }

  /** A PKCS#12 file of the JDK yields the key's certificate and its CA certificate. */
  @Test
  void pkcs12FileYieldsCertificates() throws Exception {
    java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
    // Loading with null arguments creates an empty keystore to fill.
    ks.load(null, null);
    java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
    KeyPair leafKey = TestPki.rsa();
    byte[] own = TestPki.cert("CN=Soft Key, C=DE", leafKey.getPublic(), "CN=Test Root, O=Test, C=DE",
        rootKey.getPublic(), rootKey.getPrivate(), false, false);
    // The chain is ordered with the key's own certificate first, then the root. The reader is
    // expected to return them as getCertificates()[0] and getCaCertificates()[0].
    ks.setKeyEntry("k", leafKey.getPrivate(), "pw".toCharArray(), new java.security.cert.Certificate[] {
        cf.generateCertificate(new ByteArrayInputStream(own)), cf.generateCertificate(new ByteArrayInputStream(root)) });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ks.store(out, "pw".toCharArray());
    PkcsKeyReader r = new PkcsKeyReader(new ByteArrayInputStream(out.toByteArray()), "pw");
    assertEquals("Soft Key", r.getCertificates()[0].getSubject().getCommonName());
    assertArrayEquals(root, r.getCaCertificates()[0].getEncoded());
    assertThrows(Exception.class, () -> new PkcsKeyReader(new ByteArrayInputStream(out.toByteArray()), "no"));
  }

  /** ECDSA (P-256 and brainpool) and RSA-PSS signatures of the JDK/Bouncy Castle verify over the hash; altered ones do not. */
  @Test
  void ecdsaAndPssSignaturesVerify() throws Exception {
    byte[] data = "Daten".getBytes("UTF-8");
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
    for (String curve : new String[] { "secp256r1", "brainpoolP256r1" }) {
      KeyPairGenerator g = KeyPairGenerator.getInstance("EC", new org.bouncycastle.jce.provider.BouncyCastleProvider());
      g.initialize(new ECGenParameterSpec(curve));
      KeyPair k = g.generateKeyPair();
      // Self-signed: the subject and issuer are both "CN=EC", and the signature uses the
      // certificate's own EC key.
      Certificate c = new Certificate(TestPki.cert("CN=EC", k.getPublic(), "CN=EC", k.getPublic(), k.getPrivate(),
          false, false));
      EcPublicKey key = c.getEcKey();
      assertEquals(((ECPublicKey) k.getPublic()).getW().getAffineX(), key.getX());
      assertTrue(key.getCurve() instanceof NamedCurve1 || key.getCurve() instanceof NamedCurve3, curve);
      Signature s = Signature.getInstance("SHA256withECDSA", new org.bouncycastle.jce.provider.BouncyCastleProvider());
      s.initSign(k.getPrivate());
      s.update(data);
      // The JCA signature is a DER SEQUENCE of r and s, which the verifier takes parsed.
      Asn1Sequence rs = (Asn1Sequence) Asn1Parser.parse(s.sign());
      EcdsaVerifier v = new EcdsaVerifier(key.getCurve());
      // The verifier is given the SHA-256 hash, not the data, so hashing is done outside it.
      assertTrue(v.verify(rs, hash, key), curve);
      // One flipped bit must fail verification. Flipping it back restores the hash for the next
      // curve.
      hash[0] ^= 1;
      assertFalse(v.verify(rs, hash, key), curve);
      hash[0] ^= 1;
    }

    KeyPair rsa = TestPki.rsa();
    Signature pss = Signature.getInstance("RSASSA-PSS");
    // PSS with SHA-256, MGF1 over SHA-256, a salt length of 32 and trailer field 1. The verifier
    // is then called with these same values.
    pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
    pss.initSign(rsa.getPrivate());
    pss.update(data);
    byte[] sig = pss.sign();
    RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
    RSAPublicKeySpec spec = new RSAPublicKeySpec(pub.getModulus(), pub.getPublicExponent());
    ObjectId sha256 = new ObjectId(ObjectId.SHA256);
    assertTrue(RsaSignatureVerifier.verify(sig, hash, 32, sha256, spec));
    // The same signature checked with a salt length of 20 must fail.
    assertFalse(RsaSignatureVerifier.verify(sig, hash, 20, sha256, spec));
    sig[5] ^= 1;
    assertFalse(RsaSignatureVerifier.verify(sig, hash, 32, sha256, spec));
  }

  /** Keys below the suitable size are refused at dates after their end, with message 6029. */
  @Test
  void shortKeysNotSuitable() throws Exception {
    Vector messages = new Vector();
    // A 2048-bit key passes and a 1024-bit key throws. The shared vector ends with one message, so
    // the passing call adds none.
    new RsaSignatureVerifier().validate(new Date(), 2048, -1, false, messages);
    assertThrows(ValidationException.class, () -> new RsaSignatureVerifier().validate(new Date(), 1024, -1, false,
        messages));
    assertEquals(1, messages.size());
  }
}
