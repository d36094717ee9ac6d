package welroren.secsignersigg;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Container for one or more signature records, signature creation callback and digital signatures.
 */
class SignatureBatch extends SignerWindowHandler implements SignerDocument, UnitFactory {

    /**
     * Service handler callback.
     */
    private ServiceRecord callbackHandler = null;

    /**
     * Callback interface.
     */
    private SigningParams callbackInterface;

    /**
     * Signer configuration.
     */
    private SignerSettings config;

    /**
     * Autoclose configuration.
     */
    private boolean autoClose = false;

    /**
     * Current encryption keys.
     */
    private byte[][] encryptionKeys = null;

    /**
     * Batch mode activation setting.
     */
    private boolean batchMode;

    /**
     * Format flags.
     */
    private int formatFlags = 0;

    /**
     * Index of the current signature record.
     */
    private int currentIndex = 0;

    /**
     * Signature information.
     */
    private AbstractCertificate signatureInfo = null;

    /**
     * Native signature format preference.
     */
    private boolean nativeFormat = false;

    /**
     * All signature records to create.
     */
    private SignatureRecord[] signatureRecords;

    /**
     * All signatures parsed from existing signatures.
     */
    private SignatureContainer[] parsedSignatures;

    /**
     * Flags marking the records whose existing signature has already been parsed.
     */
    private boolean[] parsedFlags;

    /**
     * Value stored when the time stamp options are loaded.
     */
    private String documentPath = null;

    /**
     * Time stamp options to show in a menu.
     */
    private Vector timeStampOptions = null;

    /**
     * Currently chosen time stamp option.
     */
    private TimestampOption selectedTimeStampOption = null;

    private boolean tlsAuthenticated = false;

    /**
     * Data passed at initialization.
     */
    private byte[] originalData;

    /**
     * Further data passed at initialization.
     */
    private byte[] processedData;

    /**
     * Time stamping flag.
     */
    private boolean timeStamping = false;

    /**
     * Creation date.
     */
    private Date signDate;

    /**
     * Flag taken from the configuration at initialization.
     */
    private boolean encrypted = false;

    /**
     * If true interaction is allowed.
     */
    private boolean interactive = true;

    /**
     * Constructor.
     *
     * @param parent parent window
     */
    public SignatureBatch(Window parent) {
        super(parent);
    }

    /**
     * Initializes the signature information.
     *
     * @param applet  applet instance
     * @param handler the callback interface to be called for multisignature application
     * @param records all signature records to process
     * @param keys    encryption keys
     * @param indata  original data
     * @param outdata processed data
     * @param custom  additional keys to import
     * @throws SecPkiException if the initialization fails
     */
    public void initialize(SecSignerApplet applet, SigningParams handler, SignatureRecord[] records, byte[][] keys, byte[] indata, byte[] outdata, byte[][] custom) throws SecPkiException {
        super.attach(applet);
        config = getSigner().getConfig();
        signDate = new Date();

        if (null == handler) {
            throw new NullPointerException("SecSignerCallbackInterfaceMultiSign not defined");
        }
        if (null == records || records.length <= 0) {
            throw new NullPointerException("DataToSign not defined");
        }

        // assign instance variables
        callbackInterface = handler;
        signatureRecords = records;
        encryptionKeys = keys;
        originalData = indata;
        processedData = outdata;
        nativeFormat = config.isNativeFormatEnabled();

        // import custom keys into the signer
        for (int i = 0; null != custom && i < custom.length; i++) {
            getSigner().importKey(custom[i]);
        }

        // flag from the configuration
        setActive(config.isVisibleOnStart());

        // batch mode flag
        batchMode = config.isBatchMode();
    }

    /**
     * Retrieves the format identifier.
     *
     * @return the desired signature format
     */
    public Integer getOrder() {
        // The record's own document type wins; only when it is null is the type detected from
        // document, charset and file extension.
        Integer format = null == signatureRecords ? null : signatureRecords[getMode()].getDocumentType();
        if (null == format) {
            String filename = getTitle();
            format = UrlContentLoader.detectDataType(getCertificateBytes(), getOutputFile(), filename);
        }
        return format;
    }

    /**
     * Time stamp of the current record.
     *
     * @return the time stamp bytes or null
     */
    public byte[] getDocumentBytes() {
        return signatureRecords[getMode()].getTimestamp();
    }

    /**
     * Adds the verification reports to the signature record.
     * <p/>
     * Never throws an exception.
     *
     * @param reports the reports to attach
     * @param mode    item index
     */
    private final void attachVerificationReports(Vector reports, int mode) {

        // retrieve parameters
        int index = getMode();

        // read existing signatures
        SignatureRecord signatureRecord;
        // Returns quietly when records were released by unlock or the current record is null.
        if (null == signatureRecords || null == (signatureRecord = signatureRecords[index])) {
            return;
        }
        SignatureContainer container;
        try {
            container = getSignatureRequest();
            if (null == container) {
                return; // bail out
            }
            // The signer count comes from the parsed existing signature, and the reports are
            // stored under the given index in both binary and XML encodings.
            signatureRecord.setNumberOfSigners(container.getCount());
            signatureRecord.setVerificationReports(mode, VerificationReportCodec.encodeReports(reports), VerificationReportCodec.encodeReportsXml(reports));
        }
        catch (ParseException ex) {
            Log.info("Could not generate the verification report, because the signature object could not be parsed: " + ex);
            return;
        }
    }

    /**
     * Retrieves the stored OCSP response.
     *
     * @param nonces identifier of the certificate
     * @return the stored response
     */
    public byte[] signBytes(byte[] nonces) {
        return signatureRecords[getMode()].getOcspResponse(nonces);
    }

