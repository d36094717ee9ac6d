package welroren.secsignersigg;

// A Reiner SCT cyberJack IPC reader reached through a CT-API port.

final class CtApiPort extends ReinerCyberJackReader {

  public CtApiPort(CardReaderDevice reader, CyberJackIpcCtApi driver, int portNumber)
      throws SecPkiException {
    super(reader, driver, portNumber);
  }

  @Override
  public String getDescription() {
    // For example, port 2 gives "CT-API Port2 Reiner SCT cyberJack IPC " followed by the reader
    // info.
    return "CT-API Port" + getPortNumber() + " " + "Reiner SCT cyberJack IPC"
        + " " + getFirmwareInfo();
  }

}
