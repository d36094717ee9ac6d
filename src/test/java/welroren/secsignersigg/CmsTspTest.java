/*
 * Tests the project's CMS SignedData, time-stamp and EnvelopedData code against Bouncy Castle,
 * which serves as the oracle: one side builds a structure and the other must accept it. A
 * self-signed root is made once before all tests and issues every certificate used here. Signed
 * data come from oracleSignedData and are checked through LiabilityChecker by verify. The tamper
 * tests flip one bit inside a DER encoding, at a position found with indexOf.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CmsTspTest {

  private static final BouncyCastleProvider BC = new BouncyCastleProvider();
  private static final byte[] DATA = "Zu signierende Daten".getBytes();

  /**
   * Root key pair and DER certificate. makeRoot sets them once, all tests share them, and the
   * time-stamp test uses the root as the anchor of its chain check.
   */
  private static KeyPair rootKey;
  private static byte[] root;

  @BeforeAll
  static void makeRoot() throws Exception {
    rootKey = TestPki.rsa();
    root = TestPki.cert("CN=Test Root, C=DE", rootKey.getPublic(), "CN=Test Root, C=DE", rootKey.getPublic(),
        rootKey.getPrivate(), true, false);
  }

  /** SignedData of the oracle (signer certificate, signed attributes) and whether the project verifies signer 0. */
  private static byte[] oracleSignedData(KeyPair key, byte[] cert, String alg, boolean attached) throws Exception {
    // The generator has one signer with SHA-256 digests, and its certificate goes into the
    // certificate set, so getEntry(0) can read the signer from the CMS itself; attached decides
    // whether DATA is encapsulated.
    CMSSignedDataGenerator g = new CMSSignedDataGenerator();
    g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
        .build(new JcaContentSignerBuilder(alg).setProvider(BC).build(key.getPrivate()), TestPki.jca(cert)));
    g.addCertificates(new JcaCertStore(Collections.singletonList(TestPki.jca(cert))));
    return g.generate(new CMSProcessableByteArray(DATA), attached).getEncoded();
  }

  /**
   * Checks signer 0. Content is null for attached data and the detached bytes otherwise, and
   * messages collects the ValidationMessage objects the check reports.
   */
  private static boolean verify(byte[] cms, byte[] content, Vector messages) throws Exception {
    return new LiabilityChecker(cms).verifyWithProcessor(0, content, null, null, null, false, messages);
  }

  /** RSA and ECDSA SignedData of the oracle verify; altered content or signature is rejected. */
  @Test
  void oracleSignedDataVerifiesAndTamperingIsRejected() throws Exception {
    KeyPairGenerator ecg = KeyPairGenerator.getInstance("EC");
    ecg.initialize(256);
    KeyPair[] keys = { TestPki.rsa(), ecg.generateKeyPair() };
    String[] algs = { "SHA256withRSA", "SHA256withECDSA" };
    for (int i = 0; i < 2; i++) {
      byte[] cert = TestPki.cert("CN=Signer " + i + ", C=DE", keys[i].getPublic(), "CN=Test Root, C=DE",
          rootKey.getPublic(), rootKey.getPrivate(), false, false);
      byte[] cms = oracleSignedData(keys[i], cert, algs[i], true);
      LiabilityChecker lc = new LiabilityChecker(cms);
      assertEquals("Signer " + i, lc.getEntry(0).getSubject().getCommonName());
      assertArrayEquals(DATA, lc.getContent());
      assertTrue(verify(cms, null, new Vector()), algs[i]);

      // This copy has the lowest bit of the first content byte flipped, so the signed attributes
      // stay intact but no longer match the content; the last message must carry code 6018.
      byte[] badContent = cms.clone();
      int at = indexOf(badContent, DATA);
      badContent[at] ^= 1;
      Vector messages = new Vector();
      assertFalse(verify(badContent, null, messages), algs[i]);
      assertEquals(6018, ((ValidationMessage) messages.lastElement()).getCode());

      byte[] badSignature = cms.clone();
      // The signature value comes from the untouched parse and is located in the copy. Flipping
      // the bit at its midpoint breaks the cryptographic check itself.
      byte[] sig = lc.getSignature(0);
      badSignature[indexOf(badSignature, sig) + sig.length / 2] ^= 1;
      assertFalse(verify(badSignature, null, new Vector()), algs[i]);
    }
  }

  /** A detached signature checks the content supplied; other content fails. */
  @Test
  void detachedSignatureChecksSuppliedContent() throws Exception {
    KeyPair k = TestPki.rsa();
    byte[] cert = TestPki.cert("CN=Detached, C=DE", k.getPublic(), "CN=Test Root, C=DE", rootKey.getPublic(),
        rootKey.getPrivate(), false, false);
    // Detached form: verify must be given the content, and the same signature fails over "other"
    // because the digest differs.
    byte[] cms = oracleSignedData(k, cert, "SHA256withRSA", false);
    assertTrue(verify(cms, DATA, new Vector()));
    assertFalse(verify(cms, "other".getBytes(), new Vector()));
  }

  /** LiabilityChecker builds a signer info; the signature made over its raw hash is valid for the oracle. */
  @Test
  void liabilityCheckerCreatesSignatureTheOracleAccepts() throws Exception {
    KeyPair k = TestPki.rsa();
    byte[] der = TestPki.cert("CN=Own Signer, C=DE", k.getPublic(), "CN=Test Root, C=DE", rootKey.getPublic(),
        rootKey.getPrivate(), false, false);
    // Signing takes two steps: createSignerInfo yields a signer info whose getRawSignature is the
    // hash to sign, and attachSignature inserts the externally computed value before getEncoded.
    LiabilityChecker lc = new LiabilityChecker(DATA, null);
    SignerInfo si = lc.createSignerInfo(null, new CertDecoder(), false, new Certificate(der), new Date(), null, null,
        null);
    // NONEwithRSA signs its input unchanged, so the hash is first wrapped in a DigestInfo; only
    // then does the result equal a SHA256withRSA signature over the signed attributes.
    Signature rsa = Signature.getInstance("NONEwithRSA");
    rsa.initSign(k.getPrivate());
    rsa.update(CryptoUtil.encodeDigestInfo(si.getRawSignature()));
    lc.attachSignature(si, rsa.sign());
    byte[] cms = lc.getEncoded();

    // This is an independent check: SHA256withRSA over the oracle's encoded signed attributes must
    // verify, so the raw hash was the digest of exactly those bytes.
    SignerInformation oracle = new CMSSignedData(cms).getSignerInfos().getSigners().iterator().next();
    Signature check = Signature.getInstance("SHA256withRSA");
    check.initVerify(k.getPublic());
    check.update(oracle.getEncodedSignedAttributes());
    assertTrue(check.verify(oracle.getSignature()));
    assertTrue(verify(cms, null, new Vector()));
    assertEquals(new Certificate(der).getSerialNumber(), new LiabilityChecker(cms).getEntry(0).getSerialNumber());
  }

  /** A time-stamp response of the oracle is read and its token checked against the data and the TSA's chain. */
  @Test
  void timeStampResponseParsesAndVerifies() throws Exception {
    KeyPair tsaKey = TestPki.rsa();
    byte[] tsaCert = TestPki.cert("CN=Test TSA, C=DE", tsaKey.getPublic(), "CN=Test Root, C=DE", rootKey.getPublic(),
        rootKey.getPrivate(), false, true);
    TimeStampTokenGenerator tg = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(
        new JcaDigestCalculatorProviderBuilder().build()).build(new JcaContentSignerBuilder("SHA256withRSA")
        .build(tsaKey.getPrivate()), TestPki.jca(tsaCert)), new JcaDigestCalculatorProviderBuilder().build()
        .get(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)),
        new ASN1ObjectIdentifier("1.2.3.4"));
    tg.addCertificates(new JcaCertStore(Collections.singletonList(TestPki.jca(tsaCert))));
    TimeStampRequestGenerator rg = new TimeStampRequestGenerator();
    // With certReq set, the TSA certificate added above goes into the token; getSignerCertificate
    // below depends on it.
    rg.setCertReq(true);
    org.bouncycastle.tsp.TimeStampRequest req = rg.generate(TSPAlgorithms.SHA256,
        MessageDigest.getInstance("SHA-256").digest(DATA), BigInteger.valueOf(4711));
    // ALLOWED includes SHA-256, so the request is granted; BigInteger.ONE is the serial number of
    // the token.
    byte[] resp = new TimeStampResponseGenerator(tg, TSPAlgorithms.ALLOWED).generate(req, BigInteger.ONE, new Date())
        .getEncoded();

    PdfSignatureFormatter formatter = new PdfSignatureFormatter(resp);
    assertEquals(0, formatter.getStatus());
    assertEquals(BigInteger.valueOf(4711), formatter.getNonce());
    TimeStampResponse ts = new TimeStampResponse(new ByteArrayInputStream(resp));
    assertEquals("Test TSA", ts.getSignerCertificate().getSubject().getCommonName());
    ChainValidator validator = new ChainValidator(TestPki.store(root));
    assertTrue(ts.verify(DATA, null, null, validator, new Vector(), new Vector(), new Vector(), 60, false));
    // A freshly parsed response checked against other bytes fails because the imprint no longer
    // matches.
    assertFalse(new TimeStampResponse(new ByteArrayInputStream(resp))
        .verify("other".getBytes(), null, null, validator, new Vector(), new Vector(), new Vector(), 60, false));

    // This generator accepts only SHA-512, so it refuses the SHA-256 request: status 2 and no
    // token.
    byte[] rejected = new TimeStampResponseGenerator(tg, Collections.singleton(NISTObjectIdentifiers.id_sha512))
        .generate(req, BigInteger.ONE, new Date()).getEncoded();
    PdfSignatureFormatter refused = new PdfSignatureFormatter(rejected);
    assertEquals(2, refused.getStatus());
    assertNull(refused.getTimeStampToken());
  }

  /** CmsEncryptor's EnvelopedData is decrypted by the oracle with the recipient's key; unknown ciphers fail. */
  @Test
  void envelopedDataDecryptsWithOracle() throws Exception {
    KeyPair k = TestPki.rsa();
    byte[] cert = TestPki.cert("CN=Recipient, C=DE", k.getPublic(), "CN=Test Root, C=DE", rootKey.getPublic(),
        rootKey.getPrivate(), false, false);
    // The oracle must decrypt the output of each accepted kind with the recipient's private key;
    // kind 9 must throw EngineException.
    for (int kind : new int[] { 0, 3, 5 }) {
      byte[] env = CmsEncryptor.encrypt(DATA, new byte[][] { cert }, new SecureRandom(), kind);
      RecipientInformation ri = new CMSEnvelopedData(env).getRecipientInfos().getRecipients().iterator().next();
      assertArrayEquals(DATA, ri.getContent(new JceKeyTransEnvelopedRecipient(k.getPrivate())), "kind " + kind);
      // The same bytes read by the project's own ASN.1 parser must name the recipient by its
      // certificate's serial.
      KeyTransEnvelopedData own = (KeyTransEnvelopedData) new ContentInfo((Asn1Sequence) Asn1Parser.parse(env))
          .getTypedContent();
      assertEquals(new X509CertificateHolder(cert).getSerialNumber(), own.getRecipientSerial(0));
    }
    assertThrows(EngineException.class, () -> CmsEncryptor.encrypt(DATA, new byte[][] { cert }, new SecureRandom(), 9));
  }

  /**
   * Returns the first offset of part, comparing each window of part.length bytes in turn. If part
   * is absent it throws AssertionError, so a tamper test fails instead of flipping an unrelated
   * byte; an empty part matches at 0.
   */
  private static int indexOf(byte[] data, byte[] part) {
    for (int i = 0; i + part.length <= data.length; i++)
      if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(data, i, i + part.length), part))
        return i;
    throw new AssertionError("not found");
  }
}
