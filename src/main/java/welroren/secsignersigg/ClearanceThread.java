/*
 * Runs the clearance dialogue for a card's mass signature on its own thread, then starts the
 * periodic revocation check. In run, each text prompt goes through cardCommands.readString and is
 * repeated once a second until it succeeds, it fails with status 602 (logged as the user's
 * refusal), or the cancelled flag is set. The signature PIN gets up to three tries, and so does
 * the decryption PIN when it was requested and the reader supports secure PIN entry. A refusal
 * sets cancelled, so every later step is skipped. If all steps pass, a new RevocationChecker
 * replaces the previous one on the sign unit, and the thread blocks until that checker reports
 * finished before marking the unit cleared.
 */
package welroren.secsignersigg;

import java.util.Date;

///
/// Asks the user at the card reader for the signature clearance and the PINs 
/// and starts the periodic revocation check.
///
class ClearanceThread extends Thread
{
    /**
     * Length of the clearance in minutes. run may round it down to whole hours, and the rounded
     * value also sets the revocation checker's deadline.
     */
    private long clearanceMinutes;
    /**
     * Number of signatures the user is asked to allow; zero or below skips that prompt.
     */
    private int  signatureCount;
    /**
     * Turns on both the time clearance prompt and the final start confirmation.
     */
    private boolean timeClearanceRequested;
    /**
     * Channel for the text prompts on the reader; a SecPkiException with status 602 from it counts
     * as the user's refusal.
     */
    private CardStringAccess cardCommands;
    private CardInfo signUnit;
    /**
     * When true, the user must first agree to sign without the attribute certificate.
     */
    private boolean attributeCertPending;

    ///
    /// Configuration of certificate revocation checks.
    ///
    private int  certCount;

    ///
    /// Configuration of certificate revocation checks, in milliseconds.
    ///
    private long checkTimeout;
    /**
     * Passed to the revocation checker to choose OCSP.
     */
    private boolean ocspEnabled;

    ///
    /// Expiry date passed on to the revocation checker.
    ///
    private Date signDate;
    
    /// Set when the user refuses or the clearance is cancelled.
    private boolean cancelled = false;

    /// Set to true to also ask for the decryption PIN.
    private boolean decryptionRequired = false;

    ///
    /// Current thread that takes care of the mass signature.
    ///
    /// @param aAttrCertPending Set to true to ask the user first to sign 
    ///        without the missing attribute certificate.
    public ClearanceThread(
        CardInfo aSignUnit,
        int aClearance,
        boolean aTimeClearanceRequested,
        int aSignatures, 
        boolean aAttrCertPending,
        Date aSignDate,
        boolean aDecryptionRequired,
        CardStringAccess aCardCommands,
        OcspSettings anOcspEnable )
    {
        // Only copies the settings; nothing is sent to the card until run.
        signUnit             = aSignUnit;
        clearanceMinutes     = aClearance;
        timeClearanceRequested = aTimeClearanceRequested;
        signatureCount       = aSignatures;
        cardCommands         = aCardCommands;
        attributeCertPending = aAttrCertPending;
        signDate             = aSignDate;
        decryptionRequired   = aDecryptionRequired;
        // Without revocation settings, certCount is 0, which turns off the checker's expiry
        // warning. checkTimeout is -1, and the checker turns any interval below 1000 ms into one
        // day, so the check runs daily.
        certCount            = anOcspEnable == null? 0 : anOcspEnable.getCertCount();
        checkTimeout         = anOcspEnable == null? -1 : 1000 * anOcspEnable.getCheckTimeoutSeconds();
        ocspEnabled          = anOcspEnable != null && anOcspEnable.isOcspEnabled();
    }

    ///
    /// Can be used to cancel the mass signature when the card 
    /// has been pulled out or the user does not commit.
    ///
    public void cancel()
    {
        // Only sets the flag. run reads it between tries, at the top of each loop and before each
        // PIN block.
        cancelled = true;
    }

