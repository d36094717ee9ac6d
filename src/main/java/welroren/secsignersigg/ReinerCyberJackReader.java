package welroren.secsignersigg;

import java.util.StringTokenizer;

import welroren.smartcard.ctapi.CtApi;

/**
 * Support for the Reiner SCT cyberJack card reader.
 * Also recognizes batch signer readers.
 */
class ReinerCyberJackReader extends CtApiReader implements SecureCardChannel, CardStringAccess {

  private String firmwareInfo;

  private boolean batchSigner;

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
  protected ReinerCyberJackReader(CardReaderDevice device,
      CtApi cardapi, int id)
      throws SecPkiException {
    super(device, cardapi, id);
    // Stays empty if the label cannot be read or parsed, so getDescription never shows null.
    firmwareInfo = "";
    String mi = null;
    try {
      CardCommands cardCommands = getCardCommands();
      mi = cardCommands.getFirmware();
      // The check is versionPos > 0, so a marker at index 0 is ignored; the version text runs from
      // just after "XXV" up to the next ';'.
      int versionPos = mi.indexOf("XXV");
      if (versionPos > 0) {
        int versionEnd = mi.indexOf(';', versionPos);
        if (versionEnd > 0) {
          firmwareInfo = mi.substring(versionPos + 3, versionEnd);
          StringTokenizer version = new StringTokenizer(firmwareInfo, ".");
          if (version.hasMoreTokens()) {
            int vMajor = Integer.parseInt(version.nextToken().trim());
            if (version.hasMoreTokens()) {
              int vMinor = Integer.parseInt(version.nextToken().trim());
              if (version.hasMoreTokens()) {
                int vBugfix = Integer.parseInt(version.nextToken().trim());
                // Packs the version as major*1000000 + minor*1000 + bugfix, so 2.0.22 gives
                // 2000022; this assumes minor and bugfix are each below 1000.
                int displayVersion = 1000000 * vMajor + 1000 * vMinor + vBugfix;
                if (displayVersion < 2000022) {
                  Log.info("!!! Please update card reader's firmware !!!");
                }
              }
            }
          }
        }
      }
      // Reached only if label parsing did not throw; any exception skips the probe, leaving
      // batchSigner false.
      batchSigner = probeBatchSigner(device);
      if (batchSigner) {
        firmwareInfo += " batch signer";
      }
    } catch (Exception e) {
      Log.exception(e);
      Log.info("mi="+mi);
    }
  }
  
  private final boolean probeBatchSigner(CardReaderDevice device) throws SecPkiException {
    // Probe command; status word 90 00 indicates a batch signer.
    byte[] command = new byte[] { (byte) 0x80, (byte) 0x61, (byte) 0x82,
      (byte) 0x00, (byte) 0x00 };
    // Assumes the response holds at least the two status bytes; a shorter response throws, which
    // the constructor catches.
    byte[] pkg = device.transmit(command, (byte) 1);
    int len = pkg.length;
    byte sw1 = pkg[len - 2];
    byte sw2 = pkg[len - 1];
    if(sw1 == (byte)0x90 && sw2 == (byte)0x00)
      return true;
    return false;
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
   * Display a message to the cardholder.
   * For a batch signer, only write to log.
   *
   * @param message
   *          The message string.
   * @throws SecPkiException
   *           If any errors occur.
   */
  @Override
  public synchronized void writeString(String message) throws SecPkiException {
    // A batch signer has no display, so messages go only to the log.
    if(batchSigner) {
      Log.info(message+" (Message written to log, since reader has no display)");
    } else {
      super.writeString(message);
    }
  }
  
  /**
   * Display a message to the cardholder and returns the entered confirmation
   * code.
   * For a batch signer, only write to log and return empty string.
   *
   * @param message
   *          The message to be displayed.
   * @return The return value (e.g. entered digits).
   * @throws SecPkiException
   *           If any errors occur.
   */
  @Override
  public synchronized String readString(String message) throws SecPkiException {
    if(batchSigner) {
      Log.info(message+
          " (Message written to log, since reader has no display. Simulated OK button pressed.)");
      // The empty string stands for an OK press, with no digits entered.
      return "";
    }
    return super.readString(message);
  }


  protected String getFirmwareInfo() {
    return firmwareInfo;
  }
  
  /**
   * Get a human-readable description for this device.
   *
   * @return The device description as a string.
   */
  @Override
  public String getDescription() {
    return "CT-API Port" + getPortNumber() + " "
        + "Reiner SCT cyberJack" + " " + getFirmwareInfo();
  }

}
