package welroren.secsignersigg;

import java.util.Random;

/**
 * The context of the own TLS client: its random source and its session cache, whose listener
 * gives the key for client authentication.
 */
class TlsClient implements HandshakeParams {

  /** seconds a TLS session is kept for resumption */
  private static final long SESSION_LIFETIME = 300;

  private final Random random;

  private final SessionCache sessionCache;

  /** @param random the source of the TLS randoms and secrets */
  public TlsClient(Random random) {
    this.random = random;
    // Sessions are kept for 300 seconds, with this object as the cache's parameters.
    this.sessionCache = new SessionCache(this, SESSION_LIFETIME);
  }

  /** @param credentials the key and certificates to authenticate with when a server asks */
  public void setCredentials(TlsCredentials credentials) {
    // The credentials become the cache's listener, which gives the key for client authentication.
    sessionCache.setListener(credentials);
  }

  public SessionCache getSessionCache() {
    return sessionCache;
  }

  /** @return the largest TLS record fragment, 2^14 */
  public int getMaxFragmentLength() {
    return 16384;
  }

  public Random getRandom() {
    return random;
  }

  /** @return 30 seconds */
  public int getTimeout() {
    // The value is in milliseconds: 30000 ms is 30 seconds.
    return 30000;
  }
}
