/*
 * Drives the verification of one or more signature records through a wizard. initialize takes the
 * records and the callback, chooseDialog walks the records to pick the first dialog, and
 * createResult verifies the current record and stores its reports back into it. setIndex moves
 * between records, and setSignature drops the cached parse, which parseSignature refills lazily as
 * a PDF, XML, CMS signed-data or enveloped container. setStatus folds each verification status
 * into one value, and unlock hands that value to the callback once, then drops the records and
 * closes the window. Most accessors read or write the current record, so they need a record made
 * current by setIndex first.
 */
package welroren.secsignersigg;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Window;
import java.text.ParseException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

class VerificationSession extends SignerWindowHandler implements SignerDocument {
	
	/**
	 * Index of the signer inside the current signature container. setSignature resets it to 0 for
	 * every new signature. It selects the certificate, the OCSP target and the slot where reports
	 * are stored.
	 */
	private int signerIndex = 0;
	private SecSignerApplet signer;
	private WizardListener callback;
	private SigningParams dialogManager;
	private boolean resignEnabled;
	private SignatureRecord record;
	/**
	 * Cache filled by parseSignature. It stays null when the bytes are absent or are not signed
	 * data, so getSignatureRequest parses again on every call in that case.
	 */
	private SignatureContainer parsedSignature;
	/**
	 * Set only when the bytes fail as signed data but parse as a CMS ContentInfo; isEncrypted
	 * reports whether it is set.
	 */
	private KeyTransEnvelopedData envelopedData;
	private ObjectId signatureListener;
	private AbstractCertificate ocspInfo = null;
	/**
	 * -1 means no result yet. verify sets it before each run, and from the second record on
	 * setStatus ignores it.
	 */
	private int status = -1;
	protected boolean initialized = false;
	/**
	 * Read from the settings; when false, unlock leaves the signer session open.
	 */
	private boolean shouldCommit = true;
	private boolean skipped = false;
	/**
	 * True for at most one record. In that case reset ends the session itself; with several
	 * records reset keeps it open and cancelVerify ends it.
	 */
	private boolean autoCommit = true;
	private Certificate[] certificates;
	/**
	 * Parsed from bytes in initialize. An entry stays null when its bytes fail to parse, and every
	 * entry is added to a parsed CMS signature.
	 */
	private Certificate[] externalCerts;
	private SignatureRecord[] signatureRecords = null;
	/**
	 * Position of the current record in signatureRecords. getMode returns it, and setStatus uses
	 * it to tell the first record from later ones.
	 */
	private int currentIndex = 0;
	private boolean autoAdvance = true;
	private boolean visible = false;
	private boolean dragDropPending = false;
	private boolean pdfAValidation = false;
	private boolean showVisualization = true;
	private Date lastUpdated;
	/**
	 * Set by setSignatureDecrypted and read by isDecrypted; nothing here resets it.
	 */
	private boolean decryptionFailed = false;
	
	public VerificationSession(Window parentDialog) {
		super(parentDialog);
	}
	
	@Override
	public SecSignerApplet getSigner() {
		return this.signer;
	}
	
	protected void initialize(SecSignerApplet signer, WizardListener cb, SigningParams dialogManager,
			SignatureRecord[] records, boolean skip, byte[][] certs, boolean visible, boolean pdfA,
			boolean ddPending) {
		super.attach(signer);
		lastUpdated = new Date();
		this.signer = signer;
		signatureRecords = records;
		// Makes the first record current before the callback is checked. When there is no array,
		// record stays null.
		setIndex(0);
		if (null == cb) {
			throw new NullPointerException("SecSignerCallbackInterfaceVerify not defined");
		}
		shouldCommit = signer.getSettings().isCloseSessionOnCommit();
		callback = cb;
		int len = signatureRecords == null ? 0 : signatureRecords.length;
		// With two or more records resigning is always off; with a record set, a PDF signature
		// also turns it off.
		resignEnabled = len < 2 ? signer.getSettings().isResignAllowed() : false;
		if (record != null) {
			resignEnabled = resignEnabled && !StringUtil.isPdf(record.getSignature());
		}
		this.dialogManager = dialogManager;
		for (int i = 0; i < len; ++i) {
			// Clears any ciphered copy left on every record.
			signatureRecords[i].setSignatureCiphered(null);
		}
		skipped = skip;
		autoCommit = records == null ? true : records.length < 2;
		if (certs != null) {
			externalCerts = new Certificate[certs.length];
			for (int i = 0; i < certs.length; ++i) {
				try {
					externalCerts[i] = new Certificate(certs[i]);
				} catch (Exception e) {
					Log.info("invalid external signer's cert: " + e.getMessage());
					Log.exception(e);
				}
			}
		}
		// Shown when the caller asks for it or when the settings make it visible by default.
		setActive(visible || signer.getSettings().isVisibleByDefault());
		pdfAValidation = pdfA;
		dragDropPending = ddPending;
	}
	
