package welroren.secsignersigg;

/**
 * Used as the server-server connector; timeout and random source come from HandshakeParams.
 */
interface SecSignerServerConnector extends HandshakeParams {

  /**
   * Get the attribute certificate directory.
   * 
   * @return Path to the attribute certificate directory or null if not set
   */
  public String getAttributeCertDirectory();
}
