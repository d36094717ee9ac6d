package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Implementation of reader support for a Kobil KAAN
 */
final class KobilKaanReader extends CtApiReader implements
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
  protected KobilKaanReader(CardReaderDevice device,
      CtApi cardapi, int id)
      throws SecPkiException {
    // id is the CT-API port number and is used unchanged by the base reader.
    super(device, cardapi, id);
  }

  /**
   * Test if this reader is connected by checking key 0x50.
   *
   * @return true if connected.
   */
  @Override
  public boolean isConnected() {
    // Connection state comes from the reader's answer about key 0x50; whatever the base class does
    // on a failed query decides the result.
    return isKeyEnabled((byte) 0x50);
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
        + "Kobil Kaan";
  }

}
