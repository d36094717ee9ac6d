/*
 * Exercises the card layer over CT-API, with a SimulatedTerminal on port 1 holding a
 * SimulatedCard. It covers reader search, display and keypad, A-Trust card detection and signing,
 * PIN retry counting, PIN block formatting, FCP length parsing, PKCS#12 soft keys and EF_SSD
 * checks. The card is created once for the whole class. Each test gets a fresh terminal with its
 * PINs set, attached before the test runs. Afterwards any session opened by insertedCard is
 * disconnected and the port is emptied.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.Signature;
import java.util.Arrays;
import java.util.Properties;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.cryptolib.SoftKey;
import welroren.smartcard.ctapi.CtApi;
import welroren.smartcard.ctapi.SimulatedCard;
import welroren.smartcard.ctapi.SimulatedTerminal;

/**
 * The card layer against the CT-API stand-in: a simulated terminal with PIN pad on port 1 holding
 * a simulated A-Trust card.
 */
class SmartCardLayerTest {

  /**
   * Static and created once, so its state carries over between tests; this is why attachTerminal
   * sets its PIN again each time.
   */
  private static SimulatedCard card;
  private SimulatedTerminal terminal;
  private OcspSettings settings;
  /**
   * Set only by insertedCard; detach disconnects it when it is present.
   */
  private SmartCardSession session;
  /**
   * Written by the listener in insertedCard when the session reports a card.
   */
  private AbstractCard found;

  @BeforeAll
  static void makeCard() {
    card = new SimulatedCard();
  }

  @BeforeEach
  void attachTerminal() {
    // The card PIN is set again before every test, because the card outlives each test and
    // wrongPinCountsDownAndBlocks blocks its PIN.
    card.setPin(0x90, "123456");
    terminal = new SimulatedTerminal(card);
    // The PINs held by the terminal are what its PIN pad answers with when a PIN is left null.
    terminal.setPin(0x90, "123456");
    terminal.setPin(0x97, "1234");
    CtApi.attach(1, terminal);
    // Default settings built from empty properties; a SignerSettings is used here as the
    // OcspSettings.
    settings = new SignerSettings(new ResourceProperties(new Properties()), null);
  }

  @AfterEach
  void detach() throws Exception {
    if (null != session)
      session.disconnect();
    // Attaching null empties port 1 again.
    CtApi.attach(1, null);
  }

  /** The search finds the cyberJack type first; "try other reader" goes on with the next type. */
  @Test
  void readerSearchGoesOnWithTheNextUntriedReaderUntilNoneIsLeft() throws Exception {
    CardSearchState state = new CardSearchState(settings);
    // Each open call with the same CardSearchState moves on to the next untried reader type,
    // because the state remembers which types were tried.
    CardReader first = CardReader.open(null, "", state, null, null, null, settings);
    assertEquals("CT-API Port1 Reiner SCT cyberJack 2.0.22", first.getDescription());
    assertTrue(first.isCardPresent());
    first.close();
    CardReader second = CardReader.open(null, "", state, null, null, null, settings);
    assertEquals("CT-API Port1 Kobil Kaan", second.getDescription());
    second.close();
    int count = 2;
    // Opens and closes readers until open returns null. The count starts at 2 for the two readers
    // above, so 12 more opens make the expected 14 reader types.
    for (CardReader r; null != (r = CardReader.open(null, "", state, null, null, null, settings)); count++)
      r.close();
    assertEquals(14, count);
    // Once every type has been tried, the state reports that the search is complete.
    assertTrue(state.isComplete());
  }

  /** The reader's display and keypad: texts go to the terminal, the keypad answer comes back. */
  @Test
  void readerDisplayAndKeypad() throws Exception {
    CardReader reader = CardReader.open(null, "", new CardSearchState(settings), null, null, null, settings);
    ((CardStringAccess) reader).writeString("Signieren?");
    assertEquals("Signieren?", terminal.getDisplay());
    // An empty keypad answer comes back as the empty string. A null answer, set below, makes
    // readString throw with status 602.
    terminal.setKeypadInput("");
    assertEquals("", ((CardStringAccess) reader).readString("OK?"));
    terminal.setKeypadInput(null);
    SecPkiException e = assertThrows(SecPkiException.class, () -> ((CardStringAccess) reader).readString("OK?"));
    assertEquals(602, e.getStatus());
    reader.close();
  }

