package welroren.secsignersigg;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds TLS sessions keyed by host and port so that a later connection to the
 * same peer can look up a cached session and resume it. When created with a
 * lifetime, a daemon clean-up thread wakes up every 10 seconds and removes
 * entries that are older than that lifetime.
 */
class SessionCache extends TlsContextHolder implements Runnable
{
  /** The cached sessions, or null if this cache is inactive. */
  private Hashtable sessions;
  private boolean stopped = false;
  private Thread cleanupThread;
  private long lifetimeMillis;
    
  /** The listener set on this cache. */
  private SignatureSource listener;
    
  /** 
   * Creates a new SessionCache and starts its clean-up thread.
   * 
   * @param context the context this cache belongs to
   * @param lifetime how long a session shall be cached in seconds
   */
  public SessionCache (HandshakeParams context, long lifetime)
  {
    super (context);
    // Converts seconds to milliseconds once, so the clean-up loop can compare directly against
    // System.currentTimeMillis differences; a lifetime of 300 gives 300000.
    lifetimeMillis = lifetime * 1000L;
    sessions = new Hashtable ();
    cleanupThread = new Thread (this);
    cleanupThread.setName ("TlsClientContext-" + ButtonFactory.threadLabel (cleanupThread) +
      ">" +  ButtonFactory.currentThreadLabel ());
    // A daemon thread does not keep the JVM alive, so a cache that is never stopped does not block
    // shutdown.
    cleanupThread.setDaemon(true);
    cleanupThread.start ();
  }
  
  /**
   * Constructor without lifetime argument. No session table and no clean-up
   * thread are created, so the cache stays inactive.
   * 
   * @param context the context this cache belongs to
   */
  public SessionCache (HandshakeParams context)
  {
    super (context);
  }  
  
  /** @return the random source of the context this cache belongs to */
  public java.util.Random getRandom ()
  {
    return getContext ().getRandom ();
  }

  /**
   * Sets the listener on this cache.
   * 
   * @param listener the listener to keep
   */
  public void setListener (SignatureSource listener)
  {
    this.listener = listener;
  }
  
  /**
   * Returns the listener on this cache.
   * @return the listener
   */
  public SignatureSource getListener ()
  {
    return listener;
  }
  
              
  /** 
   * Adds a session to the session cache.
   * 
   * @param sessionName the name of the session to cache
   * @param host the name of the server the session belongs to
   * @param port the server port
   * @param cipherSuite the used cipher suite to cache
   * @param serverCerts the server certificate chain to cache
   * @param isTransformingReceipt flag stored with the cache entry
   * @return the key of the new entry (or null if cache inactive) 
   */
  public ServerConfig addSession (byte[] sessionName, String host, int port, 
    BaseCipherSuite cipherSuite, Certificate [] serverCerts, 
    boolean isTransformingReceipt)
  {
    // An inactive cache, built without a lifetime, never stores anything and callers get null
    // instead of a key.
    if (null == sessions) {
      return null;
    }
    CacheEntry ce = new CacheEntry (sessionName, cipherSuite, serverCerts, 
      isTransformingReceipt);
    ServerConfig sc = new ServerConfig (host, port);
    // All table access locks on the table object itself, which is also what the clean-up thread
    // locks while scanning.
    synchronized (sessions) {
      sessions.put (sc, ce);
    }
    return sc;
  }
  
  /** 
   * Stores a session in the session cache under the given key, replacing an
   * entry that may already exist for it.
   * 
   * @param sessionName the name of the session to cache
   * @param sc the key of the entry
   * @param cipherSuite the used cipher suite to cache
   * @param serverCerts the server certificate chain to cache
   * @param isTransformingReceipt flag stored with the cache entry
   */
  public void putSession (byte [] sessionName, ServerConfig sc, 
    BaseCipherSuite cipherSuite, Certificate [] serverCerts, 
    boolean isTransformingReceipt)
  {
    if (null == sessions) {
      return;
    }
    CacheEntry ce = new CacheEntry (sessionName, cipherSuite, serverCerts, 
      isTransformingReceipt);
    synchronized (sessions) {   
      sessions.put (sc, ce);
    }
  }
  
  
  /** 
   * Returns a cached session, if possible.  
   * 
   * @param host name of the server providing the session to lookup.
   * @param port the IP port
   * @return the entry of the sessions table for this host and port or null if
   * not found.
   */
  public CacheEntry getSession (String host, int port)
  {
    CacheEntry ce = null;
    if (null != sessions) {
      synchronized (sessions) {
        // ServerConfig is used as the lookup key, so a fresh instance only finds the entry if its
        // equals and hashCode compare host and port.
        ce = (CacheEntry) sessions.get (new ServerConfig (host, port));
      } // end synchronized on sessions
      if (null != ce) {
        // Touching refreshes the entry's timestamp, so a session that keeps being looked up is not
        // removed by the clean-up thread.
        ce.touch ();
      }
    }
    return ce;
  }    

  
  /**
   * Clears the session cache by replacing the table with a new, empty one.
   */
  public void clearSessions ()
  {
    if (null != sessions) {
      synchronized (sessions) {
        // Replaces the table rather than clearing it; later callers lock the new object, while a
        // thread already waiting on the old lock works on the discarded table.
        sessions = new Hashtable ();
      }
    }
  }

  /**
   * Stops the cleanup thread.
   */
  public void stop ()
  {
    // The flag is checked at the top of the loop and the interrupt cuts the 10 second sleep short,
    // so the thread ends within one scan.
    stopped = true;
    if (null != cleanupThread)
    {
        cleanupThread.interrupt();
        cleanupThread = null;
    }
  }

  /** 
   * The cleanup thread's body.
   * Goes through the cache removing expired entries, then sleeps for 10
   * seconds, until the cache is stopped.
   */
  public void run ()
  {
    while (!stopped) {
      int cnt = 0;
      // Without a lifetime the table is null and this synchronized would throw, so run may only be
      // started by the lifetime constructor.
      synchronized (sessions)
      {
          long now = System.currentTimeMillis ();
          Enumeration en = sessions.keys ();
          while (en.hasMoreElements ())
          {
              cnt++;
              ServerConfig key = (ServerConfig) en.nextElement ();
              CacheEntry ce = (CacheEntry) sessions.get (key);
              if (null != ce)
              {
                  // An entry is removed once it is strictly older than the lifetime; with 300000
                  // ms an entry touched 300001 ms ago goes.
                  if (now - ce.getTimestamp () > lifetimeMillis)
                  {
                      // Removing through the table while enumerating its keys is tolerated by
                      // Hashtable's legacy Enumeration, unlike its fail-fast iterators.
                      sessions.remove (key);
                  }
              }
          } // end while more elements are found
      }
      try {
        Thread.sleep( 10 * 1000);
      } catch (InterruptedException ex) {
        // just continue in loop, the stop flag is checked there.
      }
    } // end while not stopped
    Log.log("TLS session cache clean-up-thread finished.", 20);
  } // end run()
} // end class SessionCache
