/*
 * Drives a smart card through ISO 7816-4 APDUs built byte by byte, checking the two trailing
 * status bytes of every response. The constructor selects the signature application, and later
 * calls depend on that selection. The PIN is verified either from given bytes or through a
 * callback with a security level, and success sets the verified flag. Signing pads the digest to
 * the key's modulus length and sends it as a PERFORM SECURITY OPERATION decipher under security
 * environment 0x44 and key 0x44. The modulus length is cached from the certificate read from the
 * card. Several interface methods only delegate, return fixed values or throw.
 */
package welroren.secsignersigg;

class KobilCardOsCard extends AbstractCard implements CardVariant, SignerSession {
  
  /**
   * Modulus length taken from the signature certificate; 0 means not yet known, and signDigest
   * reads the certificate to fill it before padding.
   */
  private int modulusLength= 0;
  /**
   * Set only after the card answers 9000 to a PIN verify; cleared whenever the signature
   * application is selected again, and reported by isReady3.
   */
  private boolean verified = false;


  protected KobilCardOsCard(SmartCardSession session) throws CardStatusException, SecPkiException {
    super(session);
    selectSignatureApplication();

  }
  /**
   * Selecting the application again drops any earlier PIN state, so verified is cleared before the
   * master file and then the application are selected; any status other than 9000 throws with the
   * card's status bytes.
   */
  private final void selectSignatureApplication() throws CardStatusException, SecPkiException {
    verified= false;
    selectMasterFile();
    // SELECT (INS A4) by name (P1 04), with P2 0C asking for no response data; byte 4 is Lc, the
    // count of the seven name bytes that follow.
    byte[] apdu = new byte[12];
    apdu[ 0] = (byte) 0x00;
    apdu[ 1] = (byte) 0xA4;
    apdu[ 2] = (byte) 0x04;
    apdu[ 3] = (byte) 0x0c;
    apdu[ 4] = (byte) 0x07;
    apdu[ 5] = (byte) 0xd2;
    apdu[ 6] = (byte) 0x76;
    apdu[ 7] = (byte) 0x00;
    apdu[ 8] = (byte) 0x01;
    apdu[ 9] = (byte) 0x05;
    apdu[10] = (byte) 0x00;
    apdu[11] = (byte) 0x01;
    byte[] data= transmit(apdu);
    if (data[data.length- 2] != (byte) 0x90  ||  data[data.length- 1] != (byte) 0x00) {
      throw new CardStatusException(data[data.length-2], data[data.length-1], "Cannot select signature application.");
    }
  }
  public void verifyPin(byte[] pin) throws CardStatusException, SecPkiException {
    sendPinData((byte) 0x81, pin);
  }
  public void verifySignPinWithCallback(CardSecurityLevel sw) throws CardStatusException, SecPkiException {
    sendPinSecure((byte) 0x81, sw);
  }
  public void reselectApplication() throws CardStatusException, SecPkiException {
    selectSignatureApplication();
  }
  /**
   * No counter is read from the card; MAX_VALUE is reported instead.
   */
  public int getRemainingSignatures() {
    return Integer.MAX_VALUE;
  }
  public void setData(byte[] pin) throws CardStatusException, SecPkiException {
    verifyPin(pin);
  }
  /**
   * True is only reached once the callback verify has passed, because any failure throws.
   */
  public boolean accept(CardSecurityLevel sw) throws CardStatusException, SecPkiException {
    verifySignPinWithCallback(sw);
    return true;
  }
  public boolean isReady3() {
    return verified;
  }
  public String getStatus2() {
    return "PIN";
  }
  public boolean isCancelled() {
    return true;
  }
  @Override
  public byte[] readCertificate() throws CardStatusException, SecPkiException {
    // Selects the certificate file and reads it. The modulus length is set from the parsed
    // certificate as a side effect; if parsing fails, the field keeps its value and the raw bytes
    // are still returned.
    byte[] certData= readBinary(selectFile(0x4312, (byte) 0x02, (byte) 0x04));
    try {
      Certificate cert= new Certificate(certData);
      modulusLength= cert.getModulusLength();
    }
    catch (Exception ex) {
    }
    return certData;
  }
  @Override
  public byte[] readPublicKey() throws CardStatusException, SecPkiException {
    // Returns the whole certificate, not a bare key.
    return readCertificate();
  }
  @Override
  public byte[] decryptData(byte[] hash) throws CardStatusException, SecPkiException {
    // Sends the input unpadded through the decipher path with key 0x44; signDigest uses the same
    // path after padding.
    return sendSecureData(hash, 0x44);
  }
  /**
   * Builds VERIFY (INS 20) with p2 as the PIN reference and the PIN as data; for example, a 6-byte
   * PIN gives an 11-byte APDU with Lc 6.
   */
  protected void sendPinData(byte p2, byte[] pin) throws CardStatusException, SecPkiException {
    if (pin.length < 0) {
      throw new SecPkiException(1034, Messages.getMessage(13000015) + ": " + getMinPinLength());
    }
    // The literal 60 matches getMaxPinLength, whose value the message reports.
    if (pin.length > 60) {
      throw new SecPkiException(1035, Messages.getMessage(13000016) + ": " + getMaxPinLength());
    }
    byte[] apdu = new byte[5 + pin.length];
    apdu[ 0] = (byte) 0;
    apdu[ 1] = (byte) 0x20;
    apdu[ 2] = (byte) 0;
    apdu[ 3] = p2;
    apdu[ 4] = (byte) pin.length;
    System.arraycopy(pin, 0, apdu, 5, pin.length);
    byte[] data= transmit(apdu);
    // Status bytes are masked to 0..255 so they compare correctly with the positive literals
    // below.
    int sw1= data[data.length-2] & 0xff;
    int sw2= data[data.length-1] & 0xff;
    if (0x90 == sw1 && 0x00 == sw2) {
      verified= true;
    }
    else if (0x63 == sw1) {
      // The low nibble of SW2 is the retry counter: 63C2 gives retry 2, which is carried in the
      // exception.
      int retry= sw2 & 0xf;
      throw new SecPkiException(603, Messages.getMessage(13000017, retry + ""), retry);
    }
    else if (0x69 == sw1 && 0x83 == sw2) {
      throw new SecPkiException(603, Messages.getMessage(12000006));
    }
    else {
      throw new CardStatusException(data[data.length-2], data[data.length-1], Messages.getMessage(13000012));
    }
  }
  /**
   * Same VERIFY as sendPinData, but the array holds only the four header bytes; processData
   * receives it with 6, 60 and the callback level. Responses are judged the same way, except that
   * a 63xx with zero retries maps to its own message.
   */
  protected void sendPinSecure(byte p2, CardSecurityLevel sw) throws CardStatusException, SecPkiException {
    byte[] apdu = new byte[4];
    apdu[ 0] = (byte) 0;
    apdu[ 1] = (byte) 0x20;
    apdu[ 2] = (byte) 0;
    apdu[ 3] = p2;
    byte[] data= processData(apdu, 6, 60, sw);
    int sw1= data[data.length-2] & 0xff;
    int sw2= data[data.length-1] & 0xff;
    if (0x90 == sw1 && 0x00 == sw2) {
      verified= true;
    }
    else if (0x63 == sw1) {
      int retry= sw2 & 0xf;
      if (retry > 0) {
        throw new SecPkiException(603, Messages.getMessage(13000017, retry + ""), retry);
      }
      else {
        throw new SecPkiException(603, Messages.getMessage(12000001));
      }
    }
    else if (0x69 == sw1 && 0x83 == sw2) {
      throw new SecPkiException(603, Messages.getMessage(12000006));
    }
    else {
      throw new CardStatusException(data[data.length-2], data[data.length-1], Messages.getMessage(13000012));
    }
  }
  @Override
  public void setPin(byte[] key, byte[] pin) throws CardStatusException, SecPkiException {
    if (pin.length < getMinPinLength()) {
      throw new SecPkiException(1034, Messages.getMessage(13000015) + ": " + getMinPinLength());
    }
    if (pin.length > getMaxPinLength()) {
      throw new SecPkiException(1035, Messages.getMessage(13000016) + ": " + getMaxPinLength());
    }
    byte[] apdu= new byte[5+ key.length+ pin.length];
    apdu[ 0] = (byte) 0;
    apdu[ 1] = (byte) 0x24;
    apdu[ 2] = (byte) 0;
    apdu[ 3] = (byte) 0x81;
    apdu[ 4] = (byte) (key.length+ pin.length);
    int i;
    int j= 5;
    for (i= 0; i < key.length; i++, j++) {
      apdu[j]= key[i];
    }
    for (i= 0; i < pin.length; i++, j++) {
      apdu[j]= pin[i];
    }
    byte[] data= transmit(apdu);
    if (data[data.length-2] == (byte) 0x90  &&  data[data.length-1] == (byte) 0x00) {
      return;
    }
    // Only 63Cx counts as a retry report here, whereas the VERIFY paths accept any 63xx. SW1 is
    // compared as a signed byte, which works because 0x63 is below 0x80.
    if (0x63 == data[data.length-2]  &&  (byte) 0xC0 == (byte) (data[data.length-1] & 0xF0)) {
      int retry= data[data.length-1] & 0xF;
      throw new SecPkiException(603, Messages.getMessage(13000017, retry + ""), retry);
    }
    throw new CardStatusException(data[data.length-2], data[data.length-1], Messages.getMessage(13000018));
  }
  @Override
  public void initialize() throws CardStatusException, SecPkiException {
    byte[] apdu= new byte[4];
    apdu[ 0] = (byte) 0;
    apdu[ 1] = (byte) 0x24;
    apdu[ 2] = (byte) 0;
    apdu[ 3] = (byte) 0x81;
    byte[] data= processDataKey(apdu, 6, 0, null, 60);
    if (data[data.length-2] == (byte) 0x90  &&  data[data.length-1] == (byte) 0x00) {
      return;
    }
    if (0x63 == data[data.length-2]  &&  (byte) 0xC0 == (byte) (data[data.length-1] & 0xF0)) {
      int retry= data[data.length-1] & 0xF;
      throw new SecPkiException(603, Messages.getMessage(13000017, retry + ""), retry);
    }
    throw new CardStatusException(data[data.length-2], data[data.length-1], Messages.getMessage(13000012));
  }
  public void setKeys(byte[] key, byte[] pin) throws CardStatusException, SecPkiException {
    setPin(key, pin);
  }
  public void reset2() throws CardStatusException, SecPkiException {
    initialize();
  }
  /**
   * This card does not support these operations: this method and start2 always throw with message
   * 13000063.
   */
  public void setKeyPair(byte[] key, byte[] pin) throws CardStatusException, SecPkiException {
    throw new SecPkiException(Messages.getMessage(13000063));
  }
  public void start2() throws CardStatusException, SecPkiException {
    throw new SecPkiException(Messages.getMessage(13000063));
  }
  public boolean isFinished() {
    return false;
  }
  public boolean isValid() {
    return false;
  }
  @Override
  public int getMinPinLength() {
    // A minimum of 0 lets setPin accept an empty pin.
    return 0;
  }
  @Override
  public int getMaxPinLength() {
    return 60;
  }
  public int getCount() {
    return 0;
  }
  public int getProgress() {
    return 60;
  }
  /**
   * Restores security environment 0x44 and sets the key reference, then sends PSO decipher. The
   * APDU size depends on whether Lc fits in one byte and on needsLengthByte, which appends Le.
   */
  protected byte[] sendSecureData(byte[] hash, int id) throws CardStatusException, SecPkiException {
    selectSe44();
    selectKeyId(0xb8, id);
    // Lc covers the padding indicator byte plus the data
    int lc= hash.length+ 1;
    // In short form with Le, 128 data bytes give lc 129 and lapdu 7, a total of 135 bytes: 4
    // header, 1 Lc, 1 indicator, 128 data and 1 Le. In extended form, 256 data bytes give lc 257
    // and lapdu 10, a total of 266 bytes: 4 header, 3 Lc, 1 indicator, 256 data and 2 Le.
    int lapdu;
    if (needsLengthByte()) {
      if (lc < 256) {
        lapdu= 7;
      }
      else {
        lapdu= 10;
      }
    }
    else if (lc < 256) {
      lapdu= 6;
    }
    else {
      lapdu= 8;
    }
    byte[] apdu= new byte[lapdu+ hash.length];
    int i;
    int j= 4;
    // PSO: DECIPHER
    apdu[ 0] = (byte) 0;
    apdu[ 1] = (byte) 0x2A;
    apdu[ 2] = (byte) 0x80;
    apdu[ 3] = (byte) 0x86;
    if (lc < 256) {
      apdu[ j++] = (byte) lc;
    }
    else {
      // Extended Lc is a zero byte followed by the length high byte first, so 257 is sent as 00 01
      // 01.
      apdu[ j++] = (byte) 0;
      apdu[ j++] = (byte) (lc >> 8);
      apdu[ j++] = (byte) (lc & 0xff);
    }
    apdu[ j++] = (byte) 0;
    for (i= 0; i < hash.length; i++, j++) {
      apdu[j]= hash[i];
    }
    // An Le of zero asks for the maximum response length; the extended form needs two Le bytes to
    // match the extended Lc.
    if (needsLengthByte()) {
      apdu[ j++] = (byte) 0;
      if (lc >= 256) {
        apdu[ j++] = (byte) 0;
      }
    }
    byte[] data= transmit(apdu);
    // On 9000 the result is the response without its two status bytes; on 61xx, SW2 is the count
    // handed to readRecord; anything else throws.
    if (data[data.length-2] == (byte) 0x90  &&  data[data.length-1] == (byte) 0x00) {
      lapdu= data.length-2;
      apdu= new byte[lapdu];
      System.arraycopy(data, 0, apdu, 0, lapdu);
    }
    else if (data[data.length-2] == (byte) 0x61) {
      apdu= readRecord(data[data.length-1] & 0xff);
    }
    else {
      throw new CardStatusException(data[data.length-2], data[data.length-1], Messages.getMessage(13000024));
    }
    return apdu;
  }
  /**
   * MANAGE SECURITY ENVIRONMENT (INS 22) with P1 F3, which in ISO 7816-4 restores the environment
   * numbered by P2, here 0x44.
   */
  private final void selectSe44() throws CardStatusException, SecPkiException {
    byte[] apdu = new byte[4];
    apdu[ 0] = (byte) 0x00;
    apdu[ 1] = (byte) 0x22;
    apdu[ 2] = (byte) 0xf3;
    apdu[ 3] = (byte) 0x44;
    byte[] data= transmit(apdu);
    if (data[data.length- 2] != (byte) 0x90  ||  data[data.length- 1] != (byte) 0x00) {
      throw new CardStatusException(data[data.length-2], data[data.length-1], "Cannot select SE 44.");
    }
  }
  /**
   * MSE SET (P1 F1) with auth as the template tag in P2, followed by a three-byte data object: tag
   * 84 when auth is 0xb6 and tag 83 otherwise, then length 1 and the key id. sendSecureData passes
   * 0xb8 and key 0x44, which gives data 83 01 44.
   */
  protected void selectKeyId(int auth, int id) throws CardStatusException, SecPkiException {
    byte[] apdu = new byte[8];
    apdu[ 0] = (byte) 0x00;
    apdu[ 1] = (byte) 0x22;
    apdu[ 2] = (byte) 0xf1;
    apdu[ 3] = (byte) auth;
    apdu[ 4] = (byte) 0x03;
    if (auth == 0xb6) {
      apdu[ 5] = (byte) 0x84;
      apdu[ 6] = (byte) 0x01;
    }
    else {
      apdu[ 5] = (byte) 0x83;
      apdu[ 6] = (byte) 0x01;
    }
    apdu[ 7] = (byte) id;
    byte[] data= transmit(apdu);
    if (data[data.length-2] != (byte) 0x90  ||  data[data.length-1] != (byte) 0x00) {
      throw new CardStatusException(data[data.length-2], data[data.length-1], "Cannot select KID (" + id + ").");
    }
  }
  @Override
  public byte[] computeSignature(byte[] setKey, byte[] setPin, boolean doDecrypt, byte[] hash) throws CardStatusException, SecPkiException {
    verifyPin(hash);
    return computeSignatureChecked(setKey, setPin, doDecrypt, false, null);
  }
  /**
   * When secure is true, the PIN is verified through the callback before signing; setPin is the
   * value padded and signed with key 0x44.
   */
  public byte[] computeSignatureChecked(byte[] setKey, byte[] setPin, boolean doDecrypt, boolean secure, CardSecurityLevel sw) throws CardStatusException, SecPkiException {
    if (secure) {
      verifySignPinWithCallback(sw);
    }
    return signDigest(setPin, 0x44);
  }
  @Override
  public byte[] computeSignatureWith(byte[] key, byte[] pin, boolean doDecrypt, CardSecurityLevel sw) throws CardStatusException, SecPkiException {
    return computeSignatureChecked(key, pin, doDecrypt, true, sw);
  }
  @Override
  public byte[] encryptData(byte[] x) throws CardStatusException, SecPkiException {
    return signDigest(x, 0x44);
  }
  /**
   * Digests longer than 249 bytes are rejected. If the modulus length is still 0 it is loaded from
   * the certificate, and if it stays 0 no padding is possible, so the method throws. Otherwise the
   * digest is padded to modulusLength with type byte 0x01 and sent through the decipher path.
   */
  protected byte[] signDigest(byte[] hash, int id) throws CardStatusException, SecPkiException {
    if (hash.length > 249) {
      throw new SecPkiException("Hash is to long (" + hash.length + ").");
    }
    if (0 == modulusLength) {
      readCertificate();
    }
    if (0 == modulusLength) {
      throw new CardStatusException(0x6a, 0, "Cannot compute signature with decrypt function, because the length of the modulus is unknown");
    }
    byte[] message= CryptoUtil.padPkcs1(hash, modulusLength, (byte) 0x01);
    try {
      return sendSecureData(message, id);
    }
    catch (CardStatusException ex)  {
      throw new CardStatusException(ex.getStatusWord() >> 8, ex.getStatusWord() & 0xff, "Cannot compute signature with decrypt function.");
    }
  }
  /**
   * When false, sendSecureData leaves out the trailing Le bytes and uses the shorter sizes 6 and
   * 8.
   */
  protected boolean needsLengthByte() {
    return true;
  }
  @Override
  public int getBlockSize() {
    return 248;
  }
  @Override
  public String getCardName	() {
    return "Kobil CardOS";
  }
}
