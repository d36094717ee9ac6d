package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Implementation of reader support for this driver.
 */
final class OrgaSlotReader extends CtApiReader implements
    SecureCardChannel, CardStringAccess {

  /**
   * Defaults to 0x01, but the constructor always overwrites it.
   */
  private byte slot = 0x01; //Slot 1
  /**
   * Create a reader for the given device, card API and slot.
   *
   * @param device
   *          The cardreader device.
   * @param cardapi
   *          The card api instance.
   * @param id
   *          The id for this reader. For the CT-API, this is the port number.
   * @param slot 
   * 					byte value of the slot number used (0x01=Slot 1)
   * @throws SecPkiException
   *           In case of an error.
   */
  protected OrgaSlotReader(CardReaderDevice device,
      CtApi cardapi, int id, byte slot)
      throws SecPkiException {
    // The slot goes to the base reader for addressing and is also kept here for the description.
    super(device, cardapi, id, slot);
    this.slot = slot;
  }

  /**
   * Test if this reader is connected. Always returns true.
   *
   * @return true.
   */
  @Override
  public boolean isConnected() {
    return true;
  }

  /**
   * Get a human-readable description for this device.
   *
   * @return The device description as a string.
   */
  @Override
  public String getDescription() {
    // A byte is concatenated as a decimal number, so slot 0x01 shows as "Slot1".
    return "CT-API Port" + getPortNumber() + " Slot" + slot + " "
        + "Orga";
  }

}