	public boolean isAutoAdvance() {
		return autoAdvance;
	}
	
	protected String chooseDialog(boolean autoAdvance) throws SecPkiException {
		// Drag and drop is offered only while no signature has been given. The PDF/A dialog takes
		// precedence over every check after it.
		if (dragDropPending && getSignatureBytes() == null) {
			return "DlgDragAndDrop";
		}
		if (pdfAValidation) {
			return "DlgPDFAVerification";
		}
		// The flag is stored only when neither early dialog was chosen.
		this.autoAdvance = autoAdvance;
		int records = getOffset();
		int missing = getFlags();
		// Example: with three records where the second has no signature, getOffset gives 1 and
		// getFlags gives 3, so this throws for SignatureRecord[1]. With a single record the check
		// never fails.
		if (missing > 1 && missing > records) {
			throw new SecPkiException(2005, "Signature data missing in SignatureRecord[" + records + "]");
		}
		int first = currentIndex;
		// Encrypted records are handled before any verification, so the first encrypted one from
		// the current record on sends the wizard to decryption.
		for (int i = first; i < records; ++i) {
			// setIndex reloads each record through setSignature, which discards the cached parse,
			// so isEncrypted parses every record anew.
			setIndex(i);
			if (isEncrypted()) {
				return "Decrypt";
			}
		}
		// The first record without a document decides the dialog, shown for that record.
		for (int i = first; i < records; ++i) {
			setIndex(i);
			if (isDocumentPresent()) continue;
			byte[] signature = getSignatureBytes();
			// A signature with evidence records can be verified without a separate document when
			// it is a PDF or an XML signature, or a CMS signature whose embedded content is not
			// null.
			if (signature != null && getChainBytes() != null) {
				try {
					if (StringUtil.isPdf(signature) || StringUtil.isXml(signature, null)) {
						return "DlgVerifySignature";
					}
					SignatureContainer pObj = getSignatureRequest();
					// The cast assumes a CMS container. A ClassCastException here ends in the
					// SecPkiException below, like any parse error.
					if (((LiabilityChecker) pObj).toBytes() != null) {
						return "DlgVerifySignature";
					}
				} catch (Exception e) {
					throw new SecPkiException("Signature could not be parsed: " + e.getMessage());
				}
			}
			// Otherwise, when advancing automatically, the verifier is set up from scratch and
			// isValid then reports true.
			if (autoAdvance) {
				initialized = true;
				return "DlgInitVerifier";
			}
			throw new SecPkiException(320, "Signed content missing.");
		}
		// the verification starts again at the record the scans started from
		setIndex(first);
		if (records > 0) {
			// Only a single signed record with more than one signer asks which signer to verify.
			if (records < 2 && hasMultipleSigners()) {
				return "DlgSelectSigner";
			}
		} else {
			// With no signed record, the verifier is set up when there are no external
			// certificates, no value from getDocumentBytes (the record's timestamp) and no
			// evidence records.
			if (null == externalCerts && (null == getDocumentBytes() && null == getChainBytes())) {
				if (autoAdvance) {
					initialized = true;
					return "DlgInitVerifier";
				}
				throw new SecPkiException(320, "Signed content missing.");
			}
			// The verifier is also set up when evidence records exist but neither a document nor a
			// document stream does. getCertificateBytes may first fill the document.
			if (null == getCertificateBytes() && (null == getTimestampOptions() && null != getChainBytes())) {
				if (autoAdvance) {
					initialized = true;
					return "DlgInitVerifier";
				}
				throw new SecPkiException(320, "Signed content missing.");
			}
		}
		return "DlgVerifySignature";
	}
	
	public boolean isEncrypted() {
		try {
			// A parse error counts as not encrypted.
			return getParsedSignatureInfo() != null;
		} catch (ParseException e1) {
			Log.info("vspm.ide: " + e1);
			Log.exception(e1);
			return false;
		}
	}
	