    /**
     * Saves the response for the certificate.
     *
     * @param cert          certificate to assign the response to
     * @param resultBytes   certificate status to store
     */
    public void storeResult(AbstractCertificate cert, byte[] resultBytes) {
        if (null == cert || null == resultBytes) {
            return;
        }
        // The response is stored under the certificate's encoding, which is the key signBytes looks
        // it up by.
        signatureRecords[getMode()].setOCSPResponse(cert.getEncoded(), resultBytes);
    }

    /**
     * Retrieves a list of available certificates.
     *
     * @return always null
     */
    public Certificate[] getCertificates() {
        return null;
    }

    /**
     * Configure autoclose behavior.
     *
     * @param newAutoClose if true the window will close after signalling OK
     */
    public void setAutoClose(boolean newAutoClose) {
        autoClose = newAutoClose;
    }

    /**
     * Indicates autoclose behavior.
     *
     * @return if true the window will close after signalling OK
     */
    public boolean isAutoClose() {
        return autoClose;
    }

    /**
     * Indicates native format option.
     *
     * @return the native format flag from the configuration
     */
    public boolean isNativeFormat() {
        return nativeFormat;
    }

    /**
     * Retrieves all signature records.
     *
     * @return the signature records
     */
    public SignatureRecord[] getRecords() {
        return signatureRecords;
    }

    /**
     * Signature bytes.
     *
     * @return the signature bytes if any or null
     *         Returns the detached signature, if any, or the document for embedded signatures.
     */
    public byte[] getSignatureBytes() {
        // Order: new signature, then old signature, then, for format types 3 and 4 only, the
        // document itself.
        SignatureRecord record = signatureRecords[getMode()];
        byte[] signature = record.getSignature();
        if (null != signature) {
            return signature;
        }
        if (null != (signature = record.getOldSignature())) {
            return signature;
        }
        boolean embedded = record.getSignatureFormatType() == 3 || record.getSignatureFormatType() == 4;
        return embedded ? record.getDocument() : null;
    }

    /**
     * Indicates the desired signature format for the {@link #getSignatureBytes()} result.
     *
     * @return one of the signature format identifiers
     */
    public int getFormatType() {
        return signatureRecords[getMode()].getSignatureFormatType();
    }

    /**
     * Retrieves the encrypted signature.
     *
     * @return the encrypted signature, if any, or null
     */
    public byte[] getDigest() {
        return signatureRecords[getMode()].getSignatureCiphered();
    }

    /**
     * File name of the signature file, if any. 
     *
     * @return the signature file name for archiving, null if not known
     */
    public String getInputFile() {
        return signatureRecords[getMode()].getSignatureFileName();
    }

    /**
     * Signature description title.
     *
     * @return the transaction title
     */
    public String getDescription() {

        // return title, if configured
        String title = null == signatureRecords ? null : signatureRecords[getMode()].getDocumentFileName();
        if (null == title) {

            // otherwise, dissect the source path, if available
            String lastFileName = getSigner().getLastFileName();
            if (null != lastFileName) {

                // check all possible file separators
                int slash = lastFileName.lastIndexOf('/');
                int backslash = lastFileName.lastIndexOf('\\');
                int equals = lastFileName.lastIndexOf('=');
                int ampersand = lastFileName.lastIndexOf('&');

                // found: create substring
                int filePos = Math.max(Math.max(Math.max(slash, backslash), equals), ampersand);
                title = lastFileName.substring(filePos + 1);
            }
        }
        return title;
    }

    /**
     * Provides the evidence records if available.
     *
     * @return the bytes or null if not available
     */
    public byte[][] getChainBytes() {
        return signatureRecords[getMode()].getEvidenceRecords();
    }

    /**
     * Retrieves a suggested name for the output document.
     *
     * @return always null
     */
    public String getDefaultOutputName() {
        return null;
    }

    /**
     * Retrieves the encryption keys, if any.
     *
     * @return the key, if any
     */
    public byte[][] getEncryptionKeys() {
        return encryptionKeys;
    }

    /**
     * Appends an encryption key.
     */
    public void addEncryptionKey(byte[] key) {
        // A null key array counts as empty, so the first call makes an array with one entry.
        int keyCount = null == encryptionKeys ? 0 : encryptionKeys.length;
        byte[][] newKeys = new byte[keyCount + 1][];
        if (keyCount > 0) {
            System.arraycopy(encryptionKeys, 0, newKeys, 0, keyCount);
        }
        newKeys[keyCount] = key;
        encryptionKeys = newKeys;
    }

    /**
     * Removes the encryption key at the given index.
     */
    public void removeEncryptionKey(int index) {
        // The index must be in range and the array non-null; keys before index are copied as is
        // and later keys shift down by one. With 3 keys and index 1, keys 0 and 2 remain.
        int newSize = encryptionKeys.length - 1;
        byte[][] newKeys = new byte[newSize][];
        System.arraycopy(encryptionKeys, 0, newKeys, 0, index);
        if (index < newSize) {
            System.arraycopy(encryptionKeys, index + 1, newKeys, index, newSize - index);
        }
        encryptionKeys = newKeys;
    }

