package welroren.secsignersigg;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * @purpose Caches TLS sessions by their session ID and removes expired entries.
 */
abstract class SessionCache2 extends TlsContextHolder implements Runnable {
  
  /**
   * @semantics The sessions by their ID.
   */
  private Hashtable sessions;

  /**
   * @semantics Time after the last access after which a session is removed.
   */
  private long timeoutMillis;
  
  /**
   * @semantics Source of sessions that are not in the local cache.
   */
  private SessionResumer resumer;

  /**
   * Creates the cache and starts its daemon clean-up thread.
   * @param context The server context the cache belongs to.
   * @param timeoutSeconds Time after the last access after which a session is removed.
   * @param resumer Source of sessions that are not in the local cache, or null.
   */
  protected SessionCache2(HandshakeParams context, long timeoutSeconds, SessionResumer resumer) {
    super(context);
    this.sessions = new Hashtable();
    // The timeout is converted from seconds to milliseconds.
    this.timeoutMillis = timeoutSeconds * 1000L;
    this.resumer = resumer;
    // A daemon thread does not keep the JVM alive. The clean-up loop never ends, so each cache
    // keeps one thread running.
    Thread cleanup = new Thread(this, "TlsServerSessionCache");
    cleanup.setDaemon(true);
    cleanup.start();
  }
  
  /**
   * Adds a session with its cipher suite and certificate chain to the cache.
   * @param sessionId The session ID. Nothing is added if it is null.
   */
  public void putSession(byte[] sessionId, BaseCipherSuite cipherSuite, Certificate[] chain) {
    if(null == sessionId) {
      return;
    }
    // Session layout: index 0 is the suite, index 1 the chain, index 2 the last access time as a
    // Long, which the clean-up loop reads.
    Object[] session = new Object[] {cipherSuite, chain, new Long(System.currentTimeMillis())};
    synchronized(sessions) {
      // The ID is wrapped in a ByteArray key; putting the same ID again replaces the earlier
      // entry.
      sessions.put(new ByteArray(sessionId), session);
    }
    Log.debug("Added TLS sessionId to cache: " + Hex.encode(sessionId));
  }

  /**
   * Retrieves the cipher suite and certificate chain of a session.
   * @param sessionId The ID of the session.
   * @return The array with suite, chain and last access time or null.
   */
  public Object[] getSession(byte[] sessionId) throws TlsException {
    Object[] result = null;
    synchronized (sessions) {
      result = (Object[]) sessions.get(new ByteArray(sessionId));
    }
    // The resumer is asked only on a local miss, and its result is not added to the local cache.
    if ((null == result) && (null != resumer)) {
      result = resumer.resume(sessionId);
    }
    if (null != result) {
      // A hit refreshes the access time, which delays its removal.
      result[2] = new Long(System.currentTimeMillis());
    }
    return result;
  }
    
  public abstract CertificateSigner getSessionSource(String host);
  
  /** 
   * @semantics Periodically removes all entries that have not been used
   * within the timeout.
   */
  public void run()  {
    while(true) {
      int count = 0;
      synchronized (sessions) {
        // check all elements in the cache for uptime
        long now = System.currentTimeMillis();
        for (Enumeration i = sessions.keys(); i.hasMoreElements();) {
          count++;
          ByteArray sessionId = (ByteArray) i.nextElement();
          Object[] values = (Object[]) sessions.get(sessionId);
          if(null != values) {
            Long uptime = (Long)values[2];
            long now_minus_uptime = now - uptime.longValue();
            // Entries idle longer than the timeout are removed. The scan runs every 10 seconds, so
            // a removal can lag by up to about that much.
            if (now_minus_uptime > timeoutMillis) {
              Log.log("Removing TLS session ID from cache " + Hex.encode(sessionId.getData()), 50);
              sessions.remove(sessionId);
            }
          }
        }
      }
      // Interruption is ignored, so the loop never stops.
      try { Thread.sleep(10000); } catch (InterruptedException e1) { };
    }
  }
}