	public boolean isSkipped() {
		return skipped;
	}
	
	public boolean isSigned() {
		// True when the first record, or the lone record, has a signature.
		return getOffset() > 0;
	}
	
	public boolean hasMultipleSigners() {
		// A parse error leaves the answer false; a missing container is also logged.
		boolean multiple = false;
		SignatureContainer sr = null;
		try {
			sr = getSignatureRequest();
			multiple = sr == null ? false : sr.getCount() > 1;
		} catch (Exception e) {
			Log.exception(e);
		}
		if (sr == null) {
			Log.log("Signature object is missing", 0);
		}
		return multiple;
	}
	
	/**
	 * Returns getName3(0) of the container built from the bytes. It returns null when there is no
	 * entry or parsing fails, including for lack of memory.
	 */
	private final String extractSignerName(byte[] content) {
		try {
			SignatureContainer p = SignatureContainerFactory.create(content, (String) null, false);
			if (p != null && p.getCount() > 0) {
				return p.getName3(0);
			}
		} catch (Exception e) {
			Log.info("frNaOfSi " + e);
		} catch (OutOfMemoryError e) {
			Log.info("frNaOfSi " + e);
		}
		return null;
	}
	
	/**
	 * Returns the document, filling it first when it is absent. For a non-PDF signature it is
	 * filled from the parsed container's content, with getName3(0) as the file name; for a PDF it
	 * is filled from the signature bytes themselves. Without a container it returns null, and a
	 * parse error is logged while the document stays null.
	 */
	public byte[] getCertificateBytes() {
		if (record.getDocument() == null) {
			if (record.getSignature() == null || !StringUtil.isPdf(record.getSignature())) {
				try {
					SignatureContainer p = getSignatureRequest();
					if (p == null) {
						return null;
					}
					// Use the content embedded in the signature as the document
					record.setDocument(p.toBytes());
					record.setDocumentFileName(p.getName3(0));
				} catch (Exception e) {
					Log.info("vspGetTbsData");
					Log.exception(e);
				}
			} else {
				record.setDocument(record.getSignature());
			}
		}
		return record.getDocument();
	}
	
	public DocumentStream getTimestampOptions() {
		return record.getDocumentStream();
	}
	
	public String getOutputFile() {
		return record.getCharset();
	}
	
	public void setDocument(byte[] _document) {
		record.setDocument(_document);
	}
	
	public void setDocumentStream(DocumentStream stream) {
		record.setDocumentStream(stream);
	}
	
	/**
	 * Returns a file extension: the stored one, else one taken from the document file name or,
	 * failing that, from its URL. Otherwise it is guessed from the content, tested for PDF first
	 * and then for four image formats, so a nameless PNG gives ".png". Unknown content gives null.
	 */
	public String getTitle() {
		String title = record.getDocumentFileNameExtension();
		if (null == title) {
			String fileName = record.getDocumentFileName();
			if (null == fileName) {
				fileName = record.getDocumentUrl();
			}
			title = StringUtil.getExtension(fileName);
		}
		if (null == title) {
			byte[] content = record.getDocument();
			if (StringUtil.isPdf(content)) {
				return ".pdf";
			}
			int format = ImageFormatDetector.detectFormat(content);
			switch (format) {
				case 0: {
					return ".tif";
				}
				case 1: {
					return ".jpg";
				}
				case 2: {
					return ".gif";
				}
				case 3: {
					return ".png";
				}
				default:
					break;
			}
		}
		return title;
	}
	
	public String loadSignersProfession() throws ParseException {
		String profession = null;
		SignatureContainer p = getSignatureRequest();
		// The container entry is chosen by the current signer index, not the first entry.
		Certificate cert = null == p ? null : p.getEntry(getSignatureCount());
		if (cert != null) {
			profession = cert.getProfessionInfo();
			if (null == profession) {
				Log.info("Certificate contains no admissions.");
			}
		} else {
			Log.info("No certificate present.");
		}
		if (record != null) {
			// The result is stored even when it is null, overwriting any earlier value.
			record.setSignersProfessionInfo(profession);
		}
		return profession;
	}
	
	public byte[] getDocumentBytes() {
		return record.getTimestamp();
	}
	
	public void setTimestamp(byte[] timestamp) {
		record.setTimestamp(timestamp);
	}
	