    /**
     * Creates a sign request from a signature record.
     *
     * @param sigRec document and signature parameters
     * @throws SecPkiException if neither document nor document stream is supplied
     */
    private final SignatureSettings2 createSignRequest(SignatureRecord sigRec) throws SecPkiException {

        // document and query parameter
        if (null == sigRec) {
            return null;
        }

        // create the request from the document or the document stream
        SignatureSettings2 signRequest;
        byte[] document = sigRec.getDocument();
        DocumentStream documentStream = sigRec.getDocumentStream();
        if (document != null) {
            signRequest = new SignatureSettings2(document);
        }
        else if (documentStream != null) {
            signRequest = new SignatureSettings2(documentStream);
        }
        else {
            throw new SecPkiException("Cannot create SignRequest: Neither document nor document stream supplied.");
        }

        // set signature information
        signRequest.setEncryptedKey(sigRec.getOldSignature());
        signRequest.setReason(sigRec.getDocumentFileName());
        signRequest.setLocation(sigRec.getSignatureFileName());
        signRequest.setSelectionMode(sigRec.getHashAlgorithm());
        // These setter names do not match the record fields they receive; the copy in
        // copyResultToRecord reads them back through the matching getters.
        signRequest.setHashOnly(sigRec.isPssPadding());

        // flag for signer's certificate inclusion
        Boolean value = sigRec.getIncludeSignersCertificate();
        if (null != value) {
            signRequest.setVisible(value.booleanValue());
        }

        // certificate selection
        signRequest.setExtra(sigRec.getCertificate());

        // flag for document inclusion, if set
        value = sigRec.getIncludeDocument();
        // Null leaves the request default; only an explicit Boolean changes the flag.
        if (null != value) {
            if (value) {
                Log.warn("An embedded PKCS#7 signature is being created. " + "Please use SignatureRecord's parameter 'SignatureFormatType' " + "and assign 'SecSignerConstants.SIGNATURE_FORMAT_PKCS7_EMBEDDED' " + "in the future.");
            }
            signRequest.setChecked(value.booleanValue());
        }

        // embedded format
        if (sigRec.getSignatureFormatType() == 5) {
            signRequest.setChecked(true);
        }

        // signature inclusion flag
        value = sigRec.getIncludeSignatureIntoPDF();
        if (null != value) {
            signRequest.setEnabled(value.booleanValue());
        }

        // format type
        signRequest.setLevel(sigRec.getSignatureFormatType());

        // additional options
        signRequest.setName(sigRec.getSignatureID());
        signRequest.setSubject(sigRec.getXmlDSigNameSpaceName());
        signRequest.setFileName(sigRec.getXmlDSigNodePath());
        signRequest.setTransforms(sigRec.getXmlDSigTransformFilter());
        signRequest.setAnnotation(sigRec.getPDFAnnotation());

        // content descriptions
        SecSignerApplet applet = getSigner();
        // The content type tells automatic signing apart from interactive signing.
        signRequest.setContentType(applet.isAutoSign() ? "SecArchiveClient" : "SecSigner");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // The title is a fixed prefix plus the signature date in yyyy-MM-dd form, for example "3.6
        // 2001-02-03".
        signRequest.setTitle("3.6 " + format.format(applet.getSignatureDate()));
        return signRequest;
    }

    /**
     * Copies the result of an sign operation from the sign request to the signature record.
     *
     * @param sigDoc      signature result
     * @param sigRecord   signature parameters and results
     * @throws SecPkiException if documents are null
     */
    private final void copyResultToRecord(SignatureSettings2 sigDoc, SignatureRecord sigRecord) throws SecPkiException {
        // Both arguments are required; a request may be null when createSignRequest got a null
        // record.
        if (null == sigRecord || null == sigDoc) {
            throw new SecPkiException("sigDoc or signRequest null");
        }

        // document and signature
        sigRecord.setDocument(sigDoc.getData());
        sigRecord.setDocumentStream(sigDoc.getCredentials());
        sigRecord.setSignature(sigDoc.getEncryptedKey());
        sigRecord.setDocumentFileName(sigDoc.getReason());
        sigRecord.setSignatureFileName(sigDoc.getLocation());

        // verification report
        Vector reports = sigDoc.getEntries();
        if (reports != null) {
            sigRecord.addVerificationReports(VerificationReportCodec.encodeReports(reports), VerificationReportCodec.encodeReportsXml(reports));
        }

        // copy signature properties
        sigRecord.setHashAlgorithm(sigDoc.getSelectionMode());
        sigRecord.setIncludeSignersCertificate(new Boolean(sigDoc.isVisible()));
        sigRecord.setCertificate(sigDoc.getExtra());
        sigRecord.setIncludeSignatureIntoPDF(new Boolean(sigDoc.isEnabled()));

        // forced format type, if embedded mode is assigned
        int formatType = sigDoc.getLevel();
        // An embedded flag on the result forces format 5 regardless of the level.
        sigRecord.setSignatureFormatType(sigDoc.isChecked() ? 5 : formatType);

        // copy signature reference
        sigRecord.setSignatureID(sigDoc.getName());
        sigRecord.setXmlDSigNameSpaceName(sigDoc.getSubject());
        sigRecord.setXmlDSigNodePath(sigDoc.getFileName());
        sigRecord.setXmlDSigTransformFilter(sigDoc.getTransforms());
        sigRecord.setPDFAnnotation(sigDoc.getAnnotation());
    }

    /**
     * Signs the document with the device.
     *
     * @param signUnitDocs all sign unit documents to sign before returning
     * @throws SecPkiException if any exception occurs
     */
    public void signDocuments(SignUnit[] signUnitDocs) throws SecPkiException {

        // check parameters
        if (null == signUnitDocs) {
            throw new NullPointerException("signUnitDocuments is null");
        }

        // start sign threads
        LinkedList signThreads = new LinkedList();
        LinkedList signatureRecords = new LinkedList();
        // All units are started before any is awaited, so cards sign in parallel; the records of
        // each unit are gathered while starting.
        for (int i = 0; i < signUnitDocs.length; i++) {
            SignThread signThread = new SignThread(signUnitDocs[i], signUnitDocs, this);
            signThread.start();
            signThreads.add(signThread);

            // record all signatures for verification, if batch mode is enabled
            if (batchMode) {
                signatureRecords.addAll(Arrays.asList(signUnitDocs[i].getSignatureRecords()));
            }
        }

        // wait for all sign units
        for (Iterator threadIterator = signThreads.iterator(); threadIterator.hasNext(); ) {
            SignThread signThread = (SignThread) threadIterator.next();
            signThread.awaitCompletion();
        }

        // verify all records, if activated
        if (batchMode) {
            SecPkiSignatureVerifier signatureVerifier = new SecPkiSignatureVerifier(config, getSigner());
            signatureVerifier.verifySignatures((SignatureRecord[]) signatureRecords.toArray(new SignatureRecord[signatureRecords.size()]));
        }
    }

