/*
 * Drives one sign unit that is backed by a smart card or a software key. On a card event it reads
 * the unit's signing, authentication, decryption and attribute certificates. It validates the
 * signing certificate chain and produces raw, CMS, PDF or XML signatures, checking each signature
 * again right after the card computes it. Signing is gated by shared state: pinVerified,
 * clearedToSign and signaturesLeft must all permit it, and a ClearanceThread started after the
 * certificates are read governs that clearance. In threaded mode a daemon SignatureThread waits on
 * requestQueue, signs each queued request through signRequest, archives hashes of the result, and
 * sign() holds callers back until the clearance ends. Card removal, lockCard and close clear the
 * certificates and flags, so readiness has to be rebuilt afterwards.
 */
package welroren.secsignersigg;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import welroren.windows.WinTools;
import welroren.xml.dsig.XPathTransformFilter;

/**
 *  A sign unit holding a smart card or a software key. In threaded mode
 *  it has its own signature thread, which takes sign request queues
 *  from a personal queue and signs their requests.
 */
abstract class CardInfo implements SignatureMarker, TimestampService, Refreshable, SignerCardListener {
    
    /**
     * Fixed at construction; it identifies the unit in log lines, exception texts, reader display
     * messages and toString.
     */
    private int unitNumber;

    /**
     * Thread, reading from the queue and signing the requests.
     */
    private SignatureThread signatureThread;

    /**
     *  The variable, which allows to stop the operation
     */
    private boolean cancelled = false;
    /**
     * Set by cancelByOther; the request loop in signRequestsInternal then returns quietly instead
     * of throwing, as it does for cancelled. Both flags are reset at the start of every batch.
     */
    private boolean cancelledByOther = false;

    /**
     * E-Mail sends error messages.
     */
    private MailNotifier mailNotifier;
    /**
     * Counts consecutive retryable signing failures in the signature thread for the log text. It
     * is reset to zero by initCardReader and after each successful signature, so the third failure
     * in a row logs "failed for the 3. time".
     */
    private int failureCount;
    /**
     * Read from the OCSP settings. When true, the decryption certificate is handed to
     * createSignerInfo and its encoded length is added to the space reserved in a PDF.
     */
    private boolean decryptCertCheck;
    /**
     * Handed to verifySignature after each CMS signature. With lenient false, verification status
     * 3 counts as verified in addition to status 1.
     */
    boolean lenient, checkTimestamp, checkSignature;
    /**
     * When false, a card of type GermanIdCard is accepted in onCardEvent without reading any
     * certificates; it is also passed on to the smart card session.
     */
    private boolean certsRequired;
    private String settingsName;
    private StatusSink statusSink;


    /**
     * Queue where the input request lists are put.
     */
    private volatile LinkedList requestQueue;
    /**
     * Set by readCertificates and dropped on each card event, on removal and on close. While it is
     * null, getSignCert throws a CardErrorException with status 613, and isReadyToSign is false.
     */
    private Certificate signCert;
    private Certificate authCert;
    private Certificate decryptCert;
    private AttributeCertificate[] attributeCerts;
    /**
     * True when the signing certificate has no attribute certificate and
     * LiabilityChecker.collectNames finds names in it. Together with limitClearance it is passed
     * to the clearance thread.
     */
    protected boolean signerCertLimited = false;
    private boolean limitClearance;
    /**
     * Earliest notAfter among the signing, authentication, decryption and attribute certificates
     * that were read. clampClearance caps the clearance time to it.
     */
    private Date expiryDate;
    /**
     * Set through setValidationTime. checkValidity treats a null value here, together with a kept
     * status message and a revocation checker, as a unit that the revocation check has locked.
     */
    private Date validationTime;
    /** the last message of the revocation check: expiry warning, check not made, certificate refused */
    private String statusMessage;
    private SmartCardSession smartCardSession;
    private AbstractCard card;
    /**
     * Three states: null means not verified; TRUE is set by enableClearance for CardVariant cards
     * and FALSE for other cards. isReadyToSign and setClearedToSign only test for non-null, so
     * FALSE still counts as verified.
     */
    private Boolean pinVerified;
    /**
     * Reset by enableClearance, lockCard, removal and close. Only setClearedToSign raises it, and
     * only once pinVerified is set.
     */
    private boolean clearedToSign = false;
    private boolean clearanceOnce = false;
    private RevocationChecker revocationChecker;
    /**
     * Non-null while a clearance is running. sign() polls until clearClearanceThread resets it,
     * and readCertificates and lockCard start a new one only when it is null.
     */
    private ClearanceThread clearanceThread;
    private String readerName;
    private CardSearchState cardSearchState;
    private boolean autoSelect = false;
    private ReaderProviders readerProviders;
    /**
     * Requested clearance time in minutes for count-limited cards. clampClearance replaces it by
     * the minutes left until expiryDate when those are fewer, or when this value is zero or
     * negative.
     */
    private int clearanceMinutes;
    private boolean threaded;
    /**
     * Signatures allowed per clearance for CardVariant cards. A value of zero or less turns the
     * counting in onSignatureUsed and isClearanceValid off.
     */
    private int signatureCountLimit;
    /**
     * Reloaded from signatureCountLimit by enableClearance and decremented once per request in the
     * signature thread. Once it falls below zero, the unit locks.
     */
    private int signaturesLeft;
    /**
     * Newest DER OCSP response for the signing certificate. It feeds the verification after a CMS
     * signature, and its SHA-224 hash is archived.
     */
    private byte[] ocspResponse;
    private boolean initRandom;
    /**
     * Created lazily by getRandom and kept until the unit object is discarded.
     */
    private Random random;
    /**
     * From the settings. It allows signing or PIN entry without a PIN string only when the card
     * also reports isAuthenticated.
     */
    private boolean secureEntry;
    /**
     * Card wording used in the PIN error dialog for status 603.
     */
    private String cardLabel;
    private CardEventListener cardEventListener;
    private CardListener cardListener;
    private StatusListener[] statusListeners;
    private SmartCardInsertionCertListener insertionListener;
    protected ProfileSource profileSource;
    /**
     * Set by onCardEvent from the card type; it chooses between software key and card reader
     * wording in log and error texts.
     */
    boolean softwareCard = false;


    /**
     *  Initializes the sign unit and starts its signature thread,
     *  when it works threaded.
     */
    protected CardInfo(CardSearchState cardSearchState, String readerName, boolean autoSelect,
            int unitNumber, ReaderProviders readerProviders, boolean threaded, int clearanceMinutes,
            int signatureCountLimit, boolean clearanceOnce, boolean initRandom, boolean limitClearance,
            boolean lenient, boolean checkTimestamp, boolean checkSignature, boolean certsRequired,
            String settingsName, StatusSink statusSink,
            MailNotifier mailNotifier, CardEventListener cardEventListener,
            CardListener cardListener, StatusListener[] statusListeners,
            SmartCardInsertionCertListener insertionListener, ProfileSource profileSource) {
        // The queue exists before the signature thread below starts, because that thread
        // synchronizes on it and waits on it straight away.
        requestQueue = new LinkedList();
        this.unitNumber = unitNumber;
        this.mailNotifier = mailNotifier;
        failureCount = 0;
        this.lenient = lenient;
        this.checkTimestamp = checkTimestamp;
        this.checkSignature = checkSignature;
        this.certsRequired = certsRequired;
        this.settingsName = settingsName;
        this.statusSink = statusSink;
        this.profileSource = profileSource;

        this.cardSearchState = cardSearchState;

        // The settings come from the mail notifier. Without a notifier they are null, and
        // decryptCertCheck and secureEntry keep their default false.
        OcspSettings settings = getOcspSettings();
        if (null != settings) {
            decryptCertCheck = settings.isCheckDecryptCert();
            secureEntry = settings.isSecurePinEntry();
        }

        // Without settings the label is the message text itself; with settings, that message text
        // is used as the key of a setting, and the setting's value becomes the label.
        cardLabel = (null == settings) ? VerificationMessages.getMessage(12000011) :
            settings.getSetting(VerificationMessages.getMessage(12000011)); 

        // Only threaded units get a signature thread. It is a daemon named from the ButtonFactory
        // labels of the new thread and the current thread, and it starts waiting for queues at
        // once.
        if (threaded) {
          signatureThread = new SignatureThread(this);
          signatureThread.setName("Sign-"+ButtonFactory.threadLabel(signatureThread) +
                                                   ">"+ButtonFactory.currentThreadLabel());
          signatureThread.start();
        }

        this.readerName = readerName;
        this.autoSelect = autoSelect;
        this.readerProviders = readerProviders;
        this.threaded = threaded;
        this.clearanceMinutes = clearanceMinutes;
        this.signatureCountLimit = signatureCountLimit;
        this.clearanceOnce = clearanceOnce;
        this.limitClearance = limitClearance;
        this.initRandom = initRandom;
        this.cardEventListener = cardEventListener;
        this.cardListener = cardListener;
        this.statusListeners = statusListeners;
        this.insertionListener = insertionListener;
    }

    protected CardInfo(int unitNumber, boolean lenient, boolean checkTimestamp,
                       boolean checkSignature, MailNotifier mailNotifier) {
        // Shortcut for a threaded unit without a card search state, reader, listeners or profile
        // source. It uses zero clearance minutes, which clampClearance turns into the full time
        // left until expiry, and a zero signature count, which turns counting off.
        this(null, null, false, unitNumber, null, true, 0, 0, false, false,
                        false, lenient, checkTimestamp, checkSignature,
                        false, null, null,
                        mailNotifier, null,
                        null,null,null,null);
    }


    /**
     *  Initializes smart card (sign) session.
     */
    protected void initCardReader()throws CardErrorException {
        // A fresh session replaces any earlier one, and the failure count starts again at zero.
        // The unit itself is handed to the session as a listener argument.
        Log.info("Init card reader " + getUnitNumber());
        failureCount = 0;

        smartCardSession = new SmartCardSession(cardSearchState,
            readerName, autoSelect, this, cardEventListener,
            readerProviders, (WinTools) null, getOcspSettings(), certsRequired, settingsName,
            statusSink);
        // Only non-threaded units connect here. A SecPkiException is logged and rethrown as a
        // CardErrorException that keeps its status and message and is marked true.
        if (!threaded) {
            try {
                smartCardSession.connect(!threaded);
            } catch (SecPkiException x) {
                Log.exception(x);
                throw new CardErrorException(x.getStatus(), true, x.getMessage());
            }
        }
    }
    
    
    /**
     *  Signature support log info.
     */
    public String getReaderInfo() {
        // The value returned is the card serial. The placeholder text is returned until a card
        // event has set card.
        return (card == null) ? "<no reader available>" : card.getCardSerial();
    }

    /**
     *  Signature support log info.
     */
    public String getCardVersionInfo() {
        return (card == null) ? "<no card available>" : card.getCardVersion();
    }

    /**
     *  Signature support log info.
     */
     public String getCardNumberInfo() {
        return (card == null) ? "<no card available>" : card.getCardNumber();
    }

    /**
     * Returns signature certificate.
     */
    public Certificate getSignCert() throws CardErrorException {
        // throwNotAvailable always throws, so the return statement is reached only when a
        // certificate is present; the empty intro leaves just the unit's message.
        if (null == signCert) {
            throwNotAvailable("");
        }

        return signCert;
    }
    
    /**
     * Returns authentication certificate.
     */
    public Certificate getAuthCert() throws CardErrorException {
        if (null == authCert) {
            throwNotAvailable("");
        }

        return authCert;
    }
    
    /**
     * Returns decryption certificate.
     */
    public Certificate getDecryptCert() throws CardErrorException {
        if (null == decryptCert) {
            throwNotAvailable("");
        }

        return decryptCert;
    }

    /**
     *  Returns a flag, that indicates that smart card integrity
     *  verification needed.
     */
    protected abstract boolean needsCardCheck()throws CardErrorException;

    /**
     *  Returns the card specific default set of certificates.
     */
    protected abstract AttributeCertificate[] createAttributeCerts(Certificate cert);

    /**
     *  Returns the array of loaded and card attribute
     *  certificates for the given sign certificate.
     */
    protected AttributeCertificate[] getAttributeCerts(Certificate cert) {

        // Card-specific defaults come first, then the attribute certificates read from the card: 1
        // default and 2 read certificates give a 3-element array in that order. The result is
        // never null, only possibly empty, which readCertificates tests through its length.
        AttributeCertificate[] loaded = createAttributeCerts(cert);

        int cardL = (loaded == null) ? 0 : loaded.length;
        int loadedL = (attributeCerts == null) ? 0 : attributeCerts.length;
        AttributeCertificate[] result = new AttributeCertificate[cardL + loadedL];

        if (0 < cardL) System.arraycopy(loaded, 0, result, 0, cardL);
        if (0 < loadedL) System.arraycopy(attributeCerts, 0, result, cardL, loadedL);

        return result;
    }

    protected void setOcspResponse(byte[] ocspResponse) {
        this.ocspResponse = ocspResponse;
    }

    public byte[] getOcspResponse() {
        return ocspResponse;
    }

    public int daysUntilExpiry() {
        try {
            long now = new Date().getTime();
            Certificate cert = getSignCert();
            if ( null == cert ) {
                return -1;
            }
            long remain = cert.getNotAfter().getTime() - now;
            if (remain < 0) {
              Log.debug(VerificationMessages.getMessage(90000041));
            }
            // Whole days, rounded down. With 36 hours left, the quotient 1.5 gives 1; 12 hours
            // after expiry, -0.5 gives -1, the same value that a missing certificate or any
            // exception returns.
            return (int) Math.floor(remain / 1000.0 / 3600.0 / 24.0);
        } catch ( Exception e ) {
            Log.exception(e);
        }
        return -1;
    }

