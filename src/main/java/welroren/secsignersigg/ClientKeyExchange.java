package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * The TLS client key exchange message carrying the RSA encrypted premaster
 * secret.
 */
class ClientKeyExchange extends HandshakeMessage
{   
  /** The premaster secret encoded with the servers RSA pub key. */
  private byte [] encryptedPremaster;
  
  /** The server's RSA public key used to encrypt the premaster secret. */
  private Certificate keyParams;
  
  /** The 46 random bytes of the premaster secret. */
  private byte [] premasterRandom;
  
  /** The minor version written into the premaster secret. */
  private int clientMinorVersion;
  
  /** Whether the encrypted premaster is written with a two-byte length prefix. */
  private boolean hasLengthPrefix;
  private byte [] premasterSecret;

  /** 
   * Parses a received client key exchange message.
   * 
   * @param data the message data
   * @param prepareLength true if the encrypted premaster has a two-byte length prefix
   * @throws TlsException if the encrypted premaster is too long.
   */
  public ClientKeyExchange (byte [] data, boolean prepareLength) 
    throws TlsException 
  {
    if (prepareLength) {
      int HHLL = 
        ((data[0] & 0xff) << 8) 
        | (data[1] & 0xff);
      
      // Limits the allocation for a received length; the declared length is not checked against
      // data.length, so a short message throws from arraycopy.
      if (HHLL > 8096) {
        throw new TlsException("" +
          "key too long " + HHLL);
      }
      encryptedPremaster = new byte [HHLL];
      System.arraycopy (data, 2, encryptedPremaster, 0, HHLL);
    } else {
      encryptedPremaster = data;
    }
  } // end parsing client key exchange
  
    
  /** 
   * Creates a client key exchange message; the premaster secret is built and
   * encrypted when the message is written.
   * 
   * @param premasterData the 46 random bytes of the premaster secret
   * @param keyInfo the server's RSA public key
   * @param clientVersion the minor version written into the premaster secret
   * @param prepareLength whether to write a two-byte length prefix
   */
  public ClientKeyExchange (byte [] premasterData, Certificate keyInfo, 
    int clientVersion, boolean prepareLength) {
    premasterRandom = premasterData;
    keyParams = keyInfo;
    hasLengthPrefix = prepareLength;
    clientMinorVersion = clientVersion;
  }
  
  /** @return the premaster secret as defined by the TLS protocol. */
  public byte [] getPremasterSecret () {
    return premasterSecret;
  }
  
  /** @return the encrypted premaster secret or null if none was set. */
  public byte [] getEncryptedPremaster () {
    return encryptedPremaster;
  }
  
  /**
   * Writes a TLS client key exchange record: builds the premaster secret,
   * encrypts it with the server's RSA key and writes it out.
   * 
   * @param out the stream to send data to
   * @throws IOException if writing fails
   * @throws TlsException if the random bytes are not 46 bytes or padding fails.
   */
  public void writeTo (OutputStream out)
    throws IOException, TlsException
  {
    out.write (0x10);
    // RSA output is exactly the modulus length, so the message length is known before encrypting;
    // a 2048 bit key gives 256, or 258 with the prefix.
    int modLen = keyParams.getModulusLength();     // modulus length
    int pmKeyExchangeLength = modLen;
    if (hasLengthPrefix) {
      pmKeyExchangeLength += 2;
    }
    out.write (pmKeyExchangeLength >> 16 & 0x000000FF);
    out.write (pmKeyExchangeLength >> 8  & 0x000000FF);
    out.write (pmKeyExchangeLength       & 0x000000FF);

                            
    // build premaster secret.
    premasterSecret = new byte [48];
    // The premaster secret is the two version bytes 3 and minor version followed by 46 random
    // bytes, 48 bytes in total.
    premasterSecret[0] = 3;
    premasterSecret[1] = (byte) clientMinorVersion;

    // Write the rnd bytes to positions 3-48 of the record.
    boolean rndOk = false;
    if ((null != premasterRandom) && (premasterRandom.length == 46)) {
      System.arraycopy (premasterRandom, 0, premasterSecret, 2, 46);
      rndOk = true;
    }
    if (!rndOk) {
      throw new TlsException ("rnd bytes must be 46 bytes.");
    }
    
    BigInteger mod = new BigInteger (1, keyParams.getModulus());
    BigInteger encpms = null;
    try {
      // Block type 2 PKCS#1 padding fills the 48 bytes up to the modulus length before the raw RSA
      // operation.
      byte [] msgEncoded = CryptoUtil.padPkcs1(premasterSecret, modLen, (byte) 2);
      encpms = new BigInteger(1, msgEncoded);
    } catch (SecPkiException ex) {
      throw new TlsException ("TLSClKeyEx: " + ex.toString());
    }
    encpms = encpms.modPow(new BigInteger(1, keyParams.getPublicExponent()), mod);
    encryptedPremaster = encpms.toByteArray();
    // Bring the result to exactly the modulus length (leading 0x00 of
    // a positive BigInteger or missing leading zeros).
    int bytesUsed = encryptedPremaster.length;
    // toByteArray can add a sign byte or drop leading zeros; a 256 byte modulus may yield 257
    // bytes (one dropped in front) or 255 (one zero added in front).
    if (bytesUsed != modLen) {
      byte [] modul = new byte [modLen];
      int diff = bytesUsed - modLen;
      int srcPos = Math.max(0,  diff);
      int dstPos = Math.max(0,  diff * -1);
      System.arraycopy(encryptedPremaster, 
          srcPos,  modul,  dstPos, 
          Math.min(bytesUsed, modLen));
      encryptedPremaster = modul;
    }

    // write the pre-master data.
    if (hasLengthPrefix) {
      out.write ((encryptedPremaster.length >> 8) & 0xff);
      out.write ((encryptedPremaster.length) & 0xff);
    }
    out.write (encryptedPremaster);

  }
  // end writeTo - method of ClientKeyExchange
} // end of class client key exchange message
