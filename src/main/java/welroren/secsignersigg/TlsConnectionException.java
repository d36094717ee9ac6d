package welroren.secsignersigg;

import java.io.InputStream;
import java.io.OutputStream;

/** 
 * A TlsException that carries the input and output streams of the affected
 * connection.
 */
class TlsConnectionException extends TlsException {
  
  /** the input stream of the connection. */
  private InputStream input;
  
  /** the output stream of the connection. */
  private OutputStream output;
  
  /** 
   * Creates a new connection exception without a message.
   */
  public TlsConnectionException () {
    // Built without a message; the streams are attached afterwards through the setters.
    super (null);
  }
  
  /** Set the input stream of the connection.*/
  public void setInput (InputStream inputStream) {
    input = inputStream;
  }
  
  /** Set the output stream of the connection. */
  public void setOutput (OutputStream outputStream) {
    output = outputStream;
  }
} // end of connection exception class.