	public void updateVerificationReports(Vector results) {
		storeVerificationReports(results, signerIndex);
	}
	
	/**
	 * Stores the signer count, 1 when no container parses, and the reports in binary and XML form
	 * at the given signer index. Nothing is stored when there is no record or when parsing fails.
	 */
	private final void storeVerificationReports(Vector results, int signerIndex) {
		if (null != record) {
			try {
				SignatureContainer container = getSignatureRequest();
				record.setNumberOfSigners(null == container ? 1 : container.getCount());
				record.setVerificationReports(signerIndex, VerificationReportCodec.encodeReports(results),
						VerificationReportCodec.encodeReportsXml(results));
			} catch (ParseException e) {
				Log.info("Could not parse signature object: " + e);
			}
		}
	}
	
	public byte[] signBytes(byte[] ocspRequest) {
		return record.getOcspResponse(ocspRequest);
	}
	
	/**
	 * Stores the OCSP response under the certificate's encoding. For an XML container the current
	 * signer is selected first. When the container's first entry is the same certificate, the
	 * response is also kept as the first signer's, which setSignature later reattaches. Any
	 * failure is only logged.
	 */
	public void storeResult(AbstractCertificate cert, byte[] ocspResult) {
		try {
			byte[] body = cert.getEncoded();
			record.setOCSPResponse(body, ocspResult);
			SignatureContainer obj = getSignatureRequest();
			if (null != obj) {
				if (obj instanceof BinarySignatureContainer) {
					((BinarySignatureContainer) obj).selectSigner(getSignatureCount());
				}
				Certificate firstCert = obj.getEntry(0);
				if (ByteUtil.areEqual(firstCert.getEncoded(), body)) {
					record.setOCSPResponseFirstSigner(ocspResult);
				}
			}
		} catch (Exception e) {
			Log.exception(e);
		}
	}
	
	public Certificate[] getCertificates() {
		return externalCerts;
	}
	
	protected boolean isFirstOptionEnabled() {
		boolean enabled = getSigner().getSettings().isFirstOptionEnabled();
		return enabled;
	}
	
	protected boolean isSecondOptionEnabled() {
		boolean enabled = getSigner().getSettings().isSecondOptionEnabled();
		return enabled;
	}
	
	/**
	 * True when the parsed signature is valid, when the signature is a PDF with no separate
	 * document, or when a document or document stream is set. A parse error falls through to the
	 * record checks.
	 */
	public boolean isDocumentPresent() {
		try {
			getSignatureRequest();
			if (parsedSignature != null && parsedSignature.isValid()) {
				return true;
			}
		} catch (ParseException e) {
			Log.info("vspm.isda: " + e);
			Log.exception(e);
		}
		if (record == null) {
			return false;
		}
		if (record.getDocument() == null) {
			byte[] content = record.getSignature();
			if (content != null && StringUtil.isPdf(content)) {
				return true;
			}
		}
		return record.getDocument() != null || record.getDocumentStream() != null;
	}
	
	public String clearWindow() {
		return getDocumentUrl();
	}
	
	public String getDocumentUrl() {
		return null == record ? null : record.getDocumentUrl();
	}
	
	public void setDocumentUrl(String documentUrl) {
		if (null != record) {
			record.setDocumentUrl(documentUrl);
		}
	}
	
	/**
	 * Parses at most once per signature, since setSignature clears the cache.
	 */
	public SignatureContainer getSignatureRequest() throws ParseException {
		if (null == parsedSignature) {
			parseSignature();
		}
		return parsedSignature;
	}
	
	/**
	 * XML and PDF signatures are never read as enveloped data, so only other bytes are parsed. The
	 * result is null unless those bytes are enveloped data.
	 */
	public KeyTransEnvelopedData getParsedSignatureInfo() throws ParseException {
		if (null == envelopedData && record != null) {
			byte[] signature = record.getSignature();
			if (!StringUtil.isXml(signature, record.getCharset())
					&& !StringUtil.isPdf(signature)) {
				parseSignature();
			}
		}
		return envelopedData;
	}
	