    /**
     * The status of the signature certificate (getCertStatus), refused with the message of the
     * revocation check when the check locked the unit.
     */
    public Integer checkValidity(boolean throwException) throws SecPkiException {
        // the revocation checker clears the validation time when it locks the unit
        if (null != revocationChecker && null == validationTime && null != statusMessage) {
            throw new SecPkiException(statusMessage);
        }
        // Otherwise the result is the issuer's store index as returned by getCertStatus.
        return getCertStatus(throwException);
    }

    public Integer getCertStatus(boolean throwException) throws SecPkiException {
    	// Both error branches throw; the flag only chooses between the plain message and status
    	// 4002. On success the issuer's index in the certificate store is returned, and it is null
    	// when the store does not know the issuer.
    	Object[] result = checkSignCert();
    	String err = (String) result[0];
    	if ( null != err ) {
    	    if (throwException) {
    		throw new SecPkiException(err);
    	    }
    	    throw new SecPkiException(4002, err);
    	}
    	return (Integer) result[2];
    }

    /**
     *  This method validates the signature certificate of the
     *  given sign unit.
     *  @return an array of the error message (null for success), the vector
     *     of validated certificates and the index of the issuer in the store. 
     */
    private final Object[] checkSignCert() {
    	int i;
    	String err = null;
    	// Collects the validated certificates. It is handed back only when there is no error, and
    	// getIntermediateCerts reads it from there.
    	Vector certs = new Vector();
    	Integer certNumber = null;
        try {
            Certificate cert = getSignCert();
            if ( null == cert ) {
                err = VerificationMessages.getMessage(10280010);
            } else {
                // date stays null, so findEntry is asked for the validator without a validity
                // date, both here and for the second pass.
                Long date = null;
                ChainValidator chainValidator = findEntry(date);
                Vector chain = new Vector();
                Vector validityChain = new Vector();
                // The OCSP flags come from the settings. Without a mail notifier, getOcspSettings
                // returns null; the resulting exception is caught at the end and its message
                // becomes the error.
                boolean checkSignerOcsp = getOcspSettings().isCheckSignerOcsp();
                boolean checkIssuerOcsp = getOcspSettings().isCheckIssuerOcsp();
                boolean checkAuthorityOcsp = getOcspSettings().isCheckAuthorityOcsp();
                Vector chain1 = new Vector();
                Vector validityChain1 = new Vector();
                // A first pass validates into the scratch vectors chain1 and validityChain1.
                // Further down, a result of 1 counts as valid.
                i = chainValidator.validate(cert, new Date(), chain1, validityChain1, 
                        certs, (Vector) null, checkSignerOcsp, checkAuthorityOcsp, checkIssuerOcsp);
                // A second validator pass runs only when the first one returned 0 and the profile
                // source enables both elements. That pass fills chain and validityChain directly
                // and adds to the same certs vector; in all other cases, the messages of the first
                // pass are copied over.
                if ( i == 0 && isEnabled() && isValid()) {
                    chainValidator = findEntry(date);
                    if ( null == chainValidator ) {
                    	throw new SecPkiException("cert chain validator is null");
                    }
                    i = chainValidator.validate(cert, new Date(),
                                 chain, validityChain, certs,
                                 (Vector) null, checkSignerOcsp, checkAuthorityOcsp, checkIssuerOcsp);
                } else {
                    chain.addAll(chain1);
                    validityChain.addAll(validityChain1);
                }

                // Any result other than 1 turns the last entry of the chain vector, which is a
                // message string, into the error.
                if ( 1 != i ) {
                    Log.debug("SignCert not valid");
                    for (int j=0; j<chain.size(); j++) {
                        Log.debug((String)chain.get(j));
                    }
                    err = (String) chain.get(chain.size()-1);
                }

                // The issuer is looked up in the validator's store by name only, with a null
                // second argument; the index found is the value that getCertStatus returns.
                CertIdentifier certIdentifier = new CertIdentifier(cert.getIssuer(), null);

                certNumber = chainValidator.getStore().getIndex(certIdentifier);
                // A certificate that reports itself as a test certificate gets the fixed index 8
                // in place of the store lookup.
                if (cert.isMedisignTest()) {
                	Log.warn("Signature certificate seems to be a Medisign TEST certificate.");

                	certNumber = new Integer(8);
                }
            }
        } catch ( Exception e ) {
            Log.exception(e);
            err = e.getMessage();
        }
        // Slot 0 holds the error or null. Slots 1 and 2 are filled only on success, so callers
        // reading them after a failure get null.
        Object[] result = new Object[3];
        result[0] = err;
        if (null == err) {
        	result[1] = certs;
            result[2] = certNumber;
        }
        return result;
    }
    
    public Certificate[] getIntermediateCerts() {
    	Vector certs = (Vector) checkSignCert()[1];
    	int certLength = 0;
    	Certificate[] intermediateCerts = null;
    	
    	if (null != certs) {
    		// Drops the first and the last entry of the validated list and keeps the entries
    		// between them: a list of 4 yields entries 1 and 2. With fewer than 3 entries, or
    		// after a validation error, the result is null rather than an empty array.
    		certLength = certs.size() - 2;
    	}
    	
    	if (certLength > 0) {
    		intermediateCerts = new Certificate[certLength];
    		for (int i = 1; i <= certLength; i++) {
    			intermediateCerts[i-1] = (Certificate) certs.get(i);
    		}
    	}
		return intermediateCerts;
	}

    /**
     *  This method determines whether signing with the CardInfo's signature
     *  certificate is allowed.
     */
    private final boolean isSigningAllowed() throws CardErrorException {
        Certificate cert = getSignCert();

        boolean qualified = false;
        boolean excluded = false;
        CertIdentifier certIdentifier = new CertIdentifier(cert.getIssuer(), null);

        // The issuer's store index decides: a flag from isNotUnspecified excludes signing, while
        // isValidReasonCode marks the certificate as qualified. With no validator or an unknown
        // issuer, only a CA certificate passes.
        ChainValidator chainValidator = findEntry((Long) null);
        if (chainValidator != null) {
            Integer certIndex = chainValidator.getStore().getIndex(certIdentifier);
            if (null != certIndex) {
                qualified = CertificateStore.isValidReasonCode(certIndex.intValue());
                excluded = CertificateStore.isNotUnspecified(certIndex.intValue());
            }
        }

        boolean isOk = !excluded && (cert.isCa() || qualified);

        // The same fragment is placed twice into the log text when signing is refused and left
        // empty when it is allowed; the entry is logged at level 50.
        String certClassInfo = isOk ? "" : VerificationMessages.getMessage(10270006) + " ";
        Log.log(VerificationMessages.getMessage(13000086) + certClassInfo +
              VerificationMessages.getMessage(13000087) + certClassInfo +
              VerificationMessages.getMessage(13000088), 50);

        return isOk;
    }
    
    /**
     *  Returns the random singleton number generator.
     */
    public Random getRandom() {
        
        // Created lazily, once per unit, from the inserted card. With no card, or when
        // RandomSource fails, null is returned and the next call tries again. After success,
        // progress 101 is reported to the card listener.
        if (random == null) {
        	if (null == card) {
        		Log.debug(VerificationMessages.getMessage(13000091) + VerificationMessages.getMessage(13000011, ""+getUnitNumber()));
        	} else {
        		ProfileSourceHelper helper = new ProfileSourceHelper(null, card, cardListener);
        		try {
        			random = new RandomSource(helper);
        			if (null != cardListener) { 
        				cardListener.onProgress(101);
        			}
        		} catch (SecPkiException e) {
        			Log.exception(e);
        			String type = (card instanceof SoftCertCard) ? " for software key " : " in card reader ";
        			Log.warn("Random number generation failed" + type + getUnitNumber() + ": " + e);
        		}
        	}
        }
        return random;
    }
    
    public boolean isSoftwareCard() {
        return (card instanceof SoftCertCard);
    }
    
    
    /**
     * This method is called, when a smart card inserted.
     */
    public void onCardEvent(AbstractCard card, CardEventListener tasks) throws PropertyVetoException {
        
        // The type flag is set first, so every later message in this event, and the
        // readCertificates texts, use the right wording.
        softwareCard = (null != card) && (card instanceof SoftCertCard);
        
        String type = softwareCard ?  "Soft cert sign unit " + getUnitNumber() + " activated" : "Smart card inserted in card reader " + getUnitNumber();
        Log.info(type);
        
        // The certificates of any earlier card are dropped before anything else, so a null or
        // vetoed card leaves none behind.
        signCert = null;
        authCert = null;
        decryptCert = null;
        attributeCerts = null;
        signerCertLimited = false;

        // A card that is not a CardVariant sets card to null here, and the assignment after the
        // veto check sets it again; for such cards the visible difference is the warning about
        // repeated PIN entry.
        if (!(card instanceof CardVariant)) {
        	this.card = null;
        	Log.warn("The card inserted in card reader " + getUnitNumber() + 
        			" is not able to sign several times after only one PIN check. " +
        			"You will have to enter the PIN again before each signature.");
        }
        
        if (null == card) {
            Log.warn(VerificationMessages.getMessage(13000092) + getUnitNumber());
            return;
        }
        
        // Threaded units write to the reader display through CardStringAccess, so reader info of
        // any other type vetoes the event. Null reader info is accepted.
        if (threaded) {
	        CardReader feedback = card.getCardInfo();
	        if (feedback != null) {
	        	if (feedback instanceof CardStringAccess) {
	        		// ok
	        	} else {
		            throw new PropertyVetoException(VerificationMessages.getMessage(13000026, feedback.getDescription()),
            		            (PropertyChangeEvent) null);
	        	}
	        }
        }
        this.card  = card;

        // GermanIdCard cards read no certificates unless certsRequired is set, so no clearance
        // thread is started for them here.
        if (card instanceof GermanIdCard && !certsRequired) {
        	Log.info("Identity card ePA in authentication mode: No certificates to read.");
        } else {
        	readCertificates();
        }
        
        try {
            // Random initialisation is optional, and its failures are only logged, so they never
            // abort the card event.
            if (initRandom) {
                getRandom();
            }
        } catch (Exception e) {
            Log.exception(e);
            Log.debug("Cannot get certificates from smart card. " + e.getMessage());
        }

        // Listeners are told only after the certificates and the random source have been handled,
        // and they receive the same task listener that the event brought.
        if (null != statusListeners) {
            for (int i=0; i<statusListeners.length; i++) {
                statusListeners[i].onSignRequest(this, card, tasks);
            }
        }
    }
        
