package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/***************************************************************************************
The Server Hello Done message is sent by the server to indicate the end of the server
hello and associated messages. 
********************************************************************************************/

class ServerHelloDone extends HandshakeMessage {

  /**
   * Writes this message to given output. 
   */
  public void writeTo(OutputStream out) throws IOException, TlsException {
    // server hello done message type with an empty body
    out.write(14);
    // Type 14 followed by a 24-bit zero body length makes the whole message four bytes: 0x0E 0x00
    // 0x00 0x00.
    int axLen = 0;
    out.write((axLen >> 16) & 0xFF);
    out.write((axLen >> 8) & 0xFF);
    out.write(axLen & 0xFF);
  }
}