  private AbstractCard insertedCard() throws Exception {
    // Records whichever card the session reports; removal events are ignored.
    SignerCardListener listener = new SignerCardListener() {
      public void onCardEvent(AbstractCard c, CardEventListener source) {
        found = c;
      }

      public void smartCardRemoved() {
      }
    };
    session = new SmartCardSession(new CardSearchState(settings), "", false, listener, null, null, null,
        settings, false, null, null);
    // The test relies on connect(true) delivering the card to the listener before it returns,
    // since found is read straight afterwards.
    session.connect(true);
    return found;
  }

  /**
   * The A-Trust card holds a qualified signature certificate and signs a RIPEMD-160 hash with the
   * key of that certificate, the PIN checked per signature (given, or at the PIN pad); with the
   * secrecy PIN entered at the PIN pad, it signs with the key of its authentication certificate.
   */
  @Test
  void detectsTheCardAndSignsWithPinAndWithPinPad() throws Exception {
    AbstractCard atrust = insertedCard();
    assertTrue(atrust instanceof ATrustCard);
    byte[] signCert = atrust.readCertificate();
    assertTrue(new Certificate(signCert).isQualified());
    RIPEMD160Digest d = new RIPEMD160Digest();
    // The buffer is a 15-byte prefix followed by 20 zero bytes. doFinal overwrites those zero
    // bytes with the RIPEMD-160 hash of 200 zero bytes, and bytes 15 to 34 are then copied out as
    // the bare hash the card receives.
    byte[] digestInfo = Hex.decode("3021300906052B2403020105000414" + "0000000000000000000000000000000000000000");
    d.update(new byte[200], 0, 200);
    d.doFinal(digestInfo, 15);
    byte[] hash = Arrays.copyOfRange(digestInfo, 15, 35);
    // With the PIN passed in, the card signs. NONEwithRSA checks the signature against the whole
    // digestInfo, so the card's signature must cover the prefixed form, not only the 20 hash
    // bytes.
    assertTrue(verifies(signCert, digestInfo, atrust.computeSignature(hash, null, false, "123456".getBytes())));
    // A null PIN makes the terminal's PIN pad supply the PIN it holds for 0x90.
    assertTrue(verifies(signCert, digestInfo, atrust.computeSignatureWith(hash, null, false, null)));
    // Clearing the pad's PIN makes the next PIN-pad signature fail with status 602.
    terminal.setPin(0x90, null);
    SecPkiException e = assertThrows(SecPkiException.class,
        () -> atrust.computeSignatureWith(hash, null, false, null));
    assertEquals(602, e.getStatus());
    // accept(null) has the secrecy PIN entered at the pad. After that, encryptData signs with the
    // authentication key, checked against the bytes from readPublicKey, which verifies parses as
    // an X.509 certificate.
    assertTrue(((ATrustCard) atrust).accept(null));
    assertTrue(verifies(atrust.readPublicKey(), digestInfo, atrust.encryptData(digestInfo)));
  }