    /// Asks the user for all clearances and PINs and starts the revocation check.
    @Override
    public void run()
    {
        String message1 = null;
        String message2 = null;

        // Every prompt loop below follows one pattern. Success leaves the loop, status 602 cancels
        // the whole clearance, and any other card error is logged and retried after one second,
        // with no limit on tries.
        if( attributeCertPending )
        {
            while( ! cancelled )
            {
                try
                {
                    // Ask for a confirmation to sign without the attribute certificate
                    cardCommands.readString( "Freig. ohne AZrt" );
                    break;
                }
                catch( SecPkiException error )
                {
                    Log.exception( error );
                    if( error.getStatus() == 602 )
                    {
                        Log.error( "User denied to sign without the missing attribute certificate at card reader " + signUnit.getReaderInfo() + " " + error );
                        cancelled = true;
                        break;
                    }

                    Log.warn( "Cannot get user's commitment to sign without the missing attribute certificate at card reader " + signUnit.getReaderInfo() + " " + error + ". Trying again." );

                    try
                    {
                        Thread.sleep( 1 * 1000 );
                    }
                    catch( InterruptedException interr )
                    {
                        // An interrupt only shortens the pause; the loop keeps trying.
                        Log.warn( "Interrupted while waiting for the next trial to get user's commitment to sign without attribute certificate at the card reader: " + interr.getMessage() );
                        Log.exception( interr );
                    }
                }
            }
        }

        // If the time clearance has been requested, display it on the cardreader
        // (and do nothing, if it has not been requested!)
        if( timeClearanceRequested && clearanceMinutes > 0 )
        {
            // Set up the message for displaying it.
            if( clearanceMinutes < 24 * 60 )
            {
                // Under one day the text shows hours and zero-padded minutes. For example, 135
                // minutes gives 2 and "15", so "Freig. 2h:15min", and 65 minutes gives "Freig.
                // 1h:05min".
                long hours = clearanceMinutes / 60;
                String minuteString = Long.toString( clearanceMinutes%60 );
    
                if( minuteString.length() < 2 )
                    minuteString = '0' + minuteString;

                message1 = "Freig. " + hours + "h:" + minuteString + "min";
            }
            else
            {
                // Round the clearance down to full hours
                clearanceMinutes = 60 * ( clearanceMinutes / 60 );
                // For example, 1530 minutes is rounded to 1500, which gives 1 day and (1500/60)%24
                // = 1 hour, shown as "Freig. 1T:01h". The rounding is written back to
                // clearanceMinutes, so the checker's deadline also loses the extra minutes.
                long days = clearanceMinutes / ( 24 * 60 );

                String hourString = Long.toString( (clearanceMinutes / 60 )%24 );
    
                if( hourString.length() < 2 )
                    hourString = '0' + hourString;

                message1 = "Freig. " + days + "T:" + hourString + "h";
            }

            while( ! cancelled )
            {
                try
                {
                    // Ask for a time clearance confirmation before actually starting with the mass signature
                    cardCommands.readString( message1 );
                    break;
                }
                catch( SecPkiException error )
                {
                    Log.exception( error );
                    if( error.getStatus() == 602 )
                    {
                        Log.error( "User denied the signature time clearance at card reader " + signUnit.getReaderInfo() + " " + error );
                        cancelled = true;
                        break;
                    }

                    Log.warn( "Cannot get user's signature time commitment from card reader " + signUnit.getReaderInfo() + " " + error + ". Trying again." );

                    try
                    {
                        Thread.sleep( 1 * 1000 );
                    }
                    catch( InterruptedException interr )
                    {
                        Log.warn( "Interrupted while waiting for the next trial to get user's signature clearance at the card reader: " + interr.getMessage() );
                        Log.exception( interr );
                    }
                }
            }
        }

        // If the signature count clearance has been given, display it on the card reader
        if( signatureCount > 0 )
        {
            // The spaces keep the text near one width: 500 gives "Freig. 500 Sig", 150000 gives
            // "Freig. 150000Sig" and 1000000 gives "Freig.1000000Sig".
            message2 = "Freig.";

            // Pad smaller counts with spaces
            if( signatureCount < 1000000 )
                message2 = message2 + " ";

            message2 = message2 + signatureCount;

            if( signatureCount < 100000 )
                message2 = message2 + " ";

            message2 = message2 + "Sig";

            while( ! cancelled )
            {
                try
                {
                    cardCommands.readString( message2 );
                    break;
                }
                catch( SecPkiException error )
                {
                    Log.exception( error );
                    if( error.getStatus() == 602 )
                    {
                        Log.error( "User denied the signature count clearance at card reader " + signUnit.getReaderInfo() + " " + error );
                        cancelled = true;
                        break;
                    }

                    Log.warn( "Cannot get user's signature count commitment from card reader " + signUnit.getReaderInfo() + " " + error + ". Trying again." );

                    try
                    {
                        Thread.sleep( 1 * 1000 );
                    }
                    catch( InterruptedException interr )
                    {
                        Log.warn( "Interrupted while waiting for the next trial to get user's signature count clearance at the card reader: " + interr.getMessage() );
                        Log.exception( interr );
                    }
                }
            }
        }

        // The PIN verification may step up to three times.
        Exception pinFailure = null;

        // Ask for the Signature PIN, if not cancelled, three times
        if( ! cancelled )
        {
            // Each try calls enableClearance on the sign unit, and success leaves pinFailure null.
            // Status 603 (logged as a wrong PIN) and any other error store the failure and lead to
            // another try, so three failures leave pinFailure non-null. Status 602 cancels
            // instead.
            for( int attempt = 0; attempt < 3; attempt++ )
            {
                if( cancelled )
                    break;

                // Reset so that success on a later try clears an earlier failure.
                pinFailure = null;

                try
                {
                    signUnit.enableClearance();

                    // PIN ok
                    break;
                }
                catch( SecPkiException error )
                {
                    Log.exception( error );
                    if( error.getStatus() == 603 )
                        Log.warn( "Wrong signature PIN entered at card reader " + signUnit.getReaderInfo() + " " + error + ". Try again. Mind the PIN error counter! Remove this card if you cannot remember the signature PIN." );
                    else if( error.getStatus() == 602 )
                    {
                        Log.error( "User denied to enter the signature PIN at card reader " + signUnit.getReaderInfo() + " " + error );
                        cancelled = true;
                        break;
                    }

                    pinFailure = error;
                }
                catch( Exception error )
                {
                    Log.exception( error );
                    pinFailure = error;
                }

                // Reached after every failed try, including a wrong PIN and the third try, and
                // each time followed by a one-second pause.
                Log.warn( "Cannot verify signature PIN of smart card in card reader " + signUnit.getReaderInfo() + ", because of a technical problem " + pinFailure + ". Retrying." );

                try
                {
                    Thread.sleep( 1 * 1000 );
                }
                catch( InterruptedException error )
                {
                    Log.warn( "Interrupted while waiting for the next trial to verify the user's signature PIN at the card reader: " + error.getMessage() );
                    Log.exception( error );
                }
            }
        }

        // get approval for decryption
        // The PIN verification may step up to three times.
        Exception decryptionPinFailure = null;
        // Skipped unless the reader supports secure PIN entry and decryption was requested. In
        // that case decryptionPinFailure stays null and does not block the clearance.
        if( ! cancelled && signUnit.supportsSecurePin() && decryptionRequired )
        {
            // first ask for the commitment
            while( ! cancelled )
            {
                try
                {
                    cardCommands.readString( "Freigabe Decrypt" );
                    break;
                }
                catch( SecPkiException error )
                {
                    Log.exception( error );
                    if( error.getStatus() == 602 )
                    {
                        Log.error( "User denied to to allow decryption at card reader " + signUnit.getReaderInfo() + " " + error );
                        cancelled = true;
                        break;
                    }

                    Log.warn( "Cannot get user's commitment for decryption at card reader " + signUnit.getReaderInfo() + " " + error + ". Trying again." );

                    try
                    {
                        Thread.sleep( 1 * 1000 );
                    }
                    catch( InterruptedException interr )
                    {
                        Log.warn( "Interrupted while waiting for the next trial to get user's commitment for decryption at the card reader: " + interr.getMessage() );
                        Log.exception( interr );
                    }
                }
            }

            // Same three-try pattern as the signature PIN, but using acceptPin with no security
            // level.
            for( int attempt = 0; attempt < 3; attempt++ )
            {
                if( cancelled )
                    break;

                decryptionPinFailure = null;

                try
                {
                    Log.debug( " ********   ATTENTION: please enter the PIN of your DECRYPTION key on the cardreader " + signUnit.getReaderInfo() );
                    signUnit.acceptPin( (CardSecurityLevel)null );

                    Log.debug( "Decryption PIN ok for smart card in card reader " + signUnit.getReaderInfo() );
                    break;
                }
                catch( SecPkiException error )
                {
                    Log.exception( error );
                    if( error.getStatus() == 603 )
                        Log.warn( "Wrong decryption PIN entered at card reader " + signUnit.getReaderInfo() + " " + error + ". Try again. Mind the PIN error counter! Remove this card if you cannot remember the decryption PIN." );
                    else if( error.getStatus() == 602 )
                    {
                        Log.error( "User denied to enter the decryption PIN at card reader " + signUnit.getReaderInfo() + " " + error );
                        cancelled = true;
                        break;
                    }

                    decryptionPinFailure = error;
                }
                catch( Exception error )
                {
                    Log.exception( error );
                    decryptionPinFailure = error;
                }

                Log.warn( "Cannot verify decryption PIN of smart card in card reader " + signUnit.getReaderInfo() + ", because of a technical problem " + decryptionPinFailure + ". Retrying." );
                try
                {
                    Thread.sleep( 1 * 1000 );
                }
                catch( InterruptedException error )
                {
                    Log.warn( "Interrupted while waiting for the next trial to verify the user's decryption PIN at the card reader: " + error.getMessage() );
                    Log.exception( error );
                }
            }
        }

        // The final go-ahead is asked only for time clearances; a count-only clearance skips this
        // step.
        if( timeClearanceRequested )
        {
            while( ! cancelled )
            {
                try
                {
                    // Ask for a confirmation to start the mass signature task
                    cardCommands.readString( "Massensign. OK?" );
                    break;
                }
                catch( SecPkiException error )
                {
                    Log.exception( error );
                    if( error.getStatus() == 602 )
                    {
                        Log.error( "User denied to confim that the mass signature is allowed to begin at card reader " + signUnit.getReaderInfo() + " " + error );
                        cancelled = true;
                        break;
                    }

                    Log.warn( "Cannot get user's commitment to begin the mass signature at card reader " + signUnit.getReaderInfo() + " " + error + ". Trying again." );

                    try
                    {
                        Thread.sleep( 1 * 1000 );
                    }
                    catch( InterruptedException interr )
                    {
                        Log.warn( "Interrupted while waiting for the next trial to get user's commitment for mass signature at the card reader: " + interr.getMessage() );
                        Log.exception( interr );
                    }
                }
            }
        }

        // The order matters. A 602 during PIN entry leaves the PIN loop with cancelled set, so a
        // refusal is reported before any PIN failure, and the checker starts only when no step
        // failed.
        if( cancelled )
            Log.warn( "Remove the card from reader " + signUnit.getReaderInfo() + " and reinsert it to ask the user again for permission" );
        else if( pinFailure != null )
            Log.error( "Failed 3 times to verify signature PIN of smart card in card reader " + signUnit.getReaderInfo() + ". Remove the card and reinsert to try again." );
        else if( decryptionPinFailure != null )
            Log.error( "Failed 3 times to verify decryption PIN of smart card in card reader " + signUnit.getReaderInfo() + ". Remove the card and reinsert to try again." );
        else
        {
            // Start (or restart) the periodic revocation check.
            RevocationChecker checker = signUnit.getRevocationChecker();
            // Stopping the old checker ends its loop with running false, so that checker neither
            // locks the card nor sets its finished flag.
            if( null != checker )
                // Cancel the previously running revocation check
                checker.stopChecking();

            // Taken before the checker starts and stored as the time of the signature clearance.
            Date currentDate = new Date();

            // The deadline is now plus the clearance in milliseconds; for example, 90 minutes puts
            // it 5,400,000 ms ahead. certCount is the number of days before signDate from which
            // expiry warnings start, and checkTimeout is the check interval.
            checker = new RevocationChecker( 
                signUnit, 
                System.currentTimeMillis() + clearanceMinutes * 60L * 1000L,
                ocspEnabled, 
                certCount,
                signDate, // limited until the expiry of the certificate
                checkTimeout );
            // Started before entering the monitor below; a check that finishes before then is
            // seen by the isFinished test before the wait.
            checker.start();

            // Stored on the sign unit so that the next clearance can stop it.
            signUnit.setRevocationChecker( checker );

            // Set the time of signature clearance.
            signUnit.setValidationTime( currentDate );

            // Wait for the first validity check of the certificate.
            Log.info( "Waiting for the result of the first revocation check of the sign unit." );
            // The isFinished test and the wait both happen while this thread holds the checker's
            // monitor. The checker also sends notifyAll under that monitor, so the notification
            // cannot fall between the test and the wait.
            synchronized( checker )
            {
                while( true )
                {
                    try
                    {
                        // The second test repeats the check after each wake-up. The checker sets
                        // finished when it accepts the certificate, or after locking the card when
                        // its loop ends while it is still running, because the deadline passed or
                        // the certificate was rejected.
                        if( ! checker.isFinished() )
                            checker.wait();
                        
                        if( checker.isFinished() )
                            break;
                    }
                    catch( InterruptedException error )
                    {
                        // An interrupt does not end the wait; the card is locked and the loop
                        // waits again.
                        Log.exception( error );
                        Log.info( "interrupted in wait for OCSP check" );
                        // Lock the sign unit and keep waiting
                        try
                        {
                            signUnit.lockCard();
                        }
                        catch( Exception e )
                        {
                            Log.exception( e );
                        }
                    }

                }
                
                // Called only after the checker has reported finished, while this thread still
                // holds the checker's monitor.
                signUnit.setClearedToSign();
            }
        }

        // stop the process
        synchronized( signUnit )
        {
            // and restart the threads waiting on the sign unit
            signUnit.notifyAll();
        }

        // Every outcome reaches this line after notifyAll on the sign unit, so threads waiting on
        // it wake up; the unit then drops its reference to this thread.
        signUnit.clearClearanceThread();
    }
}
