package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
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
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import welroren.cryptolib.SoftKey;

/**
 * The licence and self-check gate of the engine refuses resources signed by a key of the test (the
 * compiled-in list of authorised signers never holds one); the engine's jobs behind the gate.
 */
class EngineGateTest {

  private static KeyPair key;
  private static byte[] cert;
  private static byte[] jar;
  private static KeyPair caKey;
  private static HttpServer ocsp;
  private static volatile int ocspRequests;
  private static volatile BigInteger revokedSerial;

  @TempDir
  Path dir;

  private SecSignerApplet engine;

  /** The engine with a resource JAR made by the test instead of SecSigner.jar in the working directory. */
  static class TestEngine extends SecSignerApplet {
    TestEngine(Properties props, String codeBase) throws SecPkiException {
      super(null, props, codeBase, new DefaultEnvironment());
    }

    @Override
    protected void loadSecSignerJar() throws EngineException {
      try {
        setResourceJar(new ResourceJar(jar));
      } catch (Exception e) {
        throw new EngineException(e.getMessage());
      }
    }
  }

  @BeforeAll
  static void fixtures() throws Exception {
    key = TestPki.rsa();
    cert = TestPki.cert("CN=Test Signer, C=DE", key.getPublic(), "CN=Test Signer, C=DE", key.getPublic(),
        key.getPrivate(), false, false);
    // the resource JAR's cert stack trusts the test CA, whose certificates the OCSP responder checks
    caKey = TestPki.rsa();
    ocsp = ocspResponder();
    TrustedCaRecord ca = new TrustedCaRecord();
    ca.setTrustedCaId(1L);
    ca.setCertClass(1L);
    ca.setOcspUrl("http://127.0.0.1:" + ocsp.getAddress().getPort() + "/");
    CertificateRecord caCert = new CertificateRecord();
    caCert.setCaId(1L);
    caCert.setCertificate(TestPki.cert("CN=Test CA, C=DE", caKey.getPublic(), "CN=Test CA, C=DE", caKey.getPublic(),
        caKey.getPrivate(), true, false));
    ByteArrayOutputStream stack = new ByteArrayOutputStream();
    ObjectOutputStream o = new ObjectOutputStream(stack);
    o.writeObject(new Object[] { ca, caCert });
    o.close();
    jar = zip("welroren/pkcs/oid/oid_de.properties", "2.5.4.3=commonName\n", "certStack.zip",
        zip("stack", stack.toByteArray()));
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
    final X509CertificateHolder responder = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA, C=DE"),
        BigInteger.valueOf(7), new Date(now - 86400000L), new Date(now + 86400000L), new X500Name("CN=Test OCSP, C=DE"),
        responderKey.getPublic())
        .addExtension(Extension.authorityKeyIdentifier, false,
            new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caKey.getPublic()))
        .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning))
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate()));
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    s.createContext("/", ex -> {
      try {
        OCSPReq req = new OCSPReq(ex.getRequestBody().readAllBytes());
        ocspRequests++;
        CertificateID id = req.getRequestList()[0].getCertID();
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(responder.getSubject()));
        b.addResponse(id, id.getSerialNumber().equals(revokedSerial)
            ? new RevokedStatus(new Date(System.currentTimeMillis() - 60000L), CRLReason.keyCompromise)
            : CertificateStatus.GOOD);
        b.setResponseExtensions(new Extensions(req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce)));
        byte[] body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(new JcaContentSignerBuilder(
            "SHA256withRSA").build(responderKey.getPrivate()), new X509CertificateHolder[] { responder }, new Date()))
            .getEncoded();
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
      } catch (Exception e) {
        ex.sendResponseHeaders(500, -1);
      }
      ex.close();
    });
    s.start();
    return s;
  }

  @AfterEach
  void release() {
    if (null != engine) {
      engine.releaseSession();
    }
  }

  /** A ZIP of the entries, each a name and then its text or bytes. */
  private static byte[] zip(Object... entries) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ZipOutputStream z = new ZipOutputStream(out);
    for (int i = 0; i < entries.length; i += 2) {
      z.putNextEntry(new ZipEntry((String) entries[i]));
      z.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
    }
    z.close();
    return out.toByteArray();
  }

  /** A CMS signature of the test key over the data, attached or detached. */
  private static byte[] sign(byte[] data, boolean attached) throws Exception {
    X509Certificate x = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(cert));
    CMSSignedDataGenerator g = new CMSSignedDataGenerator();
    g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
        .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(new BouncyCastleProvider())
            .build(key.getPrivate()), x));
    g.addCertificates(new JcaCertStore(Collections.singletonList(x)));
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

  /** A self-check signature that verifies over the resource JAR is refused: its signer is not authorised. */
  @Test
  void selfCheckSignedByATestKeyIsRefused() throws Exception {
    Files.write(dir.resolve("SecSigner.selfchecksig"), sign(jar, false));
    SecSignerApplet e = engine(new Properties());
    EngineException x = assertThrows(EngineException.class, e::checkSelfSignature);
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
    assertTrue(refused.getMessage().startsWith("Licence invalid"), refused.getMessage());
  }

  /** A licence file that is missing is only logged: the check goes on to the self-check. */
  @Test
  void missingLicenceFileIsNotFatal() throws Exception {
    Properties p = new Properties();
    p.setProperty("welroren.licence.file.name", dir.resolve("none.p7m").toString());
    SecSignerApplet e = engine(p);
    EngineException x = assertThrows(EngineException.class, e::checkSelfSignature);
    assertFalse(x.getMessage().startsWith("Licence invalid"), x.getMessage());
  }

  /** The engine encrypts for a recipient certificate; the recipient's key decrypts it. */
  @Test
  void encryptsForRecipients() throws Exception {
    byte[] data = "Vertrag".getBytes("UTF-8");
    byte[] cms = engine(new Properties()).encryptWithKeys(data, new byte[][] { cert });
    RecipientInformation r = (RecipientInformation) new CMSEnvelopedData(cms).getRecipientInfos().getRecipients()
        .iterator().next();
    assertArrayEquals(data, r.getContent(new JceKeyTransEnvelopedRecipient(key.getPrivate())));
  }

  /** A software key opened by the engine becomes its sign unit, with the key's certificate. */
  @Test
  void softKeyBecomesTheSignUnit() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setKeyEntry("k", key.getPrivate(), "geheim".toCharArray(), new java.security.cert.Certificate[] {
        java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)) });
    ByteArrayOutputStream p12 = new ByteArrayOutputStream();
    ks.store(p12, "geheim".toCharArray());
    SecSignerApplet e = engine(new Properties());
    assertFalse(e.canSign());
    e.signWithKey(new SoftKey(p12.toByteArray(), null), "geheim", null);
    assertTrue(e.canSign());
    assertArrayEquals(cert, e.getSignerCertificate().getEncoded());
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
        altered[i] |= 6018 == ((ValidationMessage) m).getCode();
      }
    }
    assertFalse(altered[0]);
    assertTrue(altered[1]);
    assertTrue(status[0] != status[1], status[0] + " " + status[1]);
  }

  /** The signature limit does not hold in SecArchive mode, which the settings can switch on. */
  @Test
  void secArchiveModeFromTheSettings() throws Exception {
    assertFalse(engine(new Properties()).isSecArchiveMode());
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
    for (int i = 0; i < 200 && box.getText().isEmpty(); i++)
      Thread.sleep(50);
    String xml = records[0].getVerificationReportXml();
    assertTrue(xml.contains("<document_match>true</document_match>"), xml);
    assertTrue(records[1].getVerificationReportXml().contains("<document_match>false</document_match>"));
    assertTrue(box.getText().contains(StringUtil.unescapeXml(VerificationMessages.getMessage(60000035))), box.getText());
    assertFalse(box.getText().contains("ValidationMessage@"));
    assertTrue(xml.contains("\u00fc") && !xml.contains("&amp;"), xml);
    page.finish();
    assertEquals(2, status[0]);
  }

  /** Two records without a signature end the verification at once with status -3 (no data). */
  @Test
  void recordsWithoutSignatureEndTheVerification() throws Exception {
    int[] status = { 0 };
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
      session.initialize(e, listener(new int[1]), null, new SignatureRecord[] { new SignatureRecord() }, false,
          new byte[][] { c }, false, false, false);
      status[i] = session.createResult(true, false).getStatus();
    }
    assertEquals(4, status[0]);
    assertEquals(5, status[1]);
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
}
