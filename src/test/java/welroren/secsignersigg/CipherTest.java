/*
 * Checks the card and TLS cipher classes against independent references: the JDK's Cipher, Mac,
 * Signature and MessageDigest, and Bouncy Castle's retail MAC. Every key and datum comes from
 * bytes with a fixed seed, so each run sees the same values and each expected result is rebuilt
 * from them.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;

class CipherTest {

  private static byte[] bytes(int n, int seed) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) b[i] = (byte) (seed + 31 * i);
    return b;
  }

  private static byte[] cat(byte[]... parts) {
    byte[] r = new byte[0];
    for (byte[] p : parts) {
      int l = r.length;
      r = Arrays.copyOf(r, l + p.length);
      System.arraycopy(p, 0, r, l, p.length);
    }
    return r;
  }

  /**
   * No padding is applied here, so callers pass whole blocks: 8 bytes for DESede and 32 for the
   * records.
   */
  private static byte[] jdk(String alg, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
    Cipher c = Cipher.getInstance(alg + "/CBC/NoPadding");
    c.init(mode, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
    return c.doFinal(data);
  }

  private static byte[] retailMac(byte[] key16, byte[] data) {
    ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine(), new ISO7816d4Padding());
    mac.init(new KeyParameter(key16));
    mac.update(data, 0, data.length);
    byte[] out = new byte[8];
    mac.doFinal(out, 0);
    return out;
  }

  /** Two-key 3DES secure messaging as set up for the card: command data and MAC, then a response. */
  @Test
  void secureMessagingWithTwoKeyTripleDesAndRetailMac() throws Exception {
    // The JDK's DESede takes 24 bytes, so the two-key form is written out as K1 K2 K1 by appending
    // the first 8 bytes of kEnc.
    byte[] kEnc = bytes(16, 1), kMac = bytes(16, 2), key24 = cat(kEnc, Arrays.copyOf(kEnc, 8));
    TripleDesCipher keyE = new TripleDesCipher(), keyM = new TripleDesCipher(), keyOpt = new TripleDesCipher();
    keyE.initEncrypt(kEnc);
    keyM.initDecrypt(kEnc);
    keyOpt.initEncrypt(kMac);
    DesEngine macDes = new DesEngine();
    macDes.initEncrypt(Arrays.copyOf(kMac, 8));
    // The counter starts at 0x10 and goes up before each message, so the command MAC starts from
    // 0x11 and the response MAC from 0x12.
    SecureMessaging sm = new SecureMessaging(true, keyE, keyM, keyOpt, macDes, BigInteger.valueOf(0x10));

    byte[] apdu = sm.wrapCommand(new byte[] { 0, 0x2A, (byte) 0x80, (byte) 0x86, 5, 1, 2, 3, 4, 5, 0 }, true);
    // The 36 APDU bytes hold the header 0C 2A 80 86 and an extended Lc of 27 in three bytes. Then
    // come 13 bytes of tag 87 (length 9 in long form, indicator 1, 8 enciphered bytes) and 4 bytes
    // of tag 97. Last are 8E 08, the MAC and a two-byte Le; 13+4+10 = 27.
    byte[] do87 = Arrays.copyOfRange(apdu, 7, 20), do97 = Arrays.copyOfRange(apdu, 20, 24);
    assertArrayEquals(new byte[] { 0x0C, 0x2A, (byte) 0x80, (byte) 0x86, 0, 0, 27, (byte) 0x87, (byte) 0x82, 0, 9, 1 },
        Arrays.copyOf(apdu, 12));
    // The five data bytes are padded with 80 00 00 to one block and enciphered under a zero IV.
    assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, (byte) 0x80, 0, 0 },
        jdk("DESede", Cipher.DECRYPT_MODE, key24, new byte[8], Arrays.copyOfRange(do87, 5, 13)));
    // The MAC covers the counter block, the header padded with 80 00 00 00, then both data
    // objects.
    byte[] header = { 0x0C, 0x2A, (byte) 0x80, (byte) 0x86, (byte) 0x80, 0, 0, 0 };
    byte[] mac = retailMac(kMac, cat(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0x11 }, header, do87, do97));
    assertArrayEquals(cat(new byte[] { (byte) 0x8E, 8 }, mac, new byte[] { 0, 0 }), Arrays.copyOfRange(apdu, 24, 36));

    // The response holds AA BB CC enciphered the same way, then the status object, its MAC and a
    // plain 90 00. Unwrapping must yield the deciphered data followed by 90 00.
    byte[] r87 = cat(new byte[] { (byte) 0x87, 9, 1 }, jdk("DESede", Cipher.ENCRYPT_MODE, key24, new byte[8],
        new byte[] { (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0x80, 0, 0, 0, 0 }));
    byte[] r99 = { (byte) 0x99, 2, (byte) 0x90, 0 };
    byte[] rMac = retailMac(kMac, cat(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0x12 }, r87, r99));
    byte[] resp = cat(r87, r99, new byte[] { (byte) 0x8E, 8 }, rMac, new byte[] { (byte) 0x90, 0 });
    assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0x90, 0 }, sm.unwrapResponse(resp));

    // resp.length - 3 is the last MAC byte, just before the closing 90 00, so this flipped bit
    // must fail the MAC check.
    resp[resp.length - 3] ^= 1;
    assertThrows(SecPkiException.class, () -> sm.unwrapResponse(resp));
  }

  /** A record enciphered by the client side is deciphered by the server side; record MACs are HMACs. */
  @Test
  void tlsCipherSuitesRecordRoundTripAndHmac() throws Exception {
    // Each row holds the constructor, JDK algorithm, key length, IV length, HMAC algorithm and MAC
    // length.
    Object[][] suites = {
        { (Supplier<BaseCipherSuite>) Aes128CipherSuite::new, "AES", 16, 16, "HmacSHA1", 20 },
        { (Supplier<BaseCipherSuite>) TlsRsaAes128CbcSha256Suite::new, "AES", 16, 16, "HmacSHA256", 32 },
        { (Supplier<BaseCipherSuite>) TripleDesSha1CipherSuite::new, "DESede", 24, 8, "HmacSHA1", 20 } };
    for (Object[] s : suites) {
      Supplier<BaseCipherSuite> make = (Supplier<BaseCipherSuite>) s[0];
      int keyLen = (Integer) s[2], ivLen = (Integer) s[3], macLen = (Integer) s[5];
      byte[] cMac = bytes(macLen, 3), sMac = bytes(macLen, 4), cKey = bytes(keyLen, 5), sKey = bytes(keyLen, 6);
      byte[] cIv = bytes(ivLen, 7), sIv = bytes(ivLen, 8), record = bytes(32, 9);
      BaseCipherSuite client = make.get(), server = make.get();
      client.initialize(cMac, sMac, cKey, sKey, cIv, sIv, null, false);
      server.initialize(cMac, sMac, cKey, sKey, cIv, sIv, null, true);

      byte[] ct = client.transform(record, null);
      assertArrayEquals(jdk((String) s[1], Cipher.ENCRYPT_MODE, cKey, cIv, record), ct, client.toString());
      assertArrayEquals(record, server.macRecord(ct, null));
      byte[] ct2 = client.transform(record, null);
      // The same record enciphered twice must differ, so the CBC state carries over between
      // records instead of restarting at cIv. The server must still read the second record.
      assertFalse(Arrays.equals(ct, ct2));
      assertArrayEquals(record, server.macRecord(ct2, null));

      Mac hmac = Mac.getInstance((String) s[4]);
      hmac.init(new SecretKeySpec(cMac, (String) s[4]));
      assertArrayEquals(hmac.doFinal(record), client.encryptSend(record));
    }
  }

  /** CipherHelper deciphers an IV-prefixed AES-CBC (PKCS#5) text under its built-in key. */
  @Test
  void cipherHelperDecryptsIvPrefixedAes() throws Exception {
    byte[] key = "KEY_PLACEHOLDER!".getBytes("UTF-8"), iv = bytes(16, 10), plain = bytes(21, 11);
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    // The input is the IV followed by the ciphertext. The 21 plain bytes pad to 32, so the input
    // is 48 bytes in all, and one byte less must raise IOException.
    byte[] in = cat(iv, c.doFinal(plain));
    assertArrayEquals(plain, new CipherHelper().decrypt(in));
    assertThrows(IOException.class, () -> new CipherHelper().decrypt(Arrays.copyOf(in, in.length - 1)));
  }

  /** PKCS#1 blocks and DigestInfo as in a JDK SHA256withRSA signature. */
  @Test
  void pkcs1DigestInfoMatchesJdkSignature() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(1024);
    KeyPair kp = g.generateKeyPair();
    RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
    byte[] msg = bytes(100, 12);
    Signature sig = Signature.getInstance("SHA256withRSA");
    sig.initSign(kp.getPrivate());
    sig.update(msg);
    // Raising the signature to the public exponent recovers the padded block. toByteArray drops
    // its leading zero, leaving 127 of the 128 bytes, so blocks are compared as BigIntegers.
    byte[] block = new BigInteger(1, sig.sign()).modPow(pub.getPublicExponent(), pub.getModulus()).toByteArray();

    byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(msg);
    assertArrayEquals(sha256, CryptoUtil.decodeDigestInfo(block, true, new ObjectId(ObjectId.SHA256)).getDigest());
    byte[] padded = CryptoUtil.padPkcs1(CryptoUtil.encodeDigest(sha256, new CertDecoder()), 128, (byte) 1);
    assertEquals(new BigInteger(1, block), new BigInteger(1, padded));
    assertArrayEquals(CryptoUtil.encodeDigestInfo(sha256), CryptoUtil.encodeDigest(sha256, new CertDecoder()));

    assertThrows(ParseException.class, () -> CryptoUtil.decodeDigestInfo(block, true, new ObjectId(ObjectId.SHA1)));
    byte[] secret = bytes(48, 13);
    assertArrayEquals(secret, CryptoUtil.decodeSignatureBlock(CryptoUtil.padPkcs1(secret, 128, (byte) 2), false, null));
    // A 128-byte block holds at most 117 data bytes after 00, the type byte, eight padding bytes
    // and the 00 separator, so 118 is one too many.
    assertThrows(SecPkiException.class, () -> CryptoUtil.padPkcs1(new byte[118], 128, (byte) 2));
  }
}
