package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import welroren.cryptolib.SoftKey;
import welroren.smartcard.ctapi.CtApi;
import welroren.smartcard.ctapi.SimulatedCard;
import welroren.smartcard.ctapi.SimulatedTerminal;

/**
 * The licence and self-check gate of the engine refuses resources signed by a key of the test (the
 * compiled-in list of authorised signers never holds one); the engine's jobs behind the gate.
 */
class EngineGateTest {

  private static KeyPair key;
  private static byte[] cert;
  /**
   * Every TestEngine reads this when it loads its resources. Tests that need another cert stack
   * replace it only while building their engine and restore it in finally.
   */
  private static byte[] jar;
  /** the cert stack records of the test CA, whose certificates the OCSP responder checks */
  private static Object[] testCa;
  private static KeyPair caKey;
  private static HttpServer ocsp;
  /**
   * Written by the server's handler thread and read by the test thread. The responder lives for
   * the whole class, so tests compare the count before and after their own requests.
   */
  private static volatile int ocspRequests;
  /**
   * While null, every certificate is answered good; once a test sets it, it stays set for the rest
   * of the class.
   */
  private static volatile BigInteger revokedSerial;

  /**
   * A fresh directory for each test, passed as the engine's code base; the self-check signature is
   * written there.
   */
  @TempDir
  Path dir;

  /**
   * Every helper stores the engine it builds here, so release() ends its session after the test.
   */
  private SecSignerApplet engine;

  /** The engine with a resource JAR made by the test instead of SecSigner.jar in the working directory. */
  static class TestEngine extends SecSignerApplet {
    TestEngine(Properties props, String codeBase) throws SecPkiException {
      this(props, codeBase, new DefaultEnvironment());
    }

    TestEngine(Properties props, String codeBase, DialogFactory dialogs) throws SecPkiException {
      super(null, props, codeBase, dialogs);
    }

    /** Behind the gate: what checkSelfSignature sets once the licence and the self-check pass. */
    TestEngine open() throws Exception {
      // These names must match the private fields of SecSignerApplet; a rename fails only at run
      // time, with NoSuchFieldException.
      java.lang.reflect.Field date = SecSignerApplet.class.getDeclaredField("signatureDate");
      date.setAccessible(true);
      date.set(this, new Date());
      java.lang.reflect.Field licence = SecSignerApplet.class.getDeclaredField("licenceChecked");
      licence.setAccessible(true);
      licence.set(this, Boolean.TRUE);
      return this;
    }

    /** The path the user chooses in the save dialog; null: the dialog is shown. */
    String saveFile;

    @Override
    public String selectSaveFile(String path, String title) {
      // The dialog is skipped only once a test sets saveFile.
      return null == saveFile ? super.selectSaveFile(path, title) : saveFile;
    }

    @Override
    protected void loadSecSignerJar() throws EngineException {
      try {
        // The JAR is built in memory by fixtures; no SecSigner.jar is read from disk.
        setResourceJar(new ResourceJar(jar));
      } catch (Exception e) {
        throw new EngineException(e.getMessage());
      }
    }
  }

  @BeforeAll
  static void fixtures() throws Exception {
    // One RSA key and its self-signed certificate act as signer, recipient and authentication key
    // across the tests.
    key = TestPki.rsa();
    cert = TestPki.cert("CN=Test Signer, C=DE", key.getPublic(), "CN=Test Signer, C=DE", key.getPublic(),
        key.getPrivate(), false, false);
    // the resource JAR's cert stack trusts the test CA, whose certificates the OCSP responder checks
    caKey = TestPki.rsa();
    // The responder is started before the trust record is filled in, because the record's URL
    // needs the port it was bound to.
    ocsp = ocspResponder();
    TrustedCaRecord ca = new TrustedCaRecord();
    // The certificate record is linked to this trusted CA by the shared id 1; checkedCard adds a
    // second CA under id 2, so the ids must stay distinct.
    ca.setTrustedCaId(1L);
    ca.setCertClass(1L);
    ca.setOcspUrl("http://127.0.0.1:" + ocsp.getAddress().getPort() + "/");
    CertificateRecord caCert = new CertificateRecord();
    caCert.setCaId(1L);
    caCert.setCertificate(TestPki.cert("CN=Test CA, C=DE", caKey.getPublic(), "CN=Test CA, C=DE", caKey.getPublic(),
        caKey.getPrivate(), true, false));
    testCa = new Object[] { ca, caCert };
    // Every replacement JAR below repeats this OID file next to its own cert stack.
    jar = zip("welroren/pkcs/oid/oid_de.properties", "2.5.4.3=commonName\n", "certStack.zip", TestPki.stack(testCa));
  }

  @AfterAll
  static void stopOcsp() {
    ocsp.stop(0);
  }

