package welroren.secsignersigg;

import java.util.Hashtable;

import welroren.windows.WinTools;

/**
 * Provides functions to read data from a smart card. The card type is detected
 * at run time.
 */

class SmartCardSession
{
  private SmartCardWatcher channel = null;
  private static Hashtable iidFlags = new Hashtable();
  private byte[] iin;
  private SecureMessaging secureMessaging;
  private OcspSettings settings;

  static
  {
    // card type flags by IIN
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x72, (byte) 0x80}), new Long(8L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x79, (byte) 0x92}), new Long(8L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x79, (byte) 0x93}), new Long(8L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x73, 0x30}), new Long(8L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x79, (byte) 0x91}), new Long(524288L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x71, 0x50}), new Long(524288L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x71, 0x51}), new Long(524288L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x71, 0x52}), new Long(524288L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x71, 0x53}), new Long(524288L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x71, 0x54}), new Long(524288L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x71, 0x55}), new Long(524288L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x71, 0x56}), new Long(524288L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x71, 0x57}), new Long(524288L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x71, 0x58}), new Long(524288L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x71, 0x59}), new Long(524288L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x72, 0x30}), new Long(8L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x71, 0x20}), new Long(32768L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x72, 0x00}), new Long(67108864L));
    iidFlags.put(new ByteArray(new byte[] {0x64, 0x20, (byte) 0x90, 0x01, 0x10}), new Long(1L));
    iidFlags.put(new ByteArray(new byte[] {0x64, 0x20, (byte) 0x90, 0x02, 0x10}), new Long(1L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0xd0, 0x40, 0x00, 0x00, 0x16}), new Long(32L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x72, (byte) 0x90}), new Long(262144L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0xd2, 0x76, 0x42, 0x66, 0x41}), new Long(33554432L));
    iidFlags.put(new ByteArray(new byte[] {0x37, 0x42, 0x46, 0x46, 0x35}), new Long(33554432L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0xd2, 0x76, 0x44, 0x52, 0x56}), new Long(33554432L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0xd2, 0x76, 0x00, 0x03, 0x21}), new Long(536870912L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0xd7, 0x56, 0x00, 0x00, 0x00}), new Long(4096L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x92, 0x76, 0x00, 0x35, 0x32}), new Long(4L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x92, 0x76, 0x00, 0x35, 0x31}), new Long(4L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x80, 0x04, 0x00, 0x00, 0x00}), new Long(16L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x80, 0x04, 0x00, 0x00, 0x01}), new Long(16L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x89, 0x49, 0x01, 0x73, 0x50}), new Long(2048L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0xf0, 0x7e, (byte) 0xee, (byte) 0xeb, (byte) 0xd0}), new Long(134217728L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0xf0, 0x7e, (byte) 0xee, (byte) 0xeb, (byte) 0xd1}), new Long(268435456L));
    iidFlags.put(new ByteArray(new byte[] {(byte) 0x92, 0x76, 0x00, 0x32, 0x10}), new Long(131072L));
  }

  /**
   * Constructor. Starts the search for smart cards.
   * 
   * @param searchState
   *          the state in which the search for smart cards should start.
   * @param desiredReader
   *          name of the desired reader
   */
  public SmartCardSession(CardSearchState searchState, String desiredReader, boolean desiredPinPad,
                          SignerCardListener signerCardListener, CardEventListener cardListener,
                          ReaderProviders providers, WinTools winTools,
                          OcspSettings settings, boolean connect, String message, StatusSink callback)
  {
    this.settings = settings;
    channel = new SmartCardWatcher(this, desiredReader, desiredPinPad, providers, winTools,
                                   settings, connect, message, callback);
    channel.addListener(signerCardListener);
    channel.setListener(cardListener);
    channel.startSearch(searchState);
  }


  /**
   * Reset this card session. After this the search for smart cards continues
   */
  public void reset()
  {
    channel.restartSearch();
  }


  /**
   * Set up a connection between smart card and this service.
   * 
   * @param onlyThis
   *          if true, one of the desired smart cards must be available.
   */
  public void connect(boolean onlyThis) throws SecPkiException
  {
    try
    {	  
      channel.waitForCard(onlyThis);
    }
    catch(SecPkiException exception)
    {
      disconnect();
      throw exception;
    }
    if(onlyThis)
    {
      AbstractCard card = channel.getCard();
      if(null == card)
      {
        disconnect();
        String msg = "None of the desired smart cards is available.";
        Log.info(msg);
        throw new SecPkiException(600, msg);
      }
      Log.info("smartcard reader: " + card.getCardSerial());
      Log.info("smartcard reader firmware: " + card.getCardOwner());
      Log.info("smartcard: " + card.getCardVersion());
    }
  }


  /**
   * Set the engine for secure messaging. null stops secure messaging.
   * 
   * @param secureMessaging
   *          the secure messaging engine
   */
  public void setSecureMessaging(SecureMessaging secureMessaging)
  {
    if(this.secureMessaging != null && secureMessaging == null)
    {
      Log.debug("Stop secure messaging.");
    }
    else if(secureMessaging != null)
    {
      Log.debug("Start secure messaging.");
    }
    // Setting a new engine while another is active replaces it without stopping the old one.
    this.secureMessaging = secureMessaging;
  }


  /**
   * Returns a boolean indicating if communication with the smart card is going
   * over a secured channel.
   * 
   * @return true if secured
   */
  public boolean isSecureMessaging()
  {
    return null != secureMessaging;
  }


  /**
   * Returns a random number of <code>length<code> bytes from the smart card.
   *
   * @param length
   *          requested length in bytes
   * @param max
   *          maximum number of bytes in one request
   *
   * @exception CardStatusException
   *              wrong SW1 and SW2
   * @exception SecPkiException
   *              for every other error
   */
  public byte[] getRandomBytes(int length, int max) throws CardStatusException,
          SecPkiException
  {
    byte[] apdu = new byte[5];
    apdu[0] = 0x0;
    apdu[1] = (byte) 0x84;
    apdu[2] = 0x0;
    apdu[3] = 0x0;
    apdu[4] = (byte) Math.min(length, max);
    byte[] random = new byte[length];
    // Each response is checked for 9000, and only the bytes still needed are copied, so a card
    // that returns more than Le cannot overflow the buffer. If the card returns no data, the loop
    // never ends.
    for(int pos = 0; pos < length;)
    {
      byte[] cardResponse = transmit(apdu);
      if(cardResponse[cardResponse.length - 2] != (byte) 0x90
         || cardResponse[cardResponse.length - 1] != (byte) 0x00)
      {
        throw new CardStatusException(cardResponse[cardResponse.length - 2],
                                      cardResponse[cardResponse.length - 1],
                                      "Unable to get random number from smart card.");
      }
      // Example: length 20 and max 8 give three requests for 8 bytes each, copying 8, 8 and then
      // 4.
      int copyLen = Math.min(cardResponse.length - 2, length - pos);
      System.arraycopy(cardResponse, 0, random, pos, copyLen);
      pos += copyLen;
    }
    return random;
  }


  /**
   * Transmit the command to the smart card. If secure messaging is enabled the
   * command is first wrapped and the response is unwrapped afterwards.
   * 
   * @return the response from the card.
   */
  protected byte[] transmit(byte[] command) throws SecPkiException
  {
    byte[] response;
    // Every command, including the internal READ and SELECT commands, goes through the secure
    // messaging wrapper while it is set.
    if(null != secureMessaging)
    {
      byte[] encryptedCommand = secureMessaging.wrapCommand(command, true);
      byte[] encryptedResponse = channel.getReader()
        .transmit(encryptedCommand);
      response = secureMessaging.unwrapResponse(encryptedResponse);
    }
    else
    {
      response = channel.getReader().transmit(command);
    }
    return response;
  }


  /**
   * Has the used smart card reader a PIN pad?
   * 
   * @return true if the reader has a pin pad.
   */
  public boolean hasPinPad() throws SecPkiException
  {
    if(channel == null)
    {
      return false;
    }
    CardReader smartcard = channel.getReader();
    boolean pcscMode = true;
    if(null != settings)
    {
      pcscMode = settings.isPcscMode();
    }
    // With PC/SC mode on, or when settings are null, a PKCS#11 reader counts as having a pin pad
    // only while connected.
    if(pcscMode && smartcard instanceof Pkcs11Reader)
    {
      return ((Pkcs11Reader) smartcard).isConnected();
    }
    if(smartcard instanceof SecureCardChannel)
    {
      return ((SecureCardChannel) smartcard).isConnected();
    }
    return false;
  }


  /**
   * Get the smart card reader which is used by this session.
   * 
   * @return the reader
   */
  public CardReader getCard()
  {
    if(channel == null)
    {
      return null;
    }
    return channel.getReader();
  }


  /**
   * Get the IIN of the smart card which is used by this session.
   * 
   * @return the IIN data from EF_GDO
   */
  public byte[] getIin()
  {
    return this.iin;
  }


  /**
   * Verify the PIN with the PIN pad of the reader.
   */
  protected byte[] verifyPinSecure(byte[] message, int idPos, byte pinLen, int pinPos, int randOffset,
                                   CardSecurityLevel reader)
          throws SecPkiException
  {
    CardReader readerObj = channel.getReader();
    if(readerObj instanceof SecureCardChannel)
    {
      return ((SecureCardChannel) readerObj).transmitSecure(message, idPos, pinLen, pinPos, randOffset, reader);
    }
    else
    {
      throw new SecPkiException(602, "This card reader does not support secure PIN entry.");
    }
  }


  /**
   * Change the PIN with the PIN pad of the reader.
   */
  protected byte[] changePinSecure(byte[] header, int idPos, int lenPos, byte[] data,
                                   byte keyRefPos, int oldPin, int newPin) throws SecPkiException
  {
    CardReader readerObj = channel.getReader();
    if(readerObj instanceof SecureCardChannel)
    {
      if(!((SecureCardChannel) readerObj).isConnected())
      {
        throw new SecPkiException(-1, "This card reader does not support secure PIN entry.");
      }
      return ((SecureCardChannel) readerObj).transmitEncrypted(header, idPos, lenPos, data, keyRefPos, oldPin, newPin);
    }
    else
    {
      throw new SecPkiException(-1, "This card reader does not support secure PIN entry.");
    }
  }


  /**
   * Parse FCP of selected EF and return length of data.
   * 
   * @param fcpArray
   *          FCP as byte array starting with tag and length byte.
   * @return number of data bytes in EF, -2 for a record structured EF.
   */
  protected static int parseFcpLength(byte[] fcpArray) throws SecPkiException
  {
    int fileSize = 0;
    // A first byte 85 with length 10 is treated as a proprietary fixed-layout FCP whose size sits
    // big-endian in bytes 8..9. Any other input is parsed as TLV, with an optional 62 template.
    if(fcpArray[0] != (byte) 0x85 || fcpArray[1] != 0x10)
    {
      TlvObject bodyTlv = new TlvObject(fcpArray);
      TlvObject contentTlv = new TlvObject(bodyTlv.getValue());
      if(contentTlv.getTag() == 0x62)
      {
        contentTlv = new TlvObject(contentTlv.getValue());
      }
      boolean sizeFound = false;
      boolean sfiFound = false;
      while(true)
      {
        int tag = contentTlv.getTag();
        byte[] buffer = contentTlv.getValue();
        int size = buffer.length;
        boolean saveSize = false;
        // Tag 80 (data size) always wins. 81 is used only if no 80 came before it, and 85 only if
        // neither 80 nor 81 did, so later tags never override an earlier, stronger one.
        if(0x80 == tag)
        {
          saveSize = true;
          sizeFound = true;
        }
        else if(0x81 == tag)
        {
          if(!sizeFound)
          {
            saveSize = true;
          }
          sfiFound = true;
        }
        else if(0x85 == tag)
        {
          if(!sizeFound && !sfiFound)
            saveSize = true;
        }
        else if(0x82 == tag)
        {
          // In the 82 descriptor, low bits 001 mean a transparent EF. Any other structure returns
          // -2 at once, which readFile treats as record-structured.
          if((buffer[0] & 0x07) == 0x01)
          {
            saveSize = false;
          }
          else
          {
            return -2;
          }
        }
        if(saveSize)
        {
          // The size is at most three bytes and is masked to 16 bits. Example: 80 02 01 2C gives
          // 300.
          if(size >= 4)
          {
            throw new SecPkiException("Length to long in fcp = " + size);
          }
          fileSize = 0;
          for(int i = 0; i < size; i++)
          {
            fileSize = (fileSize << 8) | (buffer[i] & 0xFF);
            fileSize &= 0xffff;
          }
        }
        // The trailer holds the TLVs that follow; an empty or null trailer ends the scan.
        buffer = contentTlv.getTrailer();
        if(buffer == null || buffer.length < 1)
        {
          break;
        }
        contentTlv = new TlvObject(buffer);
      }
    }
    else
    {
      fileSize = (fcpArray[8] << 8) | (fcpArray[9] & 0xFF);
      fileSize &= 0xffff;
    }
    return fileSize;
  }


  /**
   * Get the data of an EF from this card.
   * 
   * @param fcpMessage 
   * 			the response from card
   * @return data fetched from smart card
   * @throws CardStatusException
   *              wrong SW1 and SW2
   * @throws SecPkiException
   *              for every other error
   */
  protected final byte[] readFileData(byte[] fcpMessage) throws CardStatusException, SecPkiException
  {
    return readFile(fcpMessage, 0, false);
  }


  /**
   * Get the data of an EF from this card.
   * 
   * @param fcpMessage 
   * 			the response from card
   * 
   * @param clearPos
   *    offset in the EF where reading starts
   *    
   * @param sizeExact
   *    if false, the length is taken from a DER header at the start of the data.
   *    
   * @throws CardStatusException
   *              wrong SW1 and SW2
   * @throws SecPkiException
   *              for every other error
   */
  protected final byte[] readFile(byte[] fcpMessage, int clearPos, boolean sizeExact) throws CardStatusException, SecPkiException
  {
    int fileSize;
    byte[] file;
    if(fcpMessage == null)
    {
      // without FCP read up to 8192 bytes
      fileSize = 8192;
      sizeExact = false;
    }
    else
    {
      fileSize = parseFcpLength(fcpMessage);
    }
    // For a record-structured EF, records are read from 1 upward until the card answers 6A83. Each
    // record must begin with a two-byte header whose second byte equals the body length, and only
    // the bodies are concatenated.
    if(fileSize == -2)
    {
      int recNum = 1;
      java.util.Vector recList = new java.util.Vector();
      int totalLen = 0;
      while(true)
      {
        byte[] record = null;
        try
        {
          record = readRecord(recNum, 0);
        }
        catch(CardStatusException se)
        {
          if(se.getStatusWord() == 0x6a83)
          { // all records read
            file = new byte[totalLen];
            int pos = 0;
            for(int i = 0; i < recList.size(); i++)
            {
              byte[] buffer = (byte[]) recList.elementAt(i);
              int len = buffer.length - 2;
              System.arraycopy(buffer, 2, file, pos, len);
              pos += len;
            }
            return file;
          }
          throw se;
        }
        int len = record.length - 2;
        if((record[1] & 0xff) != len)
        {
          throw new SecPkiException("wrongRecLen");
        }
        recList.addElement(record);
        totalLen += len;
        recNum++;
      }
    }
    // Zero can come from an FCP with no size tags, or with a size of zero.
    if(0 == fileSize)
    {
      throw new SecPkiException("No information about certificate length given by smart card: " + Hex.encode(fcpMessage));
    }
    file = new byte[fileSize];
    // The flag is inverted here, so a true value below means "derive the length from the DER
    // header in the first chunk".
    if(sizeExact)
      sizeExact = false;
    else
      sizeExact = true;
    int pos = 0;
    while(pos < fileSize)
    {
      // Reads go in chunks of at most 128 bytes, below the 254 limit of short READ BINARY.
      int maxLen = Math.min(128, fileSize - pos);
      byte[] buffer = readBinaryAt(clearPos + pos, maxLen);
      // For a first chunk 30 82 HH LL, the length becomes HH*256+LL+4. Example: 30 82 01 F4 gives
      // 500+4 = 504 bytes.
      if(sizeExact)
      {
        sizeExact = false;
        if(buffer[0] == '0' && buffer[1] == (byte) 0x82)
        {
          fileSize = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
          fileSize += 4;
        }
      }
      int readLen = buffer.length;
      System.arraycopy(buffer, 0, file, pos, readLen);
      pos += readLen;
      // A short read means end of file. A chunk ending in five zero bytes is also taken as end of
      // data, and the result is then cut to the bytes read so far.
      if(readLen < maxLen)
      {
        fileSize = pos;
      }
      else if(readLen > 5)
      {
        // five trailing zero bytes mark the end of data
        if(buffer[readLen - 1] == 0 && buffer[readLen - 2] == 0 && buffer[readLen - 3] == 0
           && buffer[readLen - 4] == 0 && buffer[readLen - 5] == 0)
        {
          fileSize = pos;
        }
      }
    }
    // The buffer is trimmed when the real length, found through the DER header or the end markers,
    // is smaller than the FCP size.
    if(file.length > fileSize)
    {
      byte[] bodyFile = new byte[fileSize];
      System.arraycopy(file, 0, bodyFile, 0, fileSize);
      file = bodyFile;
    }
    return file;
  }


  /**
   * Select an EF which has only a FID.
   * 
   * @param fid
   *          the EF's FID
   * @param p1
   *          P1 parameter of SELECT
   * @param p2
   *          P2 parameter of SELECT
   * @return the FCP bytes.
   * @exception CardStatusException
   *              wrong SW1 and SW2
   * @exception SecPkiException
   *              for every other error
   */
  protected final byte[] selectEf(int fid, byte p1, byte p2)
          throws CardStatusException, SecPkiException
  {
    return selectEfWithOption(fid, p1, p2, false);
  }


  /**
   * Select an EF which has only a FID.
   * 
   * @param fid
   *          the EF's FID
   * @param p1
   *          P1 parameter of SELECT
   * @param p2
   *          P2 parameter of SELECT
   * @param ignoreResponse
   *          if true, we don't expect an FCP from the card.
   * @return the FCP bytes.
   * @exception CardStatusException
   *              wrong SW1 and SW2
   * @exception SecPkiException
   *              for every other error
   */
  protected final byte[] selectEfWithOption(int fid, byte p1, byte p2, boolean ignoreResponse)
          throws CardStatusException, SecPkiException
  {
    byte[] apdu = null;
    // With P2=0C no FCP is requested, so Le is left out, which makes a case-3 APDU of seven bytes.
    // Otherwise Le=00 asks for all available bytes.
    if(ignoreResponse || p2 == 0x0c)
    {
      apdu = new byte[7];
    }
    else
    {
      apdu = new byte[8];
    }
    apdu[0] = 0x0;
    apdu[1] = (byte) 0xa4;
    apdu[2] = p1;
    apdu[3] = p2;
    apdu[4] = 2;
    apdu[5] = (byte) (fid >> 8);
    apdu[6] = (byte) (fid & 0xff);
    if(ignoreResponse || p2 == 0x0c)
    {
    }
    else
    {
      apdu[7] = 0;
    }
    byte[] cardResponse = transmit(apdu);
    byte[] file = null;
    // SW1=61 means the card holds SW2 response bytes that must be fetched with GET RESPONSE.
    if(cardResponse[cardResponse.length - 2] == (byte) 0x61)
    {
      // response data has to be fetched with GET RESPONSE
      file = getResponse(0xff & cardResponse[cardResponse.length - 1]);
    }
    else if(cardResponse[cardResponse.length - 2] != (byte) 0x90
            || cardResponse[cardResponse.length - 1] != (byte) 0x00)
    {
      throw new CardStatusException(cardResponse[cardResponse.length - 2],
                                    cardResponse[cardResponse.length - 1],
                                    "Cannot select the EF with FID = "
                                            + Integer.toHexString(fid));
    }
    else
    {
      file = new byte[cardResponse.length - 2];
      System.arraycopy(cardResponse, 0, file, 0, cardResponse.length - 2);
    }
    return file;
  }


  /*
   * Get response from card.
   * 
   * @param fileLen
   *          expected length of data.
   * @return the data bytes.
   * @exception SecPkiException
   *              smart card was not available.
   */
  public byte[] getResponse(int fileLen) throws SecPkiException, CardStatusException
  {
    byte[] apdu = null;
    apdu = new byte[5]; // simple encoding
    apdu[0] = 0;
    apdu[1] = (byte) 0xc0;
    apdu[2] = 0;
    apdu[3] = 0;
    apdu[4] = (byte) fileLen;
    byte[] cardResponse = transmit(apdu);
    int len = cardResponse.length;
    byte sw1 = cardResponse[len - 2];
    byte sw2 = cardResponse[len - 1];
    byte[] result = null;
    if(sw1 == (byte) 0x90 && sw2 == (byte) 0x00)
    {
      result = new byte[cardResponse.length - 2];
      System.arraycopy(cardResponse, 0, result, 0, cardResponse.length - 2);
    }
    else
      throw new CardStatusException(cardResponse[cardResponse.length - 2],
                                    cardResponse[cardResponse.length - 1],
                                    "Cannot get response.");
    return result;
  }


  /**
   * Get the data of an EF from this card using READ BINARY. The length is
   * limited to 254.
   * 
   * @param position
   *          the start position.
   * @param maxLength
   *          the maximum length.
   * @return the data bytes.
   * @exception CardStatusException
   *              wrong SW1 and SW2
   * @exception SecPkiException
   *              for every other error
   */
  public final byte[] readBinaryAt(int position, int maxLength)
          throws CardStatusException, SecPkiException
  {
    return readBinary(position, maxLength, false);
  }


  /**
   * Get the data of an EF from this card using READ BINARY.
   * 
   * @param position
   *          the start position.
   * @param maxLength
   *          the maximum length.
   * @param extended
   *          the extended length can be used (this limits to 65534 due to the
   *          APDU format).
   * @return the data bytes.
   * @exception CardStatusException
   *              wrong SW1 and SW2
   * @exception SecPkiException
   *              for every other error
   */
  public final byte[] readBinary(int position, int maxLength, boolean extended)
          throws CardStatusException, SecPkiException
  {
    byte[] apdu = null;
    int max = extended ? 65534 : 254;
    if(maxLength > max)
    {
      throw new SecPkiException("Length parameter (" + maxLength
                                + ") of READ BINARY must not be bigger than " + max);
    }
    // P1 bit 8 set would mean SFI addressing, so the offset is limited to 15 bits.
    if(position > 0x7fff)
    {
      throw new SecPkiException("Offset parameter (" + position
                                + ") of READ BINARY must not be bigger than 0x7FFF");
    }
    if(extended)
    {
      // The extended form uses Lc-absent 00 followed by a two-byte Le.
      apdu = new byte[7];
      apdu[4] = 0;
      apdu[5] = (byte) (maxLength >> 8);
      apdu[6] = (byte) (maxLength & 0xff);
    }
    else
    {
      apdu = new byte[5];
      apdu[4] = (byte) maxLength;
    }
    apdu[0] = 0x0;
    apdu[1] = (byte) 0xb0;
    apdu[2] = (byte) (position >> 8);
    apdu[3] = (byte) (position & 0xff);
    byte[] file = null;
    byte[] cardResponse = transmit(apdu);
    byte sw1 = cardResponse[cardResponse.length - 2];
    byte sw2 = cardResponse[cardResponse.length - 1];
    if(sw1 == (byte) 0x61)
    {
      file = getResponse(0xff & sw2);
    }
    else if((sw1 == (byte) 0x90 && sw2 == (byte) 0x00)
            || (sw1 == (byte) 0x62 && sw2 == (byte) 0x82))
    {
      // success or end of file reached
      file = new byte[cardResponse.length - 2];
      System.arraycopy(cardResponse, 0, file, 0, file.length);
    }
    else
    {
      throw new CardStatusException(sw1, sw2, "Error at READ BINARY.");
    }
    return file;
  }


  /**
   * Get the data of an EF from this card using READ BINARY.
   *
   * @param sfi
   *          the SFI.
   * @param maxLength
   *          the maximum length.
   * @param extended
   *          the extended length can be used (this limits to 65534 due to the
   *          APDU format).
   * @return the data bytes.
   * @exception CardStatusException
   *              wrong SW1 and SW2
   * @exception SecPkiException
   *              for every other error
   */
  public final byte[] readBinarySfi(int sfi, int maxLength, boolean extended)
      throws CardStatusException, SecPkiException
  {
    byte[] apdu = null;
    int max = extended ? 65534 : 254;
    if(maxLength > max)
    {
      throw new SecPkiException("Length parameter (" + maxLength
          + ") of READ BINARY must not be bigger than " + max);
    }
    if(sfi > 0x1f)
    {
      throw new SecPkiException("SFID parameter (" + sfi
          + ") of READ BINARY must not be bigger than 0x1F");
    }
    if(extended)
    {
      apdu = new byte[7];
      apdu[4] = 0;
      apdu[5] = (byte) (maxLength >> 8);
      apdu[6] = (byte) (maxLength & 0xff);
    }
    else
    {
      apdu = new byte[5];
      apdu[4] = (byte) maxLength;
    }
    apdu[0] = 0x0;
    apdu[1] = (byte) 0xb0;
    // P1 with bit 8 set selects the EF by the SFI in its low five bits, and the offset is always
    // 0.
    apdu[2] = (byte) (0x80 | sfi);
    apdu[3] = (0);
    byte[] file = null;
    byte[] cardResponse = transmit(apdu);
    byte sw1 = cardResponse[cardResponse.length - 2];
    byte sw2 = cardResponse[cardResponse.length - 1];
    if(sw1 == (byte) 0x61)
    {
      file = getResponse(0xff & sw2);
    }
    else
    {
      if(sw1 != (byte) 0x90 || sw2 != (byte) 0x00)
      {
        throw new CardStatusException(sw1, sw2, "Error at READ BINARY.");
      }
      file = new byte[cardResponse.length - 2];
      System.arraycopy(cardResponse, 0, file, 0, file.length);
    }
    return file;
  }


  /**
   * Read a record from smart card.
   * 
   * @param recNum
   *          the number of the record. The first is 1.
   * @param maxLength
   *          the maximum length expected
   * @return the data read
   * @exception CardStatusException
   *              wrong SW1 and SW2
   * @exception SecPkiException
   *              for every other error
   */
  public final byte[] readRecord(int recNum, int maxLength)
          throws CardStatusException, SecPkiException
  {
    byte[] apdu = null;
    apdu = new byte[5]; // only short length
    apdu[0] = 0x0;
    apdu[1] = (byte) 0xb2;
    apdu[2] = (byte) recNum;
    // P2=04 addresses the record by number in P1. Since recNum is cast to a byte, only 1..255 are
    // reachable.
    apdu[3] = 0x04;
    apdu[4] = (byte) maxLength;
    byte[] file = null;
    byte[] cardResponse = transmit(apdu);
    if(cardResponse[cardResponse.length - 2] == (byte) 0x61)
    {
      file = getResponse(0xff & cardResponse[cardResponse.length - 1]);
    }
    else if(cardResponse[cardResponse.length - 2] != (byte) 0x90
            || cardResponse[cardResponse.length - 1] != (byte) 0x00)
    {
      throw new CardStatusException(cardResponse[cardResponse.length - 2],
                                    cardResponse[cardResponse.length - 1],
                                    "Error at READ Record.");
    }
    else
    {
      file = new byte[cardResponse.length - 2];
      System.arraycopy(cardResponse, 0, file, 0, file.length);
    }
    return file;
  }


  /**
   * Increase a counter on the smart card.
   * 
   * @param incVal
   *          the value to add
   * @exception CardStatusException
   *              wrong SW1 and SW2
   * @exception SecPkiException
   *              for every other error
   */
  public void increaseCounter(int incVal) throws CardStatusException,
          SecPkiException
  {
    byte[] data = new byte[9];
    data[0] = (byte) 0x80; // CLA
    data[1] = 0x32; // INS
    data[2] = 0; // P1
    data[3] = 0; // P2
    data[4] = 4; // Lc
    data[5] = (byte) ((incVal >> 24) & 0xff);
    data[6] = (byte) ((incVal >> 16) & 0xff);
    data[7] = (byte) ((incVal >> 8) & 0xff);
    data[8] = (byte) (incVal & 0xff);
    byte[] cardResponse = transmit(data);
    if(cardResponse[cardResponse.length - 2] != (byte) 0x90
       || cardResponse[cardResponse.length - 1] != 0)
    {
      throw new CardStatusException(cardResponse[cardResponse.length - 2],
                                    cardResponse[cardResponse.length - 1],
                                    "Error at INCREASE.");
    }
  }


  /**
   * Get the name of the smart card.
   * 
   * @return the name or empty string
   */
  public String getCardName()
  {
    CardReader card = channel.getReader();
    String name = "";
    if(null != card)
    {
      name = card.getDescription();
    }
    return name;
  }


  /**
   * Get information about the smart card reader.
   * 
   * @return the information string
   */
  public String getCardInfo() throws SecPkiException
  {
    CardReader card = channel.getReader();
    String version = "";
    if(null != card)
    {
      version = card.getReaderName();
    }
    return version;
  }


  /**
   * Get the reader name of the smart card.
   * 
   * @return the name or empty string
   */
  public String getReaderName()
  {
    AbstractCard card = channel.getCard();
    String cardName = "";
    if(null != card)
    {
      cardName = card.getCardName();
    }
    return cardName;
  }


  /**
   * Get the identifier of the smart card as hex string.
   * 
   * @return the identifier or empty string
   */
  public String getCardSerialHex()
  {
    AbstractCard card = channel.getCard();
    String serial = "";
    if(null != card)
    {
      byte[] iin = getIin();
      if(null != iin)
      {
        serial = Hex.encode(iin);
      }
    }
    return serial;
  }


  /**
   * Stop a running smart card reader search.
   */
  public void stop()
  {
    if(channel != null)
      channel.cancelSearch();
  }


  /**
   * Disconnect from smart card and stop searching for new cards.
   */
  public void disconnect() throws SecPkiException
  {
    if(channel != null)
    {
      channel.requestStop();
      boolean threadDied = false;
      // join is retried until the search thread has really ended, so that the channel is not
      // dropped while that thread still uses it.
      while(!threadDied)
      {
        try
        {
          channel.joinSearchThread();
          threadDied = true;
        }
        catch(InterruptedException e)
        {
          System.out.println("interrupted while waiting for thread to die");
        }
      }
      channel = null;
    }
  }


  /**
   * Get IIN from EF_GDO.
   * 
   * @return the IIN bytes or null for no data.
   */
  private final byte[] readGdo() throws SecPkiException
  {
    byte[] fileFcp = null;
    try
    {
      fileFcp = selectEf(0x2f02, (byte) 0x00, (byte) 0x00);
    }
    catch(SecPkiException e)
    {
      Log.info("EF-GDO:" + e.getMessage());
      return null;
    }
    catch(CardStatusException e)
    {
      // 6A82 (file not found) means there is no EF_GDO. Other status words trigger one retry with
      // P1=02, P2=04, and any failure of that retry also gives null.
      if(e.getStatusWord() == 0x6a82)
      {
        return null;
      }
      try
      {
        fileFcp = selectEf(0x2f02, (byte) 0x02, (byte) 0x04);
      }
      catch(Exception e2)
      {
        return null;
      }
    }
    byte[] file = null;
    try
    {
      file = readFileData(fileFcp);
    }
    catch(Exception e)
    {
      throw new SecPkiException("Get EF_GDO from file: " + e);
    }
    byte[] iin = null;
    // Walks simple TLVs with one-byte tag and one-byte length until tag 5A. Only five bytes are
    // returned, while the field keeps all tlEL bytes of the IIN.
    for(int pos = 0; pos < file.length;)
    {
      int tlEL = file[pos + 1] & 0xff;
      if(file[pos] == (byte) 0x5a)
      {
        // check if IIN length is correct
        if(tlEL < 5)
        {
          throw new SecPkiException("IIN too short");
        }
        iin = new byte[5];
        System.arraycopy(file, pos + 2, iin, 0, 5);
        this.iin = new byte[tlEL];
        System.arraycopy(file, pos + 2, this.iin, 0, tlEL);
        break;
      }
      pos += tlEL + 2;
    }
    if(iin == null)
      throw new SecPkiException(1, "No IIN in EF_GDO.");
    return iin;
  }


  /**
   * Get data from Starcos 3.5 with special command.
   * 
   * @return card data as bytes
   */
  public byte[] readStarcosData() throws CardStatusException, SecPkiException
  {
    byte[] apdu = new byte[5];
    apdu[0] = (byte) 0xa0;
    apdu[1] = (byte) 0xca;
    apdu[2] = (byte) 0x9f;
    apdu[3] = (byte) 0x67;
    apdu[4] = 0;
    byte[] cardResponse = transmit(apdu);
    byte[] data = null;
    if(cardResponse[cardResponse.length - 2] != (byte) 0x90
       || cardResponse[cardResponse.length - 1] != (byte) 0x00)
    {
      throw new CardStatusException(cardResponse[cardResponse.length - 2],
                                    cardResponse[cardResponse.length - 1],
                                    "Cannot get data from Starcos 3.5.");
    }
    data = new byte[cardResponse.length - 2];
    System.arraycopy(cardResponse, 0, data, 0, cardResponse.length - 2);
    return data;
  }


  /**
   * Get the image ID and MAC (tag 9F68) from the card.
   *
   * @param maxLength
   *          the expected length of data.
   * @return the data bytes.
   * @exception CardStatusException
   *              wrong SW1 and SW2
   * @exception SecPkiException
   *              for every other error
   */
  public byte[] getImageIdMac(int maxLength) throws CardStatusException, SecPkiException
  {
    byte[] apdu = new byte[5];
    apdu[0] = 0x0;
    apdu[1] = (byte) 0xca; // get data
    apdu[2] = (byte) 0xdf;
    apdu[3] = 0x20;
    apdu[4] = (byte) maxLength;
    byte[] data = null;
    byte[] cardResponse = transmit(apdu);
    if(cardResponse[cardResponse.length - 2] == '\u0061')
    {
      data = getResponse(0xff & cardResponse[cardResponse.length - 1]);
    }
    else if(cardResponse[cardResponse.length - 2] != (byte) 0x90
            || cardResponse[cardResponse.length - 1] != (byte) 0x00)
    {
      throw new CardStatusException(cardResponse[cardResponse.length - 2],
                                    cardResponse[cardResponse.length - 1],
                                    "Cannot get data.");
    }
    else
    {
      data = new byte[cardResponse.length - 2];
      System.arraycopy(cardResponse, 0, data, 0, cardResponse.length - 2);
    }
    // Two-byte tags with a one-byte length are scanned. The 9F68 value must be exactly 20 bytes
    // long.
    for(int pos = 0; pos < data.length - 3;)
    {
      int tag = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
      int len = data[pos + 2] & 0xff;
      if(tag == 0x9f68)
      {
        if(20 != len)
        {
          throw new SecPkiException("Tag for image ID and MAC does not have the "
                                    + "expected length of 20 bytes but " + len + " in getData response,");
        }
        byte[] imageIDMAC = new byte[len];
        System.arraycopy(data, pos + 3, imageIDMAC, 0, len);
        return imageIDMAC;
      }
      else
      {
        pos += len + 3;
      }
    }
    Log.info("getDataResponse without tag 9F68: " + Hex.encode(data));
    throw new SecPkiException("Tag for image ID and MAC not found in getData response.");
  }


  /**
   * Get the card type of the current card. This uses the ATR or other features.
   * 
   * @param atr
   *          read from card
   * @return the card type flag, 0 if unknown.
   */
  protected long detectCardType(byte[] atr)
  {
    Log.info("ATR " + Hex.encode(atr));
    try
    {
      // The MF must be selectable first; without it no later EF select makes sense, so the card is
      // reported as unknown (0).
      selectEf(0x3f00, (byte) 0x00, (byte) 0x0c); // MF
    }
    catch(Exception e)
    {
      Log.info("SelectMF: " + e.toString());
      return 0;
    }
    byte[] iid;
    try
    {
      iid = readGdo();
    }
    catch(SecPkiException e)
    {
      Log.info("read IID: " + e.toString());
      // Status 1 means EF_GDO was read but held no 5A IIN tag; a token label starting with
      // "quovadis" gives 8192, and anything else gives 1073741824.
      if(e.getStatus() == 1)
      {
        // no IIN in EF_GDO
        boolean isQuoVadis = false;
        try
        {
          QuoVadisCard quo = new QuoVadisCard(this);
          String label = quo.getTokenLabel();
          if(null != label && label.toLowerCase().startsWith("quovadis"))
          {
            isQuoVadis = true;
          }
        }
        catch(Exception ex)
        {
          // ignore
        }
        if(isQuoVadis)
          return 8192L;
        return 1073741824L;
      }
      // Any other failure while reading EF_GDO means the type is unknown.
      return 0;
    }
    long cardType;
    // readGdo returns null when EF_GDO cannot be selected. Probing then tries a chain of EF
    // selects, and the first that succeeds fixes the type, so the order of these probes matters.
    if(null == iid)
    {
      Log.info("IID null");
      try
      {
        selectEf(0x80, (byte) 0x02, (byte) 0x0c);
        return 64L;
      }
      catch(Exception ec)
      {
        try
        {
          selectEf(0x11c, (byte) 0x02, (byte) 0x0c);
          return 128L;
        }
        catch(Exception e)
        {
          try
          {
            selectEf(0xdf71, (byte) 0x00, (byte) 0x0c);
            return 2097152L;
          }
          catch(Exception e2)
          {
            try
            {
              selectEf(0x1d, (byte) 0x00, (byte) 0x0c);
              return 8388608L;
            }
            catch(Exception e3)
            {
              // If 3FFF cannot be selected the type is 512. Only when it is selectable do the
              // later PKCS#15-style probes run.
              try
              {
                selectEf(0x3fff, (byte) 0x00, (byte) 0x0c);
              }
              catch(Exception ae)
              {
                return 512L;
              }
              try
              {
                selectEf(0x5015, (byte) 0x00, (byte) 0x0c);
                selectEf(0x85, (byte) 0x00, (byte) 0x0c);
                return 1048576L;
              }
              catch(Exception e6)
              {
                try
                {
                  selectEf(0xdf01, (byte) 0x00, (byte) 0x0c);
                  return 134217728L;
                }
                catch(Exception e7)
                {
                  try
                  {
                    String label = new EmployeeCard(this).getTokenLabel();
                    Log.info("PKCS#15 card with token info label: " + label);
                    if("Siemens Corporate ID Card".equals(label))
                      return 1024L;
                  }
                  catch(Exception e8)
                  {
                    // ignore
                  }
                  try
                  {
                    String iccsn = new QuoVadisAdvancedCard(this).readCardNumber();
                    Log.info("PKCS#15 card with ICCSN: " + iccsn);
                    if(null != iccsn && iccsn.startsWith("7BFF29A55918"))
                      return 16384L;
                  }
                  catch(Exception e8)
                  {
                    // ignore
                  }
                  return 0;
                }
              }
            }
          }
        }
      }
    }
    // check the serial number range of the IIN
    if(null != iin)
    {
      if(Hex.encode(iin).startsWith("8027600108"))
      {
        try
        {
          // Parsing as a decimal long fails on hex letters or on an empty remainder; that failure
          // is swallowed and the card goes through the normal lookup.
          long serial = new Long(Hex.encode(iin).substring(10)).longValue();
          if(serial >= 8000000000L && serial <= 8000199999L)
          {
            return 34359738368L;
          }
        }
        catch(Exception eSerail)
        {
          // Ignore. If an error occurs this might be a normal card.
        }
      }
    }
    Log.info("IID " + Hex.encode(iid));
    // Lookup is by the first five IIN bytes that readGdo returns, wrapped in ByteArray so the
    // Hashtable compares by content rather than by array identity.
    Long tmp = (Long) iidFlags.get(new ByteArray(iid));
    if(null == tmp)
    {
      // When the IIN is not in the table, its leading bytes decide the type; a prefix 80 27 6x
      // falls through to the 4 flag and the EF 0000 check below.
      if(iid[0] == (byte) 0x67)
      {
        return 256L;
      }
      else if(iid[0] == (byte) 0xd2 && iid[1] == (byte) 0x76 && iid[4] == (byte) 0xf0)
      {
        return 2147483648L;
      }
      else if((iid[0] == (byte) 0x80) && (iid[1] == (byte) '\'') && ((iid[2] & 0xf0) == 0x60))
      {
        tmp = new Long(4L);
      }
      else
      {
        return 0;
      }
    }
    cardType = tmp.longValue();
    // A selectable EF 0000 turns the 67108864 type into 262144; any failure of that select keeps
    // the type from the table.
    if(cardType == 67108864L)
    {
      // a selectable EF 0000 changes the card type
      try
      {
        selectEf(0x0, (byte) 0x02, (byte) 0x0c);
        cardType = 262144L;
      }
      catch(Exception eMf)
      {
        // ignore
      }
    }
    return cardType;
  }

} // SmartCardSession