    /**
     * Reads in a fixed order: signing certificate, attribute certificates, then optionally
     * authentication and decryption. Each step is reported to the card event listener as status 0
     * with the step's label, then 1 with OK or 2 on failure.
     */
    private final void readCertificates() throws PropertyVetoException {
        byte[] certBuffer = null;
        byte[] authBuffer = null;
        byte[] decrBuffer = null;

        if (null != cardEventListener) {
            cardEventListener.onStatus(0, "Signatur");
        }
        
        // certificate for digital signatures
        try {
            // A failure reading the signing certificate or the attribute certificates ends the
            // method early. No clearance thread is started then, and the insertion listener is not
            // told.
            certBuffer = card.readCertificate();
            if ( null != certBuffer ) {
                signCert = new Certificate(certBuffer);
                // expiryDate starts at the signing certificate's end, and each later certificate
                // that ends sooner lowers it: a signing certificate ending on day 300 and an
                // authentication certificate ending on day 120 give day 120.
                expiryDate = signCert.getNotAfter();
            }
            if (null != cardEventListener) {
                cardEventListener.onStatus(1, "OK");
            }
        } catch (Exception e) {
            Log.exception(e);
            String type = softwareCard ?  "for soft cert sign unit " : "from smart card in card reader ";
            Log.warn("Cannot read signing certificate "
                    + type + getUnitNumber() + ": " + e);
            if (null != cardEventListener) {
                cardEventListener.onStatus(2, null);
            }
            return;
        }
        // may be more than one AC
        try {
            // Each raw entry of the card's certificate chain is parsed as an attribute
            // certificate. One unparsable entry abandons the whole step.
            byte[][] rawACs = card.getCertificateChain();
            if ( null != rawACs ) {
                attributeCerts = new AttributeCertificate[rawACs.length];
                for ( int i = 0; i < rawACs.length; i++ ) {
                    attributeCerts[i] = new AttributeCertificate(rawACs[i]);
                }
            }
        } catch (Exception e) {
            Log.exception(e);
            String type = softwareCard ?  "associated to soft cert sign unit " : "from smart card in card reader ";
            Log.warn("Cannot read attribute certificate " 
                + type + getUnitNumber() + ": " + e);
            if (null != cardEventListener) {
                cardEventListener.onStatus(2, null);
            }
            return;
        }
        // certificate for authentication
        // certificate for decryption

        boolean checkDecryptCert = (null == getOcspSettings()) ? true : getOcspSettings().isCheckAuthCert();
        // Governed by isCheckAuthCert, and without settings both certificates are read. Failures
        // in the two steps below are only logged, so signing can go on without these certificates.
        if (checkDecryptCert) {
            try {
                if (null != cardEventListener) {
                    cardEventListener.onStatus(0, "Authentifizierung");
                }
                authBuffer = card.readPublicKey();
                if (null != authBuffer) {
                    authCert = new Certificate(authBuffer);
                    if ((null == expiryDate) || authCert.getNotAfter().before(expiryDate)) {
                        expiryDate = authCert.getNotAfter();
                    }
                }
                if (null != cardEventListener) {
                    cardEventListener.onStatus(1, "OK");
                }
            } catch (Exception e) {
                Log.exception(e);
                String type = softwareCard ?  "associated to soft cert sign unit " : "from smart card in card reader ";
                Log.warn("Cannot read authentication certificate " 
                        + type + getUnitNumber() + ": " + e);
                if (null != cardEventListener) {
                    cardEventListener.onStatus(2, null);
                }
            }
            try {
                if (null != cardEventListener) {
                    cardEventListener.onStatus(0, "Entschluesselung/Decrypt");
                }
                // ContentProvider cards supply the decryption certificate through getContent.
                // Other cards use readPublicKey, the same call that read the authentication
                // certificate.
                if (card instanceof ContentProvider) {
                    decrBuffer = ((ContentProvider) card).getContent();
                } else {
                    decrBuffer = card.readPublicKey();
                }
                if (null != decrBuffer) {
                    decryptCert = new Certificate(decrBuffer);
                    if ((null == expiryDate) || decryptCert.getNotAfter().before(expiryDate)) {
                        expiryDate = decryptCert.getNotAfter();
                    }
                }
                if (null != cardEventListener) {
                    cardEventListener.onStatus(1, "OK");
                }
            } catch (Exception e) {
                Log.exception(e);
                String type = softwareCard ?  "associated to soft cert sign unit " : "from smart card in card reader ";
                Log.warn("Cannot read decryption certificate " 
                        + type + getUnitNumber() + ": " + e);
                if (null != cardEventListener) {
                    cardEventListener.onStatus(2, null);
                }
            }
        } else {
            Log.warn("Will ignore authentication or decryption certificate as configured.");
        }

        // The attribute certificate check combines card defaults and read certificates through
        // getAttributeCerts, so a card-specific default counts as found.
        if (null != signCert) {
            AttributeCertificate[] acs = getAttributeCerts(signCert);
            if (acs.length < 1) {
              String type = softwareCard ?  "associated to soft cert sign unit " : "on smart card in card reader ";
              String msg = "No attribute certificate found for signing certificate " + type + getUnitNumber() + ". The certificate SN=" + signCert.getSerialNumber() + " belongs to " + signCert.getSubject().getNameString();
              // With no attribute certificate at all, the signer is marked limited when
              // collectNames finds any names in the signing certificate.
              signerCertLimited =  LiabilityChecker.collectNames(signCert, (Enumeration) null) != null;
              if (signerCertLimited) {
                Log.warn(msg + ". The liability of the signature certificate is limited. Will ask the user for permission to sign without an attribute certificate which could explain the limitation.");
              } else {
                Log.info(msg + ". The liability of the signature certificate is not limited. Therefore there may be no attribute certificate at all.");
              }
            } else {
                for (int i=0; i<acs.length; i++) {
                    AttributeCertificate ac = acs[i];
                    String type = softwareCard ?  "soft cert sign unit " : "card reader ";
                    Log.info("Using attribute certificate for " + type + getUnitNumber() + ": " + ac.toString());
                    if ((null == expiryDate) || ac.getNotAfter().before(expiryDate)) {
                        expiryDate = ac.getNotAfter();
                    }
                }
            }
        } 
        
        // Started only when none is running. Counting and the configured minutes apply only to
        // CardVariant cards that are not software keys. Other cards get Integer.MAX_VALUE minutes,
        // which clampClearance cuts to the time left until expiryDate, and a count of 0.
        if (threaded && (null == clearanceThread)) {
            boolean useSignatureCountLimit = 
            	(card instanceof CardVariant) && 
            	!(card instanceof SoftCertCard);
            
            int minutes = (useSignatureCountLimit) ? clearanceMinutes : Integer.MAX_VALUE;
            int signatureCount = (useSignatureCountLimit) ? signatureCountLimit : 0;

            try {
                // clampClearance throws once expiryDate has passed, and then so does the
                // clampClearance call in lockCard. The catch leaves clearanceThread null, so
                // sign() does not wait, but the unit is not cleared either.
                int clearanceTime = clampClearance(minutes);
                
                // The limitation flag is passed only when limitClearance is configured and the
                // signer is limited. The reader info is cast to CardStringAccess, the type that
                // onCardEvent requires in threaded mode.
                clearanceThread = new ClearanceThread(this, clearanceTime, useSignatureCountLimit, signatureCount, 
                    limitClearance && signerCertLimited,
                    expiryDate, clearanceOnce, (CardStringAccess) card.getCardInfo(),
                    getOcspSettings()); 
                clearanceThread.start();
            } catch (Exception e) {
                Log.exception(e);
                String type = softwareCard ?  "soft cert sign unit " : "card reader ";
                Log.error("Cannot get signature clearance for " + type + getUnitNumber() + ": " + e);
                clearanceThread = null;
            }
        }
        
        // The listener receives the raw buffers, each of them null when that certificate was not
        // read.
        if (null != insertionListener) {
            insertionListener.smartCardInsertedCert(certBuffer, authBuffer, decrBuffer);
        }
    }

    /**
     * This method is called, when a SmartCard removed from the reader.
     */
    public void smartCardRemoved() {
        String msg = VerificationMessages.getMessage(13000011, ""+getUnitNumber()) + " " +
            VerificationMessages.getMessage(13000027);
        
        if ((null != card) && (card instanceof SoftCertCard)) {
            msg = VerificationMessages.getMessage(13000097, ""+getUnitNumber());
        }
        
        // Resets everything a card event and a clearance set up, including expiryDate and
        // statusMessage, so the next card starts from scratch.
        card = null;
        pinVerified = null;
        clearedToSign = false;
        signCert = null;
        authCert = null;
        decryptCert = null;
        attributeCerts = null;
        signerCertLimited = false;
        expiryDate = null;
        statusMessage = null;

        notifyMessage(msg);
        Log.warn(msg);
        if (null != revocationChecker) {
            revocationChecker.stopChecking();
        }
        if (null != statusListeners) {
            for (int i=0; i<statusListeners.length; i++) {
                statusListeners[i].smartCardRemoved();
            }
        }
    }
    
    
    /**
     * Returns true, when the card is ready to usage (signing).
     */
    public boolean isReadyToSign() {
        // All four conditions must hold. For cards without signature counting, isClearanceValid is
        // always true, so the certificate, PIN and clearance flags decide.
        boolean result =  (signCert != null) && (pinVerified != null) && clearedToSign &&
            isClearanceValid();
        if ( !result ) {
            Log.debug("Sign unit " + getUnitNumber() +
                " is not enabled: signingCert set = " + (signCert != null) +
                ", pinVerified = " + pinVerified +
                ", clearedToSign=" + clearedToSign +
                ", sig count limit OK = " + isClearanceValid());
        }
        return result;
    }
    
    
    public boolean hasCertificates() {
        // Checking for certificates also resets the smart card session as a side effect.
        if ( null != smartCardSession ) {
            smartCardSession.reset();
        }
        return (signCert != null) || (authCert != null) || (decryptCert != null);
    }

    public AbstractCard getCard() {
        return card;
    }

    /** @return whether a card (or soft key) is in the sign unit */
    public boolean isCardPresent() {
        return null != card;
    }

    /** @return the name of the holder of the signature certificate, or null before it was read */
    public String getOwnerName() {
        // The common name of the subject of the signing certificate.
        return (null == signCert) ? null : signCert.getSubject().getCommonName();
    }
        
    /**
     *  Clamps the requested clearance time to the valid time.
     */
    private final int clampClearance(int minutes) throws CardErrorException {
        // Minutes left, truncated: 90.5 minutes gives 90. A value of zero or less means expired;
        // that is reported by mail or log and then thrown.
        long millis = expiryDate.getTime() - System.currentTimeMillis();
        int validITime = (int) (millis / 60000);
        if (validITime <= 0) {

            String msg = VerificationMessages.getMessage(13000028, ""+getUnitNumber());
            notifyMessage(msg);

            throw new CardErrorException(true, msg);
        }

        // A request longer than the time left is cut down to it, and a request of zero or less
        // means "use the time left": 120 requested with 90 left gives 90, 0 requested gives 90,
        // and 30 requested stays 30.
        if ((validITime < minutes) || (minutes <= 0)) {
            minutes = validITime;
            String type = softwareCard ?  " soft cert sign unit " : " in card reader ";
            Log.info("The requested signature clearance time was limited to the expiry date of " +
                 "the signature certificate or decrypt certificate or any attribute certificate "
                 + expiryDate + type + getUnitNumber());
        }
        return minutes;
    }

    
    /**
     * The method is called from the signing thread of the sign unit
     * after each signature to decrement the number of usable signatures.
     * When the number of signatures are used up, the card is locked.
     */
    protected void onSignatureUsed() {

        // Counting applies only to CardVariant cards with a positive limit. The signature thread
        // calls this before each request and then checks isClearanceValid. With a limit of 3,
        // enableClearance loads 3; the first three calls leave 2, 1 and 0 and the requests are
        // signed, while the fourth leaves -1, locks the card and the request is given back.
        int amount =  (card instanceof CardVariant) ? signatureCountLimit : 0;

        if (amount > 0) {
            signaturesLeft -= 1;
            if (signaturesLeft < 0) {
                try {
                    // Locking restarts the clearance thread in threaded mode, and the revocation
                    // checker stops because the clearance has ended. Failures are only logged.
                    lockCard();
                    if (null != revocationChecker) {
                        revocationChecker.stopChecking();
                    }
                } catch (Exception e) {
                    Log.error("Cannot lock smart card, but signature clearance count has ended." + e);
                    Log.exception(e);
                }
            }
        }
    }

    
    /**
     * Returns true, if there are still signature counts for signing
     * or no signature count limit applies.
     */
    protected boolean isClearanceValid() {
        // Mirrors onSignatureUsed: a count of 0 still permits signing, and only -1 or below does
        // not.
        int amount =  (card instanceof CardVariant) ? signatureCountLimit : 0;

        if (amount > 0) {
            return signaturesLeft >= 0;
        }
        return true;
    }

    
    /**
     *  Sets the Revocation checker.
     */
    protected void setRevocationChecker(RevocationChecker revocationChecker) {
        this.revocationChecker = revocationChecker;
    }

    protected RevocationChecker getRevocationChecker() {
        return revocationChecker;
    }
    
    
    /**
     * Forgets the current clearance thread.
     */
    protected void clearClearanceThread() {
        clearanceThread = null;
    }

    
    /**
     * Gets the informations about certificates as an array.
     * @return an array of CertInfos.
     */
    public CertInfo[] getCertInfos(boolean getCardInfo) throws CardErrorException {
    	// Element 0 describes the signing certificate, followed by one entry per attribute
    	// certificate in getAttributeCerts order. With no attribute certificates, the array has
    	// length 1.
    	if (null == signCert) {
    	    throwNotAvailable(VerificationMessages.getMessage(13000032));
    	}
		CertInfo sig = createCertInfo(signCert, getCardInfo);
		AttributeCertificate[] certInfos = getAttributeCerts(signCert);
		CertInfo[] acs = new CertInfo[1 + certInfos.length];
		acs[0] = sig;
		for (int i=0; i<certInfos.length; i++) {
		    acs[1 + i] = createCertInfo(certInfos[i], getCardInfo);
		}

        return acs;
    }
    
    
    /**
     * Throws exception, that the requested certificate is not available.
     */
    private final void throwNotAvailable(String intro) throws CardErrorException {
        // Always throws with status 613. Software keys get the flag false and their own message;
        // cards get true and the unit message.
        if ((null != card) && (card instanceof SoftCertCard)) {
            throw new CardErrorException(613, false, intro +
                    " " + VerificationMessages.getMessage(13000096, ""+getUnitNumber()));
        } else {
            throw new CardErrorException(613, true, intro +
                    " " + 
                    VerificationMessages.getMessage(13000011, ""+getUnitNumber()));
        }
    }  
    
    /**
     *  Creates a cert info for the given certificate.
     */
    protected abstract CertInfo createCertInfo(AbstractCertificate certificate, boolean getCardInfo)
        throws CardErrorException;
    
    public VerificationResult verifySignature(
        byte[] document, SignatureContainer sigContainer, String location,
        byte[] documentHash, DocumentStream documentStream, 
        String oidDataContent, byte[] taxCode, byte[][] signers, 
        int noSerialNumberType, OcspFeedback feedback,
        boolean fillRecords, boolean overrideOCSPCheck, int wantedSignerIndex,
        String reason, Certificate[] rootCerts, boolean lenient,
        Long date, boolean checkTimestamp, boolean checkSignature, boolean certPathChecker) {

          // Delegates to VerificationProcessor with this unit as context and the current time as
          // the last argument; date stays the caller's validity time.
          return VerificationProcessor.verify(
            this, document, sigContainer, location,
            documentHash, documentStream, 
            oidDataContent, taxCode, signers, 
            noSerialNumberType, feedback,
            fillRecords, overrideOCSPCheck, wantedSignerIndex,
            reason, rootCerts, lenient,
            date, checkTimestamp, checkSignature, certPathChecker, new Date());
    }

    /**
     *  Add the signature information into a database, for example.
     */
    protected abstract long[] archiveHashes(byte[] signingCertHashes,
                                        byte[] signature,
                                        byte[][] OcspResponses,
                                        byte[] ocspHeader,
                                        boolean certificateLoaded)
        throws SecPkiException;

    protected abstract void storeHashes(byte[] signingCertHashes,
            byte[] archiveHash,
            long[] archNo,
            String profile) throws SecPkiException;
    
    /** Keeps the message of the revocation check for the card page and sends it on. */
    public void setStatusMessage(String msg) {
        // The kept message is what checkValidity throws and what sign() reports when the unit is
        // not ready. smartCardRemoved clears it.
        statusMessage = msg;
        notifyMessage(msg);
    }