    /**
     * Creates a sign unit.
     *
     * @param cert             desired certificate for one or more signatures to be created
     * @param availableKeys    available keys
     * @param formatType       the signature format identifier to use
     * @param timeStampProfile time stamp profile
     * @param removeCard       indicates automatic card removal after signing
     * @param isSign           sign flag
     * @return the instance or null if no implementation could be found
     */
    public CardInfo createSignUnit(Certificate cert, int availableKeys, int formatType, String timeStampProfile, boolean removeCard, boolean isSign) {
        return getSigner().getDialogFactory().createSignUnit(getSigner().getSlotInfo(), cert, availableKeys, formatType, timeStampProfile, removeCard, isSign);
    }

    /**
     * Creates a key pair unit.
     *
     * @param desiredPublicKey      the desired public key
     * @param desiredKeyboardLayout the desired layout as ISO code.
     * @return the instance or null if no implementation could be found
     */
    public CardInfo createKeyUnit(String desiredPublicKey, String desiredKeyboardLayout) {
        return getSigner().getDialogFactory().createKeyUnit(getSigner().getSlotInfo(), desiredPublicKey, desiredKeyboardLayout);
    }

    // documentation inherited from superclass
    @Override
    public void start() {

        // load a browser with configured web page
        String help = config.getHelpPage();
        getSigner().showDocument(help, "help");
    }

    /**
     * Indicates that a user is available.
     * The default value is {@code true}.
     *
     * @param flag {@code true} if interaction is allowed
     */
    public void setInteractive(boolean flag) {
        this.interactive = flag;
    }

    /**
     * Indicates whether interaction is allowed.
     *
     * @return {@code true} if a user is available
     */
    public boolean isInteractive() {
        return interactive;
    }

    /**
     * Releases the callback and unlocks the batch.
     */
    private final void finishSigning() {
        // A null callback means the batch was already unlocked, so the release happens at most
        // once.
        if (null != callbackInterface) {
            callbackInterface.onSignCancelled();
            unlock();
        }
    }

    /**
     * Finishes the signature process with status ok.
     * Passes the signature records, encrypted if encryption keys are set, to the callback
     * and unlocks the batch.
     *
     * @throws SecPkiException if encryption keys are provided but encryption after signature is not enabled
     */
    public void signAll() throws SecPkiException {

        // close this window
        closeWindow();

        // set each document
        boolean encrypt = null != encryptionKeys && encryptionKeys.length > 0;
        if (!encrypt) {

            // no encryption: just forward the signature records to the callback
            callbackInterface.onSignFinished(new Vector(Arrays.asList(signatureRecords)));
        }
        // encrypt: set only encrypted signature records
        else {

            // check if enabled
            if (!config.isEncryptAfterSignature()) {
                throw new SecPkiException("Encryption after signature is not enabled");
            }

            // retrieve mode and initialize encryption
            int mode = config.getEncryptionAlgorithm();

            // pass all records through the encryptor
            for (int i = 0; i < signatureRecords.length; i++) {
                SignatureRecord record = signatureRecords[i];

                // encrypt available document and signature data
                byte[] document = record.getDocument();
                if (null != document) {
                    record.setDocumentCiphered(CmsEncryptor.encrypt(document, encryptionKeys, getSigner().getRandom(), mode));
                }
                byte[] sig = record.getSignature();
                if (null != sig) {
                    record.setSignatureCiphered(CmsEncryptor.encrypt(sig, encryptionKeys, getSigner().getRandom(), mode));
                }
            }

            // return encrypted records
            callbackInterface.onSignFinished(new Vector(Arrays.asList(signatureRecords)));
        }

        // signal termination
        unlock();
    }

    /**
     * Closes the session if autoclose is on and releases the records.
     */
    public void unlock() {

        // close the session, if autoclose
        if (isEnabled()) {

            // logout, if activated
            Log.info("Closing SecSigner (autoclose on)");
            getSigner().closeSession();
        }

        // disable
        callbackInterface = null;
        encryptionKeys = null;
        signatureRecords = null;
        closeWindow();
    }

    // documentation inherited from superclass
    @Override
    public void stop() {
        finishSigning();
    }

    /**
     * Retrieves a message of the surface.
     *
     * @param id  text identifier
     * @return the text
     */
    @Override
    public String getMessage(int id) {
        return Messages.getMessage(id);
    }

    /**
     * Verifies the current record.
     *
     * @param includeSessionCache if true the default output name is passed on
     * @param forceReset          passed on to the verification
     * @return the verification result
     */
    public VerificationResult createResult(boolean includeSessionCache, boolean forceReset) {

        // retrieve signature information
        SignatureContainer cert = getSignatureRequest();

        // forward all signature information to the parser
        return createSignResult(getSignatureBytes(), cert, getCertificateBytes(), getTimestampOptions(), getDescription(), getDocumentBytes(), getChainBytes(), signatureRecords[getMode()], forceReset, getSignatureCount(), includeSessionCache ? getDefaultOutputName() : null, getCertificates());
    }

