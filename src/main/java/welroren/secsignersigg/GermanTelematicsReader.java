package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Implementation of reader support for this driver.
 */
final class GermanTelematicsReader extends CtApiReader implements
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
  protected GermanTelematicsReader(CardReaderDevice device,
      CtApi cardapi, int id)
      throws SecPkiException {
    // Port-number semantics come from the id, as with the other CT-API readers.
    super(device, cardapi, id);
  }

  /**
   * Test if this reader is connected. Always returns true.
   *
   * @return true.
   */
  @Override
  public boolean isConnected() {
    // This reader type cannot report its connection state, so it is always treated as connected.
    return true;
  }

  /**
   * Get a human-readable description for this device.
   *
   * @return The device description as a string.
   */
  @Override
  public String getDescription() {
    // The description is built from the port number, so readers on different ports can be told
    // apart.
    return "CT-API Port" + getPortNumber() + " "
        + "German Telematics";
  }

}