	/**
	 * Tries PDF, then XML, then CMS signed data, and tries enveloped data only when signed data
	 * fails.
	 */
	private final void parseSignature() throws ParseException {
		if (record == null || record.getSignature() == null) return;
		byte[] signature = record.getSignature();
		if (StringUtil.isPdf(signature)) {
			parsedSignature = new DerSignatureContainer(signature);
			// A PDF carries its own content, so the signature bytes become the document when none
			// is set.
			if (record.getDocument() == null) {
				record.setDocument(signature);
			}
		} else if (StringUtil.isXml(signature, record.getCharset())) {
			Element doc = XmlParser.parse(signature);
			parsedSignature = new BinarySignatureContainer(doc, record.getXmlDSigNodePath());
		} else if (null == parsedSignature) {
			try {
				parsedSignature = new LiabilityChecker(record.getSignature());
				if (null != externalCerts) {
					for (int i = 0; i < externalCerts.length; ++i) {
						parsedSignature.addEntry(externalCerts[i]);
					}
				}
			} catch (Exception e1) {
				// Not signed data: try to read it as enveloped (encrypted) data
				try {
					Asn1Sequence seq = (Asn1Sequence) Asn1Parser.parse(record.getSignature());
					ContentInfo cms = new ContentInfo(seq);
					envelopedData = (KeyTransEnvelopedData) cms.getTypedContent();
					// The encrypted bytes are kept as the ciphered signature, which getDigest
					// returns.
					record.setSignatureCiphered(record.getSignature());
				} catch (ClassCastException | ParseException e2) {
					Log.info("Not Signed- or EnvelopedData");
					// Status 6 when the bytes are neither form; -6 for any other failure,
					// including running out of memory.
					setStatus(6);
				} catch (Exception e2) {
					Log.exception(e1);
					Log.exception(e2);
					setStatus(-6);
				} catch (OutOfMemoryError e2) {
					Log.info("OutOfMemoryError");
					Log.exception(e1);
					Log.exception(e2);
					setStatus(-6);
				}
			}
		}
	}
	
	public void setSignatureListener(ObjectId listener) {
		signatureListener = listener;
	}
	
	public ObjectId getSignatureListener() {
		return signatureListener;
	}
	
	public byte[] getSignatureBytes() {
		return record.getSignature();
	}
	
	public byte[] getDigest() {
		return record.getSignatureCiphered();
	}
	
	/**
	 * Replacing the signature drops every cached parse and the signer index, so later calls parse
	 * the new bytes. The name from the new bytes becomes the last file name (null when there is
	 * none) and, when found, sets the document extension. A stored first-signer OCSP response is
	 * reattached to the first certificate of a new CMS signature.
	 */
	public void setSignature(byte[] signature) {
		record.setSignature(signature);
		if (parsedSignature != null && parsedSignature instanceof BinarySignatureContainer) {
			((BinarySignatureContainer) parsedSignature).release();
		}
		parsedSignature = null;
		envelopedData = null;
		signatureListener = null;
		signerIndex = 0;
		String signerCertName = null;
		if (null != signature) {
			signerCertName = extractSignerName(signature);
		}
		signer.setLastFileName(signerCertName);
		if (null != signerCertName) {
			record.setDocumentFileNameExtension(StringUtil.getExtension(signerCertName));
		}
		byte[] storedOCSP = record.getOcspResponseFirstSigner();
		if (null != storedOCSP && !StringUtil.isXml(signature, record.getCharset())
				&& !StringUtil.isPdf(signature)) {
			try {
				LiabilityChecker obj = new LiabilityChecker(signature);
				Certificate cert = obj.getEntry(0);
				byte[] cmpDataBytes = cert.getEncoded();
				record.setOCSPResponse(cmpDataBytes, storedOCSP);
			} catch (Exception e) {
				Log.exception(e);
			}
		}
	}
	
	public void setSignatureDecrypted(byte[] signature) {
		decryptionFailed = true;
		record.setSignatureDecrypted(signature);
	}
	
	public boolean isDecrypted() {
		return decryptionFailed;
	}
	
	/** @return the decrypted content of the current record */
	public byte[] getContent() {
		return record.getSignatureDecrypted();
	}
	
	/** @return true if the decrypted content is plain data, not signed data */
	public boolean isRawContent() {
		// True when no content type was set or the type is not signed data.
		return null == signatureListener || !signatureListener.matches(ObjectId.SIGNED_DATA);
	}
	
	public String getInputFile() {
		return record.getSignatureFileName();
	}
	
	protected void setSignatureFileName(String fileName) {
		record.setSignatureFileName(fileName);
	}
	
	public String getSignatureUrl() {
		return record.getSignatureUrl();
	}
	
	protected void setSignatureUrl(String signatureUrl) {
		record.setSignatureUrl(signatureUrl);
	}
	
