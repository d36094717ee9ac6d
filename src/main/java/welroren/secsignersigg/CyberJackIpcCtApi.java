/*
 * Maps the CT-API init, data and close calls onto a cyberJack IPC client that is configured from a
 * file. Each client failure is logged and then rethrown as an IOException. The data method copies
 * the client's response into the caller's buffer and returns its length. Log messages from the
 * client are forwarded to the program log.
 */
package welroren.secsignersigg;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import rsct.cjipc.CyberJackIpClient;
import rsct.cjipc.DataForReader;
import rsct.cjipc.ICyberJackLogListener;

import welroren.smartcard.ctapi.CtApi;

/**
 * This class translates calls from the CT-API to calls in the cyberJack remote
 * client API.
 */
class CyberJackIpcCtApi extends CtApi {

  private CyberJackIpClient client;

  public CyberJackIpcCtApi(String fileName) throws IOException,
      ParserConfigurationException, SAXException {
    client = new CyberJackIpClient(fileName, new CyberJackLogForwarder());
    client.setTimeOut(120000); // 120 seconds.
  }

  @Override
  public int init(int ct, int pn) throws IOException {
    try {
      client.init(ct);
      return 0;
    } catch (Exception e) {
      Log.exception(e);
      throw new IOException("cyberJack IPC init failed: " + e);
    }
  }

  @Override
  public int data(int ctn, byte dad, byte sad, int lenc, byte[] command,
      int lenr, byte[] data) throws IOException {
    // lenc and lenr are not used here: the whole command array is sent, and the response limit
    // comes from data.length.
    DataForReader dfr = new DataForReader();
    dfr.command = command;
    dfr.dad = dad;
    dfr.sad = sad;

    try {
      client.data(dfr);
    } catch (Exception e) {
      Log.exception(e);
      throw new IOException("cyberJack IPC data failed: " + e);
    }

    // Copy back real response length up to maximum length.
    if (null == dfr.response) {
      throw new IOException("cyberJack IPC data returned a null response.");
    }
    int responseLength = dfr.response.length;
    // An oversized response is rejected, not cut down. For example, a 300-byte response into a
    // 258-byte buffer throws.
    if (responseLength > data.length) {
      throw new IOException("cyberJack IPC data returned a response of "
          + responseLength + "bytes, but the buffer only has "
          + data.length + " bytes.");
    }
    System.arraycopy(dfr.response, 0, data, 0, responseLength);
    // Only the first responseLength bytes of data are valid afterwards.
    return responseLength;
  }

  @Override
  public int close(int ctn) throws IOException {
    try {
      client.close();
      return 0;
    } catch (Exception e) {
      Log.exception(e);
      throw new IOException("cyberJack IPC close failed: " + e);
    }
  }

  /**
   * Each client gets its own listener, which prefixes each message and logs it at level 60.
   */
  class CyberJackLogForwarder implements ICyberJackLogListener {

    public void writeLogMessage(String message) {
      Log.log("cyberjackIP: " + message, 60);
    }

  }

}
