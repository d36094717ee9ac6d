/*
 * Holds the cipher and hash builder that subclasses install, and turns key material from
 * BaseCipherSuite into per-direction streams, cipher output and MACs. Each of the four init
 * methods wraps a key in AesKey, opens a fresh ByteArrayOutputStream and attaches a CBC stream to
 * it, and any failure is rethrown as TlsException carrying only the exception's text. The send and
 * receive methods are identical except that one uses the client keys and the other the server
 * keys. Both HMAC methods reuse the one hashBuilder field, so calls on one instance must not
 * overlap.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

/**
 * Abstract cipher suite.
 * 
 */
abstract class AbstractTlsCipherSuite extends BaseCipherSuite {
  /**
   * The currently set cipher.
   */
  protected CbcCipher cipher;

  /**
   * The currently set hash builder.
   */
  protected DigestEngine hashBuilder;

  /**
   * Constructor
   */
  public AbstractTlsCipherSuite() {
    super();
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#initDecryptor(byte[])
   */
  @Override
  protected void initDecryptor(byte[] iv) throws TlsException {
    try {
      final AesKey key = new AesKey(serverKey);
      decryptStream = new ByteArrayOutputStream();
      // Assigns cipherStream, the same field that initEncryptor sets, so whichever of the two runs
      // last owns it.
      cipherStream = new CbcEncryptStream(decryptStream, key, iv, false, false);
    } catch (Exception ex) {
      throw new TlsException(ex.toString());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#initMacIn(byte[])
   */
  @Override
  protected void initMacIn(byte[] iv) throws TlsException {
    try {
      final AesKey key = new AesKey(clientKey);
      macSignStream = new ByteArrayOutputStream();
      macStream = new CbcDecryptStream(macSignStream, key, false, false);
      // The iv is written as soon as the stream exists, so it is processed before any data later
      // written to macStream.
      macStream.write(iv);
    } catch (Exception ex) {
      throw new TlsException(ex.toString());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#initEncryptor(byte[])
   */
  @Override
  protected void initEncryptor(byte[] iv) throws TlsException {
    try {
      final AesKey key = new AesKey(clientKey);
      encryptStream = new ByteArrayOutputStream();
      cipherStream = new CbcEncryptStream(encryptStream, key, iv, false, false);
    } catch (Exception ex) {
      throw new TlsException(ex.toString());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#initMacOut(byte[])
   */
  @Override
  protected void initMacOut(byte[] iv) throws TlsException {
    try {
      final AesKey key = new AesKey(serverKey);
      macVerifyStream = new ByteArrayOutputStream();
      // This also replaces macStream, which initMacIn shares, so the last call decides which
      // buffer collects the output.
      macStream = new CbcDecryptStream(macVerifyStream, key, false, false);
      macStream.write(iv);
    } catch (Exception ex) {
      throw new TlsException(ex.toString());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#getBlockSize()
   */
  @Override
  public int getBlockSize() {
    return 16;
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#encryptSend(byte[])
   */
  @Override
  public byte[] encryptSend(byte[] data) {
    // Passes clientMacKey as the key to cipher.compute; encryptRecv differs only in using
    // serverMacKey.
    return cipher.compute(data, clientMacKey);
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#encryptRecv(byte[])
   */
  @Override
  public byte[] encryptRecv(byte[] data) {
    return cipher.compute(data, serverMacKey);
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#computeHmacSend(byte[])
   */
  @Override
  public byte[] computeHmacSend(byte[] data) {
    // Runs two rounds on the shared hashBuilder. The inner digest covers clientMacKey, innerPad40
    // and data, and the outer digest covers clientMacKey, outerPad40 and that inner result. reset
    // is called before each round so that earlier input is not mixed in.
    hashBuilder.reset();
    hashBuilder.update(clientMacKey);
    hashBuilder.update(BaseCipherSuite.innerPad40);
    hashBuilder.update(data);
    byte[] hashOfInner = hashBuilder.digest();
    hashBuilder.reset();
    hashBuilder.update(clientMacKey);
    hashBuilder.update(BaseCipherSuite.outerPad40);
    hashBuilder.update(hashOfInner);
    return hashBuilder.digest();
  }

  /*
   * (non-Javadoc)
   * 
   * @see welroren.secsignersigg.BaseCipherSuite#computeHmacRecv(byte[])
   */
  @Override
  public byte[] computeHmacRecv(byte[] data) {
    // Uses the same two-round construction as computeHmacSend, but keyed with serverMacKey.
    hashBuilder.reset();
    hashBuilder.update(serverMacKey);
    hashBuilder.update(BaseCipherSuite.innerPad40);
    hashBuilder.update(data);
    byte[] hashOfInner = hashBuilder.digest();
    hashBuilder.reset();
    hashBuilder.update(serverMacKey);
    hashBuilder.update(BaseCipherSuite.outerPad40);
    hashBuilder.update(hashOfInner);
    return hashBuilder.digest();
  }

}
