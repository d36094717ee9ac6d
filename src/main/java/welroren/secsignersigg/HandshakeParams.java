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

  /** @return the random source for nonces, TLS randoms and session ids */
  java.util.Random getRandom ();

  /** @return the network timeout in milliseconds */
  int getTimeout ();
}