    protected void notifyMessage(String msg) {
        // Without a notifier the message is only logged as a warning.
        if (null == mailNotifier) {
            Log.warn(msg + " (no e-mail sent)");
        } else {
            mailNotifier.sendMessage(msg);
        }
    }
    
    
    /**
     * Returns the OCSP settings.
     */
    public OcspSettings getOcspSettings() {
        // The settings belong to the mail notifier. Units built without one run with null
        // settings, and most readers of the settings fall back to defaults.
        return mailNotifier == null ? null : mailNotifier.getSettings();
    }

    /**
     * Raw signature computation.
     */
    public byte[] computeSignature(byte[] ASN1Header, byte[] congestionVal,
        boolean isDSig, boolean isAuthSig, PinDialogFactory pinDialog, String pin, boolean autologin) throws CardErrorException {
        
        // throwNotAvailable always throws, so everything below runs with a card present.
        if (null == card) {
            throwNotAvailable(VerificationMessages.getMessage(13000033));
        }
        
        // A caller's autologin of false is overridden when a CardVariant card has fewer than 1
        // remaining signatures, and for every other card type. Only a CardVariant with signatures
        // left keeps using the PIN already verified.
        if (!autologin) {
        	if (card instanceof CardVariant) {
        		autologin = ((CardVariant) card).getRemainingSignatures() < 1;
        	} else {
        		autologin = true;
        	}
        }
        
        // With autologin, a PIN string is needed unless secure PIN entry is configured and the
        // card reports isAuthenticated. A failed query counts as no secure entry.
        if (autologin) {
            boolean secpin = false;
            try {
                secpin = secureEntry && card.isAuthenticated();
            } catch (SecPkiException e) {
                Log.exception(e);
                Log.warn("Could not query the availability of secure PIN entry: " + e.getMessage());
            }
            if (!secpin) {
            	if (null == pin) {
            		throw new CardErrorException(false, "PIN required");
            	}
            }
        }
        
        // Authentication signatures go through signAuth, which does not use the PIN string or the
        // second data argument.
        if (isAuthSig) {
            return signAuth(ASN1Header, pinDialog, autologin);
        } else {
            try {
                // Routing: a PIN with autologin signs with the PIN as ISO-8859-1 bytes. Without
                // autologin, computeSignatureChecked uses the verified card. Autologin without a
                // PIN relies on the card and shows a PIN dialog when isCardLocked and a dialog
                // factory exists.
                if (null != pin) {
                    if (autologin) {
                        return card.computeSignature(ASN1Header, congestionVal, isDSig, pin.getBytes("ISO-8859-1"));
                    } else {
                        return ((CardVariant) card).computeSignatureChecked(ASN1Header, congestionVal, isDSig, false, null);
                    }
                } else if (!autologin) {
                    return ((CardVariant) card).computeSignatureChecked(ASN1Header, congestionVal, isDSig, false, null);
                } else {
                    if (card.isCardLocked()) {
                    	CardSecurityLevel dialog = createPinDialog(pinDialog, "Signatur-PIN", 1, true);
                        if (null != dialog) {
                        	// The card call runs on a helper thread while dialog.show() blocks
                        	// this one. The helper disposes of the dialog when the card is done,
                        	// and getResult rethrows its error.
                        	ComputeSignatureThread thread = new ComputeSignatureThread(getCard(),
                                ASN1Header, congestionVal, isDSig, dialog);
                        	thread.start();
                            dialog.show();
                            return thread.getResult();
                        } else {
                            return card.computeSignatureWith(ASN1Header, congestionVal, isDSig, null);
                        }
                    }
                    return card.computeSignatureWith(ASN1Header, congestionVal, isDSig, null);
                }
            } catch (Exception e) {
                // SecPkiException statuses 602 and 603 pass through; every other failure,
                // including exceptions of other types, becomes status 614.
                int status = 614;
                if (e instanceof SecPkiException) {
                    status = ((SecPkiException) e).getStatus();
                    switch (status) {
                        case 602:
                                case 603:
                            break;
                        default:
                            status = 614;
                    }
                }
                Log.exception(e, "sign");
                throw new CardErrorException(status, true, 
                	VerificationMessages.getMessage(13000034, ""+getUnitNumber()) +
                    ((null == e.getMessage()) ? "" + e : e.getMessage()));
            }
        }
    }
    
    /**
     *  Returns the hash algorithm name to be used with the card.
     */
    public String getCardLabel() throws CardErrorException {
		// Despite the name, this returns the card's hash algorithm name, which signRequest uses
		// when a request asks for "autoselect".
		if (null == card) {
		    throwNotAvailable(VerificationMessages.getMessage(13000035));
		}

		return card.getHashAlgorithm();
	}
    
