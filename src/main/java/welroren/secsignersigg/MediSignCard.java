/*
 * Card type whose detect step reads the signature certificate and returns the ZodMediSignCard
 * subclass when a marker string appears in it. Each of the three init phases selects the master
 * file and then one file below it. A successful PIN verify, by bytes or by callback, sets both
 * authCached and encCached. The signature and encryption certificates share file 0xc000.
 */
package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;

class MediSignCard extends AbstractSignatureCard2 implements SignerSession, SignatureCard {

  public static MediSignCard detect(SmartCardSession session) throws CardStatusException, SecPkiException {
    MediSignCard card= new MediSignCard(session);
    byte[] certData= card.readCertificate();
    // Null certificate data stops detection with a CardStatusException.
    if (null == certData) {
      throw new CardStatusException(0x90, 0x00, "Could not evaluate signature Certificate");
    }
    byte[] extension;
    try {
      extension= new String("ZOD-CA-MED").getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException("JVM does not know UTF-8: " + ex.getMessage());
    }
    // a signature certificate naming this CA marks a ZOD card
    boolean isZOD= ByteUtil.indexOf(extension, certData) >= 0;
    if (isZOD) {
      // A new card object is built on the same session, and the first one is dropped.
      card= new ZodMediSignCard(session);
    }
    return card;
  }

  
  public MediSignCard(SmartCardSession session) throws CardStatusException, SecPkiException {
    super(session);
  }
  
  @Override
  protected void initPhase1() throws CardStatusException, SecPkiException {
    selectMasterFile();
    selectFile(0xDF01, (byte) 0x01, (byte) 0x0c);
  }
  @Override
  protected void initPhase2() throws CardStatusException, SecPkiException {
    selectMasterFile();
    selectFile(0x8300, (byte) 0x01, (byte) 0x0c);
  }
  @Override
  protected void initPhase3() throws CardStatusException, SecPkiException {
    selectMasterFile();
    selectFile(0x8200, (byte) 0x01, (byte) 0x0c);
  }
  @Override
  public void verifyPin(byte[] pin) throws CardStatusException, SecPkiException {
    // The flags are set only after super.verifyPin returns, so a failed verify leaves them
    // unchanged.
    super.verifyPin(pin);
    authCached= true;
    encCached= true;
  }
  @Override
  public void verifySignPinWithCallback(CardSecurityLevel sw) throws CardStatusException, SecPkiException {
    super.verifySignPinWithCallback(sw);
    authCached= true;
    encCached= true;
  }
  public boolean isCancelled() {
    return true;
  }
  @Override
  public String getCardName	() {
    return "medisignCard TCOS 2.0";
  }
  @Override
  protected int getSignCertFileId() {
    return 0xc000;
  }
  @Override
  protected int getEncCertFileId() {
    return 0xc000;
  }
  @Override
  protected byte getPinReference() {
    return (byte) 0x00;
  }
  @Override
  protected byte getSessionKeyRef() {
    return (byte) 0x81;
  }
}