  /**
   * Checks a raw RSA signature with the public key of a DER certificate. NONEwithRSA does no
   * hashing, so callers pass the full digestInfo.
   */
  private static boolean verifies(byte[] cert, byte[] digestInfo, byte[] sig) throws Exception {
    Signature v = Signature.getInstance("NONEwithRSA");
    v.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)).getPublicKey());
    v.update(digestInfo);
    return v.verify(sig);
  }

  /** Wrong PINs give 603 with the tries left (card status 63Cx); the third blocks the PIN (6983). */
  @Test
  void wrongPinCountsDownAndBlocks() throws Exception {
    AbstractCard atrust = insertedCard();
    // Two wrong tries each give status 603, with the tries left (2, then 1) as the extra value.
    for (int left = 2; left >= 1; left--) {
      SecPkiException e = assertThrows(SecPkiException.class,
          () -> atrust.computeSignature(new byte[20], null, false, "999999".getBytes()));
      assertEquals(603, e.getStatus());
      assertEquals(Integer.valueOf(left), e.getExtra());
    }
    // The third wrong try still gives 603, but with no count, since the PIN is now blocked.
    SecPkiException blocked = assertThrows(SecPkiException.class,
        () -> atrust.computeSignature(new byte[20], null, false, "999999".getBytes()));
    assertEquals(603, blocked.getStatus());
    assertNull(blocked.getExtra());
    // A three-digit PIN gives status 1034, not the 603 of a wrong PIN.
    SecPkiException tooShort = assertThrows(SecPkiException.class,
        () -> atrust.computeSignature(new byte[20], null, false, "123".getBytes()));
    assertEquals(1034, tooShort.getStatus());
  }

  /** Format-2 PIN block: 2L, BCD digits, F padding; a non-digit is refused. */
  @Test
  void formatTwoPinBlock() throws Exception {
    AbstractCard atrust = insertedCard();
    // For the PIN 1234, the 2 marks the format and the 4 gives the digit count. The digits follow
    // one per nibble, and F fills out the 8-byte block.
    assertEquals("241234FFFFFFFFFF", Hex.encode(atrust.formatPinBlock("1234".getBytes())));
    SecPkiException e = assertThrows(SecPkiException.class, () -> atrust.formatPinBlock("12a4".getBytes()));
    assertEquals(603, e.getStatus());
  }

  /** File size from the FCP: tag 80 wins over 81; a record structure gives -2. */
  @Test
  void fcpFileLength() throws Exception {
    // Tag 81 gives 0x0100 (256) and tag 80 gives 0x012C (300). The result is 300, so tag 80 is
    // preferred even though it comes second.
    assertEquals(300, SmartCardSession.parseFcpLength(Hex.decode("6208 8102 0100 8002 012C")));
    // With a tag 82 descriptor present, the result is -2, even though tag 80 gives 16.
    assertEquals(-2, SmartCardSession.parseFcpLength(Hex.decode("6207 8202 0501 8001 10")));
  }

  /** A PKCS#12 soft key signs like a card; a wrong password is refused with 603. */
  @Test
  void softKeySignsAndRefusesAWrongPassword(@TempDir File dir) throws Exception {
    File p12 = new File(dir, "k.p12");
    // keytool from the running JDK creates a PKCS12 file holding a 2048-bit RSA key, so the key is
    // made outside the code under test.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "k", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=Soft Key",
        "-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", "geheim1")
        .redirectErrorStream(true).start();
    // Reading the merged output to its end keeps the process from blocking on a full pipe before
    // waitFor. An exit code of 0 means the keystore was written.
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
    byte[] keyFile = Files.readAllBytes(p12.toPath());
    SoftCertCard soft = new SoftCertCard(new SoftKey(keyFile, null), "geheim1");
    java.security.cert.Certificate cert = CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(soft.readCertificate()));
    // The SHA-256 of five zero bytes is wrapped as a DigestInfo. computeSignature receives both
    // the raw data and that DigestInfo, and its result is checked as a raw RSA signature over the
    // DigestInfo.
    byte[] digestInfo = CryptoUtil.encodeDigestInfo(MessageDigest.getInstance("SHA-256").digest(new byte[5]));
    Signature v = Signature.getInstance("NONEwithRSA");
    v.initVerify(cert.getPublicKey());
    v.update(digestInfo);
    assertTrue(v.verify(soft.computeSignature(new byte[5], digestInfo, false, null)));
    // A wrong password already fails in the SoftCertCard constructor, with status 603.
    SecPkiException e = assertThrows(SecPkiException.class, () -> new SoftCertCard(new SoftKey(keyFile, null), "falsch"));
    assertEquals(603, e.getStatus());
  }

  /** EF_SSD check of the SECCOS signature: only a description naming RIPEMD-160 selects it. */
  @Test
  void efSsdNamingTheAlgorithmOrNothingThrows() throws Exception {
    ObjectId ripemd = new ObjectId(ObjectId.RIPEMD160);
    byte[] sha1Info = CryptoUtil.encodeDigestInfo(MessageDigest.getInstance("SHA-1").digest(new byte[1]));
    // A SHA-1 DigestInfo passes without an exception; the RIPEMD-160 one and the four-byte value
    // below both throw.
    EFSsdDecoder.validate(sha1Info, ripemd);
    // Uses the same 15-byte prefix as above, with 20 counting bytes in place of a real hash.
    byte[] ripemdInfo = Hex.decode("3021300906052B2403020105000414" + "0102030405060708090A0B0C0D0E0F1011121314");
    assertThrows(SecPkiException.class, () -> EFSsdDecoder.validate(ripemdInfo, ripemd));
    assertThrows(SecPkiException.class, () -> EFSsdDecoder.validate(new byte[] { 4, 2, 1, 2 }, ripemd));
  }
}
