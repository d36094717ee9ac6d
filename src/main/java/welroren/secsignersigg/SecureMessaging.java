/*
 * Turns plain command APDUs into secure messaging APDUs and turns secured responses back into
 * plain data followed by the status word. One sequence counter is shared by both directions, and
 * each wrap or unwrap first adds one to it, so its value depends on every earlier call. The mode
 * flag chooses between CMAC with a zero IV and CBC-MAC, which takes the counter block as its first
 * input and uses the encrypted counter as IV. A static helper parses a card-verifiable
 * certificate, recovers its signed part with RSA, checks the embedded SHA-1 hash and returns the
 * key and CA reference.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

// Wraps command APDUs and unwraps response APDUs for secure messaging.

class SecureMessaging {

  /**
   * This block is the IV for both encryption and decryption when CMAC mode is on.
   */
  private static final byte[] zeroBlock = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

  // The fields of this class will be set in the constructor.

  // true: CMAC and a zero IV; false: CBC-MAC over the SSC and the encrypted SSC as IV.
  private boolean cmacMode;

  /**
   * encKey also encrypts the counter block to form the CBC-mode IV, and its block size sets the
   * counter length; decKey only decrypts response data.
   */
  private BlockCipher encKey;
  private BlockCipher decKey;

  private BlockCipher macKey;
  /**
   * This engine is used only by CmacMac together with macKey.
   */
  private DesEngine macAlgorithm;

  private BigInteger sendSequence;

  public SecureMessaging(boolean cmacMode, BlockCipher encryption, BlockCipher decryption,
                         BlockCipher mac, DesEngine bulkMac, BigInteger sequence) {
    this.cmacMode = cmacMode;
    encKey = encryption;
    decKey = decryption;
    macKey = mac;
    macAlgorithm = bulkMac;
    sendSequence = sequence;
  }

  /**
   * The plain APDU is read as CLA INS P1 P2 [Lc data] [Le], where an Lc byte of 0 starts a
   * two-byte length. The result is an extended-length APDU made of the header, a three-byte Lc,
   * data object 87 or 81, Le object 97, MAC object 8E and two zero Le bytes.
   */
  public byte[] wrapCommand(byte[] command, boolean encryptAll) throws SecPkiException {

    // Increment and calculate the SSC
    sendSequence = sendSequence.add(BigInteger.ONE);
    byte[] ssc = null;
    try {
      ssc = ByteUtil.toFixedLength(sendSequence.toByteArray(), encKey.getBlockSize());
    } catch (IOException ioex) {
      Log.exception(ioex);
      throw new SecPkiException("SMgen SSC wrong len: " + ioex);
    }

    // Verify the class field
    int cla = command[0] & 0xFF;
    // CLA bits 0x0C mark secure messaging, so an APDU that already has them is rejected; otherwise
    // they are set, and for example CLA 00 becomes 0C.
    if ((cla&0x0C) > 0) {
      throw new SecPkiException("Org APDU has SM class "+cla);
    }
    cla |= 0x0C;
    int offset = 4;

    // Process the data if necessary
    int lc = -1;
    byte[] data = null;
    // Data is read only when there are at least six bytes: the header, Lc and one data byte. For
    // example, 00 A4 02 0C 02 3F 00 gives lc 2, data 3F 00 and offset 7.
    if (command.length >= 6) {
      lc = command[offset++] & 0xFF;
      if (lc == 0) {
        lc = ((command[offset++] & 0xFF) << 8) | (command[offset++] & 0xFF);
      }
      data = new byte[lc];
      System.arraycopy(command, offset, data, 0, lc);
      offset += lc;
    }

    // Process the trailing len
    int le = -1;
    // Two bytes left after the data give a two-byte Le and one byte gives a short Le; for 00 B0 00
    // 00 00 the offset is 4, so le is 0.
    if (offset < command.length-1) {
      le = ((command[offset++] & 0xFF) << 8) | (command[offset++] & 0xFF);
    } else if (offset < command.length) {
      le = command[offset] & 0xFF;
    }
    if (lc > (0xFF00)) {
      throw new SecPkiException("Org LC too big in secure messaging: " + lc);
    }

    // Encrypt the data, if any
    byte[] encData = null;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    if (data != null) {
      if (encryptAll) {
        OutputStream encryptStream = null;
        // In CBC mode the IV is the counter block encrypted with encKey.
        byte[] iv = cmacMode ? zeroBlock : encKey.encrypt(ssc);
        try {
          encryptStream = new CbcEncryptStream(buf, encKey, iv, false, true);
          encryptStream.write(data);
          encryptStream.close();
        } catch (Exception ex) {
          Log.exception(ex);
          throw new SecPkiException("SM encrypt failed: " + ex);
        }
        byte[] ct = buf.toByteArray();
        int ctlen = ct.length;

        // Encrypt for ISO 7816-4
        encData = new byte[ctlen + 5];
        encData[0] = (byte) 0x87;
        encData[1] = (byte) 0x82;
        encData[2] = (byte) (((ctlen + 1) >> 8) & 0xFF);
        encData[3] = (byte) ((ctlen + 1) & 0xFF);
        encData[4] = 0x01;
        System.arraycopy( ct, 0, encData, 5, ctlen );
      } else {

        // Plain data goes into object 81 with the same two-byte length form.
        encData = new byte[lc + 4];
        encData[0] = (byte) 0x81;
        encData[1] = (byte) 0x82;
        encData[2] = (byte) ((lc >> 8) & 0xFF);
        encData[3] = (byte) (lc & 0xFF);
        System.arraycopy( data, 0, encData, 4, lc );
      }
    }

    // Generate the ISO 7816-4 Le TLV
    byte[] leData = null;
    boolean largeLen = true;
    if (largeLen) {
      // The Le object is left out when the command had no Le; an Le of 0 gives 97 02 00 00.
      if (le >= 0) {
        leData = new byte[4];
        leData[0] = (byte) 0x97;
        leData[1] = (byte) 0x02;
        leData[2] = (byte) (le >> 8);
        leData[3] = (byte) (le & 0xFF);
      }
    } else {
      if (le >= 0) {
        leData = new byte[3];
        leData[0] = (byte) 0x97;
        leData[1] = (byte) 0x01;
        leData[2] = (byte) (le & 0xFF);
      }
    }

    // Calculate the checksum
    int macsize = 8;
    ByteSink macStream = null;
    try {
      // CmacMac gets the counter block when it is built, while CbcMac gets it as the first block
      // written just below.
      macStream = cmacMode ? new CmacMac(macAlgorithm, macKey, ssc, true) : new CbcMac(macKey);
    } catch (InitException ex) {
      Log.exception(ex);
      throw new SecPkiException("SM-MAC init failed: " + ex);
    }
    if (!cmacMode) {
      macStream.writeBytes(ssc);
    }

    // Add the header of the command APDU
    macStream.writeByte(cla);
    // The MAC input holds the changed CLA, not the original one, followed by INS P1 P2.
    macStream.writeRange(command, 1, 3);
    macStream.finish();

    // Add the encrypted data to the MAC if necessary
    if (null != encData) {
      macStream.writeBytes(encData);
    }
    if (null != leData) {
      macStream.writeBytes(leData);
    }

    // Complete the MAC and retrieve the checksum.
    byte[] macBlock = macStream.readBytes(macsize);
    byte[] cc = new byte[macsize + 2];
    cc[0] = (byte) 0x8E;
    cc[1] = (byte) macsize;
    System.arraycopy(macBlock, 0, cc, 2, macsize);

    // Generate the final command APDU
    ByteArrayOutputStream sm = new ByteArrayOutputStream();
    sm.write(cla);
    sm.write(command, 1, 3);
    // len counts every object after the header; for example an 87 object of 21 bytes, an Le object
    // of 4 and the 10-byte checksum give 35, encoded as 00 00 23.
    int len = cc.length;
    if (null != encData) {
      len += encData.length;
    }
    if (null != leData) {
      len += leData.length;
    }

    // Extended or short len encoding
    byte[] encodedLength = null;
    boolean extendedLen = true;
    if (extendedLen) {
      encodedLength = new byte[3];
      encodedLength[0] = 0;
      encodedLength[1] = (byte) ((len >> 8) & 0xFF);
      encodedLength[2] = (byte) (len & 0xFF);
    } else {
      encodedLength = new byte[1];
      encodedLength[0] = (byte) (len & 0xFF);
    }
    try {
      sm.write(encodedLength);
      if (null != encData) {
        sm.write(encData);
      }
      if (null != leData) {
        sm.write(leData);
      }
      sm.write(cc);
      // Two zero bytes after the checksum form an extended Le of 0000.
      sm.write(0);
      if (extendedLen) {
        sm.write(0);
      }
    } catch (IOException ex) {
      throw new SecPkiException("IOEx in SM-APDU: " + ex);
    }
    return sm.toByteArray();
  }

  /**
   * This advances the same counter as wrapCommand, so the counter value used for the MAC and IV
   * depends on every earlier wrap and unwrap.
   */
  public byte[] unwrapResponse(byte[] resp) throws SecPkiException {
    sendSequence = sendSequence.add(BigInteger.ONE);
    byte[] ssc = null;
    try {
      ssc = ByteUtil.toFixedLength(sendSequence.toByteArray(), encKey.getBlockSize());
    } catch (IOException ioex) {
      Log.exception(ioex);
      throw new SecPkiException("SM SSC wrong len: " + ioex);
    }
    ByteSink checkSumStream = null;
    try {
      checkSumStream = cmacMode ? new CmacMac(macAlgorithm, macKey, ssc, true) : new CbcMac(macKey);
    } catch (InitException iex) {
      Log.exception(iex);
      throw new SecPkiException("SM-MAC response init failed: " + iex);
    }
    if (!cmacMode) {
      checkSumStream.writeBytes(ssc);
    }

    int sw1 = resp[resp.length - 2] & 0xFF;
    int sw2 = resp[resp.length - 1] & 0xFF;

    int pos = 0;
    byte[] cc = null;
    byte[] enc = null;
    byte[] res = null;
    String respStr = Hex.encode(resp);
    // Objects are read up to the two status bytes. A length byte with its high bit set gives the
    // number of length bytes that follow, so 81 82 01 00 gives tag 0x81, length 256 and tlAdd 4.
    while (pos < resp.length - 2) {
      int tag = resp[pos] & 0xFF;
      int len = resp[pos + 1] & 0xFF;
      // Tag byte plus length bytes
      int tlAdd = 2;
      if ((0x80 & len) != 0) {
        int newLen = len & 0x7F;
        len = 0;
        for (int i = 0; i < newLen; i++) {
          len = len << 8 | resp[pos + 2 + i] & 0xFF;
        }
        tlAdd += newLen;
      }
      byte[] data = new byte[len];
      System.arraycopy(resp, pos + tlAdd, data, 0, len);
      switch (tag) {
      case 0x81: {
        // The full tag, length and value of each 81, 87 and 99 object go into the MAC.
        checkSumStream.writeRange( resp, pos, tlAdd + len );
        res = data;
        break;
      }
      case 0x87: {
        checkSumStream.writeRange( resp, pos, tlAdd + len );
        // The first value byte of object 87 is the padding indicator and is dropped before
        // decryption.
        enc = new byte[len - 1];
        System.arraycopy(data, 1, enc, 0, len - 1);
        break;
      }
      case 0x99: {
        // Object 99 repeats the status word, and it must match the two trailing bytes.
        if ((sw1 != (data[0] & 0xFF)) || (sw2 != (data[1] & 0xFF))) {
          throw new SecPkiException("SM status " + Hex.encode(data)+" != status "+respStr);
        }
        checkSumStream.writeRange( resp, pos, tlAdd + len );
        break;
      }
      case 0x8E: {
        // treat the checksum later
        cc = data;
        break;
      }
      default: {
        // Any tag other than 81, 87, 99 or 8E rejects the whole response.
        throw new SecPkiException( "Unknown SM tag " + tag + " in " + respStr );
      }
      }
      pos += tlAdd + len;
    }
    // The checksum is compared before anything is decrypted; a missing 8E object or a mismatch
    // throws.
    byte[] macBlock = checkSumStream.readBytes(8);
    if (null==cc) {
      throw new SecPkiException("Card did not send SM checksum in "+respStr);
    }
    if (!ByteUtil.areEqual(cc, macBlock)) {
      throw new SecPkiException( "Wrong SM checksum from card." );
    }

    if (null != enc) {
      byte[] iv = cmacMode ? zeroBlock : encKey.encrypt(ssc);
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      OutputStream decryptStream = new CbcDecryptStream(buf, decKey, false, true);
      try {
        // The IV is written to the decrypt stream as the first block, before the ciphertext.
        decryptStream.write(iv);
        decryptStream.write(enc);
        decryptStream.close();
      } catch (IOException ioex) {
        Log.exception(ioex);
        throw new SecPkiException("SM decrypt failed: " +ioex);
      }
      // Decrypted data takes the place of any data read from object 81.
      res = buf.toByteArray();
    }

    byte[] newResp = null;
    if (null != res) {
      newResp = new byte[2 + res.length];
      System.arraycopy( res, 0, newResp, 0, res.length );
    } else {
      // With no data object, only the two status bytes are returned.
      newResp = new byte[2];
    }
    newResp[newResp.length - 2] = (byte) sw1;
    newResp[newResp.length - 1] = (byte) sw2;
    return newResp;
  }

  /**
   * The certificate must have the layout 7F21 81 len, then 5F37 81 with the signature, then 5F38
   * with the unsigned rest, then 42 with the CA reference. The signature is raised to exp modulo
   * ofzPuk, and the method returns a 128-byte modulus, a 4-byte exponent and the CA reference.
   */
  public static byte[][] verifyCvCertificate(byte[] cvCert, byte[] ofzPuk, byte[] exp) throws SecPkiException {
    // CV certificate header
    if( cvCert[0] == 0x7F && cvCert[1] == 0x21 && cvCert[2] == (byte) 0x81 )
    {
      // signature object header
      if( cvCert[4] == 0x5F && cvCert[5] == 0x37 && cvCert[6] == (byte) 0x81 )
      {
        // certsig length
        int sl = cvCert[7] & 0xFF;

        byte[] sig = new byte[ sl ];
        System.arraycopy( cvCert, 8, sig, 0, sl );

        int pos = 8 + sl;

        if( cvCert[pos++] == 0x5F && cvCert[pos++] == 0x38 )
        {
          int hl = cvCert[pos++] & 0xFF;

          byte[] h = new byte[ hl ];
          System.arraycopy( cvCert, pos, h, 0, hl );

          pos += hl;

          if( cvCert[pos++] == (byte) 0x42 )
          {
            int caRefLen = cvCert[pos++] & 0xFF;

            byte[] caRef = new byte[ caRefLen ];
            System.arraycopy( cvCert, pos, caRef, 0, caRefLen );

            // signatur verifizieren
            BigInteger puk = new BigInteger(1, ofzPuk);
            BigInteger expBI = new BigInteger(1, exp);
            BigInteger sigBI = new BigInteger( 1, sig );
            byte[] recover = sigBI.modPow(expBI, puk).toByteArray();

            // The recovered block must start with 6A and end with BC; the 20 bytes just before BC
            // are the SHA-1 hash.
            if( recover[0] == (byte) 0x6A && recover[sl - 1] == (byte) 0xBC )
            {
              byte[] hashByte = new byte[20];
              System.arraycopy( recover, sl - 21, hashByte, 0, 20 );

              // For sl 128 the hash takes recovered bytes 107 to 126, and bytes 1 to 106 are
              // joined with the unsigned part h into pubSig.
              byte[] pubSig = new byte[hl + sl - 20 - 1 - 1];
              System.arraycopy( recover, 1, pubSig, 0, sl - 20 - 1 - 1 );
              System.arraycopy( h, 0, pubSig, sl - 20 - 1 - 1, hl );
              
              Sha1Digest sha1 = new Sha1Digest();
              sha1.update( pubSig );
              byte[] tmp = sha1.digest();

              // The hash must match SHA-1 over the recovered content followed by the unsigned
              // part.
              if( ByteUtil.areEqual( tmp, hashByte ) )
              {
                byte[][] dat = new byte[3][];
                dat[0] = new byte[128];
                // The modulus is the 128 bytes that end four bytes before the end of pubSig, and
                // the exponent is the last four bytes.
                System.arraycopy( pubSig, pubSig.length - 132, dat[0], 0, 128 );
                
                // exponent
                dat[1] = new byte[4];
                System.arraycopy( pubSig, pubSig.length - 4 , dat[1], 0, 4 );

                // caRef
                dat[2] = caRef;
                
                return dat;
                
              } else throw new SecPkiException( "Wrong hash in CV cert");

            } else throw new SecPkiException( "Decrypt of CV cert failed." );

          } else throw new SecPkiException( "No CV cert CAR header found" );

        } else throw new SecPkiException( "No CV cert unsigned part header found" );

      } else throw new SecPkiException( "No CV cert signed part header found" );

    } else throw new SecPkiException( "No CV cert header found" );
  }
  
}