	public String getDescription() {
		return null == record ? null : record.getDocumentFileName();
	}
	
	protected void setDocumentFileName(String fileName) {
		record.setDocumentFileName(fileName);
	}
	
	public byte[][] getChainBytes() {
		return record.getEvidenceRecords();
	}
	
	public String[] getEvidenceRecordFileNames() {
		return record.getEvidenceRecordFileNames();
	}
	
	public void setEvidenceRecords(byte[][] bas) {
		record.setEvidenceRecords(bas);
	}
	
	public AbstractCertificate getResultCode() {
		return ocspInfo;
	}
	
	public void setOcspInfoValue(AbstractCertificate ocspInfo) {
		this.ocspInfo = ocspInfo;
	}
	
	public Integer getOrder() {
		// getCertificateBytes may fill the document before the type is detected from it, the
		// charset and the stored extension.
		Integer type = UrlContentLoader.detectDataType(getCertificateBytes(), record.getCharset(),
				record.getDocumentFileNameExtension());
		return type;
	}
	
	/**
	 * Runs the verification through the signer, then stores the status and, when present, the
	 * reports at the given signer index.
	 */
	private final VerificationResult verify(byte[] signature, SignatureContainer signatureRequest,
			byte[] tbs, DocumentStream documentStream, String title, byte[] validationData,
			byte[][] evidenceRecords, SignatureSettings presets, boolean explicitErrors,
			int signerIndex, String xmlDSigNodePath, Certificate[] certified) {
		// On the first record this resets the status; on later records setStatus ignores it, so
		// the combined result stands.
		setStatus(-1);
		VerificationResult result = getSigner().createSignatureRequest(signature, signatureRequest,
				(String) null, tbs, documentStream, title, validationData, evidenceRecords, presets,
				explicitErrors, signerIndex, xmlDSigNodePath, certified, lastUpdated);
		setStatus(result.getStatus());
		Vector results = result.getReports();
		if (null != results) {
			storeVerificationReports(results, signerIndex);
		}
		return result;
	}
	
	@Override
	public void start() {
		String link = getSigner().getSettings().getHelpPage();
		getSigner().showDocument(link, "help");
	}
	
	/**
	 * refresh runs and the callback is dropped before unlock, so unlock skips onStep and keeps the
	 * records. It still closes the window and, when configured, the session.
	 */
	public void releaseCallback() {
		if (null != callback) {
			callback.refresh();
			callback = null;
			unlock();
		}
	}
	
	public void clear() {
		// -6 marks a failed session before reset, which ends it only when there is at most one
		// record.
		setStatus(-6);
		reset();
	}
	
	public void cancelVerify() {
		// -6 from clear or from a failed parse is kept; any other status becomes -3. On a later
		// record, setStatus turns -3 into 2.
		if (status != -6) {
			setStatus(-3);
		}
		reset();
		// reset leaves a session of several records open: the cancel ends it and tells the caller
		if (!autoCommit) {
			unlock();
		}
	}
	
	/**
	 * On the first record the status is taken as given. From the second on, -1 is ignored and
	 * results are combined: 1 stays 1 only while the earlier value is 1 or -1, and anything else
	 * gives 2. Example: records with 1, 1, 3 end with 2; records with 1, 1 end with 1.
	 */
	final void setStatus(int status) {
		if (getMode() == 0) {
			this.status = status;
		} else if (status != -1) {
			this.status = status == 1 && (this.status == 1 || this.status == -1) ? 1 : 2;
		}
	}
	
	public void reset() {
		try {
			// Forces a parse, which may set status 6 or -6; its errors are ignored.
			getSignatureRequest();
		} catch (Exception exception) {
		}
		if (autoCommit) {
			unlock();
		}
	}
	
	/**
	 * onStep receives the final status once. Clearing the callback and the records afterwards
	 * means a second call only closes the session and the window.
	 */
	public void unlock() {
		if (shouldCommit) getSigner().closeSession();
		if (null != callback) {
			Log.info("verifyCommit status=" + status);
			callback.onStep(status);
			callback = null;
			record = null;
			signatureRecords = null;
		}
		closeWindow();
	}
	
	@Override
	public void stop() {
		releaseCallback();
	}
	
	@Override
	public String getMessage(int id) {
		return VerificationMessages.getMessage(id);
	}
	
	public boolean isValid() {
		return initialized;
	}
	
