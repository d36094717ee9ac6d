package welroren.secsignersigg;

/**
 * This class implements bit handling for Certificate Holder Authorization Template (CHAT) access rights.
 */
class AccessRightsBits extends BitFieldBase {

  public AccessRightsBits(CertificateHolderAuthTemplate owner) {
    // A one-byte field, so only bits 0 to 7 are valid; bits 0 and 1 start set, giving the value
    // 0x03.
    super(owner, new byte[1]);
    setBit0(true);
    setBit1(true);
  }

  public void setBit0(boolean set) {
    setBit(0, set);
  }

  public void setBit1(boolean set) {
    setBit(1, set);
  }

}
