package welroren.secsignersigg;

///
/// Can be used to describe card errors such that the cause of error is 
/// made more clear.
///
class CardErrorException extends SecPkiException
{
    ///
    /// Tells whether the failed operation may be retried.
    ///
    private boolean retryable;
    
    ///
    /// Constructs a card error object, for which the error status is already known.
    ///
    public CardErrorException( int aStatus, boolean isRetryable, String aMessage )
    {
        // The status may carry codes such as 313 or 318, which RevocationChecker treats as an
        // interrupted OCSP connection.
        super( aStatus, aMessage );
        retryable = isRetryable;
    }
    
    ///
    /// Constructs a general card error about which the cause of error is not known yet.
    ///
    public CardErrorException( boolean isRetryable, String aMessage )
    {
        // No status is given; getStatus returns whatever SecPkiException defaults to.
        super( aMessage );
        retryable = isRetryable;
    }
    
    ///
    /// Gets the status of the error.
    ///
    @Override
    public int getStatus()
    {
        return( super.getStatus() );
    }

    /// 
    /// Tells if the failed operation may be retried.
    ///
    public boolean isRetryable()
    {
        // RevocationChecker decides on retries from the status, not from this flag.
        return( retryable );
    }
}
