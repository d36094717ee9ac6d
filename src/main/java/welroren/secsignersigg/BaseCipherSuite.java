package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base class for implementing all cipher suites.
 */
abstract class BaseCipherSuite {

  /**
   * Each pad array starts as zeros, so XOR with 0x36 or 0x5C leaves every byte equal to that
   * constant; the arrays are public and mutable, so writing to them changes every suite that reads
   * them.
   */
  public static final byte[] innerPad40 = new byte[40];
  public static final byte[] outerPad40 = new byte[40];
  public static final byte[] innerPad48 = new byte[48];
  public static final byte[] outerPad48 = new byte[48];

  // TLS keys.
  protected byte[] clientMacKey;
  protected byte[] serverMacKey;
  protected byte[] clientKey;
  protected byte[] serverKey;

  protected byte[] clientIv;
  protected byte[] serverIv;
  private byte[] masterSecret;

  // For implementing SSL/TLS stuff.
  protected ByteArrayOutputStream encryptStream;
  protected ByteArrayOutputStream decryptStream;
  protected ByteArrayOutputStream macSignStream;
  protected ByteArrayOutputStream macVerifyStream;

  // For encrypting and signing/HMACing.
  protected CbcEncryptStream cipherStream;
  protected CbcDecryptStream macStream;

  private boolean serverSide;

  // Build the padding arrays once.
  static {
    for (int i = 0; i < 40; i++) {
      innerPad40[i] ^= 0x36;
      outerPad40[i] ^= 0x5C;
    }
    for (int i = 0; i < 48; i++) {
      innerPad48[i] ^= 0x36;
      outerPad48[i] ^= 0x5C;
    }

  }

  /**
   * Fields stay null until initialize is called, and the transform and MAC methods need the
   * streams it creates.
   */
  public BaseCipherSuite() {
  }

  /**
   * Stores the key material as given, without copying. If clientIv is null, no streams are
   * built, and transform or macRecord would then fail on the null streams.
   */
  public void initialize(byte[] clientMacKey, byte[] serverMacKey,
      byte[] clientKey, byte[] serverKey, byte[] clientIv,
      byte[] serverIv, byte[] masterSecret, boolean serverSide)
      throws TlsException {

    this.clientMacKey = clientMacKey;
    this.serverMacKey = serverMacKey;
    this.clientKey = clientKey;
    this.serverKey = serverKey;
    this.clientIv = clientIv;
    this.serverIv = serverIv;
    this.masterSecret = masterSecret;
    this.serverSide = serverSide;

    if (null != clientIv) {
      // The side flag picks which pair of init methods runs, and that same flag later chooses
      // the branch in transform and macRecord.
      initCiphers(serverSide);
    }
  }

  /**
   * Get the master secret passed on initialization.
   *
   * @return The master secret.
   */
  public byte[] getMasterSecret() {
    return masterSecret;
  }

  /**
   * Any failure in the subclass init methods, checked or unchecked, comes out as a TlsException
   * carrying only the message text.
   */
  protected void initCiphers(boolean serverSide) throws TlsException {
    try {
      // Initialize the cipher stream and the MAC stream.
      if (serverSide) {
        initDecryptor(serverIv);
        initMacIn(clientIv);
      } else {
        initEncryptor(clientIv);
        initMacOut(serverIv);
      }
    } catch (Exception e) {
      throw new TlsException(e.toString());
    }
  }

  /**
   * Subclasses must set cipherStream and decryptStream here, because transform writes to and reads
   * from those fields.
   */
  protected abstract void initDecryptor(byte[] iv) throws TlsException;

  /**
   * Subclasses must set macStream and macSignStream here, because macRecord reads them on the
   * server side.
   */
  protected abstract void initMacIn(byte[] nonce) throws TlsException;

  protected abstract void initEncryptor(byte[] iv) throws TlsException;

  protected abstract void initMacOut(byte[] nonce) throws TlsException;

  /**
   * Get the block size in bytes which is used for encrypt/decrypt.
   *
   * @return The block size.
   */
  public abstract int getBlockSize();

  /**
   * Get the key size given in <strong>bytes</strong>.
   *
   * @return The key size.
   */
  public abstract int getKeySize();

  /**
   * Get the MAC size in bytes.
   *
   * @return The MAC size.
   */
  public abstract int getMacSize();

  /**
   * Process data for sending.
   *
   * @param sendData
   *          The input data.
   * @return The processed data.
   */
  public abstract byte[] encryptSend(byte[] sendData);

  /**
   * Process data for receiving.
   *
   * @param recvData
   *          The input data.
   * @return The processed data.
   */
  public abstract byte[] encryptRecv(byte[] recvData);

  /**
   * Get the HMAC for a packet for sending.
   *
   * @param sendData
   *          The packet.
   * @return The MAC.
   */
  public abstract byte[] computeHmacSend(byte[] sendData);

  /**
   * Get the HMAC for a packet for receiving.
   *
   * @param recvData
   *          The packet.
   * @return The MAC.
   */
  public abstract byte[] computeHmacRecv(byte[] recvData);

  /**
   * Create a digest engine for this cipher suite.
   *
   * @return A digest engine.
   */
  public abstract DigestEngine createPadding();

  public abstract int getSuiteId();

  /**
   * A non-null newIv rebuilds the cipher stream with a fresh output buffer; otherwise the existing
   * buffer is cleared, so each call returns only the bytes this call produced.
   */
  public byte[] transform(byte[] data, byte[] newIv) throws TlsException {
    try {
      if (serverSide) {
        // Switch key if a new one is given.
        if (null != newIv) {
          initDecryptor(newIv);
        } else {
          // Normal case.
          decryptStream.reset();
        }
        cipherStream.write(data);
        // Returns whatever the cipher stream has emitted so far, which may be shorter than the
        // input if the stream holds back a partial block.
        return decryptStream.toByteArray();
      } else {
        // Switch key if a new one is given.
        if (null != newIv) {
          initEncryptor(newIv);
        } else {
          // Normal case.
          encryptStream.reset();
        }
        cipherStream.write(data);
        return encryptStream.toByteArray();
      }
    } catch (IOException ioe) {
      throw new TlsException(ioe.toString());
    }
  }

  /**
   * Same reset-or-reinit rule as transform. The flush makes the stream emit its buffered output
   * before the result is read.
   */
  public byte[] macRecord(byte[] input, byte[] newIv)
      throws TlsException {
    try {
      if (serverSide) {
        // Switch key if a new one is given.
        if (null != newIv) {
          initMacIn(newIv);
        } else {
          // Normal case.
          macSignStream.reset();
        }
        macStream.write(input);
        macStream.flush();
        return macSignStream.toByteArray();
      } else {
        // Switch key if a new one is given.
        if (null != newIv) {
          initMacOut(newIv);
        } else {
          // Normal case.
          macVerifyStream.reset();
        }
        macStream.write(input);
        macStream.flush();
        return macVerifyStream.toByteArray();
      }
    } catch (IOException ioe) {
      throw new TlsException(ioe.toString());
    }

  }

}