    /**
     * Verifies the given signature data and attaches the verification reports to the current record.
     *
     * @param signedData        signature bytes or document, depending on the format type
     * @param origSignatures    parsed previous signatures, if any
     * @param encryptedData     document bytes
     * @param signRequest       document stream
     * @param signatureFileName document name
     * @param signature         time stamp, if any
     * @param caChain           evidence records, if any
     * @param sigDoc            the signature record
     * @param forceReset        passed on to the verification
     * @param numOfSigs         index for the verification reports
     * @param defaultOutput     output name or XML node path
     * @param certificates      additional certificates
     * @return the verification result
     */
    private final VerificationResult createSignResult(byte[] signedData, SignatureContainer origSignatures, byte[] encryptedData, DocumentStream signRequest, String signatureFileName, byte[] signature, byte[][] caChain, SignatureSettings sigDoc, boolean forceReset, int numOfSigs, String defaultOutput, Certificate[] certificates) {

        // verify
        VerificationResult result = getSigner().createSignatureRequest(signedData, origSignatures, (String) null, encryptedData, signRequest, signatureFileName, signature, caChain, sigDoc, forceReset, numOfSigs, defaultOutput, certificates, signDate);

        // attach verification reports
        Vector reports = result.getReports();
        if (null != reports) {
            attachVerificationReports(reports, numOfSigs);
        }

        // finished
        return result;
    }

    /**
     * Retrieves the document URL of the current record.
     *
     * @return document URL if available
     */
    public String clearWindow() {
        return null == signatureRecords ? null : signatureRecords[getMode()].getDocumentUrl();
    }

    /**
     * Parses the existing signature of the current record.
     *
     * @return the parsed signature or null
     */
    public SignatureContainer getSignatureRequest() {
        byte[] signature = getSignatureBytes();
        if (null == signature) {
            return null;
        }

        try {

            // normalize buffers and flags
            if (null == parsedSignatures || parsedSignatures.length != getOffset()) {
                parsedSignatures = new SignatureContainer[getOffset()];
                parsedFlags = new boolean[getOffset()];
            }

            // mode index
            int mode = getMode();

            // parse only once per record
            if (null == parsedSignatures[mode] && !parsedFlags[mode]) {
                boolean preProc = false;

                // do not reparse again if an exception is thrown
                parsedFlags[mode] = true;
                parsedSignatures[mode] = SignatureContainerFactory.create(signature, signatureRecords[mode].getCharset(), preProc);
            }

            // retrieve cached results
            return parsedSignatures[mode];
        }

        // do not throw: there may be no previous signature
        catch (Exception e) {
            Log.info("There is no previous signature or it is not parsable: " + e.getMessage());
            return null;
        }
    }

    /**
     * Retrieves the document of the current record.
     *
     * @return the document or null
     */
    public byte[] getCertificateBytes() {
        return null == signatureRecords ? null : signatureRecords[getMode()].getDocument();
    }

    /**
     * Retrieves the document stream of the current record.
     *
     * @return the document stream or null
     */
    public DocumentStream getTimestampOptions() {
        return null == signatureRecords ? null : signatureRecords[getMode()].getDocumentStream();
    }

    /**
     * Retrieves the charset of the current record.
     *
     * @return the charset or null
     */
    public String getOutputFile() {
        return null == signatureRecords ? null : signatureRecords[getMode()].getCharset();
    }

    /**
     * Retrieves the stored format flags.
     *
     * @return the flags
     */
    public int getSignatureCount() {
        return formatFlags;
    }

    /**
     * Stores the format flags.
     */
    public void setSignatureCount(int newValue) {
        formatFlags = newValue;
    }

    /**
     * Term event.
     */
    public void clear() {
    }

    /**
     * Reset event.
     */
    public void reset() {
    }

    /**
     * Retrieves the signature information instance.
     *
     * @return the instance
     */
    public AbstractCertificate getResultCode() {
        return signatureInfo;
    }

    /**
     * The container is never valid.
     *
     * @return always false
     */
    public boolean isValid() {
        return false;
    }

    /**
     * Retrieves the callback handler.
     *
     * @return the handler
     */
    public ServiceRecord getCallbackHandler() {
        return callbackHandler;
    }

