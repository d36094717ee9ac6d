package welroren.secsignersigg;

/**
 * Gives access to the session cache and the maximum fragment length of a
 * connection context.
 */
interface HandshakeParams
{
  /** @return the session cache */
  SessionCache getSessionCache ();
    
  /**
   * @return the maximum fragment length for this connection
   */
  int getMaxFragmentLength ();
}