	public int getSignatureCount() {
		return signerIndex;
	}
	
	public void setSignatureCount(int n) {
		this.signerIndex = n;
	}
	
	public String chooseFile(String path, Component target) {
		return wrapPathForWidth(path, target);
	}
	
	/**
	 * Shortens a path to fit the component's width. Segments are split on either slash with empty
	 * ones dropped, then joined with '/'. The first and last segments are always kept. Inner
	 * segments are added alternately from the end and from the front, inserted at sf, the gap
	 * between the two parts, until the next one would not fit; that gap then shows " ... /".
	 */
	public static String wrapPathForWidth(String folders, Component target) {
		int targetWidth = target.getBounds().width;
		FontMetrics metrics = target.getFontMetrics(target.getFont());
		int width = 0;
		StringTokenizer pathTokens = new StringTokenizer(folders, "\\/");
		Vector pathTree = new Vector();
		Vector printTree = new Vector();
		while (pathTokens.hasMoreTokens()) {
			pathTree.addElement(pathTokens.nextToken());
		}
		int left = 0;
		int right = pathTree.size() - 1;
		if (pathTree.isEmpty()) {
			return "";
		}
		printTree.addElement(pathTree.elementAt(left));
		if (right > 0) {
			printTree.addElement(pathTree.elementAt(right));
		}
		++left;
		--right;
		boolean turn = false;
		int sf = 1;
		int ef = -1;
		// Example for a/b/c/d/e: d and then b are added, giving a/b/d/e. If c does not fit, ef is
		// 2 and the result is "a/b/ ... /d/e". If everything fits, ef stays -1 and no ellipsis
		// appears.
		while (right >= left) {
			// The width is measured with the ellipsis at sf, as it would be drawn.
			width = metrics.stringWidth(joinPathWithEllipsis(printTree, sf));
			String token = (String) pathTree.elementAt(turn ? left : right);
			if (width + metrics.stringWidth(token + "/") > targetWidth) {
				ef = sf;
				break;
			}
			printTree.insertElementAt(token, sf);
			if (turn) {
				++sf;
				++left;
			} else {
				--right;
			}
			turn = !turn;
		}
		return joinPathWithEllipsis(printTree, ef);
	}
	
	/**
	 * Puts " ... /" before the element at ef; -1, or a value past the end, adds none.
	 */
	private static String joinPathWithEllipsis(Vector printTree, int ef) {
		StringBuffer pathStr = new StringBuffer();
		for (int i = 0; i < printTree.size(); ++i) {
			if (i > 0) {
				pathStr.append('/');
			}
			if (i == ef) {
				pathStr.append(" ... /");
			}
			pathStr.append(printTree.elementAt(i));
		}
		return pathStr.toString();
	}
	
	/**
	 * Prepares the current record for a new signature over its existing one, then starts the
	 * signing wizard with every record.
	 */
	public void prepareSignature(ProgressDialog sm, boolean arrangeInInputOrder) throws SecPkiException {
		if (null == record) {
			throw new SecPkiException("No signature record is set for signing.");
		}
		boolean keepOriginalSignature = false;
		SecSignerApplet mgr = getSigner();
		String nextFileName = record.getDocumentUrl();
		if (SecSignerConstants.SIGNDATATYPE_PDF.equals(record.getDocumentType())) {
			SignatureRecord signatureRecord;
			// For a PDF given only as a signature, the signature bytes become the document, taking
			// the signature's file name and URL.
			if (record.getDocument() == null && record.getSignature() != null) {
				signatureRecord = record;
				signatureRecord.setDocument(record.getSignature());
				record.setDocumentFileName(record.getSignatureFileName());
				record.setDocumentUrl(record.getSignatureUrl());
			}
			nextFileName = record.getDocumentUrl();
		}
		LiabilityChecker containerToBeSigned = null;
		try {
			byte[] existingSignature = getSignatureBytes();
			if (existingSignature != null) {
				// Only an existing signature that parses as valid signed data is kept, which sets
				// format type 5. A failure is logged, and signing goes on without it.
				containerToBeSigned = new LiabilityChecker(existingSignature);
				keepOriginalSignature = containerToBeSigned.isValid();
				record.setOldSignature(existingSignature);
				// File name order: the document URL, then the old signature's getName3(0), then
				// the stored extension.
				if (null == nextFileName) {
					nextFileName = containerToBeSigned.getName3(0);
				}
			}
		} catch (Exception e) {
			Log.info("Old signature did not yield signed data.");
			Log.exception(e);
		}
		if (null == nextFileName) {
			nextFileName = record.getDocumentFileNameExtension();
		}
		record.setIncludeSignersCertificate(new Boolean(true));
		if (keepOriginalSignature) {
			record.setSignatureFormatType(5);
		}
		// Asking for input order passes an empty array instead of null.
		byte[][] bas = arrangeInInputOrder ? new byte[][] { } : null;
		if (null == sm) {
			throw new SecPkiException("Missing sign process mgr.");
		}
		sm.startSigning(mgr, dialogManager, signatureRecords, (byte[][]) bas, (byte[]) null, (byte[]) null, (byte[][]) null);
		if (null == mgr) {
			throw new SecPkiException("Missing SecSigner mgr.");
		}
		mgr.setLastFileName(nextFileName);
	}
	
