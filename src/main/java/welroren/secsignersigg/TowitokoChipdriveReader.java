/*
 * A CT-API reader that reports card presence by asking the card commands whether key 0 is enabled.
 * Its description includes the port number.
 */
package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Implementation of reader support for this driver.
 */
final class TowitokoChipdriveReader extends CtApiReader {

  public TowitokoChipdriveReader(CardReaderDevice device, CtApi cardapi,
      int id) throws SecPkiException {
    super(device, cardapi, id);
  }

  @Override
  public synchronized boolean isCardPresent() throws SecPkiException {
    CardCommands cardCommands = getCardCommands();
    // Queried anew on every call, and no result is cached.
    return cardCommands.isKeyEnabled((byte) 0);
  }

  @Override
  public String getDescription() {
    return "CT-API Port" + getPortNumber() + " " + "Towitoko Chipdrive";
  }

}