    /**
     *  Signs the given requests. A threaded unit waits while its clearance (PIN and first
     *  revocation check) runs, and refuses when it is not ready to sign then.
     */
    public void sign(SignatureSettings2[] requests,
                     String pin, Certificate[] ocspCerts,
                     SignProgress progressDialog,
                     PinDialogFactory pinDialogF) throws CardErrorException {
        if (threaded) {
            synchronized (this) {
                // The wait uses this object's monitor with a 1-second timeout, so clearanceThread
                // is checked again every second even without a notify. An interrupt ends the wait
                // early and falls through to the readiness check.
                while (null != clearanceThread) {
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        Log.exception(e);
                        break;
                    }
                }
            }
            // A message kept by setStatusMessage explains the refusal when one is present.
            if (!isReadyToSign()) {
                throw new CardErrorException(false, null != statusMessage ? statusMessage
                        : "Sign unit " + getUnitNumber() + " is not cleared to sign.");
            }
        }
        signRequests(requests, pin, ocspCerts, progressDialog, pinDialogF);
    }

    /**
     *  Signs the given requests. On failure the errors of the
     *  card reader are dumped.
     */
    public void signRequests(SignatureSettings2[] requests,
                             String pin, Certificate[] ocspCerts,
                             SignProgress progressDialog,
                             PinDialogFactory pinDialogF) throws CardErrorException {
        // isLocked means only the first request needs the PIN. yesPin is replaced inside
        // signRequestsInternal by its own secure-entry check.
        boolean yesPin = (pin == null);
        boolean isLocked = (card instanceof CardVariant);

        try {

            signRequestsInternal(requests, pin, yesPin, isLocked, ocspCerts, progressDialog, pinDialogF);

        } catch (CardErrorException e) {
            // On a CardErrorException the reader's error log is dumped first, and then the same
            // exception is rethrown.
            if (null != card) {
                CardReader feedback = card.getCardInfo();
                if (null != feedback) {
                    feedback.dumpErrors();
                }
            }
            throw e;
        }
    }
    
    
    /**
     *    Signs all given requests one after another.
     *    
     *    @param requests the signature requests
     *    @param pin the signature PIN, may be null when secure PIN entry is available
     *    @param yesPin replaced by the availability of secure PIN entry
     *    @param isLocked true, if only the first request needs a PIN entry
     *    @param ocspCerts the additional certs
     *    @param progressDialog the signing progress dialog
     */
    protected void signRequestsInternal(SignatureSettings2[] requests, String pin,
            boolean yesPin, boolean isLocked, Certificate[] ocspCerts,
            SignProgress progressDialog,
            PinDialogFactory pinDialogF) throws CardErrorException {
        

        
        if (null == card) {
            throwNotAvailable(VerificationMessages.getMessage(13000033));
        }

        try {
    	  // yesPin is overwritten here. If the query fails, it keeps the caller's value.
    	  yesPin = secureEntry && card.isAuthenticated();
        } catch (SecPkiException e) {
    	  Log.exception(e);
          Log.warn("Could not determine the availability of secure PIN entry: " + e.getMessage());
        }
        
        // Without secure entry, a PIN string is required for the batch.
        if (!yesPin && (pin == null)) {
            throw new CardErrorException(false, "PIN-Eingabe erforderlich.");
        }

        boolean signed = false;
        
        if( !signed ) {
            // The cancellation flags are reset per call, so a refresh or cancelByOther that
            // arrives before this point has no effect on this batch.
            cancelled = false;
            cancelledByOther = false;
        
            if (null == requests) {
                throw new CardErrorException(false, "no SignRequests given");
            }
            
            if (null != progressDialog) {
                progressDialog.attach(this);
            }

            long startTime = System.currentTimeMillis();
            int i = 0;
            while (i < requests.length) {
                if (cancelled) {
                    throw new CardErrorException(false, VerificationMessages.getMessage(10280030));
                }
                if (cancelledByOther) {
                	Log.error("Sign unit " + getUnitNumber() + " canceled by another sign unit");
                	return;
                }
                // With isLocked, only request 0 gets signIt true and goes through PIN entry; later
                // requests rely on the PIN verified for the first. Three requests on a CardVariant
                // card give true, false, false.
                boolean signIt = (0 == i) || !isLocked;
                
                if (yesPin && (1 == i)) {
                    startTime = System.currentTimeMillis();
                }
                
                signRequest (requests[i], pinDialogF, pin, ocspCerts, signIt);

                long endTime = System.currentTimeMillis();
                
                // Progress counts requests handled, 1-based, and the signed mark is set only for
                // requests that carried the PIN step.
                if (null != progressDialog) {
                    if (signIt) {
                        progressDialog.setSigned(true);
                    }
                    progressDialog.setProgress(i + 1);
                }
                ++i;
            }

            // After the batch, the card's application is reselected, which the log text calls a
            // PIN unverify. Failures are only logged.
            if (card instanceof CardVariant) {
                try {
                    ((CardVariant) card).reselectApplication();
                } catch (Exception e) {
                    Log.debug("PIN unverify failed: " + e);
                    Log.exception(e);
                }
            }
        }
    }

    public void refresh() {
        // The request loop checks this flag before each request and throws a CardErrorException
        // once it is set.
        cancelled = true;
    }
    
    public void cancelByOther() {
        // Lets another sign unit end this unit's batch without an error.
        cancelledByOther = true;
    }

    protected void signRequest(SignatureSettings2 req, PinDialogFactory pinDialogF, String pin,
    		Certificate[] ocspCerts, boolean signIt) throws CardErrorException {
        
        // Each request checks card presence and integrity again; needsCardCheck returning true
        // refuses with status 1014.
        if (null == card) {
            throwNotAvailable(VerificationMessages.getMessage(13000033));
        }
        
        if (needsCardCheck()) {
            throw new CardErrorException(1014, false,
                            VerificationMessages.getMessage(13000033) + 
                            VerificationMessages.getMessage(13000095, ""+
                            getUnitNumber()));
        }

        // tbsData and the document stream are alternatives, and the checks below reject both being
        // set.
        byte[] tbsData = req.getData();
        DocumentStream docStream = req.getCredentials();
        InputStream documentStream = (null == docStream) ? null : docStream.getStream();
        String digestLabel = req.getSelectionMode();
        // A missing selection mode means "autoselect"; it is resolved below to the card's own hash
        // algorithm and written back to the request.
        String algorithmName = (null == digestLabel) ? "autoselect" : digestLabel;
        
        // getEncryptedKey holds an existing signature to extend on input and receives the result
        // on output.
        byte[] oldSignature = req.getEncryptedKey();

        // The level selects the output: 1 and 2 give raw signatures, 3 PDF, 4 XML, and anything
        // else CMS. A PDF is also assumed when the existing signature bytes look like a PDF.
        int level = req.getLevel();
        boolean xmlSignature = level == 4;
        boolean pdfSignature = (level == 3) || StringUtil.isPdf(oldSignature);
        LiabilityChecker sigContainer = null;
        
        // Only a CMS signature that is being extended is parsed as a container. A failure aborts
        // with status -6, with its own message for an out-of-memory error.
        if (null != oldSignature) {
          if (!pdfSignature && !xmlSignature) {
            try {
              sigContainer = new LiabilityChecker(oldSignature);
            } catch (OutOfMemoryError e) {
        	  Log.exception(e);
        	  throw new CardErrorException(-6, false,
                  "Not enough memory.");
            } catch (Exception e) {
              Log.exception(e);
              throw new CardErrorException(-6, false,
                       "Signature to be extended is not in SignedData format.");
            }
          } 
        }
        
		String reason = null;
		if (null != sigContainer) {
			try {
				// The file name signed by the first existing signer takes precedence over the
				// request's reason.
				reason = sigContainer.getSignedFileName(0);
			} catch (Exception e) {
				// ignore
			}
		}
		if (null == reason) {
			reason = req.getReason(); 
		}

		// Raw and XML signatures never embed the document, so the checked flag is cleared for
		// them. Level 3 forces the enabled flag, meaning the signature goes into the PDF.
		boolean rawSignature = (level == 1) || (level == 2);
		if (rawSignature || xmlSignature) {
			req.setChecked(false);
		}
		req.setEnabled(req.isEnabled() || (level == 3));

		if ( (null != tbsData) && (null != documentStream) ) {
			throw new CardErrorException(false, "sign: data-stream and data set");
		}

		// When the document itself is given, none of the precomputed hash fields may be set.
		if ((null != tbsData) && 
				((null != req.getSignature())       || (null != req.getCertificate()) || 
				 (null != req.getTimestamp())       || (null != req.getArchiveHash()) || 
				 (null != req.getDocumentHash()))) {
			throw new CardErrorException(false, "document and document's hash must not be set both");
		}

		if ( (null == tbsData) && req.isChecked() ) {
			throw new CardErrorException(false, "document must not be null if it shall be included");
		}
        
        Log.debug("Wanted hash alg: "+algorithmName);

        if ("autoselect".equals(algorithmName)) {
            algorithmName = getCardLabel();
            Log.debug("Hash alg chosen for this card: "+algorithmName);
        }
        
        req.setSelectionMode(algorithmName);

        
        DigestEngine digestEngine;
        try {
            digestEngine = HashFactory.createByName(algorithmName);
        } catch (UnknownAlgorithmException e) {
            Log.error(e.getMessage());
            Log.exception(e);
            throw new CardErrorException(
                2006, false, 
                	VerificationMessages.getMessage(13000084, algorithmName));
        }
		 
        // A precomputed hash is read from the request field paired with the digest, as the getters
        // stand: getSignature for SHA-224, getCertificate for SHA-384, getTimestamp for SHA-512,
        // getArchiveHash for MD5, getDocumentHash for RIPEMD-160 and getSignatureValue for
        // Sha1Digest. A digest of no listed type aborts with status 2006.
        byte[] hash = null;
        if (digestEngine instanceof DigestSha224) {
            hash = req.getSignature();
        } else if (digestEngine instanceof DigestSha384) {
            hash = req.getCertificate();
        } else if (digestEngine instanceof DigestSha512) {
            hash = req.getTimestamp();
        } else if (digestEngine instanceof DigestMd5) {
            hash = req.getArchiveHash();
        } else if (digestEngine instanceof DigestRipemd160) {
            hash = req.getDocumentHash();
        } else if (digestEngine instanceof Sha1Digest) {
            hash = req.getSignatureValue();
        } else if (digestEngine instanceof CertDecoder) {
            // no request field holds a precomputed SHA-256 hash; it is computed from the data
        } else {
            throw new CardErrorException(2006, false, 
            		"Unknown hash algorithm found late: " + algorithmName);
        }
        

        // signer info
        Certificate signCert = getSignCert();
        // The attribute certificates, the signing time and the signing-allowed verdict are fixed
        // once here and reused for the signature and for its verification.
        AttributeCertificate[] attrCerts = getAttributeCerts(signCert);
        Date signingTime = new Date();
        
        boolean signingAllowed = isSigningAllowed();
        
        if (xmlSignature) {
            // When only a stream is given, it must be a FileInputStream; it is rewound to position
            // 0 and read fully into tbsData. An IOException at this point is only logged.
            if (null == tbsData) {
                Log.debug("no data was set for xml signature, using stream data");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    if (documentStream instanceof FileInputStream) {
                        FileChannel ch = ((FileInputStream) documentStream).getChannel();
                        if (ch != null) {
                            ch.position(0L);
                        }
                    } else {
                        throw new CardErrorException(false, "document stream for SignaturRecord must be a FileInputStream");
                    }
                    
                    StreamCopier.copy(documentStream, bos);
                    tbsData = bos.toByteArray();
                } catch (IOException e) {
                    Log.debug("cannot get stream data for xml signature :" + e.getMessage());
                }
            }
            Vector verificationVector = new Vector();
            // The signed XML replaces the request's encrypted key, and the verification messages
            // become its entries. Nothing after this point applies to XML.
            byte[] signedXml = computeXmlSignature(tbsData, digestEngine, req.isHashOnly(),
                    signCert, signingTime, req.getName(),
                    req.getFileName(), req.getOwner(), req.getTransforms(),
                    attrCerts, pinDialogF, pin, signIt, verificationVector, signingAllowed);
            req.setEncryptedKey(signedXml);
            req.setEntries(verificationVector);
            return;
        }


        // req.isValid decides whether a PDF/A compliance failure aborts. Otherwise the diagnostics
        // end up only in the request's subject.
        boolean wanted = req.isValid();

	    PdfSignatureWriter pdfSign = null;
        if (pdfSignature) {
            try {
                pdfSign = new PdfSignatureWriter(tbsData);
                Vector diagnostics = new Vector();
                if (!pdfSign.validate(diagnostics)) {
                    StringBuffer msg = new StringBuffer(); 
                    for (int j = 0;  j < diagnostics.size(); j ++) {
                        Diagnostic d = (Diagnostic) diagnostics.elementAt(j);
                        msg.append(d.formatMessage());
                    }
                    req.setSubject(msg.toString());
                    if (wanted) {
                        throw new CardErrorException(false, msg.toString());
                    }
                }
            } catch (Exception e) {
                req.setSubject("Could not parse PDF document: " + e);
                if (wanted) {
                    throw new CardErrorException(false, 
                            "Compliance with PDF/A specification cannot be checked: " + e);
                }
            }
        }
        
		// Enabled means the signature goes into the PDF, which rules out embedding the document
		// into the signature.
		if (req.isEnabled()) {
			if (req.isChecked()) {
				throw new CardErrorException(false, "The document cannot be put into the signature, when the signature is put into the document (PDF).");
			}
			
			// The room reserved in the PDF for the signature: 1200 bytes plus the encoded signing
			// certificate (when included), the decryption certificate (when checked, it goes into
			// the signature too), the OCSP certificates and the attribute certificates.
			// Example: 1200 + 1500 + 2 × 1000 = 4700.
			int estimatedLength = 1200;

			try {

				if (req.isVisible()) {
					estimatedLength += signCert.getEncoded().length;
				}

				if (decryptCertCheck && null != decryptCert) {
					estimatedLength += decryptCert.getEncoded().length;
				}

				if ( null != ocspCerts ) {
					for (int i=0; i<ocspCerts.length; i++) {
						estimatedLength += ocspCerts[i].getEncoded().length;
					}
				}
				
				if ( null != attrCerts) {
					for (int i=0; i<attrCerts.length; i++) {
						AttributeCertificate attrCert = attrCerts[i];
						if ( null != attrCert ) {
							estimatedLength += attrCert.getEncoded().length;
						}
					}
				}
			} catch (Exception e) {
				Log.exception(e);
                throw new CardErrorException(false, "Cannot get length of included certs for PDF sig: " + e);
			}

			try {
				// A fresh writer is created for signing in place of the one used for validation.
				// The notifier's metadata is set first, then the request's annotation.
				pdfSign = new PdfSignatureWriter(tbsData);
				
				if(null != mailNotifier) {
					pdfSign.setMetadata(mailNotifier.getMetadata());
				}

				pdfSign.setMetadata(req.getAnnotation());
				// The writer reserves estimatedLength bytes for the signature, and its result
				// replaces tbsData as the data signed below.
				tbsData = pdfSign.sign(estimatedLength,
						signCert.getSubject().getNameString(),
						signingTime);
			} catch (Exception e) {
				Log.exception(e);
                throw new CardErrorException(false, 
                		"The data to be signed are no PDF document or it is not understood: " + e.getMessage());
			}
		}

		// The signing certificate goes into the request's extra field. Level 1 signs the digest
		// OID decoded from the DigestInfo in tbsData, with tbsData as the second argument; that
		// OID stays null when decoding fails.
		if (rawSignature) {

			req.setExtra(signCert.getEncoded());
            byte[] oid = null;
            try {
                oid = CryptoUtil.decodeDigest(tbsData, (DigestInfoParameters) null).getOid();
            } catch (Exception e) {
                Log.debug("No OID found in signRaw hash: " + e.getMessage());
                Log.exception(e);
            }
            boolean includeTbsData = (level == 2);
			// Level 2 passes tbsData itself with the authentication flag set, so computeSignature
			// routes it to signAuth.
			req.setEncryptedKey(computeSignature(includeTbsData ? tbsData : oid, tbsData,
                    req.isHashOnly(), includeTbsData,
                    pinDialogF, pin, signIt));
			return;
		}

		byte[] p7sBytes;
		try {
			
			// decide, whether to include the document like in an existing SignedData container
			if (null != sigContainer) {
				// When the existing container's isValid is true, the document is embedded there,
				// so the new signature embeds it too. Otherwise embedding is switched off to
				// match.
				if( sigContainer.isValid()) {
					if(!req.isChecked()) {
						Log.info("Will include document (like in existing SignedData)");
						req.setChecked(true);
					}
				} else {
					if (req.isChecked()) {
						Log.info("Will NOT include document (like in existing SignedData)");
						req.setChecked(false);
					} 
				}
			} 
             
		 	// Embedded: either the data or an existing container must exist. Detached without a
		 	// precomputed hash: the hash is computed from tbsData or from the rewound file stream,
		 	// or looked up in the request fields when neither exists.
		 	if (req.isChecked()) {
			 	if ( null == tbsData && null == sigContainer ) {
				 throw new CardErrorException(false, "sign: data null");
			 	}
		 	} else if (null == hash) {
				if ( (null == tbsData) &&  (null == documentStream) ) {

                    // This lookup reaches the same fields as the earlier one, so it finds a hash
                    // only in the same cases. When none is found, the request aborts with status
                    // 320.
                    if (digestEngine instanceof Sha1Digest) {
                    	hash = req.getSignatureValue();
                    } else if (digestEngine instanceof DigestMd5) {
                    	hash = req.getArchiveHash();
                    } else if (digestEngine instanceof DigestSha224) {
                    	hash = req.getSignature();
                    } else if (digestEngine instanceof DigestSha384) {
                    	hash = req.getCertificate();
                    } else if (digestEngine instanceof DigestSha512) {
                    	hash = req.getTimestamp();
                    } else if (digestEngine instanceof DigestRipemd160) {
                    	hash = req.getDocumentHash();
                    }
                    if (null == hash) {
                        throw new CardErrorException(320, false,
                            "no signed content in old sig and no tbsData or hash");
                    }
                } else {
                    digestEngine.reset();
					
					if ( null != tbsData ) {
						digestEngine.update(tbsData);
					} else {
						if (documentStream instanceof FileInputStream) {
							FileChannel ch = ((FileInputStream) documentStream).getChannel();
							if (ch != null) {
								ch.position(0L);
							}
						} else {
							throw new CardErrorException(false, "document stream for SignaturRecord must be a FileInputStream");
						}
						
						digestEngine.update(documentStream);
					}
					
					hash = digestEngine.digest();
				}
			}
            
            LiabilityChecker p7sGen;
            // A new container embeds tbsData only when checked. Otherwise the existing container
            // receives another signer.
            if (null == sigContainer) {
                if (req.isChecked()) {
                    p7sGen = new LiabilityChecker(tbsData, null);
                } else {
                    p7sGen = new LiabilityChecker(null, null);
                }
            } else {
                // An embedded existing document must match tbsData byte for byte. Without tbsData,
                // the container's content becomes the request hash.
                if (sigContainer.isValid()) {
                    // existing document included in the SignedData
                    if (null != tbsData) {
                        if (!ByteUtil.areEqual(sigContainer.toBytes(), tbsData)) {
                            throw new CardErrorException(false, "Existing SignedData contains different data.");
                        }
                    } else {
                        req.setHash(sigContainer.toBytes());
                    }
                } else {
                    // For a detached container, the first signer's message digest must equal the
                    // new hash. If it differs, the document is digested again with that signer's
                    // own algorithm before the request is refused, so an older signature made with
                    // another hash algorithm still matches.
                    byte[] oldTotalSigHash = sigContainer.getMessageDigest(0);
                    if (!ByteUtil.areEqual(oldTotalSigHash, hash)) {
                        SignerInfo signerInfo = sigContainer.getSignerInfo(0);
                        
                        DigestEngine digestEngine2 = (null == signerInfo) ? 
                                null : signerInfo.getDigestEngine();
                        
                        byte[] oldTotalSigHash2 = null == digestEngine2 ? 
                                    null : SignedData.processDigest(digestEngine2, tbsData,
                                            new DocumentStream(documentStream));
                            
                        if ( (null == oldTotalSigHash2) || !ByteUtil.areEqual(oldTotalSigHash, oldTotalSigHash2) ) {
                            throw new CardErrorException(false, "Existing SignedData contains different digest.");
                        }
                    }
                }
                p7sGen = sigContainer;
            }


            Certificate decryptCert = null;
            // This local decryption certificate hides the field. A failure to get it is only
            // logged, and the signature is made without it.
            if (decryptCertCheck) {
            	try {
            		decryptCert = getDecryptCert();
                } catch (Exception e) {
                    Log.debug("Cannot get decrypt cert: " + e);
                }
            }

            SignerInfo signerInfo = p7sGen.createSignerInfo(hash, digestEngine,
										req.isHashOnly(), signCert, 
			                            req.isVisible(), signingTime, attrCerts,
			                            reason, decryptCertCheck, decryptCert,
								        req.getContentType(), req.getTitle());
            
            // The signer info's signed attributes are what the card signs; their encoded digest is
            // passed as the second input.
            byte[] signedAttributes = signerInfo.getRawSignature();

            // OCSP certificates are added only when the request includes certificates (isVisible),
            // the same condition used for the PDF size estimate.
            if (req.isVisible()) {
            	if ( null != ocspCerts) {
               	    for (int i=0; i<ocspCerts.length; i++) {
            	        p7sGen.addCertificate(ocspCerts[i]);
            	    }
				}
            }

			// signIt is passed as autologin, so only the first request of a locked batch goes
			// through PIN entry.
			byte[] encryptedKey = computeSignature(
					signedAttributes,
					CryptoUtil.encodeDigest(signedAttributes,digestEngine), 
					req.isHashOnly(), 
					false, pinDialogF, pin, signIt);

			p7sGen.attachSignature(signerInfo, encryptedKey);
		
			// The encoded container is parsed again, and the new signer is the one whose stored
			// encrypted digest equals the card's signature encoded for that signer.
			p7sBytes = p7sGen.getEncoded();
			LiabilityChecker verify = new LiabilityChecker(p7sBytes);
            // When certificates are not embedded, the signing certificate is supplied to the
            // verifying container separately.
            if (!req.isVisible()) {
                verify.addEntry(getSignCert());
            }
			int signerIndex = -1;
		    for (int i=0; i<verify.getCount(); i++) {
				SignerInfo tmpSigner = verify.getSignerInfo(i);
				if (ByteUtil.areEqual(tmpSigner.getEncryptedDigest().getOctets(),
							LiabilityChecker.encodeSignatureValue(
							tmpSigner,
							encryptedKey))) {
					signerIndex=i; break;
				}
			}

            if (0 <=  signerIndex) {
                Vector records;
                boolean verified;

            	// With the document at hand, a full verification runs with the signing certificate
            	// as root and the newest OCSP response, if there is one. Without the document,
            	// only the signer is checked, against the embedded content or against the hash.
            	if (null != tbsData) {
                    OcspResponseData feedback = null;
                    byte[] derResponse = getOcspResponse();
                    if (null != derResponse) {
	                    feedback = new OcspResponseData();
	                    
	                    try {
	                        feedback.setResponse(getSignCert().getEncoded(), derResponse);
	                    } catch (Exception e) {
	                        Log.warn("Cannot use the newest OCSP response of the signers cert.");
	                        Log.exception(e);
	                    }
                    }

					byte[][] wantedSigners = null;

					VerificationResult result = 
						verifySignature(
								verify.getEncoded(), 
								verify, 
								req.getLocation(), 
								tbsData, 
								null,
								null,
								null,
								wantedSigners,
								0,
								feedback,
								true, // fill records
								false,
								signerIndex,
                                req.getFileName(),
                                new Certificate[] { getSignCert() },
                                lenient,
								req.getTimeoutMillis(),
                                checkTimestamp, checkSignature,
                                signingAllowed);
                    
					int verStatus = result.getStatus();
					records = result.getReports();
                    // Status 1 counts as verified; when lenient is false, status 3 counts as well.
                    verified = verStatus == 1;
					if (!lenient) {
					  verified |= verStatus == 3;
					}
            		if (!verified) {
                    	Log.error("Verification of signature of SignUnit " + getUnitNumber() + " failed.");
                    	Vector errors = result.getErrors();
            			for (int i=0; i<errors.size(); i++) {
                            Log.error((String) errors.get(i));
                        }
                    }
            	} else {
					records = new Vector();

					try {
                        verified = req.isChecked() ?
						                   verify.verifyAt(signerIndex, (Date) null, signingAllowed, false, records) :
						                   verify.verifySigner(signerIndex, hash, (Date) null, signingAllowed, records);
					} catch (ValidationException e) {
						throw new CardErrorException(false, "Signature uses an expired hash algorithm: " + e.getMessage());
					}

				}
            	// The records are stored on the request even when verification fails, before the
            	// exception is thrown.
            	req.setEntries(records);
                if (!verified){
                	throw new CardErrorException(false, "Signature verification failed");
                }
            } else {
                throw new CardErrorException(false, "SignerInfo disappeared");
            }
		} catch (IOException e) {
			// Input and parse errors are rethrown with the unit number and software key or card
			// wording; other CardErrorExceptions pass through unchanged.
			Log.exception(e);
			String type1 = softwareCard ?  "key from soft cert sign unit " : "smart card in card reader ";
			throw new CardErrorException(false, "Cannot sign with " + type1 + unitNumber + ", because of an IO error: " + e.getMessage());
		} catch (ParseException e) {
			Log.exception(e);
			String type2 = softwareCard ?  "key from soft cert sign unit " : "smart card in card reader ";
			throw new CardErrorException(false, "Cannot sign with " + type2 + unitNumber + ", because of a parsing error: " + e.getMessage());
		}

		// PDF output is the document with the CMS inserted into the reserved space. Otherwise the
		// CMS bytes themselves are the result.
		if (req.isEnabled()) {
            try {
                pdfSign.insertSignature(p7sBytes);
            } catch (SecPkiException e) {
                Log.exception(e);
                throw new CardErrorException(false, 
                		"Could not put the signature into the signRequest: " + e);
            }
			req.setEncryptedKey(pdfSign.getPdfBytes());
		} else {
			req.setEncryptedKey(p7sBytes);
		}
    }
    
    /*
     *  Method calculates and returns XML digital signature for given XML document
     *  and verifies the result.
     */
    private final byte[] computeXmlSignature(byte[] xmlDocument, DigestEngine digestEngine,
            boolean isDSig, Certificate signCert, Date signingTime,
            String eleName, String parentXPath, String owner, 
            XPathTransformFilter[] filters,
            AttributeCertificate[] attributeCerts,
            PinDialogFactory pinDialog, String pin, boolean autologin,
            Vector verificationVector, boolean signingAllowed) throws CardErrorException {
    	// RIPEMD-160 is refused for XML signatures before any parsing.
    	if (digestEngine instanceof DigestRipemd160) {
            throw new CardErrorException(false, "XML-DSig with RIPEMD-160 no longer supported.");
    	}
        
        boolean parentSelected = false;
        Element document;
        try {
            document = XmlParser.parse(xmlDocument);
        } catch(Exception e) {
            Log.exception(e);
            throw new CardErrorException(false, "Could not parse XML document to be signed: " + e.getMessage());
        }
        
        Element parentElement;
        // Without an XPath the signature goes under the document element. An XPath that selects
        // nothing is an error.
        if (null == parentXPath) {
        	parentElement = document;
        } else {
            try {
               parentElement = XPathEvaluator.selectElement(document, parentXPath);
               parentSelected = true;
            } catch (Exception e) {
                Log.exception(e);
                throw new CardErrorException(false, "The XPath of the parent of the sig node \"" + parentXPath + "\" could not be evaluated: " + e.getMessage());
            }
        	if (null == parentElement) {
                throw new CardErrorException(false, "The XPath of the parent of the sig node \"" + parentXPath + "\" did not select any element node.");
        	}
        }
        
    	if (null == eleName) {
    		eleName = "dsig";
    	}
        
        byte[] signedXml;
        try {
        	// The algorithm variant follows the key: ecdsa when the certificate has an EC key, rsa
        	// otherwise or without a certificate.
        	String variant = (null == signCert) 
        		|| (null == signCert.getEcKey()) ? "rsa" : "ecdsa";
            XmlSignature container = new XmlSignature(eleName, owner,
                    digestEngine, variant, signingTime);
            parentElement.addChild(container.getSignatureElement());

            // One reference with an empty URI covers the whole document, through the given
            // transform filters.
            container.addReference("", digestEngine, true, filters);
            
            Certificate issuerCert = null;
            Long date = null;
            // The issuer certificate comes from the validator: a single candidate found by name is
            // used as it is, while several are tested with isIssuedBy and the first match wins. An
            // IOException leaves it null.
            ChainValidator chainValidator = findEntry(date);
    	    if (chainValidator != null) {
        	    try {
        	      Certificate[] parents = chainValidator.findCertificates(signCert.getIssuer(), null);
        	      if ((null != parents) && (parents.length > 0)) {
            	    if (parents.length == 1) {
        	          issuerCert = parents[0];
                    } else {
        	          for (int i=0; i<parents.length; i++) {
            		    Certificate cert = parents[i];
            		    if (chainValidator.isIssuedBy(signCert, cert)) {
            			  issuerCert = cert;
            			  break;
            		    }
            	      }
            	    }
        	      }
        	    } catch (IOException e1) {
            	    Log.debug("Unable to access issuer certificate by chainvalidator: " + e1.getMessage());
        	    }
        	}
                container.addSigningCertificate(signCert, issuerCert);

        	// Entries for null attribute certificates stay null in certs. getAttributeCerts always
        	// supplies an array here.
        	byte[][] certs = new byte[attributeCerts.length][];
        	for (int i=0; i<attributeCerts.length; i++) {
        		if (null != attributeCerts[i]) {
        			certs[i] = attributeCerts[i].getEncoded();
        		}
        	}
        	container.addCertifiedRoles(certs);
        		
                // The canonical SignedInfo is what the card signs, with its encoded digest as the
                // second argument.
                byte[] signedData = container.getCanonicalSignedInfo(true);
		        byte[] oid = null;
        		try {
					oid = CryptoUtil.encodeDigest(signedData, digestEngine);
				} catch (Exception e) {
					throw new CardErrorException(false, "Could not add OID to XML hash: " + e);
				}
                byte[] signatureBytes = computeSignature(signedData, oid,
                    isDSig, false,
                	pinDialog, pin, autologin);
                container.sign(signatureBytes, signCert, issuerCert, null);
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        	// The output is UTF-8 with an explicit declaration followed by CRLF.
        	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(bos, "UTF-8"));
        	bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
            document.writeTo(bw);
            bw.close();
            signedXml = bos.toByteArray();
        	// Detaching releases the working trees; the document is detached as well when a parent
        	// was selected by XPath.
        	parentElement.detach();
        	if (parentSelected) {
        		document.detach();
        	}
        } catch (ParseException e) {
			Log.exception(e);
            throw new CardErrorException(false, "Could not sign XML document: " + e.getMessage());
		} catch (IOException e) {
			Log.exception(e);
            throw new CardErrorException(false, "Could not sign XML document: " + e.getMessage());
		}
        	
        // verify
    	boolean verified;
        try {
            // Verification parses the output again and locates the signature under
            // parentXPath/eleName:Signature: a parent of /doc/body with the default name gives
            // /doc/body/dsig:Signature.
            Element signedDocument = XmlParser.parse(signedXml, null, false);
            BinarySignatureContainer bs;
            if (null == parentXPath) {
            	bs = new BinarySignatureContainer(signedDocument);
            } else {
        		bs = new BinarySignatureContainer(signedDocument, parentXPath + "/" + eleName + ":Signature");
            }
            verified = bs.getSignedData().verify(0, null, (Date) null, signingAllowed, verificationVector);
            signedDocument.detach();
            bs.release();
        } catch(Exception e) {
            Log.exception(e);
            throw new CardErrorException(false, "Signed XML document could not be parsed: " + e.getMessage());
        }
    	if (!verified) {
            throw new CardErrorException(false, "Signed XML document could not be verified.");
    	}
        	
        return signedXml;
    }
    
    
    /**
     *  Returns true, if secure PIN entry is available for the card.
     */
    public boolean isAuthPinCleared() throws SecPkiException {
        if (null == card) {
            throwNotAvailable(VerificationMessages.getMessage(13000040));
        }

        // The same isAuthenticated call that computeSignature and signRequestsInternal combine
        // with secureEntry.
        return card.isAuthenticated();
    }


    /**
     * Verifies the signature PIN, if needed, and resets the signature count.
     */
    protected void enableClearance() throws SecPkiException, CardStatusException {
        
        if (null == card) {
            throwNotAvailable(VerificationMessages.getMessage(13000012));
        }
        
        // Only CardVariant cards that are not software keys verify the signature PIN here.
        // Software keys are marked verified without it, and other cards get FALSE, which still
        // counts as verified for readiness.
        if (card instanceof CardVariant) {
            if (!(card instanceof SoftCertCard)) {
                Log.info(VerificationMessages.getMessage(13000085, Integer.toString(getUnitNumber())));
                ((CardVariant) card).verifySignPinWithCallback(null);
                Log.info(VerificationMessages.getMessage(13000083) + getUnitNumber());
            }
            pinVerified = Boolean.TRUE;
        } else {
            pinVerified = Boolean.FALSE;
        }
        // Clearance must be granted again through setClearedToSign, and the count restarts at the
        // limit.
        clearedToSign = false;
        signaturesLeft = signatureCountLimit;
    }
    

    /**
     * Locks card and restarts the clearance thread.
     */
    protected void lockCard() throws SecPkiException, CardStatusException {
        // Readiness is revoked first. CardVariant cards then have their application reselected
        // and, when threaded without a running clearance, get a new clearance thread with the same
        // parameters as in readCertificates.
        pinVerified = null;
        clearedToSign = false;
        if ((null != card) && (card instanceof CardVariant)) {
            ((CardVariant) card).reselectApplication();
            if (threaded && (null == clearanceThread)) {
                boolean useSignatureCountLimit = (card instanceof CardVariant) && !(card instanceof SoftCertCard);

                int minutes = (useSignatureCountLimit) ? clearanceMinutes : Integer.MAX_VALUE;
                int signatureCount = (useSignatureCountLimit) ? signatureCountLimit : 0;

                try {
                    int clearanceTime = clampClearance(minutes);
                    
                    clearanceThread = new ClearanceThread(this, clearanceTime, useSignatureCountLimit, signatureCount, 
                        limitClearance && signerCertLimited,
                        expiryDate, clearanceOnce, (CardStringAccess) card.getCardInfo(),
                        getOcspSettings()); 
                    clearanceThread.start();
                } catch (Exception e) {
                    Log.exception(e);
                    Log.error("Cannot get signature clearance for card reader " + getUnitNumber() + ": " + e);
                    clearanceThread = null;
                }
            }
        }
    }

    public void setClearedToSign() {
    	// Clearance is granted only after enableClearance has set pinVerified; otherwise the call
    	// only logs.
    	if (pinVerified != null) {
    		clearedToSign = true;

    		Log.info("Setting the sign unit cleared to sign.");
    	} else {
    		Log.info("Cannot set the sign unit cleared to sign, since the PIN has not been verified yet.");
    	}
    }
    
    /**
     * Verifies the PIN of a card with separate decryption or
     * authentication keys using the given PIN dialog.
     */
    protected void acceptPin(CardSecurityLevel pinDialog) throws SecPkiException, CardStatusException {
        
        if (null == card) {
            throwNotAvailable(VerificationMessages.getMessage(13000038));
        }
        
        // SignatureCard takes precedence when a card implements both. Other card types are left
        // alone without an error.
        if ( (card instanceof SignatureCard) || (card instanceof SignerSession)) {
        	if (card instanceof SignatureCard) {
        	    ((SignatureCard) card).checkInput(pinDialog);
            } else {
        	    ((SignerSession) card).accept(pinDialog);
            }
        }
    }
    
    /**
     *  Returns true, if the card has separate decryption or authentication keys.
     */
    protected boolean supportsSecurePin() {
    	// The same two types that acceptPin and the decryption and authentication PIN paths treat
    	// specially.
    	return (card instanceof SignatureCard) || (card instanceof SignerSession);
    }

    /**
     * Verifies the authentication or the decryption PIN, when it is not
     * verified yet or when forced.
     */
    public void verifyAuthOrDecryptPin(PinDialogFactory pinDialog, boolean authentication, String pin, boolean force) throws CardErrorException {
        
        if (null == card) {
            throwNotAvailable(VerificationMessages.getMessage(13000038));
        }
        if (null == pinDialog) {
            throw new CardErrorException(false, "verifyAuthOrDecryptPIN() can only be called on a client with GUI");
        }
        
        // The card is cast to SignerSession for both kinds of PIN; the decryption branch also
        // views it as a SignatureCard.
        SignerSession crd = (SignerSession) card;
        // secureEntry3 keeps the field's value before the local secureEntry below hides it.
        boolean secureEntry3 = secureEntry;
        boolean sufficientState;
        boolean secureEntry;
        String label;

        // Authentication uses isReady3, isAuthenticated and getStatus2 as the label; decryption
        // uses isReady, isAvailable and getLabel. A failed availability query turns secure entry
        // off.
        if (authentication) {
        	sufficientState = crd.isReady3();
            try {
                secureEntry = secureEntry3 & card.isAuthenticated();
            } catch (SecPkiException e) {
                Log.exception(e);
                Log.warn("Could not query the availability of secure authentication PIN entry: " + e.getMessage());
                secureEntry = false;
            }
            label = crd.getStatus2();
        } else {
            SignatureCard sigCard = (SignatureCard) card;
        	sufficientState = sigCard.isReady();
            try {
                secureEntry = secureEntry3 & sigCard.isAvailable();
            } catch (SecPkiException e) {
                Log.exception(e);
                Log.warn("Could not query the availability of secure decrypt PIN entry: " + e.getMessage());
                secureEntry = false;
            }
            label = sigCard.getLabel();
        }
        
        // Nothing happens when the card already reports a sufficient state, unless force is set.
        if (!sufficientState || force) {

            CardSecurityLevel pinDialogInstance = null;
            try {
                // Secure entry without a PIN string runs the card's own input on a helper thread
                // while the dialog shows, in mode 2 for authentication and 3 for decryption.
                // Otherwise the PIN is asked for when missing and sent as ISO-8859-1 bytes.
                if (secureEntry && (null == pin)) {
                    pinDialogInstance = createPinDialog(pinDialog, label, authentication ? 2 : 3, true);
                    CheckInputThread thread = new CheckInputThread(crd, authentication, pinDialogInstance);
                    thread.start();
                    pinDialogInstance.show();
                    thread.getResult();
                } else {
                    if (null == pin) {
                        pin = askPin(pinDialog, label);
                    }
                    byte[] bytes;
                    try {
                        bytes = pin.getBytes("ISO-8859-1");
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException("JVM does not know ISO-8859-1: " + e.getMessage());
                    }

                    if (authentication) {
                        crd.setData(bytes);
                    } else {
                        ((SignatureCard) crd).setupSecurity(bytes);
                    }
                }
            } catch (SecPkiException e) {
                // Each failure shows a dialog and is rethrown as a CardErrorException marked true.
                // Status 603 keeps its status, and its text includes the number from getExtra when
                // there is one.
                switch (e.getStatus()) {
                case 9: {
                    String msg = VerificationMessages.getMessage(93130020);
                    pinDialog.createDialog(msg, msg).setVisible(true);
                    throw new CardErrorException(true, e.getMessage());
                }
                case 603: {
                    Log.exception(e);
                    String title = VerificationMessages.getMessage(12000001);
                    String cardText = cardLabel;
                    Integer extras = e.getExtra();
                    String text;
                    if (null != extras) {
                        text = cardText + VerificationMessages.getMessage(12000002) + extras +
                			VerificationMessages.getMessage(12000003);
                    } else {
                        text = cardText + VerificationMessages.getMessage(12000010);
                    }
                    pinDialog.createDialog(title, text).setVisible(true);
                    throw new CardErrorException(e.getStatus(), true, e.getMessage());
                }
                default: {
                    String title = VerificationMessages.getMessage(12000005);
                    pinDialog.createDialog(title, title + e.getMessage()).setVisible(true);
                    throw new CardErrorException(true, e.getMessage());
                }
                }
            } catch (CardStatusException e) {
                Log.exception(e);
                // Card status words 25601 and 27011 each get their own dialog text; other status
                // words show the exception message.
                switch (e.getStatusWord()) {
                case 25601: 
                    pinDialog.createDialog(VerificationMessages.getMessage(91000067), 
                        VerificationMessages.getMessage(93130020)
                        ).setVisible(true);
                    throw new CardErrorException(true, e.getMessage());
                case 27011:
                    pinDialog.createDialog(VerificationMessages.getMessage(91000067),
                            VerificationMessages.getMessage(12000006)
                            ).setVisible(true);
                        throw new CardErrorException(true, e.getMessage());
                default:
                    pinDialog.createDialog(VerificationMessages.getMessage(91000067),
                        VerificationMessages.getMessage(12000005) +
                        e.getMessage()       ).setVisible(true);
                    throw new CardErrorException(true, e.getMessage());
                }
            } finally {
                // The secure-entry dialog is disposed of in every case, also by the helper thread
                // itself.
                if (null != pinDialogInstance) {
                    pinDialogInstance.dispose();
                }
            }
        }
    }
	
	public String getAuthPinLabel() throws SecPkiException {
		if (null == card) {
		    throwNotAvailable(VerificationMessages.getMessage(13000093));
		}
		
		// Only SignerSession cards have an authentication PIN label; other cards give null.
		return card instanceof SignerSession ? ((SignerSession) card).getStatus2() : null;
	}
	   
    /**
     *  Returns true, if the auth PIN is cleared.
     */
    public boolean isAuthPinCleared2() throws SecPkiException {
        if (null == card) {
            throwNotAvailable(VerificationMessages.getMessage(13000094));
        }

        // isCancelled of a SignerSession card, and false for every other card.
        return (card instanceof SignerSession) ? ((SignerSession) card).isCancelled() : false;
    }

    
    /**
     * Authentication signature.
     **/
    public byte[] signAuth(byte[] toBeSigned, PinDialogFactory pinDialog, boolean autoLogin) throws CardErrorException {
        if (null == card) {
            throwNotAvailable(VerificationMessages.getMessage(13000089));
        }
        try {
        	// Only non-threaded units verify the authentication PIN here, forcing the check when
        	// autoLogin is true; threaded units sign with the card's current state.
        	if (!threaded && (card instanceof SignerSession)) {
				verifyAuthOrDecryptPin(pinDialog, true, null, autoLogin);
			}
            return card.encryptData(toBeSigned);
        } catch (Exception e) {
            boolean authError = false;
            if (e instanceof SecPkiException) {
                // Status 603 is kept; every other failure becomes 614.
                authError = ((SecPkiException) e).getStatus() == 603;
            }
            Log.exception(e, "signAuth");
            throw new CardErrorException(authError ? 603 : 614,
                    true, VerificationMessages.getMessage(13000090, ""+getUnitNumber()) + e);
        }
    }
    
    /**
     * Decrypts the given data with the card.
     * @param tbsData bytes to be decrypted
     * @param pinDialog  the PIN dialog factory
     * @return the decrypted data
     * @exception CardErrorException, if the decryption failed.
     **/
    public byte[] decryptData(byte[] tbsData, PinDialogFactory pinDialog, boolean autoLogin) throws CardErrorException {

        if (null == card) {
            throwNotAvailable(VerificationMessages.getMessage(13000024));
        }

        try {
        	// Non-threaded units verify first: SignatureCard cards verify their decryption PIN,
        	// other SignerSession cards their authentication PIN.
        	if (!threaded && (card instanceof SignerSession)) {
				if (card instanceof SignatureCard) {
					verifyAuthOrDecryptPin(pinDialog, false, null, autoLogin);
				} else {
					verifyAuthOrDecryptPin(pinDialog, true, null, autoLogin);
				}
        	}
            return card.decryptData(tbsData);
        } catch (Exception e) {
            Log.exception(e, "decrypt");
            throw new CardErrorException(614,
                true, VerificationMessages.getMessage(13000036, ""+getUnitNumber()) + e);
        }
    }

    private final String askPin(PinDialogFactory pinDialog, String pairs) throws CardErrorException {
        if (null == pinDialog) {
            throw new CardErrorException(false, "verifyAuthOrDecryptPIN() can only be called on a client with GUI");
        }
    
        if (null == card) {
            throwNotAvailable(VerificationMessages.getMessage(13000012));
        }
        
        // The PIN length bounds come from getKeyLength and getBlockSize2 on a SignatureCard, from
        // getCount and getProgress on a SignerSession, and otherwise from the card's minimum and
        // maximum PIN lengths.
        int minPin = 0;
        int maxPin = 0;
        
        if (card instanceof SignatureCard) {
            SignatureCard sigCard = (SignatureCard) card;
            minPin = sigCard.getKeyLength();
            maxPin = sigCard.getBlockSize2();
        } else if (card instanceof SignerSession) {
            SignerSession signerSession = (SignerSession) card;
            minPin = signerSession.getCount();
            maxPin = signerSession.getProgress();
        } else {
            minPin = card.getMinPinLength();
            maxPin = card.getMaxPinLength();

        }

    	// The dialog is tied to the signing certificate whichever PIN is asked for. A getPin
    	// failure becomes a CardErrorException marked true.
    	CardSecurityLevel dlg = pinDialog.createPinDialog(getSignCert(),
            minPin, maxPin, pairs, false, true);
        dlg.show();
        try {
            return dlg.getPin();
        } catch (SecPkiException e) {
            throw new CardErrorException(true, e.getMessage());
        }
    }
    
    /**
     * Create a pin input dialog.
     */
    private final CardSecurityLevel createPinDialog(PinDialogFactory pinDialog, String pairs, int mode, boolean enableDialog) 
        throws CardErrorException {
        // Without a GUI factory this returns null instead of throwing, and computeSignature then
        // signs without a dialog.
        if (null == pinDialog) {
            Log.warn("No PIN dialog can be displayed. It could only be displayed on a client with GUI");
            return null;
        }
        
        if (null == card) {
            throwNotAvailable(VerificationMessages.getMessage(13000012));
        }
        
        int minPin = 0;
        int maxPin = 0;
    
        // mode: 1 signature, 2 authentication, 3 decryption
        if ((mode == 3) && (card instanceof SignatureCard)) {
            SignatureCard sigCard = (SignatureCard) card;
            minPin = sigCard.getKeyLength();
            maxPin = sigCard.getBlockSize2();
        } else if (((mode == 2) || (mode == 3)) && (card instanceof SignerSession)) {
            SignerSession signerSession = (SignerSession) card;
            minPin = signerSession.getCount();
            maxPin = signerSession.getProgress();
        } else {
            minPin = card.getMinPinLength();
            maxPin = card.getMaxPinLength();
        }

        // The certificate shown follows the mode: authentication, decryption or signing. A missing
        // certificate throws with status 613.
        Certificate boundCert =
                (mode == 2) ? getAuthCert() : (mode ==
                3) ? 
                            getDecryptCert() : 
                            getSignCert();
        CardSecurityLevel dlg = 
        		pinDialog.createPinDialog(boundCert, minPin, maxPin, pairs, true, enableDialog);
        return dlg;
    }


    /**
     *  Closes the current smart card session.
     */
    public void close() throws CardErrorException {
        // Order: the signature thread is asked to stop, the state is cleared, the revocation
        // checker and clearance thread stop, then the card session closes and the reader
        // disconnects. A failure closing the card throws before the disconnect, leaving
        // smartCardSession set.
        if (null != signatureThread) {
            signatureThread.requestStop();
        }
        signatureThread = null;
        pinVerified = null;
        clearedToSign = false;
        signCert = null;
        authCert = null;
        decryptCert = null;
        attributeCerts = null;
        signerCertLimited = false;

        
        if (null != revocationChecker) {
            revocationChecker.stopChecking();
            revocationChecker = null;
        }
        
        if (null != clearanceThread) {
            clearanceThread.cancel();
            clearanceThread = null;
        }
        
        if (null != card) {
            try {
                card.closeSession();
            } catch (SecPkiException e) {
                throw new CardErrorException(e.getStatus(), true,
                        "Close of unit " + getUnitNumber() + " failed: " + e.getMessage());
            }
            card = null;
        }
        
        if (null != smartCardSession) {
            try {
                smartCardSession.disconnect();
            } catch (SecPkiException e) {
                throw new CardErrorException(e.getStatus(), true,
                    "Close of unit " + getUnitNumber() + " failed: " + e.getMessage());
            }
            smartCardSession = null;
        }
    }
    
    
    public void stopSession() {
        if (null != smartCardSession) {
            smartCardSession.stop();
        }
    }
    
    /**
     * @param msg Message which should be shown on the card reader's display
     *                        or in the log file.
     */
    public synchronized void writeMessage(String msg)  throws CardErrorException {
        // Threaded units that have reader info write to the reader's display; all others log the
        // text. The method synchronizes on this unit, the same monitor that sign() and the
        // signature thread wait on.
        boolean writableInfo = 
        	threaded && (null != card) && (null != card.getCardInfo()); 
        if (writableInfo) {
            try {
                ((CardStringAccess) card.getCardInfo()).writeString(msg);
            } catch (Exception e) {
                Log.exception(e);
                throw new CardErrorException(true, e.getMessage());
            }
        } else {
            Log.info("Sign unit " + getUnitNumber() + ": " + msg);
        }
    }
    
    /**
     *  Returns the signature unit number.
     */
    public int getUnitNumber() {
        return unitNumber;
    }

    @Override
    public String toString() {
        return "sign unit " + unitNumber;
    }

    protected boolean checkCompatible(Long baseDate, Long certDate, boolean requestTimestamp, Boolean wantedSoftwareKey) {
        // Without a wanted key kind every unit is compatible. The dates and the timestamp flag are
        // not consulted here.
        if (null != wantedSoftwareKey ) {
            boolean softwareKey = wantedSoftwareKey.booleanValue();
            boolean hasSoftwareKey = isSoftwareCard();
            if ( softwareKey ^ !hasSoftwareKey) {
                return false;
            }
        }
        return true;
    }
    

    /**
     * Returns true, when the profile source enables the authentication element.
     */
    public boolean isEnabled() {
        // Without a profile source both checks give false, which skips the second chain validation
        // in checkSignCert.
        return null != profileSource ? profileSource.isEnabled() : false;
    }
    
    /**
     * Returns true, when the profile source enables the decryption element.
     */
    public boolean isValid() {
        return null != profileSource ? profileSource.isValid() : false;
    }

    /** Sets the time for which the certificate chain should be built.
     */
    public void setValidationTime(Date date) {
        this.validationTime = date;
    }

    /**
     * Returns the chain validator for the given validity date.
     * @param dateOfValidity the validity date or null
     * @return the chain validator or null
     */
    public abstract ChainValidator findEntry(Long dateOfValidity);



    /**
     * Daemon worker of a threaded unit. It shares requestQueue with the code that adds queues, and
     * it waits on the unit's monitor while the unit is not ready.
     */
    private class SignatureThread extends Thread {

        private CardInfo cardInfo;
        private boolean stopRequested = false;
        
        public SignatureThread(CardInfo cardInfo) {
            this.setDaemon(true);
            this.cardInfo = cardInfo;
        }

        @Override
        public void run() {
            // Each pass waits on requestQueue while it is empty, woken by a notify or by
            // requestStop. It takes the first queue under the lock and handles it outside the
            // lock, so adding queues is not blocked during signing.
            while (!stopRequested) {
                SearchState req = null;

                synchronized (requestQueue) {
                    if (requestQueue.isEmpty()) {

                        try {
                            requestQueue.wait();
                        } catch (InterruptedException e) {
                            Log.info("Interrupted while waiting for a new SignRequestQueue.");
                            Log.exception(e);
                        }
                    }
                    if (!requestQueue.isEmpty()) {
                        try {
                            req = (SearchState) requestQueue.removeFirst();
                        } catch (NoSuchElementException e) {
                            Log.warn("First sign request queue disappeared from the list: " + e.getMessage());
                        }
                    }
                }

                // A finished queue wakes the threads waiting on it. An unfinished one is cancelled
                // and appended at the end, and its isCancelled value is what handle passes to
                // acquire as wantTimestamp.
                if (null != req) {
                    if (handle(req)) {
                        synchronized (req) {
                            req.notifyAll();
                        }
                    } else {
                        synchronized (requestQueue) {
                            req.cancel();
                            requestQueue.add(req);
                        }
                    }
                }
            }

            Log.debug("Signature thread of SignUnit " + cardInfo.getUnitNumber() + " ends");
        }
        
        /**
         * Signs the requests of the given queue. Returns false, when the
         * queue has to be put back into the request queue.
         */
        private final boolean handle(SearchState theRequests) {
            
            ResourcePool list = theRequests.getPool();
            String lastDuration = "";

            for (;;) {
            	
                // While the unit is not ready, an empty pool ends this queue; otherwise the thread
                // waits up to 1 second on the unit's monitor and checks again. Only a negative
                // getSize ends the queue while requests remain.
                while (!cardInfo.isReadyToSign() ) {
                    if (!list.isEmpty()) {
                        String text = "Signature thread of card reader " + unitNumber;
                        String reason = ", because no card is inserted, the PIN was not entered yet, " +
                            "the mass signature start was not allowed yet or the revocation check did not finish yet.";
                        
                        if (list.getSize() >= 0) {
                            Log.info(text + " is waiting" + reason);
                            try {
                                synchronized (cardInfo) {
                                    cardInfo.wait(1000);
                                }
                            } catch (InterruptedException e) {
                                Log.exception(e);
                            }
                        } else {
                            Log.warn(text + " terminates" + reason);
                            return true;
                        }               
                    } else  {
                        Log.info("Signature thread of " + (softwareCard ?  "soft cert sign unit " : "card reader ") + unitNumber + " ends, " +
                                "because there are no more documents to be signed.");
                        return true;
                    }
        		}
                

                SignatureSettings2 req = null;
                try {
                    boolean wantTimestamp = theRequests.isCancelled();
                    // A null request means this unit cannot take one now, and returning false
                    // sends the queue back to requestQueue. NoSuchElementException means the pool
                    // is used up.
                    req = list.acquire(cardInfo, wantTimestamp);
                    if (null == req) {
                        return false;
                    }
                } catch (NoSuchElementException e) {
                    Log.info("No more sign requests. Signature thread of " + (softwareCard ?  "soft cert sign unit " : "card reader ") + unitNumber + 
                            " terminates this signature request queue.");
                    return true;
                }

                // The count is spent before signing, so the clearance check below already sees the
                // state after this request.
                cardInfo.onSignatureUsed();
                
                // The request was already taken from the list by next(), so it is given back
                // before looping. The loop then waits in isReadyToSign until a new clearance resets
                // the count.
                if (!cardInfo.isClearanceValid()) {
                    list.giveBack(req);
                    continue;
                }
                
                boolean success = false;
                boolean setSignatureValues = false;
                
                try {
                    // Display text: "Sig# " plus the profile, with the previous duration appended
                    // when the text is shorter than 10 characters. Profile 7 after a 1234 ms
                    // signature gives "Sig# 7 1.234s".
                    String info = "Sig# " + req.getProfile();
                    
                    if (info.length() < 10) {
                        info = info + lastDuration;
                    }
                    
                    cardInfo.writeMessage(info);

                    String pin = null;
                    boolean yesPin = false;
                    Certificate[] ocspCerts = null;

                    long start = System.currentTimeMillis();

                    // Signed without a PIN or dialog, relying on the clearance. signIt false makes
                    // computeSignature use computeSignatureChecked on CardVariant cards with
                    // signatures remaining.
                    cardInfo.signRequest(req, null, pin, ocspCerts, yesPin);

                    long end = System.currentTimeMillis();

                    double sigTime = (end - start) / 1000.;                                
                    lastDuration = new DecimalFormat(" #.###s").format(sigTime);
                    
                    success = true;
                    setSignatureValues = true;
                } catch (CardErrorException e) {
                    // Retryable failures (pool still open, exception marked retryable, status not
                    // 602) give the request back to the pool for another unit. The other failures
                    // are recorded on the pool through setListener and counted as done.
                    boolean isRetryable = !list.isClosed() && e.isRetryable() && e.getStatus() != 602;
                    if (isRetryable) {
                        failureCount++;
                        Log.error("Signature in " + (softwareCard ?  "soft cert sign unit " : "card reader ") + cardInfo.getUnitNumber() +
                                " failed for the " + failureCount + ". time. " +
                                "The current signature request is reassigned to another sign unit.");
                        Log.exception(e);
                        list.giveBack(req);
                    } else {
                        list.setListener(new CardErrorException(e.getStatus(), e.isRetryable(), "SignUnit " + getId() + ": " + e.getMessage()));
                        success = true;
                    }
                }
                
                if (setSignatureValues) {
                    failureCount = 0;
                    
                    String logName;
                    
                    long[] ids;
                    
                    try {
                        byte[] signature = req.getSignature();
                        byte[] raw = req.getData();
                        byte[] der = req.getHash();
                        
                        // The archived document hash is SHA-224 over the raw data, or over the
                        // hash when no data was given. With neither, req.getSignature is archived
                        // as it is.
                        if ((null != raw) || (null != der)) {
                            DigestSha224 digest = new DigestSha224();
                            digest.update((raw != null) ? raw : der);
                            signature = digest.digest();
                        }
                        
                        byte[][] ocspResponses = null;
                        byte[] derResponse = getOcspResponse();
                        
                        // Only the SHA-224 hash of the OCSP response is archived.
                        if (null != derResponse) {
                            ocspResponses = new byte[1][];
                            DigestSha224 digest = new DigestSha224();
                            digest.update(derResponse);
                            ocspResponses[0] = digest.digest();
                        }
                        
                        byte[] ocspHeader = null;
                        
                        boolean isCertificateLoaded = req.isReady();
                        
                        ids = archiveHashes(req.getEncryptedKey(),
                            signature, ocspResponses, ocspHeader, isCertificateLoaded);
                    } catch (Exception e) {
                        logName = "Signatur von " + (softwareCard ?  "Softwareschlüssel " : "Kartenleser ") + cardInfo.getUnitNumber() + 
                                " konnte nicht im Hasharchive gespeichert werden: " + e.getMessage();
                        notifyMessage(logName);
                        Log.error(logName);
                        Log.exception(e);
                        
                        if (!list.isClosed()) {
                            Log.error("The current signature request is reassigned to another sign unit.");
                            list.giveBack(req);
                        }
                        return true;
                    }
                    
                    // storeHashes runs only for requests reporting isReady, using the archive ids.
                    // A failure in either storage step sends mail or log, gives the request back
                    // unless the pool is closed, and ends the whole queue.
                    if (req.isReady()) {
                        try {
                            storeHashes(req.getEncryptedKey(),
                                req.getData(), ids, req.getProfile());
                        } catch (Exception e) {
                            logName = "Signatur von " + (softwareCard ?  "Softwareschlüssel " : "Kartenleser ") +
                                cardInfo.getUnitNumber() + " konnte nicht in der Datenbank gespeichert werden: " +
                                e.getMessage();
                            notifyMessage(logName);
                            Log.error(logName);
                            Log.exception(e);
                            
                            if (!list.isClosed()) {
                                Log.error("The current signature request is reassigned to another sign unit.");
                                list.giveBack(req);
                            }
                            return true;
                        }
                    }
                }
    
                // Only requests finished here, including failures that are not retried, are
                // removed from the busy set.
                if (success) {
                    list.removeBusy(req);
                }
			}
        }
        
        public void requestStop() {
            // Both monitors are notified, so the thread leaves whichever wait it is in. The run
            // loop ends after the current pass, because it checks the flag at the top.
            stopRequested = true;
            Log.debug("Terminating the signature thread of SignUnit " + cardInfo.getUnitNumber() + " step 1/2");
            synchronized (requestQueue) {
                requestQueue.notifyAll();
            }
            Log.debug("Terminating the signature thread of SignUnit " + cardInfo.getUnitNumber() + " step 2/2");
            synchronized (cardInfo) {
                cardInfo.notifyAll();
            }
        }
    }
    
    
    /**
     * Runs computeSignatureWith off the caller's thread, so the caller can block in the PIN
     * dialog. The dialog is disposed of once the card returns, and getResult rethrows a card
     * status error before a general one.
     */
    class ComputeSignatureThread extends Thread {
        
        private AbstractCard card;
        private byte[] data;
        private byte[] hash;
        private boolean flag;
        private CardSecurityLevel pinDialog;
        private byte[] result = null;
        private CardStatusException statusError;
        private SecPkiException error;
        
        
        public ComputeSignatureThread(AbstractCard card, byte[] data, 
        	byte[] additionalDat, boolean flag, CardSecurityLevel pinDialog) {
            this.setDaemon(true);
            this.card = card;
            this.data = data;
            this.hash = additionalDat;
            this.flag = flag;
            this.pinDialog = pinDialog;
        }

        @Override
        public void run() {
        	try {
        		result = card.computeSignatureWith(data, hash, flag, pinDialog);
        	} catch (CardStatusException e) {
        		statusError = e;
        	} catch (SecPkiException e) {
        		error = e;
        	} finally {
        		pinDialog.dispose();
        	}
        }
        
        public byte[] getResult() throws CardStatusException, SecPkiException {
        	if (null != statusError) throw statusError;
        	if (null != error) throw error;
        	
        	return result;
        }
    }
    
    
    /**
     * Same pattern for PIN input: with flag true the session's accept runs (authentication); with
     * false, checkInput runs on the card viewed as a SignatureCard (decryption).
     */
    class CheckInputThread extends Thread {

    	SignerSession card;
        boolean flag;
        CardSecurityLevel pinDialog;
        boolean result = false;
        CardStatusException statusError;
        SecPkiException error;
        
        
        public CheckInputThread(SignerSession card, boolean flag, CardSecurityLevel pinDialog) {
        	this.setDaemon(true);
            this.card = card;
            this.flag = flag;
            this.pinDialog = pinDialog;
        }

        @Override
        public void run() {
        	try {
            	if (flag) {
            		result = card.accept(pinDialog);
            	} else {
                    result = ((SignatureCard) card).checkInput(pinDialog);
            	}
        	} catch (CardStatusException e) {
        		statusError = e;
        	} catch (SecPkiException e) {
        		error = e;
        	} finally {
        		pinDialog.dispose();
        	}
        }
        
        public boolean getResult() throws CardStatusException, SecPkiException {
        	if (null != statusError) throw statusError;
        	if (null != error) throw error;
        	
        	return result;
        }
    }
}
