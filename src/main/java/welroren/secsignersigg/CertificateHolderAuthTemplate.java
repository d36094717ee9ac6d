/*
 * Builds the 7F4C data object that nests an object identifier TLV and a tag 53 TLV holding the
 * one-byte access-rights field.
 */
package welroren.secsignersigg;

class CertificateHolderAuthTemplate {

  private BitFieldBase accessRights;

  private boolean useTerminal = false;

  public CertificateHolderAuthTemplate() {
    // The bit field starts with bits 0 and 1 set, so its single byte is 0x03.
    accessRights = new AccessRightsBits(this);
  }

  public byte[] encode() {

    // CHAT
    ObjectId oid = new ObjectId(useTerminal
        ? ObjectId.TERMINAL_ID
        : ObjectId.ALTERNATE_ID);
    // The one-argument constructor parses the encoded identifier as a complete TLV instead of
    // adding a new tag around it.
    TlvObject oidTlv = new TlvObject(oid.getEncoded());
    TlvObject accessRightsTlv = new TlvObject(0x53, accessRights
        .getBits());
    // Starts empty and grows through appendValue, so the length that encode writes covers both
    // child TLVs.
    TlvObject dataObject = new TlvObject(0x7F4C, new byte[0]);
    dataObject.appendValue(oidTlv.encode());
    dataObject.appendValue(accessRightsTlv.encode());

    return dataObject.encode();
  }

}
