package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
  private static byte[] jar;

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
    jar = zip("welroren/pkcs/oid/oid_de.properties", "2.5.4.3=commonName\n");
  }

  @AfterEach
  void release() {
    if (null != engine) {
      engine.releaseSession();
    }
  }

  private static byte[] zip(String name, String text) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ZipOutputStream z = new ZipOutputStream(out);
    z.putNextEntry(new ZipEntry(name));
    z.write(text.getBytes("UTF-8"));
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

  /** The test key with its certificate as a PKCS#12 software key (password "geheim"). */
  private static SoftKey softKey() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setKeyEntry("k", key.getPrivate(), "geheim".toCharArray(),
        new java.security.cert.Certificate[] { TestPki.jca(cert) });
    ByteArrayOutputStream p12 = new ByteArrayOutputStream();
    ks.store(p12, "geheim".toCharArray());
    return new SoftKey(p12.toByteArray(), null);
  }

  /** A software key opened by the engine becomes its sign unit, with the key's certificate. */
  @Test
  void softKeyBecomesTheSignUnit() throws Exception {
    SecSignerApplet e = engine(new Properties());
    assertFalse(e.canSign());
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
    X509CertificateHolder holder = new X509CertificateHolder(cert);
    byte[][] acs = new byte[2][];
    for (int i = 0; i < acs.length; i++) {
      X509v2AttributeCertificateBuilder b = new X509v2AttributeCertificateBuilder(
          new AttributeCertificateHolder(holder), new AttributeCertificateIssuer(holder.getSubject()),
          BigInteger.valueOf(10 + i), new Date(System.currentTimeMillis() - 86400000L),
          new Date(System.currentTimeMillis() + 86400000L));
      b.addAttribute(new ASN1ObjectIdentifier("2.5.4.72"), new DERUTF8String("Role " + i));
      acs[i] = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())).getEncoded();
      e.importKey(acs[i]);
    }
    assertArrayEquals(acs[0], e.getCardInfoAt(0).getEncoded());
    assertArrayEquals(acs[1], e.getCardInfoAt(1).getEncoded());
    assertThrows(EngineException.class, () -> e.getCardInfoAt(2));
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
    assertFalse(Arrays.equals(a, b));
  }

  /** The engine's cancel cancels the PIN wizard running on it: the wizard tells its callback and closes. */
  @Test
  void cancelClosesTheRunningWizard() throws Exception {
    SecSignerApplet e = engine(new Properties());
    JPanel host = new JPanel();
    boolean[] closed = new boolean[1];
    SwingUtilities.invokeAndWait(() -> new InitDialogs(null, host).startWithMode(e, new SignerCallback() {
      public void onClose() {
        closed[0] = true;
      }

      public void onSigned(byte[] hash, byte[] sig, byte[] cert) {
      }
    }, 0));
    assertEquals(1, host.getComponentCount());
    e.cancelWizard();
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

  /** The stand-in terminal of the card tests; its card can be taken out and put back. */
  static class CardSlot extends SimulatedTerminal {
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

  /** The PIN wizard (changePin) changes the card's PIN: the new PIN verifies, the old one no longer. */
  @Test
  void pinWizardChangesTheCardPin() throws Exception {
    SecSignerApplet e = cardEngine(new CardSlot());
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
    String[] pins = { "123456", "654321", "654321" };
    int i = 0;
    for (java.awt.Component c : page.getComponents()) {
      if (c instanceof JPasswordField) {
        ((JPasswordField) c).setText(pins[i++]);
      }
    }
    SwingUtilities.invokeAndWait(page::signAutomatically);
    assertTrue(done.await(20, TimeUnit.SECONDS));
    ATrustCard card = (ATrustCard) e.getCard();
    card.verifyPin("654321".getBytes());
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
    slot.present = false;
    assertTrue(removed.await(10, TimeUnit.SECONDS));
    assertEquals(1, inserted.getCount());
    slot.present = true;
    assertTrue(inserted.await(10, TimeUnit.SECONDS));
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
}
