package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The TLS finished handshake message, see 7.4.8. RFC 2246.
 */
class Finished extends HandshakeMessage
{
  /** The data in the finished message. */
  private byte [] payload;
  
  /** 
   * Creates a new finished message.
   * @param payload the data of the finished message
   */
  public Finished (byte [] payload) {this.payload = payload;}

  /** @return the data of the finished message */
  public byte [] getPayload () {return this.payload;}
  
  /** 
   * Transmits the finished data to an output stream.
   */
  public void writeTo (OutputStream out) 
    throws IOException, TlsException
  {
    // Handshake type 20 is followed by a three-byte length, 12 bytes of payload giving 00 00 0C.
    out.write (  20);
    int msgLen = payload.length;
    out.write (  (msgLen>>16)&0xff);
    out.write (  (msgLen>>8)&0xff);
    out.write (  msgLen&0xff);
    out.write (payload);
  }
} // end of class Finished
