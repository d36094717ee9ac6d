package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Implementation of reader support for Hypercom readers.
 */
final class HypercomReader extends CtApiReader implements
    SecureCardChannel, CardStringAccess {

  protected HypercomReader(CardReaderDevice device,
      CtApi cardapi, int id)
      throws SecPkiException {
    // id is the CT-API port number passed to the base reader.
    super(device, cardapi, id);
  }

  /**
   * Test if this reader is connected. Always returns true.
   *
   * @return true.
   */
  @Override
  public boolean isConnected() {
    // This reader type is always reported as connected, without asking the device.
    return true;
  }

  /**
   * Get a human-readable description for this device.
   *
   * @return The device description as a string.
   */
  @Override
  public String getDescription() {
    // Port number plus a fixed vendor label.
    return "CT-API Port" + getPortNumber() + " "
        + "Hypercom";
  }

}
