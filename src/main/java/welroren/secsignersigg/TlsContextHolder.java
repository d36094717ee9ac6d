package welroren.secsignersigg;

/** 
 * Base class for objects that belong to a TLS context.
 */
abstract class TlsContextHolder
{
  /**
   * Set once by the constructor and never replaced by this class.
   */
  private HandshakeParams context;

  /** 
   * Creates a holder for the given context.
   * 
   * @param context the context to use.
   */
  public TlsContextHolder (HandshakeParams context)
  {
    this.context = context;
  }

  /** @return the context */
  public HandshakeParams getContext () {
    return context;
  }
}