  /**
   * An OCSP responder on 127.0.0.1 (Bouncy Castle, the oracle) answering for the test CA with a
   * responder certificate of the CA: revoked for revokedSerial, good for any other certificate.
   */
  private static HttpServer ocspResponder() throws Exception {
    final KeyPair responderKey = TestPki.rsa();
    long now = System.currentTimeMillis();
    // Issued under the CA's name and key (serial 7), valid from one day before to one day after
    // now (86 400 000 ms = 24 h). The authority key identifier and the OCSP-signing extended key
    // usage make it a responder delegated by that CA.
    final X509CertificateHolder responder = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA, C=DE"),
        BigInteger.valueOf(7), new Date(now - 86400000L), new Date(now + 86400000L), new X500Name("CN=Test OCSP, C=DE"),
        responderKey.getPublic())
        .addExtension(Extension.authorityKeyIdentifier, false,
            new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caKey.getPublic()))
        .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning))
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate()));
    // Only the first CertID of a request is answered.
    return serve("/", request -> {
      OCSPReq req = new OCSPReq(request);
      ocspRequests++;
      CertificateID id = req.getRequestList()[0].getCertID();
      BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(responder.getSubject()));
      // A null revokedSerial never equals a serial, so every answer is good until a test sets it.
      // The revocation time lies one minute in the past.
      b.addResponse(id, id.getSerialNumber().equals(revokedSerial)
          ? new RevokedStatus(new Date(System.currentTimeMillis() - 60000L), CRLReason.keyCompromise)
          : CertificateStatus.GOOD);
      // The request's nonce is echoed in the response extensions.
      b.setResponseExtensions(new Extensions(req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce)));
      // The responder certificate travels in the response so the client can check it against the
      // CA.
      return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(new JcaContentSignerBuilder(
          "SHA256withRSA").build(responderKey.getPrivate()), new X509CertificateHolder[] { responder }, new Date()))
          .getEncoded();
    });
  }

  /** The answer of a test server to the body of a request. */
  interface Answer {
    byte[] to(byte[] request) throws Exception;
  }

  /** An HTTP server on 127.0.0.1 answering POSTs to the path; 500 when the answer fails. */
  private static HttpServer serve(String path, Answer answer) throws Exception {
    // Port 0 binds a free port, which callers read back from getAddress; backlog 0 leaves the
    // system default.
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A context matches every request path that begins with its path, so "/" takes any path.
    s.createContext(path, ex -> {
      try {
        byte[] body = answer.to(ex.getRequestBody().readAllBytes());
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
      } catch (Exception e) {
        // A length of -1 sends no body; the client sees only the status 500, not the exception.
        ex.sendResponseHeaders(500, -1);
      }
      // Closing after either branch ends the exchange; without it the client would wait for the
      // end of the response.
      ex.close();
    });
    s.start();
    return s;
  }

  @AfterEach
  void release() {
    // Null when the test built no engine.
    if (null != engine) {
      engine.releaseSession();
    }
  }

  /** A ZIP of the entries, each a name and then its text or bytes. */
  private static byte[] zip(Object... entries) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ZipOutputStream z = new ZipOutputStream(out);
    // Entries come in name-content pairs; an odd count throws at the missing content.
    for (int i = 0; i < entries.length; i += 2) {
      z.putNextEntry(new ZipEntry((String) entries[i]));
      // A String is stored as UTF-8; any other content must be a byte array.
      z.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
    }
    // Closing writes the ZIP's central directory, so the bytes are complete only after it.
    z.close();
    return out.toByteArray();
  }

  /** A CMS signature of the test key over the data, attached or detached. */
  private static byte[] sign(byte[] data, boolean attached) throws Exception {
    return sign(data, attached, key, cert);
  }

  /** A CMS signature of the key with its certificate over the data. */
  private static byte[] sign(byte[] data, boolean attached, KeyPair key, byte[] cert) throws Exception {
    X509Certificate x = TestPki.jca(cert);
    CMSSignedDataGenerator g = new CMSSignedDataGenerator();
    g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
        .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(new BouncyCastleProvider())
            .build(key.getPrivate()), x));
    // The signer certificate is embedded so that verified() below can find it by the signer id.
    g.addCertificates(new JcaCertStore(Collections.singletonList(x)));
    // When not attached, the content is not encapsulated and the verifier must be given the data
    // separately.
    return g.generate(new CMSProcessableByteArray(data), attached).getEncoded();
  }

  private SecSignerApplet engine(Properties props) throws Exception {
    engine = new TestEngine(props, dir.toString());
    return engine;
  }

  /** A listener of the verification that keeps the status it ends with. */
  private static WizardListener listener(final int[] status) {
    return new WizardListener() {
      public void onStep(int step) {
        // Each step overwrites the last, so the array keeps the status the wizard ends with.
        status[0] = step;
      }

      public void refresh() {
      }
    };
  }

  /** The verification wizard of the engine on the records, in a panel of the caller. */
  private DialogNavigator wizard(SignatureRecord[] records, boolean pdfa, int[] status) throws Exception {
    DialogNavigator nav = new DialogNavigator(null, new JPanel());
    nav.initDialog(engine(new Properties()), listener(status), null, records, false, null, false, false, pdfa, false);
    return nav;
  }

  /** The engine behind the gate. */
  private SecSignerApplet opened(Properties props) throws Exception {
    // open() sets the state the gate leaves on success, so the jobs behind it run without an
    // authorised self-check signature.
    engine = new TestEngine(props, dir.toString()).open();
    return engine;
  }

  /** A self-check signature that verifies over the resource JAR is refused: its signer is not authorised. */
  @Test
  void selfCheckSignedByATestKeyIsRefused() throws Exception {
    // The detached signature verifies over the JAR's exact bytes, so the refusal comes from the
    // signer list, not from a digest mismatch.
    Files.write(dir.resolve("SecSigner.selfchecksig"), sign(jar, false));
    SecSignerApplet e = engine(new Properties());
    EngineException x = assertThrows(EngineException.class, e::checkSelfSignature);
    // 116 is the status of every gate refusal in these tests.
    assertEquals(116, x.getStatus());
    assertTrue(x.getMessage().contains("not signed by an authorized"), x.getMessage());
    assertFalse(e.isLicenceChecked());
  }

  /** Without the self-check signature the engine refuses too. */
  @Test
  void missingSelfCheckIsRefused() throws Exception {
    SecSignerApplet e = engine(new Properties());
    assertEquals(116, assertThrows(EngineException.class, e::checkSelfSignature).getStatus());
    assertFalse(e.isLicenceChecked());
  }

  /** A licence signed by a test key is refused by Licence and makes the licence check fail. */
  @Test
  void licenceSignedByATestKeyIsRefused() throws Exception {
    // Attached, so the licence content travels inside the CMS; the far date rules out expiry as
    // the reason for the refusal.
    byte[] licence = sign(zip("lic/not-valid-after.txt", "2999-01-01"), true);
    ParseException x = assertThrows(ParseException.class, () -> new Licence(licence));
    assertTrue(x.getMessage().contains("not signed by an authorized"), x.getMessage());

    Path file = dir.resolve("licence.p7m");
    Files.write(file, licence);
    Properties p = new Properties();
    p.setProperty("welroren.licence.file.name", file.toString());
    SecSignerApplet e = engine(p);
    EngineException refused = assertThrows(EngineException.class, e::checkSelfSignature);
    assertEquals(116, refused.getStatus());
    // This prefix tells a licence refusal from a self-check refusal; missingLicenceFileIsNotFatal
    // depends on the difference.
    assertTrue(refused.getMessage().startsWith("Licence invalid"), refused.getMessage());
  }

  /** A licence file that is missing is only logged: the check goes on to the self-check. */
  @Test
  void missingLicenceFileIsNotFatal() throws Exception {
    Properties p = new Properties();
    p.setProperty("welroren.licence.file.name", dir.resolve("none.p7m").toString());
    SecSignerApplet e = engine(p);
    EngineException x = assertThrows(EngineException.class, e::checkSelfSignature);
    // The refusal comes from the self-check, because no self-check signature was written into the
    // directory.
    assertFalse(x.getMessage().startsWith("Licence invalid"), x.getMessage());
  }

  /** A start that fails leaves no instance open: a second start fails for the same reason. */
  @Test
  void failedStartLeavesNoInstanceOpen() throws Exception {
    // The second pass must fail with the same exception; any other exception there would come from
    // state left by the first start.
    for (int i = 0; i < 2; i++)
      assertThrows(NullPointerException.class, () -> new SecSigner(null, new Properties()));
  }

  /** The engine encrypts for a recipient certificate; the recipient's key decrypts it. */
  @Test
  void encryptsForRecipients() throws Exception {
    byte[] data = "Vertrag".getBytes("UTF-8");
    byte[] cms = engine(new Properties()).encryptWithKeys(data, new byte[][] { cert });
    RecipientInformation r = (RecipientInformation) new CMSEnvelopedData(cms).getRecipientInfos().getRecipients()
        .iterator().next();
    // The recipient info is a key transport to the test certificate's RSA key, so the private key
    // alone recovers the content.
    assertArrayEquals(data, r.getContent(new JceKeyTransEnvelopedRecipient(key.getPrivate())));
  }

  /** The test key and certificate as a PKCS#12 file with the password "geheim". */
  private static byte[] p12() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    // Loading with nulls creates an empty store; entries cannot be set before the store is loaded.
    ks.load(null, null);
    // The key password is the store password, so one password opens both.
    ks.setKeyEntry("k", key.getPrivate(), "geheim".toCharArray(), new java.security.cert.Certificate[] {
        java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)) });
    ByteArrayOutputStream p12 = new ByteArrayOutputStream();
    ks.store(p12, "geheim".toCharArray());
    return p12.toByteArray();
  }

  /** The test key with its certificate as a software key (password "geheim"). */
  private static SoftKey softKey() throws Exception {
    return new SoftKey(p12(), null);
  }

  /** A software key opened by the engine becomes its sign unit, with the key's certificate. */
  @Test
  void softKeyBecomesTheSignUnit() throws Exception {
    SecSignerApplet e = engine(new Properties());
    assertFalse(e.canSign());
    // Before a key is opened the engine cannot sign.
    e.signWithKey(softKey(), "geheim", null);
    assertTrue(e.canSign());
    assertArrayEquals(cert, e.getSignerCertificate().getEncoded());
  }

  /**
   * RFC 5755 attribute certificates of the signer (holder: issuer and serial of its certificate)
   * are added and read back by index; none is there past the last.
   */
  @Test
  void attributeCertificatesOfTheSigner() throws Exception {
    SecSignerApplet e = engine(new Properties());
    e.signWithKey(softKey(), "geheim", null);
    byte[][] acs = addAttributeCertificates(e);
    // The index follows the order in which the attribute certificates were imported.
    assertArrayEquals(acs[0], e.getCardInfoAt(0).getEncoded());
    assertArrayEquals(acs[1], e.getCardInfoAt(1).getEncoded());
    // An index past the last throws rather than returning null.
    assertThrows(EngineException.class, () -> e.getCardInfoAt(2));
  }

  /** Two RFC 5755 attribute certificates of the test certificate, added to the engine; their encodings. */
  private static byte[][] addAttributeCertificates(SecSignerApplet e) throws Exception {
    X509CertificateHolder holder = new X509CertificateHolder(cert);
    byte[][] acs = new byte[2][];
    for (int i = 0; i < acs.length; i++) {
      // The holder names the issuer and serial of the test certificate; serials 10 and 11 keep the
      // two certificates distinct, each valid for one day either side of now.
      X509v2AttributeCertificateBuilder b = new X509v2AttributeCertificateBuilder(
          new AttributeCertificateHolder(holder), new AttributeCertificateIssuer(holder.getSubject()),
          BigInteger.valueOf(10 + i), new Date(System.currentTimeMillis() - 86400000L),
          new Date(System.currentTimeMillis() + 86400000L));
      b.addAttribute(new ASN1ObjectIdentifier("2.5.4.72"), new DERUTF8String("Role " + i));
      acs[i] = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())).getEncoded();
      e.importKey(acs[i]);
    }
    return acs;
  }

  /**
   * signWithAuthKey (the engine's decryptData) signs a hash with the authentication key: the
   * signature verifies against the authentication certificate.
   */
  @Test
  void signsAHashWithTheAuthenticationKey() throws Exception {
    SecSignerApplet e = engine(new Properties());
    e.signWithKey(softKey(), "geheim", null);
    byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest("Anmeldung".getBytes("UTF-8"));
    // NONEwithRSA checks the signature over the given bytes as they are, with no DigestInfo, so
    // the engine must have signed the bare 32-byte hash.
    Signature v = Signature.getInstance("NONEwithRSA");
    v.initVerify(TestPki.jca(e.getEncryptCertificate().getEncoded()).getPublicKey());
    v.update(hash);
    assertTrue(v.verify(e.decryptData(hash)));
  }

  /** With a software key open, the engine's random bytes come from the software: two calls differ. */
  @Test
  void randomBytesWithASoftKey() throws Exception {
    SecSignerApplet e = engine(new Properties());
    e.signWithKey(softKey(), "geheim", null);
    byte[] a = new byte[32];
    byte[] b = new byte[32];
    e.fillRandom(a);
    e.fillRandom(b);
    // Two equal 32-byte outputs by chance are out of reach, so equality shows the output is not
    // random.
    assertFalse(Arrays.equals(a, b));
  }

  /** The engine's cancel cancels the PIN wizard running on it: the wizard tells its callback and closes. */
  @Test
  void cancelClosesTheRunningWizard() throws Exception {
    SecSignerApplet e = engine(new Properties());
    JPanel host = new JPanel();
    boolean[] closed = new boolean[1];
    // The wizard is started on the event thread; mode 0 opens the PIN page.
    SwingUtilities.invokeAndWait(() -> new InitDialogs(null, host).startWithMode(e, new SignerCallback() {
      public void onClose() {
        closed[0] = true;
      }

      public void onSigned(byte[] hash, byte[] sig, byte[] cert) {
      }
    }, 0));
    assertEquals(1, host.getComponentCount());
    e.cancelWizard();
    // An empty task on the event thread returns only after the events queued by cancelWizard have
    // run, so the checks below see the wizard closed.
    SwingUtilities.invokeAndWait(() -> { });
    assertTrue(closed[0]);
    assertEquals(0, host.getComponentCount());
  }

  /** The verification session verifies a document's signature: altered content is reported (6018). */
  @Test
  void verificationSessionVerifiesTheDocument() throws Exception {
    byte[] data = "Vertrag".getBytes("UTF-8");
    byte[] signature = sign(data, false);
    SecSignerApplet e = engine(new Properties());
    int[] status = new int[2];
    boolean[] altered = new boolean[2];
    for (int i = 0; i < 2; i++) {
      SignatureRecord record = new SignatureRecord();
      record.setSignature(signature);
      // The changed document differs in one byte, so only the document match should change.
      record.setDocument(0 == i ? data : "Vertrax".getBytes("UTF-8"));
      VerificationSession session = new VerificationSession(null);
      session.initialize(e, new WizardListener() {
        public void onStep(int step) {
        }

        public void refresh() {
        }
      }, null, new SignatureRecord[] { record }, false, null, false, false, false);
      VerificationResult result = session.createResult(true, false);
      status[i] = result.getStatus();
      for (Object m : result.getReports()) {
        // Any report with code 6018 marks the record as altered.
        altered[i] |= 6018 == ((ValidationMessage) m).getCode();
      }
    }
    assertFalse(altered[0]);
    assertTrue(altered[1]);
    assertTrue(status[0] != status[1], status[0] + " " + status[1]);
  }

  /** The stand-in terminal of the card tests; its card can be taken out and put back. */
  static class CardSlot extends SimulatedTerminal {
    /**
     * Set by the test thread and read by the thread that polls the terminal.
     */
    volatile boolean present = true;

    CardSlot() {
      super(new SimulatedCard());
    }

    @Override
    public synchronized byte[] process(byte dad, byte[] cmd) {
      if (present) {
        return super.process(dad, cmd);
      }
      // GET STATUS of the slot: no card; any other command finds no card to answer
      return 0x13 == cmd[1] ? new byte[] { (byte) 0x80, 1, 0, (byte) 0x90, 0 } : new byte[] { 0x64, 0 };
    }
  }

  /** The engine with the stand-in card on port 1, its sign unit found. */
  private SecSignerApplet cardEngine(CardSlot slot) throws Exception {
    // detachCard clears port 1 after each test.
    CtApi.attach(1, slot);
    SecSignerApplet e = engine(new Properties());
    e.signAll(false);
    // the unit reads the card in its own thread
    for (int i = 0; i < 100 && !e.canSign(); i++) {
      Thread.sleep(100);
    }
    return e;
  }

  @AfterEach
  void detachCard() {
    CtApi.attach(1, null);
  }

  /**
   * After a signing run closed the sign units, the PIN wizard (changePin) finds the card again and
   * changes its PIN at the first OK: the new PIN verifies, the old one no longer.
   */
  @Test
  void pinWizardChangesTheCardPin() throws Exception {
    SecSignerApplet e = cardEngine(new CardSlot());
    // This closes the sign units, so the wizard has to find the card again.
    e.closeSession();
    JPanel host = new JPanel();
    InitDialogs d = new InitDialogs(null, host);
    CountDownLatch done = new CountDownLatch(1);
    SwingUtilities.invokeAndWait(() -> d.startWithMode(e, new SignerCallback() {
      public void onClose() {
      }

      public void onSigned(byte[] hash, byte[] sig, byte[] cert) {
        done.countDown();
      }
    }, 0));
    ChangePinPage page = (ChangePinPage) d.getCurrentDialog();
    // The fields are filled in the order the page holds them: the current PIN, then the new one
    // twice. A page with more than three fields would run past the array.
    String[] pins = { "123456", "654321", "654321" };
    int i = 0;
    for (java.awt.Component c : page.getComponents()) {
      if (c instanceof JPasswordField) {
        ((JPasswordField) c).setText(pins[i++]);
      }
    }
    // Pressing OK, on the event thread.
    SwingUtilities.invokeAndWait(page::signAutomatically);
    // onSigned counts the latch down once the PIN has been changed.
    assertTrue(done.await(20, TimeUnit.SECONDS));
    ATrustCard card = (ATrustCard) e.getCard();
    card.verifyPin("654321".getBytes());
    // The old PIN is refused with 603.
    assertEquals(603, assertThrows(SecPkiException.class, () -> card.verifyPin("123456".getBytes())).getStatus());
  }

  /** Taking the card out calls the removal listener; putting it back calls the insertion listener. */
  @Test
  void cardTakenOutAndPutBack() throws Exception {
    CardSlot slot = new CardSlot();
    SecSignerApplet e = cardEngine(slot);
    CountDownLatch removed = new CountDownLatch(1);
    CountDownLatch inserted = new CountDownLatch(1);
    e.addRemovalListener(removed::countDown);
    e.addInsertionCertListener((sign, auth, decrypt) -> inserted.countDown());
    // The removal is noticed through GET STATUS, which now answers that no card is present.
    slot.present = false;
    assertTrue(removed.await(10, TimeUnit.SECONDS));
    // Removing the card must not call the insertion listener.
    assertEquals(1, inserted.getCount());
    slot.present = true;
    assertTrue(inserted.await(10, TimeUnit.SECONDS));
  }

  /**
   * The engine's stand-in card (OCSP on: a threaded unit) whose certificates name no OCSP responder; the
   * cert stack trusts its CA with the responder URL in the trust centre's record. Returns once the
   * first revocation check after the PIN has ended.
   */
  private CardInfo checkedCard(String ocspUrl) throws Exception {
    // ca.der, read below, is written while the slot is built under this property; clearing it at
    // once limits it to this slot.
    System.setProperty("welroren.ctapi.simulator.ca", dir.resolve("ca.der").toString());
    CardSlot slot;
    try {
      slot = new CardSlot();
    } finally {
      System.clearProperty("welroren.ctapi.simulator.ca");
    }
    TrustedCaRecord ca = new TrustedCaRecord();
    ca.setTrustedCaId(2L);
    ca.setCertClass(1L);
    ca.setOcspUrl(ocspUrl);
    CertificateRecord caCert = new CertificateRecord();
    caCert.setCaId(2L);
    caCert.setCertificate(Files.readAllBytes(dir.resolve("ca.der")));
    byte[] plain = jar;
    try {
      jar = zip("welroren/pkcs/oid/oid_de.properties", "2.5.4.3=commonName\n", "certStack.zip",
          TestPki.stack(new Object[] { testCa[0], testCa[1], ca, caCert }));
      ((TestEngine) cardEngine(slot)).open();
    } finally {
      jar = plain;
    }
    CardInfo unit = engine.getSignatures()[0];
    // Waits up to 200 × 100 ms = 20 s for a checker to exist and to finish.
    for (int i = 0; i < 200 && (null == unit.getRevocationChecker() || !unit.getRevocationChecker().isFinished()); i++) {
      Thread.sleep(100);
    }
    return unit;
  }

  /** The responder of the stack's URL is asked for the card's certificate; its good answer clears the unit to sign. */
  @Test
  void cardCertificateIsCheckedAtTheStacksOcspUrl() throws Exception {
    int requests = ocspRequests;
    CardInfo unit = checkedCard("http://127.0.0.1:" + ocsp.getAddress().getPort() + "/");
    // Exactly one request, for the card's certificate.
    assertEquals(requests + 1, ocspRequests);
    assertTrue(unit.isReadyToSign());
    assertEquals(1, unit.checkValidity(false).intValue());
  }

  /** A revocation check that cannot be made locks the unit: signing and the card page's check refuse with its reason. */
  @Test
  void uncheckedCardCertificateRefusesToSign() throws Exception {
    // Binding and closing a socket yields a port with nothing listening, so the OCSP connection is
    // refused.
    java.net.ServerSocket closed = new java.net.ServerSocket(0);
    closed.close();
    CardInfo unit = checkedCard("http://127.0.0.1:" + closed.getLocalPort() + "/");
    SignatureRecord[] r = records("Vertrag".getBytes("UTF-8"));
    SecPkiException x = assertThrows(SecPkiException.class,
        () -> batch(engine, r).signDocuments(new SignUnit[] { new SignUnit(unit, r, null, null) }));
    assertTrue(x.getMessage().contains("could not be checked"), x.getMessage());
    // The card page's check refuses with the same message as signing.
    assertEquals(x.getMessage(), assertThrows(SecPkiException.class, () -> unit.checkValidity(false)).getMessage());
    // A refused run leaves no signature on the record.
    assertEquals(null, r[0].getSignature());
  }

  /** The signature limit does not hold in SecArchive mode, which the settings can switch on. */
  @Test
  void secArchiveModeFromTheSettings() throws Exception {
    assertFalse(engine(new Properties()).isSecArchiveMode());
    // The field is overwritten by the next engine, so this session must be ended here.
    engine.releaseSession();
    Properties p = new Properties();
    p.setProperty("welroren.for.sec.archive", "true");
    assertTrue(engine(p).isSecArchiveMode());
  }

  /**
   * The verify page verifies every record passed in: each gets its report (the document matches
   * for the first, not for the changed second), the report box shows the message texts, the XML
   * report the characters of their entities, and the wizard ends with the combined status.
   */
  @Test
  void verifyPageReportsEveryRecord() throws Exception {
    byte[] data = "Vertrag".getBytes("UTF-8");
    SignatureRecord[] records = { new SignatureRecord(), new SignatureRecord() };
    for (int i = 0; i < 2; i++) {
      records[i].setSignature(sign(data, false));
      records[i].setDocument(0 == i ? data : "Vertrax".getBytes("UTF-8"));
    }
    int[] status = { 0 };
    VerifySignatureDialog page = (VerifySignatureDialog) wizard(records, false, status).getCurrentDialog();
    JTextArea box = null;
    for (java.awt.Component c : page.getComponents())
      if (c instanceof JScrollPane)
        box = (JTextArea) ((JScrollPane) c).getViewport().getView();
    // Verification runs off the event thread; waits up to 200 × 50 ms = 10 s for the report text.
    for (int i = 0; i < 200 && box.getText().isEmpty(); i++)
      Thread.sleep(50);
    String xml = records[0].getVerificationReportXml();
    assertTrue(xml.contains("<document_match>true</document_match>"), xml);
    assertTrue(records[1].getVerificationReportXml().contains("<document_match>false</document_match>"));
    assertTrue(box.getText().contains(StringUtil.unescapeXml(VerificationMessages.getMessage(60000035))), box.getText());
    assertFalse(box.getText().contains("ValidationMessage@"));
    // The umlaut stands as a character, not an entity, and nothing is escaped twice.
    assertTrue(xml.contains("\u00fc") && !xml.contains("&amp;"), xml);
    page.finish();
    assertEquals(2, status[0]);
  }

  /** The verify wizard's document page on the records, the user's save file "saved". */
  private SignatureSavePage documentPage(SignatureRecord[] r) throws Exception {
    DialogNavigator nav = wizard(r, false, new int[1]);
    ((TestEngine) engine).saveFile = dir.resolve("saved").toString();
    AbstractButton document = find(nav.getCurrentDialog(), AbstractButton.class, VerificationMessages.getMessage(91000002));
    // The button is enabled only once verification is done; waits up to 10 s.
    for (int i = 0; i < 200 && !document.isEnabled(); i++)
      Thread.sleep(50);
    document.doClick();
    return (SignatureSavePage) nav.getCurrentDialog();
  }

  /**
   * Save on the verify wizard's document page writes the signature of the document shown, byte for
   * byte; of XML signatures over different documents each record shows its own.
   */
  @Test
  void documentPageSavesTheSignatureShown() throws Exception {
    SignatureRecord[] r = records("Vertrag 1".getBytes("UTF-8"), "Vertrag 2".getBytes("UTF-8"));
    for (SignatureRecord record : r)
      record.setSignature(sign(record.getDocument(), false));
    SignatureSavePage page = documentPage(r);
    for (int i = 0; i < r.length; i++) {
      page.documentView.showDocumentAt(i);
      find(page, AbstractButton.class, VerificationMessages.getMessage(10030002)).doClick();
      // The engine appends the extension to the chosen path.
      assertArrayEquals(r[i].getSignature(), Files.readAllBytes(dir.resolve("saved.pkcs7")));
    }

    engine.releaseSession();
    SignatureRecord[] xml = { new SignatureRecord(), new SignatureRecord() };
    for (int i = 0; i < xml.length; i++)
      xml[i].setSignature(XmlDsigTest.jdkEnveloped(("<Rechnung><Betrag>" + (i + 1) + "00</Betrag></Rechnung>")
          .getBytes("UTF-8"), key, cert));
    page = documentPage(xml);
    for (int i = 0; i < xml.length; i++) {
      page.documentView.showDocumentAt(i);
      assertArrayEquals(SignatureContainerFactory.create(xml[i].getSignature(), null, false).getBytes(0),
          page.documentView.getCurrentDocument().getContent());
    }
  }

  /** Two records without a signature end the verification at once with status -3 (no data). */
  @Test
  void recordsWithoutSignatureEndTheVerification() throws Exception {
    int[] status = { 0 };
    // Without signatures there is nothing to verify, so the status is -3 at once.
    wizard(new SignatureRecord[] { new SignatureRecord(), new SignatureRecord() }, false, status);
    assertEquals(-3, status[0]);
  }

  /** A one-page PDF; a PDF/A-1b-like one with XMP identification, sRGB output intent and tagging. */
  private static byte[] pdf(boolean pdfa) throws Exception {
    try (PDDocument d = new PDDocument()) {
      PDPage page = new PDPage();
      d.addPage(page);
      try (PDPageContentStream cs = new PDPageContentStream(d, page)) {
        cs.addRect(10, 10, 100, 50);
        cs.fill();
      }
      if (pdfa) {
        PDMetadata m = new PDMetadata(d);
        // pdfaid part 1 with conformance B declares PDF/A-1b.
        m.importXMPMetadata(("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?><x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
            + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\" "
            + "xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\" pdfaid:part=\"1\" pdfaid:conformance=\"B\"/></rdf:RDF>"
            + "</x:xmpmeta><?xpacket end=\"w\"?>").getBytes("UTF-8"));
        d.getDocumentCatalog().setMetadata(m);
        PDOutputIntent intent = new PDOutputIntent(d, new ByteArrayInputStream(
            java.awt.color.ICC_Profile.getInstance(java.awt.color.ColorSpace.CS_sRGB).getData()));
        intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
        d.getDocumentCatalog().addOutputIntent(intent);
        d.getDocumentCatalog().setLanguage("de");
        PDMarkInfo marked = new PDMarkInfo();
        marked.setMarked(true);
        d.getDocumentCatalog().setMarkInfo(marked);
        d.getDocumentCatalog().setStructureTreeRoot(new PDStructureTreeRoot());
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // An uncompressed save writes no object streams, which PDF/A-1 does not allow.
      d.save(out, CompressParameters.NO_COMPRESSION);
      return out.toByteArray();
    }
  }

  /** The PDF/A check gives each record its own result: the PDF/A document passes, the plain one does not (-7). */
  @Test
  void pdfaCheckGivesEachRecordItsResult() throws Exception {
    SignatureRecord[] records = { new SignatureRecord(), new SignatureRecord() };
    records[0].setDocument(pdf(true));
    records[1].setDocument(pdf(false));
    int[] status = { 0 };
    ((BasePanel2) wizard(records, true, status).getCurrentDialog()).finish();
    // The combined status is -7 because one record fails.
    assertEquals(-7, status[0]);
    String notCompliant = VerificationMessages.getMessage(10240004);
    assertFalse(records[0].getVerificationReport().contains(notCompliant), records[0].getVerificationReport());
    assertTrue(records[1].getVerificationReport().contains(notCompliant), records[1].getVerificationReport());
  }

  /** A certificate alone is checked by its chain to the cert stack and by the OCSP responder: good 4, revoked 5. */
  @Test
  void certificateStatusComesFromTheOcspResponder() throws Exception {
    SecSignerApplet e = engine(new Properties());
    int[] status = new int[2];
    int requests = ocspRequests;
    for (int i = 0; i < 2; i++) {
      KeyPair k = TestPki.rsa();
      byte[] c = TestPki.cert("CN=Holder " + i + ", C=DE", k.getPublic(), "CN=Test CA, C=DE", caKey.getPublic(),
          caKey.getPrivate(), false, false);
      if (1 == i)
        revokedSerial = TestPki.jca(c).getSerialNumber();
      VerificationSession session = new VerificationSession(null);
      // The certificate is passed alone, with an empty record, so only its chain and its OCSP
      // status are checked.
      session.initialize(e, listener(new int[1]), null, new SignatureRecord[] { new SignatureRecord() }, false,
          new byte[][] { c }, false, false, false);
      status[i] = session.createResult(true, false).getStatus();
    }
    assertEquals(4, status[0]);
    assertEquals(5, status[1]);
    // One responder request for each certificate.
    assertEquals(requests + 2, ocspRequests);
  }

  /** An enveloped XML signature without a node path is found in the document; a change is reported. */
  @Test
  void xmlSignatureWithoutNodePathIsFound() throws Exception {
    byte[] xml = XmlDsigTest.jdkEnveloped("<Rechnung><Betrag>100</Betrag></Rechnung>".getBytes("UTF-8"), key, cert);
    SecSignerApplet e = engine(new Properties());
    String[] reports = new String[2];
    for (int i = 0; i < 2; i++) {
      SignatureRecord record = new SignatureRecord();
      record.setSignature(0 == i ? xml : XmlDsigTest.replace(xml, ">100<", ">900<"));
      VerificationSession session = new VerificationSession(null);
      session.initialize(e, listener(new int[1]), null, new SignatureRecord[] { record }, false, null, false, false,
          false);
      reports[i] = VerificationReportCodec.encodeReportsXml(session.createResult(true, false).getReports());
    }
    assertTrue(reports[0].contains("<document_match>true</document_match>"), reports[0]);
    assertTrue(reports[1].contains("<document_match>false</document_match>"), reports[1]);
  }

  /** Settings that trust the test certificates without a certificate stack. */
  private static Properties untrusted() {
    Properties p = new Properties();
    p.setProperty("welroren.valid.cert.required", "false");
    p.setProperty("welroren.card.search.first", "false");
    return p;
  }

  /** Records of the documents, each with a file name (a signed attribute of its signature). */
  private static SignatureRecord[] records(byte[]... docs) {
    SignatureRecord[] r = new SignatureRecord[docs.length];
    for (int i = 0; i < docs.length; i++) {
      r[i] = new SignatureRecord();
      r[i].setDocument(docs[i]);
      r[i].setDocumentFileName("doc" + i);
    }
    return r;
  }

  /** @return whether the oracle verifies the detached CMS signature over the content */
  private static boolean verified(byte[] signature, byte[] content) {
    try {
      // Detached: the content is passed next to the signature.
      CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content), signature);
      SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
      return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(
          (org.bouncycastle.cert.X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next()));
    } catch (Exception e) {
      return false;
    }
  }

  /** The end of a signing run, told by the latch. */
  private static SigningParams ending(final CountDownLatch done) {
    return new SigningParams() {
      public void onSignFinished(Vector records) {
        done.countDown();
      }

      public void onSignCancelled() {
      }
    };
  }

  /** A signing run of the engine over the records. */
  private static SignatureBatch batch(SecSignerApplet e, SignatureRecord[] r) throws Exception {
    SignatureBatch b = new SignatureBatch(null);
    // Its latch is never awaited; tests call signDocuments directly.
    b.initialize(e, ending(new CountDownLatch(1)), r, null, null, null, null);
    return b;
  }

  /** @return the first component of the page of the class (and text, if not null) */
  private static <T> T find(java.awt.Container c, Class<T> k, String text) {
    for (java.awt.Component x : c.getComponents()) {
      // When a text is given, the component is cast to AbstractButton, so a text search must use a
      // button class.
      if (k.isInstance(x) && (null == text || text.equals(((AbstractButton) x).getText()))) {
        return k.cast(x);
      }
      // The search is depth first; the first match in component order wins.
      T found = x instanceof java.awt.Container ? find((java.awt.Container) x, k, text) : null;
      if (null != found) {
        return found;
      }
    }
    return null;
  }

  /** Soft key in the signing wizard: a wrong password is refused; two signatures verify over their documents only. */
  @Test
  void softKeySignsTheRecords() throws Exception {
    SecSignerApplet e = opened(untrusted());
    byte[] p12 = p12();
    // A wrong password is refused before the wizard starts.
    assertThrows(EngineException.class, () -> e.signWithKey(new SoftKey(p12, null), "falsch", null));
    SignatureRecord[] r = records("Vertrag 1".getBytes("UTF-8"), "Vertrag 2".getBytes("UTF-8"));
    CountDownLatch done = new CountDownLatch(1);
    ProgressDialog wizard = new ProgressDialog(null, new JPanel());
    wizard.startSigning(e, ending(done), r, null, p12, null, null);
    BasePanel2 page = (BasePanel2) wizard.getCurrentDialog();
    find(page, JPasswordField.class, null).setText("geheim");
    find(page, AbstractButton.class, VerificationMessages.getMessage(91000032)).doClick();
    page.getNextButton().doClick();
    assertTrue(done.await(30, TimeUnit.SECONDS));
    for (int i = 0; i < r.length; i++) {
      assertTrue(verified(r[i].getSignature(), r[i].getDocument()));
      // A different document fails, so each signature covers its own document only.
      assertFalse(verified(r[i].getSignature(), "Vertrag 3".getBytes("UTF-8")));
    }
  }

  /** The stand-in card signs CMS and PDF after a wrong PIN at the PIN pad; the PDF's CMS verifies over its ByteRange. */
  @Test
  void cardSignsCmsAndPdf() throws Exception {
    SimulatedTerminal pinPad = new SimulatedTerminal(new SimulatedCard());
    // The PIN set here differs from the one entered at the pad, so the first run fails.
    pinPad.setPin(0x90, "999999");
    pinPad.setPin(0x97, "1234");
    CtApi.attach(1, pinPad);
    try {
      Properties p = untrusted();
      p.setProperty("welroren.pin.warning.enabled", "false");
      // no revocation check of the card's certificate (its CA is not trusted): the unit is not threaded
      p.setProperty("welroren.ocsp.enabled", "false");
      engine = new TestEngine(p, dir.toString(), new DefaultEnvironment() {
        // the PIN is typed at the reader while the note is open
        public CardSecurityLevel createPinDialog(Certificate c, int min, int max, String label, boolean bound,
            boolean withField) {
          final CountDownLatch closed = new CountDownLatch(1);
          return new CardSecurityLevel() {
            public void show() {
              try {
                // show() blocks until dispose(), as a modal note would; an interrupt ends the wait
                // and keeps the interrupt flag set.
                closed.await();
              } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
              }
            }

            public void dispose() {
              closed.countDown();
            }

            public String getPin() {
              // No PIN comes from the note; it is entered at the reader.
              return null;
            }
          };
        }
      }).open();
      engine.signDocument(new CardSearchState(engine.getConfig()), null);
      CardInfo unit = engine.getSignatures()[0];
      // Waits up to 10 s for the unit to read its certificates.
      for (int i = 0; i < 100 && !unit.hasCertificates(); i++) {
        Thread.sleep(100);
      }
      ByteArrayOutputStream pdf = new ByteArrayOutputStream();
      try (org.apache.pdfbox.pdmodel.PDDocument d = new org.apache.pdfbox.pdmodel.PDDocument()) {
        d.addPage(new org.apache.pdfbox.pdmodel.PDPage());
        d.save(pdf);
      }
      SignatureRecord[] r = records("Vertrag".getBytes("UTF-8"), pdf.toByteArray());
      // Format type 3 makes the second record's signature a signed PDF, read below.
      r[1].setSignatureFormatType(3);
      SignatureBatch b = batch(engine, r);
      SignUnit[] units = { new SignUnit(unit, r, null, null) };
      // The first run fails with the wrong PIN; the same units are reused for the second.
      assertThrows(SecPkiException.class, () -> b.signDocuments(units));
      pinPad.setPin(0x90, "123456");
      b.signDocuments(units);
      assertTrue(verified(r[0].getSignature(), r[0].getDocument()));
      byte[] signed = r[1].getSignature();
      // ISO-8859-1 maps each byte to one char, so string offsets below equal byte offsets.
      String text = new String(signed, "ISO-8859-1");
      // ByteRange [0 a b c] covers bytes 0 to a-1 and b to b+c-1, e.g. [0 1000 21000 500] covers
      // 0–999 and 21000–21499; the gap holds the hex Contents.
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("/ByteRange\\s*\\[\\s*0\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)")
          .matcher(text);
      assertTrue(m.find());
      String[] range = { "0", m.group(1), m.group(2), m.group(3) };
      int from = Integer.parseInt(range[2]);
      ByteArrayOutputStream covered = new ByteArrayOutputStream();
      covered.write(signed, 0, Integer.parseInt(range[1]));
      covered.write(signed, from, Integer.parseInt(range[3]));
      // The substring drops the angle brackets around the hex string. readObject reads only the
      // first object, and getEncoded re-encodes it without the padding after it.
      byte[] cms = new ASN1InputStream(org.bouncycastle.util.encoders.Hex.decode(
          text.substring(Integer.parseInt(range[1]) + 1, from - 1))).readObject().getEncoded();
      assertTrue(verified(cms, covered.toByteArray()));
      // The CMS covers the signed file's bytes, not the unsigned document.
      assertFalse(verified(cms, r[1].getDocument()));
    } finally {
      CtApi.attach(1, null);
    }
  }

  /** Each record gets a time stamp of the configured server, whose chain has an EC CA. */
  @Test
  void timeStampsEachRecord() throws Exception {
    KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
    KeyPair caKey = ec.generateKeyPair();
    KeyPair tsaKey = ec.generateKeyPair();
    byte[] ca = TestPki.cert("CN=TSA CA, C=DE", caKey.getPublic(), "CN=TSA CA, C=DE", caKey.getPublic(),
        caKey.getPrivate(), true, false);
    byte[] tsa = TestPki.cert("CN=TSA, C=DE", tsaKey.getPublic(), "CN=TSA CA, C=DE", caKey.getPublic(),
        caKey.getPrivate(), false, true);
    TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
        .build("SHA256withECDSA", tsaKey.getPrivate(), TestPki.jca(tsa)), new JcaDigestCalculatorProviderBuilder()
        .build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), new ASN1ObjectIdentifier("1.2.3.4"));
    tokens.addCertificates(new JcaCertStore(Collections.singletonList(TestPki.jca(tsa))));
    final TimeStampResponseGenerator answers = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
    // nanoTime gives each token its own serial.
    HttpServer server = serve("/tsa", request -> answers.generate(new TimeStampRequest(request),
        BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded());
    KeyPair rootKey = TestPki.rsa();
    byte[] root = TestPki.cert("CN=Root, C=DE", rootKey.getPublic(), "CN=Root, C=DE", rootKey.getPublic(),
        rootKey.getPrivate(), true, false);
    // The test key is certified by a root that is in the stack, next to the TSA CA.
    byte[] signer = TestPki.cert("CN=Signer, C=DE", key.getPublic(), "CN=Root, C=DE", rootKey.getPublic(),
        rootKey.getPrivate(), false, false);
    byte[] plain = jar;
    try {
      jar = zip("welroren/pkcs/oid/oid_de.properties", "2.5.4.3=commonName\n", "certStack.zip",
          TestPki.certStack(root, ca));
      Properties p = new Properties();
      p.setProperty("welroren.time.stamp.server.url.0", "http://127.0.0.1:" + server.getAddress().getPort() + "/tsa");
      // The engine loads the replaced JAR here; the plain one is restored right after.
      opened(p);
    } finally {
      jar = plain;
    }
    try {
      SignatureRecord[] r = records("Vertrag 1".getBytes("UTF-8"), "Vertrag 2".getBytes("UTF-8"));
      for (SignatureRecord record : r) {
        record.setSignature(sign(record.getDocument(), false, key, signer));
      }
      SignatureBatch b = batch(engine, r);
      assertTrue(b.loadTimeStampOptions(null));
      b.selectTimeStampOption(0);
      assertEquals("OK", b.requestTimeStamps(new Vector()));
      for (SignatureRecord record : r) {
        TimeStampToken token = new TimeStampToken(new CMSSignedData(record.getTimestamp()));
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(TestPki.jca(tsa)));
        // The imprint is the SHA-256 of the signature bytes, so the time stamp covers the
        // signature, not the document.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(record.getSignature()),
            token.getTimeStampInfo().getMessageImprintDigest());
      }
    } finally {
      server.stop(0);
    }
  }

  /**
   * The init wizard with the default checks: its page shows the software key's signer, OK hands on the
   * certificate; the key has no attribute certificates.
   */
  @Test
  void initWizardOkShowsTheSigner() throws Exception {
    SecSignerApplet e = opened(untrusted());
    e.signWithKey(softKey(), "geheim", null);
    final byte[][] signer = new byte[1][];
    InitDialogs wizard = new InitDialogs(null, new JPanel());
    wizard.start(e, new SignerCallback() {
      public void onClose() {
      }

      public void onSigned(byte[] signCert, byte[] authCert, byte[] decryptCert) {
        signer[0] = signCert;
      }
    });
    BasePanel2 page = (BasePanel2) wizard.getCurrentDialog();
    assertTrue(texts(page).contains("Test Signer"), texts(page));
    page.getNextButton().doClick();
    assertArrayEquals(cert, signer[0]);
    assertEquals(0, e.getSlotCount());
  }

  /** Attribute certificates added for the signer go into its signature as a signed attribute; it verifies. */
  @Test
  void signatureCarriesTheAttributeCertificates() throws Exception {
    SecSignerApplet e = opened(untrusted());
    e.signWithKey(softKey(), "geheim", null);
    byte[][] acs = addAttributeCertificates(e);
    SignatureRecord[] r = records("Vertrag".getBytes("UTF-8"));
    batch(e, r).signDocuments(new SignUnit[] { new SignUnit(e.getSignatures()[0], r, "geheim", null) });
    assertTrue(verified(r[0].getSignature(), r[0].getDocument()));
    SignerInformation signer = new CMSSignedData(r[0].getSignature()).getSignerInfos().getSigners().iterator().next();
    // The attribute certificates are the values of this signed attribute, in the order they were
    // added.
    ASN1Set values = signer.getSignedAttributes()
        .get(ASN1ObjectIdentifier.fromContents(ObjectId.CERTIFICATE_CHAIN)).getAttrValues();
    assertEquals(acs.length, values.size());
    for (int i = 0; i < acs.length; i++) {
      assertArrayEquals(acs[i], values.getObjectAt(i).toASN1Primitive().getEncoded());
    }
  }

  /**
   * Label texts of the whole tree, depth first, each followed by '|'.
   */
  private static String texts(java.awt.Container c) {
    StringBuilder b = new StringBuilder();
    for (java.awt.Component x : c.getComponents()) {
      if (x instanceof javax.swing.JLabel) {
        b.append(((javax.swing.JLabel) x).getText()).append('|');
      }
      if (x instanceof java.awt.Container) {
        b.append(texts((java.awt.Container) x));
      }
    }
    return b.toString();
  }
}