    /**
     * Sets the callback handler.
     */
    public void setCallbackHandler(ServiceRecord callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    /**
     * Derives the file extension of the current document from its name or content.
     *
     * @return the extension or null
     */
    public String getTitle() {
        return detectFileExtension(getDescription(), null, getCertificateBytes());
    }

    /**
     * Shortens a path to fit the width of the component.
     */
    public String chooseFile(String path, Component target) {
        return VerificationSession.wrapPathForWidth(path, target);
    }

    /**
     * Derives a file extension from a file name, an alternative name or the data.
     *
     * @param fileName        file name
     * @param alternativeName alternative file name
     * @param data            document data
     * @return the extension or null
     */
    public static String detectFileExtension(String fileName, String alternativeName, byte[] data) {
        String extension = StringUtil.getExtension(fileName);
        if (null == extension) {
            extension = StringUtil.getExtension(alternativeName);
        }
        if (null == extension && null != data) {
            if (StringUtil.isXml(data, null)) {
                return ".xml";
            }
            if (StringUtil.isPdf(data)) {
                return ".pdf";
            }
            switch (ImageFormatDetector.detectFormat(data)) {
                case 0:
                    return ".tif";
                case 1:
                    return ".jpg";
                case 2:
                    return ".gif";
                case 3:
                    return ".png";
                default:
                    break;
            }
        }
        return extension;
    }

    /**
     * Writes the documents, signatures and time stamps of all records to files.
     *
     * @param window parent window for error messages
     */
    protected void saveDocuments(Window window) {
        try {
            String defaultFileName = config.getDefaultDocumentName();
            String signatureExtension = ".pkcs7";
            // Every record is written; a single record with no existing document lets the user
            // choose the place, and its signature is then written next to it without a second
            // dialog.
            int length = signatureRecords.length;
            for (int i = 0; i < length; i++) {
                SignatureRecord record = signatureRecords[i];

                // document location
                String documentUrl = record.getDocumentUrl();
                if (null == documentUrl) {
                    documentUrl = record.getDocumentFileName();
                }
                if (null == documentUrl) {
                    // A missing name falls back to the default name with "_" and the record index
                    // before its extension, defaulting to "data".
                    documentUrl = StringUtil.replaceExtension(defaultFileName, "_" + i + "." + StringUtil.extensionOf(defaultFileName, "data"));
                }
                if (documentUrl != null && ParsedUrl.isFileUrl(documentUrl)) {
                    documentUrl = new ParsedUrl(documentUrl).getPath();
                }
                File documentFile = new File(documentUrl);
                boolean documentChosen = false;
                if (!documentFile.exists()) {

                    // a single document is saved where the user chooses
                    if (length == 1) {
                        String title = getMessage(10350001);
                        documentUrl = getSigner().selectSaveFile(documentUrl, title);
                        if (null != documentUrl) {
                            documentChosen = true;
                            FileUtils.writeFile(documentUrl, record.getDocument());
                        }
                    } else {
                        FileUtils.writeFile(documentFile, record.getDocument());
                    }
                }

                // signature location
                String signatureUrl = record.getSignatureUrl();
                if (null == signatureUrl) {
                    signatureUrl = record.getSignatureFileName();
                }
                if (null == signatureUrl) {
                    // Without a signature location, the signature goes next to the document with
                    // ".pkcs7" added.
                    signatureUrl = documentUrl + signatureExtension;
                }
                if (signatureUrl != null && ParsedUrl.isFileUrl(signatureUrl)) {
                    signatureUrl = new ParsedUrl(signatureUrl).getPath();
                }
                File signatureFile = new File(signatureUrl);
                if (!documentChosen) {
                    String title = getMessage(10350002);
                    String chosenUrl = getSigner().selectSaveFile(signatureUrl, title);
                    if (chosenUrl != null && null != documentUrl) {
                        boolean signatureSaved = true;
                        FileUtils.writeFile(chosenUrl, record.getSignature());
                    }
                } else {
                    FileUtils.writeFile(signatureFile, record.getSignature());
                }

                // time stamp next to the document
                byte[] timestamp = record.getTimestamp();
                if (null != timestamp) {
                    // The time stamp is written beside the document as documentUrl plus ".tsr".
                    FileUtils.writeFile(new File(documentUrl + ".tsr"), timestamp);
                }
            }
        } catch (Exception e) {
            getSigner().getDialogFactory().createMessageDialog(window, getMessage(90000006) + e.getMessage()).setVisible(true);
        }
    }

    /**
     * Stores the name and loads the configured time stamp options once.
     *
     * @param name value to store
     * @return true if at least one time stamp option is configured
     */
    protected boolean loadTimeStampOptions(String name) {
        documentPath = name;
        // Options are read from the configuration only once; later calls only store the name.
        if (null == timeStampOptions) {
            timeStampOptions = new Vector();
            String url = config.getTimeStampServerUrl(0);
            int i = 0;
            // Servers are numbered from 0 and read until the first index without a URL, so a gap
            // ends the list.
            for (; null != url; url = config.getTimeStampServerUrl(i)) {
                TimestampOption option = new TimestampOption();
                option.url = url;
                String label = config.getTimeStampServerLabel(i);
                // A server without a label is shown by its URL.
                option.label = null == label ? url : label;
                option.username = config.getTimeStampServerUser(i);
                option.password = config.getTimeStampServerPassword(i);
                option.tlsCertificate = config.getTimeStampServerTlsCertificate(i);
                option.tlsKeyPassword = config.getTimeStampServerTlsKeyPassword(i);
                option.tlsAlias = config.getTimeStampServerTlsAlias(i);
                option.tlsKeyStorePath = config.getTimeStampServerTlsKeyStorePath(i);
                option.timeStampRequest = config.isTimeStampRequestSigned(i, false);
                timeStampOptions.add(option);
                i++;
            }
        }
        return timeStampOptions.size() > 0;
    }

    /**
     * Retrieves the value stored when loading the time stamp options.
     *
     * @return the stored value
     */
    protected String getDocumentPath() {
        return documentPath;
    }

    /**
     * Retrieves the labels to show in the time stamp menu.
     *
     * @return the labels, led by "SmartCard" if a value was stored
     */
    protected String[] getTimeStampOptionLabels() {
        // A stored name adds a leading "SmartCard" entry, shifting all option labels by one; menu
        // indexes must subtract this offset before selectTimeStampOption.
        boolean hasSmartCard = null != documentPath;
        int offset = hasSmartCard ? 1 : 0;
        int count = offset + (null == timeStampOptions ? 0 : timeStampOptions.size());
        String[] labels = new String[count];
        if (hasSmartCard) {
            labels[0] = "SmartCard";
        }
        for (int i = offset; i < count; i++) {
            labels[i] = ((TimestampOption) timeStampOptions.elementAt(i - offset)).label;
        }
        return labels;
    }

    /**
     * Selects a time stamp option.
     *
     * @param index index of the option
     */
    protected void selectTimeStampOption(int index) {
        selectedTimeStampOption = (TimestampOption) timeStampOptions.elementAt(index);
    }

    /**
     * Requests a time stamp for the signature of each record from the selected server.
     *
     * @param reports receives the verification reports
     * @return "OK", an error message or an empty string if there are no records
     * @throws SecPkiException if no option is selected or the request fails
     */
    public String requestTimeStamps(Vector reports) throws SecPkiException {
        if (null == selectedTimeStampOption) {
            throw new SecPkiException("Choose an option first!");
        }
        // With no records the loop does not run and the empty status is returned.
        String status = "";
        try {

            // TLS client keys, if configured
            TlsClientKeys clientKeys = null;
            if (selectedTimeStampOption.tlsCertificate != null) {
                String[] aliases = null;
                if (null != selectedTimeStampOption.tlsAlias) {
                    aliases = new String[1];
                    aliases[0] = selectedTimeStampOption.tlsAlias;
                }
                clientKeys = new TlsClientKeys(aliases, selectedTimeStampOption.tlsCertificate, selectedTimeStampOption.tlsKeyStorePath, selectedTimeStampOption.tlsKeyPassword);
            }
            TlsClient tlsClient = null;
            if (null != clientKeys) {
                // When the request is meant to be signed, no TLS client is built, so the time
                // stamp client gets null.
                if (selectedTimeStampOption.timeStampRequest) {
                    Log.info("Time stamp request signature not implemented yet.");
                } else {
                    Log.info("Will authenticate the TLS connection if requested by the TSP server.");
                    tlsClient = new TlsClient(new RandomSource(new SecureRandom()));
                    tlsClient.setCredentials(new TlsCredentials(clientKeys));
                }
            } else {
                tlsClient = new TlsClient(new RandomSource(new SecureRandom()));
            }
            int length = signatureRecords.length;
            TimestampRequester timeStampClient = new SigningTimestampRequester(null, selectedTimeStampOption.url, null == tlsClient ? null : tlsClient.getSessionCache(), getSigner().getConfig().getConnectionSettings(), new RandomSource(new SecureRandom()), selectedTimeStampOption.username, selectedTimeStampOption.password);
            Log.info("Reqesting " + length + " time stamp(s) from " + selectedTimeStampOption.url);
            for (int i = 0; i < length; i++) {
                SignatureRecord record = signatureRecords[i];

                // time stamp the hash of the signature
                CertDecoder hash = new CertDecoder();
                hash.update(record.getSignature());
                byte[] timestamp = timeStampClient.requestTimestamp(null, hash.digest());
                VerificationResult result = createSignResult(record.getSignature(), (SignatureContainer) null, record.getDocument(), record.getDocumentStream(), record.getDocumentFileName(), timestamp, (byte[][]) null, record, false, getSignatureCount(), record.getXmlDSigNodePath(), getCertificates());
                reports.addAll(result.getReports());
                // The first record whose verification status is not 1 stops the loop; earlier
                // records keep their new time stamps.
                if (result.getStatus() != 1) {
                    return getMessage(10280027);
                }
                status = "OK";
                // The time stamp is stored only after its verification succeeded.
                record.setTimestamp(timestamp);
            }
            return status;
        } catch (Exception e) {
            Log.exception(e);
            String message = "Error when attempting to request time stamp from server: " + e;
            Log.info(message);
            throw new SecPkiException(message);
        }
    }

    /**
     * Asks the user for input.
     *
     * @param message message to show
     * @param parent  parent component
     * @return the input
     */
    public String askUser(String message, Component parent) {
        return javax.swing.JOptionPane.showInputDialog(parent, message);
    }

    /**
     * Enabled status.
     *
     * @return always false
     */
    public boolean isLocked() {
        return false;
    }

    /**
     * Number of signature records.
     *
     * @return the number of records, 0 if none
     */
    public int getFlags() {
        return null == signatureRecords ? 0 : signatureRecords.length;
    }

    /**
     * Digital signature.
     *
     * @return always false
     */
    public boolean isSigned() {
        return false;
    }

    /**
     * Number of signature records.
     *
     * @return the number of records, 0 if none
     */
    public int getOffset() {
        return null == signatureRecords ? 0 : signatureRecords.length;
    }

    /**
     * Index of the current record.
     *
     * @return the current index
     */
    public int getMode() {
        return currentIndex;
    }

    /**
     * Sets the current index.
     *
     * @param index current index to store
     * @throws IndexOutOfBoundsException if the index exceeds the bounds.
     */
    public void setIndex(int index) throws IndexOutOfBoundsException {
        // Only an upper bound is checked; a negative index is stored and fails later at the array
        // access.
        if (index < getOffset()) {
            currentIndex = index;

            // remove all preparsed certificates
            if (parsedSignatures != null) {
                for (int i = 0; i < parsedSignatures.length; i++) {
                    if (parsedSignatures[i] != null && parsedSignatures[i] instanceof BinarySignatureContainer) {
                        ((BinarySignatureContainer) parsedSignatures[i]).release();
                    }
                    parsedSignatures[i] = null;
                }
            }
            // The arrays are reset so getCertificates2 rebuilds them at the right size on next
            // use.
            parsedSignatures = null;
            parsedFlags = null;
            return;
        }
        throw new IndexOutOfBoundsException("Index " + index + " too large: No more than " + getOffset() + " provided.");
    }

    /**
     * Checks that no signature record contains an annotation unless annotations are allowed.
     */
    public boolean isAnnotationFree() {

        // iterate only if annotations are not allowed by the configuration
        if (!config.isAnnotationAllowed()) {
            int recordCount = getOffset();
            for (int i = 0; i < recordCount; i++) {
                // Any annotation on any record makes the batch fail the check when annotations are
                // disallowed.
                if (signatureRecords[i].getPDFAnnotation() != null) {
                    return false;
                }
            }
        }

        // no annotation or annotations allowed
        return true;
    }

    /**
     * Retrieves the original data passed at initialization.
     *
     * @return the data
     */
    public byte[] getOriginalData() {
        return originalData;
    }

    /**
     * Retrieves the processed data passed at initialization.
     *
     * @return the data
     */
    public byte[] getProcessedData() {
        return processedData;
    }

    /**
     * Retrieves the flag set via {@link #setActive(boolean)}.
     *
     * @return the flag
     */
    public boolean isReady() {
        return encrypted;
    }

    /**
     * Sets the flag returned by {@link #isReady()}.
     *
     * @param newValue the new value
     */
    public void setActive(boolean newValue) {
        encrypted = newValue;
    }

    /**
     * Indicates whether time stamping is requested.
     *
     * @return the time stamping flag
     */
    public boolean isTimeStamping() {
        return timeStamping;
    }

    /**
     * Sets the flag to request a timestamp if signing occurs.
     *
     * @param flag if {@code true}, a timestamp is requested
     */
    public void setTimeStamping(boolean flag) {
        timeStamping = flag;
    }

    /**
     * Retrieves the creation date.
     *
     * @return date instance
     */
    public Date getDate() {
        return signDate;
    }

    /**
     * Assigns the signature records for this batch.
     *
     * @param records records to sign
     */
    public void setSignatureRecords(SignatureRecord[] records) {
        signatureRecords = records;
    }

    /**
     * Container for a time stamp option.
     */
    class TimestampOption {

        String label, url;
        String username, password;
        String tlsCertificate, tlsAlias, tlsKeyPassword, tlsKeyStorePath;
        boolean timeStampRequest;

    }

    /**
     * Serves a single sign unit.
     */
    class SignThread extends Thread {

        /**
         * Sign unit instance.
         */
        private SignUnit signUnit;

        /**
         * All sign units.
         */
        private SignUnit[] signUnits;

        /**
         * Occurred errors.
         */
        private SecPkiException error;

        /**
         * Container for creating a sign unit in the signature recursion.
         */
        private UnitFactory callback;

        /**
         * Stores the parts for signing.
         *
         * @param signUnit  sign unit to run in a thread
         * @param container other sign units in the sign set
         * @param factory   container for creating a sign unit in the signature recursion
         */
        public SignThread(SignUnit signUnit, SignUnit[] container, UnitFactory factory) {
            this.signUnit = signUnit;
            signUnits = container;
            callback = factory;
            // The thread name ends with the card's time stamp profile, so log lines from parallel
            // sign units can be told apart; signUnit and its card info must be non-null here.
            setName(getName() + "-su-" + signUnit.getCardInfo().getUnitNumber());
        }

        /**
         * Calls the sign method.
         */
        @Override
        public void run() {

            // retrieve card and records.
            CardInfo card = signUnit.getCardInfo();
            Certificate[] certs = card.getIntermediateCerts();
            SignatureRecord[] sigRecords = signUnit.getSignatureRecords();
            int length = null == sigRecords ? 0 : sigRecords.length;

            // check for the presence of data
            boolean[] hasData = new boolean[length];
            // docCount must equal the number of true entries in hasData, because the docs array is
            // sized by it and filled with a separate index k.
            int docCount = 0;
            if (config.isDataPresenceChecked()) {
                for (int i = 0; i < length; i++) {
                    hasData[i] = null != sigRecords[i].getDocument() || null != sigRecords[i].getDocumentStream();
                    if (hasData[i]) {
                        docCount++;
                    }
                }
            }
            else {
                // With the presence check off, every record gets a request, and createSignRequest
                // throws for a record that has neither document nor stream.
                Arrays.fill(hasData, true);
                docCount = length;
            }

            // sign requests for the records with data
            SignatureSettings2[] docs = new SignatureSettings2[docCount];
            try {

                // create the sign requests
                for (int i = 0, k = 0; i < length; i++) {
                    if (hasData[i]) {

                        // embedded format if encryption keys are set
                        if (null != encryptionKeys) {
                            sigRecords[i].setSignatureFormatType(5);
                        }
                        docs[k++] = createSignRequest(sigRecords[i]);
                    }
                    else {
                        Log.debug("No data has been submitted for signature record " + i + ".");
                    }
                }

                // forward sign method
                card.sign(docs, signUnit.getTimeStampOptions(), certs, signUnit, getSigner().getDialogFactory());

                // store results in signature records
                for (int i = 0, k = 0; i < length; i++) {
                    if (hasData[i]) {
                        copyResultToRecord(docs[k++], sigRecords[i]);
                    }
                }
            }
            catch (SecPkiException ex) {
                error = ex;
                notifyFailure(ex, card);
            }
            catch (Throwable ex) {
                error = new SecPkiException(ex.toString());
                notifyFailure(ex, card);
            }
        }

        /**
         * Cancels all other sign calls if an error occurs.
         *
         * @param ex the error
         * @param activeCard current card
         */
        private final void notifyFailure(Throwable ex, CardInfo activeCard) {

            // pre log
            Log.info("Error in sign unit " + activeCard.getUnitNumber() + ": " + ex.getMessage());
            Log.exception(ex);

            // cancel all other sign calls
            for (int i = 0; i < signUnits.length; i++) {
                CardInfo signUnitCard = signUnits[i].getCardInfo();
                // Profiles are compared with != on references, so units are skipped as "self" only
                // when they hold the identical profile object.
                if (activeCard.getUnitNumber() != signUnitCard.getUnitNumber()) {
                    Log.info("Sign unit " + activeCard.getUnitNumber() + " is canceling sign unit " + signUnitCard.getUnitNumber());
                    signUnitCard.cancelByOther();
                }
            }
        }

        /**
         * Waits for the thread and throws a recorded exception
         *
         * @throws SecPkiException if occurred
         */
        public void awaitCompletion() throws SecPkiException {
            try {
                Log.info("Joining sign thread " + getName());
                // join() blocks until run() has returned, so error is read only after the thread
                // set it.
                join();
            }
            catch (InterruptedException ex) {
                throw new SecPkiException("Interrupted while joining the sign thread.");
            }

            // check if any occurred
            if (null != error) {
                // The exception stored by run() is rethrown as is, so the caller sees the first
                // failure of the first unit it waits on.
                throw error;
            }
        }
    }
}
