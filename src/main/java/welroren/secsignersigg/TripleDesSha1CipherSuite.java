/*
 * Implements the 3DES suite with id 10: an 8-byte block, a 24-byte key and a 20-byte SHA-1 MAC.
 * The base class chooses the init methods by side. The server side builds a cipher stream keyed
 * with serverKey and a MAC stream keyed with clientKey, and the client side builds the mirror
 * pair. transform and macRecord then write into the streams these methods create. Record
 * encryption and HMAC use the per-direction MAC keys instead.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

/**
 * This class implements the TLS_RSA_WITH_3DES_EDE_CBC_SHA cipher suite.
 */
class TripleDesSha1CipherSuite extends BaseCipherSuite {

  // Support internals.
  private CbcCipher encryptor;
  /**
   * A single digest serves both HMAC passes and both directions, so its state is shared across
   * calls.
   */
  private Sha1Digest hmacDigest;

  public TripleDesSha1CipherSuite() {
    super();
    // encryptSend and encryptRecv share this instance and pass the MAC key for their direction on
    // each call.
    encryptor = new CbcCipher(new Sha1Digest());
    hmacDigest = new Sha1Digest();
  }

  @Override
  protected void initDecryptor(byte[] iv) throws TlsException {
    try {
      TripleDesCipher decEngine = new TripleDesCipher();
      decEngine.initEncrypt(serverKey);

      // Each call replaces the buffer and stream, which is how transform switches to a new IV.
      decryptStream = new ByteArrayOutputStream();
      cipherStream = new CbcEncryptStream(decryptStream, decEngine, iv,
          false, false);

    } catch (Exception e) {
      throw new TlsException(e.toString());
    }
  }

  @Override
  protected void initMacIn(byte[] nonce) throws TlsException {
    try {
      TripleDesCipher macDecEngine = new TripleDesCipher();
      macDecEngine.initDecrypt(clientKey);

      macSignStream = new ByteArrayOutputStream();
      macStream = new CbcDecryptStream(macSignStream, macDecEngine,
          false, false);

      // The nonce goes through the stream before any record data.
      macStream.write(nonce);
    } catch (Exception e) {
      throw new TlsException(e.toString());
    }
  }

  @Override
  protected void initEncryptor(byte[] iv) throws TlsException {
    try {
      TripleDesCipher encEngine = new TripleDesCipher();
      encEngine.initEncrypt(clientKey);

      encryptStream = new ByteArrayOutputStream();
      // Same construction as initDecryptor, but keyed with clientKey and writing into
      // encryptStream.
      cipherStream = new CbcEncryptStream(encryptStream, encEngine, iv,
          false, false);
    } catch (Exception e) {
      throw new TlsException(e.toString());
    }
  }

  @Override
  protected void initMacOut(byte[] nonce) throws TlsException {
    try {
      TripleDesCipher macEncEngine = new TripleDesCipher();
      macEncEngine.initDecrypt(serverKey);

      macVerifyStream = new ByteArrayOutputStream();
      macStream = new CbcDecryptStream(macVerifyStream, macEncEngine,
          false, false);

      // Same nonce priming as initMacIn, but keyed with serverKey and writing into
      // macVerifyStream.
      macStream.write(nonce);
    } catch (Exception e) {
      throw new TlsException(e.toString());
    }
  }

  @Override
  public int getBlockSize() {
    return 8;
  }

  @Override
  public int getKeySize() {
    // Three 8-byte DES keys.
    return 24;
  }

  @Override
  public int getMacSize() {
    return 20;
  }

  @Override
  public byte[] encryptSend(byte[] sendData) {
    return encryptor.compute(sendData, clientMacKey);
  }

  @Override
  public byte[] encryptRecv(byte[] recvData) {
    return encryptor.compute(recvData, serverMacKey);
  }

  @Override
  public byte[] computeHmacSend(byte[] sendData) {

    // Inner pass: the key, the 40-byte pad of 0x36 and the data. The outer pass hashes the key,
    // the 40-byte pad of 0x5C and the 20-byte inner result.
    hmacDigest.reset();
    hmacDigest.update(clientMacKey);
    hmacDigest.update(BaseCipherSuite.innerPad40);
    hmacDigest.update(sendData);
    byte[] result = hmacDigest.digest();

    // Calculate outer hash.
    hmacDigest.reset();
    hmacDigest.update(clientMacKey);
    hmacDigest.update(BaseCipherSuite.outerPad40);
    hmacDigest.update(result);
    return hmacDigest.digest();

  }

  @Override
  public byte[] computeHmacRecv(byte[] recvData) {

    // Same two passes as computeHmacSend, keyed with serverMacKey.
    hmacDigest.reset();
    hmacDigest.update(serverMacKey);
    hmacDigest.update(BaseCipherSuite.innerPad40);
    hmacDigest.update(recvData);
    byte[] result = hmacDigest.digest();

    // Calculate outer hash.
    hmacDigest.reset();
    hmacDigest.update(serverMacKey);
    hmacDigest.update(BaseCipherSuite.outerPad40);
    hmacDigest.update(result);
    return hmacDigest.digest();

  }

  @Override
  public DigestEngine createPadding() {
    // Returns a new CertDecoder on every call.
    return new CertDecoder();
  }

  @Override
  public String toString() {
    return "RSA_3DES_EDE_CBC_SHA";
  }

  @Override
  public int getSuiteId() {
    return 10;
  }

}
