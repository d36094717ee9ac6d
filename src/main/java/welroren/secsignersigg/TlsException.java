package welroren.secsignersigg;

/** 
 * TLSExceptions are thrown when something unexpected happens in the TLS/SSL
 * session. It is a general exception class for all problems that occur during
 * a TLS session.
 */
class TlsException extends Exception {
  
  /** Result code -- -1 if no code is set. */
  private int errorCode = -1;
  
  /**
   * Creates a new exception.
   * @param message the message
   */
  public TlsException (String message) {
    super (message);
  }
  
  /**
   * Creates a new TlsException using error code and message.
   * @param errCode the result code
   * @param message the message
   */
  public TlsException (int errCode, String message) {
    super (message);
    errorCode = errCode;
  }
} // end of exception class TlsException implemented above.