	public boolean isLocked() {
		// True only when resigning was enabled in initialize and a dialog manager was given.
		return resignEnabled && dialogManager != null;
	}
	
	/** @return true if the signature can be signed again, which needs a signing wizard */
	public boolean showsProgress() {
		return isLocked();
	}
	
	public VerificationResult createResult(boolean xmlDSig, boolean smallMode) {
		SignatureContainer pObj = null;
		try {
			pObj = getSignatureRequest();
		} catch (Exception e) {
			Log.warn("Could not get the parsed signature. VerificationReport will have to parse it itself: "
					+ e.getMessage());
			Log.exception(e);
		}
		VerificationResult result = verify(getSignatureBytes(), pObj, getCertificateBytes(),
				getTimestampOptions(), getDescription(), getDocumentBytes(), getChainBytes(), record,
				smallMode, getSignatureCount(), xmlDSig ? record.getXmlDSigNodePath() : null,
				getCertificates());
		Vector initLabels = result.getReports();
		if (initLabels != null) {
			updateVerificationReports(initLabels);
		}
		return result;
	}
	
	public int getFlags() {
		// 1 when there is no array, as for a lone record.
		return null == signatureRecords ? 1 : signatureRecords.length;
	}
	
	public int getOffset() {
		// Counts records with a signature, stopping at the first without one: signed, signed,
		// unsigned, signed gives 2. With no array, a lone record counts 1 when it is signed.
		int k = 0;
		if (null != signatureRecords) {
			k = signatureRecords.length;
			if (k > 0) {
				for (int i = 0; i < k; ++i) {
					if (null != signatureRecords[i].getSignature())
						continue;
					k = i;
					break;
				}
			}
		} else if (null != record) {
			k = null == record.getSignature() ? 0 : 1;
		}
		return k;
	}
	
	public int getMode() {
		return currentIndex;
	}
	
	public void setIndex(int i) throws IndexOutOfBoundsException {
		// Index 0 is always accepted, even with no signed record; any other index must be below
		// getOffset. With an array, the record is loaded and setSignature resets all parse state.
		if (i >= getOffset() && 0 != i) {
			throw new IndexOutOfBoundsException("Index " + i + " too large: No more than " + getOffset() + " signatures provided.");
		}
		currentIndex = i;
		if (null != signatureRecords) {
			record = signatureRecords[currentIndex];
			setSignature(record.getSignature());
		}
	}
	
	public SignatureRecord[] getRecords() {
		// A lone record is wrapped in a one-element array that is kept, so later calls see an
		// array.
		if (null == signatureRecords && record != null) {
			signatureRecords = new SignatureRecord[1];
			signatureRecords[0] = record;
		}
		return signatureRecords;
	}
	
	public SignatureRecord[] getSignatureRecordsCopy() {
		return getRecords();
	}
	
	public void setSignatureRecords(SignatureRecord[] cpy) {
		signatureRecords = cpy;
	}
	
	public boolean isReady() {
		return visible;
	}
	
	public void setActive(boolean visible) {
		this.visible = visible;
	}
	
	public boolean isShowVisualization() {
		return showVisualization;
	}
	
	public void setShowVisualizationFlag(boolean visible) {
		showVisualization = visible;
	}
	
	public Date getDate() {
		return lastUpdated;
	}
	
	public Certificate[] getCertificates2() {
		return certificates;
	}
	
	public void setCertificates(Certificate[] certificates) {
		this.certificates = certificates;
	}
}
