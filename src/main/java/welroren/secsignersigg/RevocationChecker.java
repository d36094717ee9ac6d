package welroren.secsignersigg;

import java.util.Date;

///
/// Takes care of a periodic check of a signature certificate
///
class RevocationChecker extends Thread
{
    /// Owner of the signature certificate.
    private CardInfo signUnit;
    
    /// Time when the current mass signature clearance runs out in milliseconds.
    private long deadline;

    /// Keeps a flag if the thread is to keep running.
    private boolean running = true;

    /// Time from which users will be warned about the expiry.
    private long warningStart;

    /// Time when the validity of the signature 
    //  was checked or tried to be checked.
    private long lastRevocationCheck;
    
    /// Time when the expiry of the signature 
    //  was last checked.
    private long lastExpiryCheck;

    ///
    /// Number of milliseconds in between the periodic 
    /// verification of signature certificates.
    ///
    private long checkInterval;
    
    
    ///
    /// Expiry date of the current signature certificate,
    /// set only when expiry warnings are used.
    ///
    private Date expiryDate;
    
    ///
    /// Is set to true when the signature certificate has been 
    /// accepted or the clearance time has ended.
    ///
    private boolean finished = false;

    ///
    /// String to be added to warnings, to help users place the corresponding reader.
    ///
    private String readerLabel = " in card reader ";

    ///
    /// Passed to the revocation check of the sign unit.
    ///
    private boolean useOcsp;
    
    /// Set when an interrupted OCSP request is to be repeated.
    private boolean ocspRetry = false;

    ///
    /// New instance which manages a periodic check of the signature validity
    /// until the given deadline.
    ///
    /// @param aDrivenTime Time in milliseconds until which the checks run.
    /// @param aUseOcsp Passed to the revocation check of the sign unit.
    /// @param certCheckDays Number of days before the expiry from which users 
    ///        are warned. Zero or below disables the warning.
    /// @param anExpiryDate Expiry date of the certificate to use warnings.
    /// @param aCheckInterval Milliseconds in between the check of the certificate validity.
    ///        Values below 1000 mean one day.
    public RevocationChecker( 
        CardInfo aSignUnit, 
        long aDrivenTime, 
        boolean aUseOcsp,
        long certCheckDays,
        Date anExpiryDate,
        long aCheckInterval )
    {
        // Make this thread a daemon thread to ensure that the system will exit even 
        // if there are still some of these threads
        setDaemon( true );
        
        signUnit = aSignUnit;
        // Absolute time in milliseconds since the epoch; run() stops checking once it has passed.
        deadline = aDrivenTime;
        useOcsp = aUseOcsp;
        
        AbstractCard card = null == aSignUnit ? null : aSignUnit.getCard();
        readerLabel = null == card || ! ( card instanceof SoftCertCard ) ? " in card reader " : " for software key ";
       
        if( certCheckDays > 0L )
        {            
            // The day count is converted to milliseconds, e.g. 30 days gives 30 * 86400000 =
            // 2592000000 ms before expiry; anExpiryDate must not be null here.
            warningStart = anExpiryDate.getTime() - certCheckDays * 24 * 60 * 60 * 1000;
            expiryDate = anExpiryDate;
        }

        // Below 1000 ms falls back to 86400000 ms, i.e. one day.
        checkInterval = ( aCheckInterval < 1000 )? 86400000L : aCheckInterval;
        // aSignUnit must not be null here, despite the null check on the card above.
        Log.info( "Will check the signature certificate" + readerLabel + aSignUnit.getReaderInfo() + " every " + checkInterval/1000 + " seconds." );
    }

    ///
    /// Stops this thread.
    ///
    public void stopChecking()
    {
        // Only ends the loop at its next test; a running sleep or revocation check is not
        // interrupted, and the final lock is skipped.
        running = false;
    }
    
    ///
    /// Returns true once the certificate has been accepted or the clearance time has ended.
    ///
    public boolean isFinished()
    {
        // Read by ClearanceThread while it holds this object's monitor, after a notifyAll.
        return( finished );
    }
    
