package welroren.secsignersigg;

/** 
 * Base class for objects that belong to a TLS context.
 */
abstract class TlsContextHolder
{
  /**
   * Set once by the constructor and never replaced by this class.
   */
  private TlsContext context;

  /** 
   * Creates a holder for the given context.
   * 
   * @param context the context to use.
   */
  public TlsContextHolder (TlsContext context)
  {
    this.context = context;
  }

  /** @return the context */
  public TlsContext getContext () {
    return context;
  }
}
