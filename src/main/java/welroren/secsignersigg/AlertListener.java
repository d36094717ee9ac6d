package welroren.secsignersigg;

/**
 * @purpose An endpoint that listens for alert messages.
 */
interface AlertListener {
    
  /**
   * @semantics Call back function when an alert has arrived.
   * @param level The level of the alert.
   * @param description The description of the alert.
   * @msgen Alert has been received and passed to callback.
   */
  void onAlert(String level, byte[] description) throws TlsConnectionException;
}
