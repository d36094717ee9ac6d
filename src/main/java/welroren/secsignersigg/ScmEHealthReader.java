package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Implementation of reader support for this driver.
 */
final class ScmEHealthReader extends CtApiReader implements
    SecureCardChannel, CardStringAccess {

  /**
   * Create a reader for the given device and card API.
   *
   * @param device
   *          The cardreader device.
   * @param cardapi
   *          The card api instance.
   * @param id
   *          The id for this reader. For the CT-API, this is the port number.
   * @throws SecPkiException
   *           In case of an error.
   */
  protected ScmEHealthReader(CardReaderDevice device,
      CtApi cardapi, int id)
      throws SecPkiException {
    // id is the CT-API port number and is used unchanged by the base reader.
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
    // Port number plus a fixed vendor label, used for display and logging.
    return "CT-API Port" + getPortNumber() + " "
        + "SCM eHealth";
  }

}