    ///
    /// Continuously checks the validity of the signature
    /// certificate providing warnings and locking the sign unit if necessary.
    ///
    @Override
    public void run()
    {
        // Polled about every 5 seconds; a revocation check itself runs only once checkInterval has
        // passed or a retry is pending.
        while( running && ( deadline - System.currentTimeMillis() ) > 0 )
        {
            // lastRevocationCheck starts at 0, so the first pass always checks at once.
            if( ocspRetry || ( System.currentTimeMillis() - lastRevocationCheck ) > checkInterval )
            {
                lastRevocationCheck = System.currentTimeMillis();
                
                // Report expiry, at most once a day
                if(  warningStart > 0 && lastExpiryCheck + 86400000L < System.currentTimeMillis() )
                {
                    lastExpiryCheck = System.currentTimeMillis();
                
                    if( warningStart - System.currentTimeMillis() < 0 )
                    {
                        String msg = "The signature certificate" + readerLabel + signUnit.getReaderInfo() + " is expiring at " + expiryDate + ".";
                        Log.warn( msg );
                        signUnit.setStatusMessage( msg );
                    }
                }

                boolean ocspSuccessful = false;
                int revocationStatus = 0;
                try
                {
                    // Ask again for validity ...
                    CertInfo result[] = signUnit.getCertInfos( useOcsp );
                    // Only the first result is evaluated.
                    revocationStatus = result[0].getRevocationState();
                    byte[] ocspResponse = result[0].getResponse();
                    
                    // Store the OCSP response that has last been checked
                    if( null != ocspResponse )
                        signUnit.setOcspResponse( ocspResponse );
                 
                    ocspSuccessful = true;
                    ocspRetry = false;
                }
                catch( CardErrorException error )
                {
                    Log.exception( error );

                    String msg = "The validity of the signature certificate" + readerLabel + signUnit.getReaderInfo() + " could not be checked: " + error;
                    Log.warn( msg );
                    
                    if( !ocspRetry )
                        signUnit.setStatusMessage( msg );

                    int status = error.getStatus();
                    
                    // Any status other than 313 or 318, or any failure before the first
                    // acceptance, leaves the loop and locks the sign unit; only those two statuses
                    // after acceptance cause a retry.
                    if( status != 313 && status != 318
                     || ! isFinished() )
                        break;

                    Log.warn( "Connection to OCSP responder has been interrupted - OCSP request will be repeated." );
                    ocspRetry = true;
                    // try ocsp request again
                }
                    
                if( ocspSuccessful )
                {
                    String deviation = null;
                    boolean accept = false;
                    
                    // States 4, 6 and 7 accept the certificate; every other value, including
                    // unknown ones, is treated as a deviation and ends the checks.
                    switch( revocationStatus )
                    {
                        case 1:
                            deviation = " is not issued by a trusted certificate authority.";
                            break;

                        case 2:
                            deviation = " is not known in the trust center which issued the certificate.";
                            break;

                        case 3:
                            deviation = " was revoked according to OCSP.";
                            break;
    
                        case 4:
                            accept = true;
                            Log.debug( "The signature certificate" + readerLabel + signUnit.getReaderInfo() + " is valid according to OCSP." );
                            break;

                        case 5:
                            deviation = " was revoked according to a CRL.";
                            break;

                        case 6:
                            accept = true;
                            Log.debug( "The signature certificate" + readerLabel + signUnit.getReaderInfo() + " is valid according to CRL." );
                            break;

                        case 7:
                            accept = true;
                            Log.debug( "The signature certificate" + readerLabel + signUnit.getReaderInfo() + " was issued by a trusted CA, but has not been checked for revocation." );
                            break;

                        default:
                            deviation = " has an unknown revocation state: " + revocationStatus;
                            break;
                    }
                    
                    if( accept )
                    {
                        // The certificate can be used, so release waiting threads
                        synchronized( this )
                        {    
                            // Set and notified under this object's monitor so that
                            // ClearanceThread, waiting on it, wakes and sees the flag.
                            finished = true;
                            notifyAll();
                        }
                    }  
                    else
                    {
                        String msg = "The signature certificate" + readerLabel + signUnit.getReaderInfo() + deviation + " Please remove.";
                        Log.warn( msg );
                        signUnit.setStatusMessage( msg );

                        // Drop out of the usual waiting cycle:
                        break;
                    }
                }
            }
            
            try
            {
                // Wait for a moment, before repeating.
                Thread.sleep( 5000 );
            }
            catch( InterruptedException error )
            {
                Log.exception( error );
            }
        }
        
        // Reached on deadline, on a rejection or on a check failure; skipped only after
        // stopChecking, so a replaced checker does not lock the unit.
        if( running )
        {
            Log.debug( "Signature clearance time of sign unit " + signUnit.getReaderInfo() + " has ended." );

            try
            {
                signUnit.lockCard();
                // Clearing the sign date marks the clearance as over.
                signUnit.setValidationTime( (Date)null );
                
                // The period for mass signature is over, so release
                // all threads that may wait for it.
                synchronized( this )
                {
                    // Also releases waiters when the certificate was never accepted, so
                    // ClearanceThread does not wait forever.
                    finished = true;
                    notifyAll();
                }
            }
            catch( Exception error )
            {
                Log.error( "Cannot lock sign unit, but signature clearance time has ended." + error );
                Log.exception( error );
            }
        }
    }
}
