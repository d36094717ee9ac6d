/*
 * Adapts the applet engine into a signing front end. The constructor merges secure properties into
 * the settings, registers the engine and creates a SignerCore, to which most card, slot, sign,
 * encrypt and decrypt calls are forwarded. The self-check verifies a detached signature over the
 * resource JAR bytes and records its chain, digest, signature bytes and date, and later stack date
 * comparisons rely on that date. Certificate stacks are loaded lazily from the resource JAR, can
 * be replaced by a newer signed stack file from the config directory, and can be fetched over HTTP
 * by isValid, which writes the file and reloads it. After releaseSession the core is gone, so no
 * forwarding call may follow it.
 */
package welroren.secsignersigg;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.swing.JApplet;

import welroren.cryptolib.SoftKey;
import welroren.smartcard.SmartCardRemovalListener;

/**
 * Implements TimestampService, ValidationSource and StatusSink itself, which is why several
 * SignerCore calls receive this engine more than once.
 */
class SecSignerApplet extends AppletEngine implements TimestampService, ValidationSource, StatusSink {
	/** set once an online certificate stack update has been attempted */
	private boolean promptDisabled = false;
	/**
	 * Encoded certificate chain of the first signer of the JAR self-check signature, set in
	 * verifyLicenceSignature; null until that method gets that far.
	 */
	private byte[] certChain;
	/**
	 * Digest of the resource JAR bytes, computed with the digest algorithm named in the self-check
	 * signature's first signer info.
	 */
	private byte[] signedHash;
	/** the self-check signature of the resource JAR */
	private byte[] signedData;
	/**
	 * Signing time of the JAR self-check signature, or the time of the check if the signature
	 * carries none; findCertStackFile accepts only stacks signed after it, and isValid falls back
	 * to it when no stack file has been loaded.
	 */
	private Date signatureDate;
	/**
	 * Signing date of the stack file accepted by findCertStackFile; it stays null while the stack
	 * from the resource JAR is in use.
	 */
	private Date certStackDate;
	/**
	 * Becomes true only at the very end of checkSelfSignature, after the licence check and the JAR
	 * signature check have both passed.
	 */
	private boolean licenceChecked = false;
	/**
	 * Decided once by detectSecArchive at the end of the constructor.
	 */
	private boolean secArchiveMode;
	/**
	 * Handed to SignerCore.signDocument; it is written by setPromptDisabled, which leaves the
	 * promptDisabled field untouched.
	 */
	private boolean suppressPrompts = false;
	/** provides the core signing functionality */
	private SignerCore signingCore;
	private String lastFileName = null;
	/** the certificate store */
	private CertStore certStoreCache = null;
	/** used to verify signatures */
	private ChainValidator signatureHandler = null;
	/** the loaded certificate stack */
	private CertificateStore certStore = null;
	private boolean documentShown = false;
	/**
	 * Copied from the settings in the constructor; isFullyEnabled needs this flag, softwareEnabled
	 * and a ready core.
	 */
	private boolean hardwareEnabled = false;
	private boolean softwareEnabled = false;
	private boolean dialogsAllowed = true;
	/**
	 * Licence bytes, loaded lazily by getLicence from the resource JAR or set directly by
	 * setLicence.
	 */
	private byte[] licence;
	/**
	 * Formats the current stack date in isValid as year-month-day text, so that it can be compared
	 * as a string with the date part of a stack file name.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Creates the signer, applies the secure properties, creates the {@link SignerCore}
	 * and invokes {@link #detectSecArchive()}.
	 */
	public SecSignerApplet(JApplet applet, Properties params, String codeBase, DialogFactory controller) throws SecPkiException {
		// The settings first wrap only the given parameters; the secure properties loaded next are
		// added to them before security is prepared.
		super(applet, new SignerSettings(new ResourceProperties(params), applet), codeBase, controller);
		ResourceProperties props = loadProperties("secure.properties");
		SignerSettings settings = (SignerSettings) getSettings();
		settings.addProperties(props);
		// Calls the base implementation explicitly, because this class overrides prepareSecurity
		// with an empty method; it runs only after the secure properties have been added.
		super.prepareSecurity();
		hardwareEnabled = settings.isHardwareEnabled();
		softwareEnabled = settings.isSoftwareEnabled();
		Messages.setLanguage(settings.getLanguage());
		// Constructed only for its side effects; the instance is not kept.
		new OidResolver(
		  getResourceJar(), settings.getLanguage(), settings.getCountry());

		// try to find engine-specific fonts, if available
		byte[] font_times = null == getResourceJar() ? null : getResourceJar().getResource("welroren/pdf/resources/TimesNewRomanPSMT.fontfile3");

		// engine-specific fonts available?
		if (null != font_times) {
			PdfFontRegistry.setTimesFont(font_times);
		}

		// Registration comes before the core is created, and the core receives this engine.
		// detectSecArchive runs last and reads both the settings and the current call stack.
		EngineRegistry.register(this);
		signingCore = new SignerCore(this);
		detectSecArchive();
	}

  /**
   * Reads an entry from the resource JAR.
   *
   * @param entry the filename
   * @return the file requested as a byte array
   * @throws IOException if there is no resource JAR or the entry is missing
   */
  @Override
  public byte[] readJarEntry(String entry) throws IOException {
    if (null == getResourceJar()) {
      throw new IOException("No jar file given.");
    }
    // The name is normalized with StringUtil.toJarPath before the lookup, so the missing-entry
    // message shows the normalized name.
    entry = StringUtil.toJarPath(entry);
    byte[] ba = getResourceJar().getResource(entry);
    if (null == ba) {
      throw new IOException(entry + " missing in jar file.");
    }
    return ba;
  }
	@Override
	protected void loadSecSignerJar() throws EngineException {
		// Any failure while reading or wrapping the JAR is logged and rethrown as an
		// EngineException that carries only the original message.
		try {
			Log.info("Using SecSigner.jar as resource JAR.");
			setResourceJar(new ResourceJar(readSecSignerJar()));
		} catch (Exception e) {
			Log.debug(e);
			throw new EngineException("Cannot load SecSigner.jar as JAR resource: " + e.getMessage());
		}
	}

	/**
	 * With this override empty, calls dispatched to this object do nothing; the constructor runs
	 * the base version itself through super.
	 */
	@Override
	protected void prepareSecurity() throws EngineException {
	}

	public void addRemovalListener(SmartCardRemovalListener l) {
		signingCore.addRemovalListener(l);
	}

	public void removeRemovalListener(SmartCardRemovalListener l) {
		signingCore.removeRemovalListener(l);
	}

	public void addInsertionCertListener(SmartCardInsertionCertListener l) {
		signingCore.addInsertionCertListener(l);
	}

	@Override
	public void closeSession() {
		// The core is closed before the base session. Unlike releaseSession, the core reference is
		// kept.
		signingCore.close();
		super.closeSession();
	}

	@Override
	public void releaseSession() {
		// The base release runs first; then the core is disposed and every cache is dropped.
		// Methods that forward to signingCore cannot be used afterwards, and getCertStore rebuilds
		// the store from the resource JAR on its next call.
		super.releaseSession();
		signingCore.dispose();
		signingCore = null;
		certStore = null;
		certStoreCache = null;
		signatureHandler = null;
	}

	/** Opens a file through the super class or, relative to the code base, directly. */
	@Override
	public LoadedContent openFile(String archiveName) throws IOException {
		// In applet mode the base class loads the file. Otherwise the name is prefixed with the
		// code base, e.g. code base "base" and name "a.jar" give "base/a.jar", and the loaded
		// bytes are wrapped in a LoadedContent whose other two values are null.
		if (isApplet()) {
			return super.openFile(archiveName);
		}

		if (null != super.codeBase) {
			archiveName = super.codeBase + "/" + archiveName;
		}

		Log.debug("Loading file: " + archiveName);
		return new LoadedContent(UrlContentLoader.load(archiveName), null, null);
	}

	@Override
	public void showDocument(String argUrl, String windowname) {
		if (isApplet()) {
			super.showDocument(argUrl, windowname);
		} else {
			try {
				// The parse only tests whether argUrl is a complete URL, and the object is
				// discarded; if parsing fails, the name is treated as relative and prefixed with
				// the code base.
				new ParsedUrl(argUrl);
			} catch (Exception e) {
				/* no complete URL so assume a file name
				   and add codebase if applicable */
				if (null != super.codeBase) {
					argUrl = super.codeBase + "/" + argUrl;
				}
			}
			Log.debug("Showing document " + argUrl);
			try {
				// The viewer is created with this engine. Any failure is reported in a message
				// dialog, with the exception message appended to the localized text.
				new DocumentViewer(argUrl, null, this);
			} catch (Exception ex) {
				getDialogFactory().createMessageDialog(getParentWindow(), getMessage(90000018) + ex.getMessage()).setVisible(true);
			}
		}
	}

	public boolean canSign() {
		return signingCore.canSign();
	}

	public void signWithKey(SoftKey key,
	                        String keypass,
	                        CardListener listener) throws EngineException, IOException {
		signingCore.signWithKey(key, keypass, listener, this);
	}

	public boolean hasSmartCard() {
		return signingCore.hasSmartCard();
	}

	public void signDocument(CardSearchState state,
	                         CardListener listener)
	        throws EngineException, IOException {
    // Prompt suppression comes from setPromptDisabled, the auto-sign, OCSP and CRL flags come from
    // the settings, and this engine is passed in two roles.
    signingCore.signDocument(state, isAutoSign(), isOcspEnabled(), isCrlEnabled(), suppressPrompts, true, this, listener, this);
	}

	public void signAll(boolean check_result) throws EngineException, IOException {
		signingCore.signAll(check_result, true, this, this);
	}

	public CardInfo[] getSignatures() {
		return signingCore.getCardInfos();
	}

	public AbstractCard getCard() throws EngineException {
		return signingCore.getProfile();
	}

	/** @return true if the card of the current sign unit is locked */
	public boolean isCardLocked() throws EngineException {
		// A null profile means no card, which is reported as not locked.
		AbstractCard card = signingCore.getProfile();
		return null != card && card.isCardLocked();
	}

	public Certificate getSignerCertificate() throws CardStatusException, EngineException {
		return signingCore.getSignerCertificate();
	}

	public Certificate getEncryptCertificate() throws CardStatusException, EngineException {
		return signingCore.getEncryptCertificate();
	}

	public Certificate getTimestampCertificate() throws CardStatusException, EngineException {
		return signingCore.getTimestampCertificate();
	}

	public AttributeCertificate getCardInfo() throws EngineException {
		return signingCore.getAttributeCertificate();
	}

	public void importKey(byte[] keydata) throws EngineException {
		signingCore.importKey(keydata);
	}

	public void setSlot(int slot) {
		signingCore.setSlot(slot);
	}

	public Vector getSlotList() {
		return signingCore.getSlotList();
	}

	public int getSlotCount() {
		return signingCore.getSlotCount();
	}

	/** @return the sign units ({@link CardInfo}) */
	public Vector getSlotInfo() {
		return signingCore.getSlotInfo();
	}

	public AttributeCertificate getCardInfoAt(int slot_count) throws EngineException {
		return signingCore.getAttributeCertificate(slot_count);
	}

	public byte[] encryptData(byte[] cleardata) throws EngineException {
		return signingCore.encrypt(cleardata, false);
	}

	public byte[] decryptData(byte[] encrypted) throws EngineException {
		return signingCore.decrypt(encrypted, false);
	}

	/** Decrypts an encrypted key with the decryption key of the current sign unit. */
	public byte[] decipherKey(byte[] encryptedKey) throws EngineException {
		return signingCore.decipherKey(encryptedKey);
	}

	/**
	 * Verifies a detached signature over lic in order: signature math for the first signer, trust
	 * of the signer certificate, then chain validation at the signing time. The chain, digest,
	 * signature bytes and date are assigned before the chain validation, so a failure in that last
	 * step leaves them set. Every exception is caught at the end and becomes an EngineException
	 * with code 116.
	 */
	private final void verifyLicenceSignature(byte[] lic, byte[] signature) throws EngineException {
		try {
			LiabilityChecker signedData = new LiabilityChecker(signature);
			// Only the signer at index 0 is checked; its certificate is used both for the trust
			// test and for the chain validation.
			Certificate certificate = signedData.getEntry(0);

			if (!signedData.verifyWithProcessor(0, lic, (DocumentStream) null, (byte[]) null,
			                (Date) null, true, (Vector) null)) {
				throw new EngineException(116, "Signature mismatch");
			}

			String subjectDN = certificate.getSubject().getCommonName();

			if (!SignatureChecker.isTrustedSignature(certificate)) {
				subjectDN = "SecSigner was not signed by an authorized ExampleCorp employee. Signer is " + subjectDN;
				Log.debug(subjectDN);
				Log.debug(certificate.toString());
				throw new EngineException(116, subjectDN);
			}

			certChain = signedData.getCertificateChain(0);
			// The digest algorithm OID comes from the first signer info, so the stored hash uses
			// the same algorithm as the signature.
			signedHash = SignedData.processDigest(
			  HashFactory.createByOid(signedData.getSignerInfo(0).getDigestAlgorithm().getAlgorithm()), lic, (DocumentStream) null);

			this.signedData = signature;

			Vector revocRefs = new Vector();
			Vector timestampRefs = new Vector();
			Date signDate = signedData.getDate(0);
			signatureDate = signDate;
			// A signature without a signing time is validated at the current time, and that time
			// is also kept as signatureDate.
			if (null == signatureDate) {
				signatureDate = new Date();
			}

			// Only a result of exactly 1 counts as valid; any other return value fails the check.
			boolean valid = createChainValidator(signedData.getCertificates()).validate(
			  certificate, signatureDate, revocRefs, timestampRefs, true, true, false) ==
			    1;

			if (!valid) {
				throw new EngineException(116, "cert invalid");
			}

			Log.debug("SecSigner was signed by " + subjectDN + " at " + signDate);
		} catch (Exception e) {
			Log.debug(e);
			throw new EngineException(116,
			  "SecSigner signature could not be validated: " + e.getMessage());
		}
	}

	public VerificationResult createSignatureRequest(
	  byte[] cert,
	  SignatureContainer sigreq,
	  String oidInfo,
	  byte[] cardinfo,
	  DocumentStream dstream,
	  String cmdline_arg,
	  byte[] timestamp,
	  byte[][] chainCerts,
	  SignatureSettings sigattrs,
	  boolean cms_only,
	  int role,
	  String docName,
	  Certificate[] trusted_certs,
	  Date oldest_cert_stack_date) {
		// Passes this engine as the source and adds the fixed values 0, true and a null Long, plus
		// the auto-sign, OCSP, CRL and timestamp flags from the settings.
		return VerificationProcessor.verify(this, cert, sigreq, oidInfo,
		                           cardinfo, dstream, cmdline_arg, timestamp,
		                           chainCerts, 0, sigattrs, cms_only, true,
		                           role, docName, trusted_certs,
		                           isAutoSign(), (Long) null, isOcspEnabled(), isCrlEnabled(),
		                           isTimestampEnabled(),
		                           oldest_cert_stack_date);
	}

	public boolean isAutoSign() {
		return getConfig().isAutoSign();
	}

	public boolean isFullyEnabled() {
		// Needs both configured flags and a ready core; it fails with an exception after
		// releaseSession, because the core is then null.
		return hardwareEnabled && softwareEnabled && signingCore.isReady();
	}

	public boolean isSoftwareEnabled() {
		return softwareEnabled;
	}

	private final boolean isOcspEnabled() {
		return getConfig().isOcspEnabled();
	}

	private final boolean isCrlEnabled() {
		return getConfig().isCrlEnabled();
	}

	private final boolean isTimestampEnabled() {
		return getConfig().isTimestampEnabled();
	}

	private final String getJarName() {
		return "SecSigner.jar";
	}

	private final byte[] readSecSignerJar() throws IOException {
		String filename = getJarName();
		byte[] signedJar = null;

		// In applet mode the JAR is read through openFile. Otherwise the bare file name is handed
		// to UrlContentLoader.load.
		if (isApplet()) {
			signedJar = openFile(filename).getContent();
		} else {
			signedJar = UrlContentLoader.load(filename);
		}
		return signedJar;
	}

	/**
	 * Runs the licence check, verifies the self-check signature of the resource JAR
	 * and logs the licence text.
	 *
	 * @throws EngineException if a check fails
	 */
	public void checkSelfSignature() throws EngineException {
		// The licence check is constructed while the log level is 0, and the old level is restored
		// before run is called. A ParseException from it becomes EngineException 116.
		try {
			Log log = Log.getInstance();
			int level = log.getLevel();
			log.setLevel(0, false);
			LicenceCheck checkLicence = new LicenceCheck();
			checkLicence.setInteractive(false);
			checkLicence.setSilent(true);
			log.setLevel(level, true);
			checkLicence.run();
		} catch (ParseException pe) {
			throw new EngineException(116, pe.getMessage());
		}

		try {
			// The signature file is read via openFile and checked against the full bytes of the
			// resource JAR. I/O errors become a fixed-text EngineException 116, while verification
			// failures arrive already wrapped by verifyLicenceSignature.
			byte[] signature = openFile("SecSigner.selfchecksig").getContent();
			verifyLicenceSignature(getResourceJar().getJarBytes(), signature);
		} catch (IOException e) {
			String msg = "Qualified ExampleCorp signature for SecSigner.jar invalid!";
			Log.debug(e);
			Log.debug(msg);
			throw new EngineException(116, msg);
		}

		// The licence text is only logged; a missing licence does not fail the check.
		byte[] licence = getLicence();
		String licenceText;
		if (null != licence) {
			try {
				licenceText = new String(licence, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
			}
		} else {
			licenceText = "Licence file missing.";
		}
		Log.debug(licenceText);

		licenceChecked = true;
	}

	public byte[] getLicence() {
		// A null lookup result is not cached, so the lookup by the configured name repeats on each
		// call until a licence is found or set.
		if (null == licence) {
			String licensefilename = getConfig().getLicenceFileName();
			licence = getResourceJar().getResource(licensefilename);
		}
		return licence;
	}

	public void setLicence(byte[] lic) {
		licence = lic;
	}

	public byte[] getCertChain() {
		return certChain;
	}

	public byte[] getSignedHash() {
		return signedHash;
	}

	public byte[] getSignedData() {
		return signedData;
	}

	public boolean isLicenceChecked() {
		return licenceChecked;
	}

	@Override
	protected void initUi() {
	}

	public void setPromptDisabled(boolean val) {
		suppressPrompts = val;
	}

	public void fillRandom(byte[] rndbit) throws EngineException {
		// The core's generator fills the whole array; if the core has none yet, an exception is
		// thrown rather than leaving the bytes unchanged.
		Random rnd = signingCore.getRandom();
		if (null == rnd) {
			throw new EngineException("No PRNG yet");
		}
		rnd.nextBytes(rndbit);
	}

	public Random getRandom() {
		return signingCore.getRandom();
	}

	public String getLastFileName() {
		return lastFileName;
	}

	public void setLastFileName(String argFilename) {
		lastFileName = argFilename;
	}

	public CertStore getCertStore() {
		// On first use the store is created from the resource JAR, and its stack is loaded into
		// certStore only if no stack is set yet. A stack loaded earlier by reloadCertStack is
		// therefore kept.
		if (certStoreCache == null) {
		  certStoreCache = new CertStore(getResourceJar());
			if (certStore == null) {
				certStore = certStoreCache.loadCertStack();
			}
		}
		return certStoreCache;
	}

	public OcspChecker getProfile() {
		// A new checker is built on each call from the store's service infos, the current proxy
		// settings and credentials, and the settings.
		return new OcspChecker(
		  getCertStore().getInfos(),
		  getProxySettings(), getProxyCredentials(),
		  getConfig());
	}

	public ServiceRecord findCertEntry(Certificate cert) {
		try {
			// Looks up the entry of the issuing CA (the cert stack keys it by CA name alone); any
			// lookup error gives null.
			CertIdentifier id = new CertIdentifier(cert.getIssuer(), null);
			return (ServiceRecord) getCertStore().getInfos().get(id);
		} catch (Exception e) {
			return null;
		}
	}

	public ChainValidator getDefaultSignatureHandler() {
		return ensureSignatureHandler((Certificate[]) null);
	}

	public ChainValidator findEntry(Long id) {
		// The id is not used; this returns the same shared validator as
		// getDefaultSignatureHandler.
		return ensureSignatureHandler((Certificate[]) null);
	}

	/**
	 * Creates the ChainValidator if necessary, adds the given trusted certificates
	 * to it and returns it.
	 * @param trustedCerts trusted certificates to add, may be null
	 * @return the ChainValidator
	 */
	private final ChainValidator ensureSignatureHandler(Certificate[] trustedCerts) {
		// Called for its side effect of making sure certStore is loaded before the validator is
		// built on it.
		getCertStore();
		if (signatureHandler == null) {
			// Created once and then shared; reloadCertStack replaces it when a newer stack is
			// loaded.
			signatureHandler = new ChainValidator(certStore);
		}
		// Trusted certificates accumulate in the shared validator across calls; a null or empty
		// array adds nothing.
		if ((null != trustedCerts) &&
		  (trustedCerts.length > 0)) {
			signatureHandler.addCertificates(trustedCerts);
		}
		return signatureHandler;
	}

	public final SignerSettings getConfig() {
		return (SignerSettings) getSettings();
	}

	public void saveEncryptCertificate(CardInfo cardinfo) throws EngineException {
		// Without a card info, the first sign unit of the core (index 0) is used.
		if (null == cardinfo) {
			cardinfo = signingCore.getCardInfo(0);
		}
		String extension = "EncryptCert.der";
		String filename = null;

		try {
			Certificate cert = cardinfo.getDecryptCert();
			Certificate intermediateCert = cardinfo.getSignCert();
			// The decryption certificate is saved if present, otherwise the signing certificate.
			// The file name is null, so saveFile receives only the extension. Any failure,
			// including a null card info, becomes an EngineException with the localized prefix.
			saveFile(
			  null != cert ? cert.getEncoded() : intermediateCert.getEncoded()
			  , filename, extension);
		} catch (Exception e) {
			Log.debug("Could not save encrypt certificate: " + e);
			throw new EngineException(getMessage(90000006) + e.getMessage());
		}
	}

	public byte[] encryptWithKeys(byte[] data, byte[][] certificates)
	  throws EngineException {
		// Encrypts for the given recipient certificates using the core's random source and the
		// configured encryption algorithm.
		return CmsEncryptor.encrypt(data, certificates, signingCore.getRandom(), getConfig().getEncryptionAlgorithm());
	}

	public boolean wasDocumentShown() {
		return documentShown;
	}

	public void markDocumentShown() {
		documentShown = true;
	}

	public boolean isDialogsAllowed() {
		return dialogsAllowed;
	}

	public void setDialogsAllowed(boolean dialogsAllowed) {
		this.dialogsAllowed = dialogsAllowed;
	}

	private final void detectSecArchive() {
		// secArchiveMode ends up true if the settings request it, or if the current call chain
		// passes through one of the two class names checked below.
		secArchiveMode = false;

		if (getConfig().isForSecArchive()) {
			Log.info("SecSigner assumes to be working for SecArchive.");
			secArchiveMode = true;
		}

		// The exception is never thrown; it serves only to capture the current call stack.
		StackTraceElement[] ste = new RuntimeException().getStackTrace();
		String className;

		for (int i = 0; i < ste.length; i++) {
			className = ste[i].getClassName();
			if (className.equals("welroren.secarchiveclientapp.api.SecArchiveApi") ||
			  className.equals("welroren.secarchiveclientapp.SAMain")) {
				Log.info("SecSigner is working for SecArchive.");
				secArchiveMode = true;
				break;
			}
		}
	}

	public boolean isSecArchiveMode() {
		return secArchiveMode;
	}

	public byte[] findCertStackFile(boolean verbose) {
		// Without a config directory, or if the path is not an existing directory, the result is
		// null and certStackDate is unchanged.
		String configDirName = getConfigDir();
		if (null != configDirName) {
			File certStackDir = new File(configDirName);
			if (certStackDir.exists() && certStackDir.isDirectory()) {
				Date newestDate = null;
				File newestFile = null;
				byte[] newestData = null;
				File[] fileList = certStackDir.listFiles();
				// listFiles returns null on an I/O error, and that case is treated as an empty
				// directory.
				int numFiles = ((null == fileList) ? 0 : fileList.length);
				for (int i = 0; i < numFiles; i++) {
					String fileName = fileList[i].getName();
					// Only names with the stack prefix and a .pkcs7 suffix are considered, and the
					// suffix test ignores case. Each candidate must pass parseCertStack.
					if (fileName.startsWith("SecSigner-TrustedCerts-") &&
					  fileName.toLowerCase().endsWith(".pkcs7")) {
						try {
							CertStackEntry entry = parseCertStack(UrlContentLoader.readFile(fileList[i]));
							Date date = entry.getDate();
							// Each time a file becomes the newest, the previous newest file is
							// deleted from disk. For example, files signed at times 1, 3 and 2,
							// listed in that order: 3 replaces 1 and deletes it, then 2 is older
							// than 3, so it is left in place. For equal dates the file listed
							// first wins.
							if ((null == newestDate) || newestDate.before(date)) {
								newestDate = date;
								if (null != newestFile) {
									String oldPath = newestFile.getAbsolutePath();
									if (newestFile.delete()) {
										Log.info("Deleted old certificate stack '" + oldPath + "'.");
									}
									newestFile = null;
								}
								newestFile = fileList[i];
								newestData = entry.getData();
							}
						} catch (Exception certStackException) {
							Log.warn("Certificate stack " + fileList[i].getAbsolutePath() +
							  " is corrupt: " + certStackException);
							if (verbose) {
								Window window = getParentWindow();
								if (window instanceof Frame) {
									getDialogFactory().createMessageDialog((Frame) window,
									   getMessage(10260000),
									   Messages.get(10260008)
									   ).setVisible(true);
								} else {
									getDialogFactory().createMessageDialog((Dialog) window,
									   getMessage(10260000),
									   Messages.get(10260008)
									   ).setVisible(true);
								}
							}
						}
					}
				}
				// The newest stack is used only if it was signed after the JAR self-check
				// signature. signatureDate must therefore be set already, which checkSelfSignature
				// does.
				if ((null != newestDate) && signatureDate.before(newestDate)) {
					Log.info("Using certificate stack '" + newestFile.getAbsolutePath() + "'.");
					certStackDate = newestDate;
					return newestData;
				}
			}
		}
		return null;
	}

	/**
	 * Checks a stack file the same way as the JAR self-check, but with no external data: first
	 * signer verified, signer certificate trusted, chain result exactly 1 at the signing time (or
	 * now if absent). It returns that date together with the signed content; failures use code -1.
	 */
	private final CertStackEntry parseCertStack(byte[] rawdata)
	  throws IOException, ParseException, DecodingException, ValidationException, EngineException {
		LiabilityChecker signedData = new LiabilityChecker(rawdata);
		byte[] puredata = signedData.getContent();
		Certificate certificate = signedData.getEntry(0);
		if (!signedData.verifyWithProcessor(0, null, (DocumentStream) null, (byte[]) null,
		                (Date) null, true, (Vector) null)) {
			throw new EngineException(-1, "Signature mismatch");
		}
		String subjectDN = certificate.getSubject().getCommonName();
		if (!SignatureChecker.isTrustedSignature(certificate)) {
			throw new EngineException(-1, "Certificate stack was not signed by an authorized ExampleCorp employee.");
		}
		Vector revocRefs = new Vector();
		Vector timestampRefs = new Vector();
		Date signDate = signedData.getDate(0);
		if (null == signDate) {
			signDate = new Date();
		}
		boolean valid = createChainValidator(signedData.getCertificates()).validate(certificate, signDate, revocRefs, timestampRefs, true, true, false) == 1;
		if (!valid) {
			throw new EngineException(-1, "Certificate stacks signature certificate invalid");
		}
		Log.debug("Certificate stack was signed by " + subjectDN + " at " + signDate);
		return new CertStackEntry(signDate, puredata);
	}

	public void reloadCertStack(boolean verbose) {
		// If no newer stack is accepted, nothing changes. Otherwise certStore is replaced and a
		// fresh validator is built on it, so trusted certificates added to the old validator are
		// gone.
		byte[] bs = findCertStackFile(verbose);
		if (null != bs) {
			// certStoreCache must already exist, that is, getCertStore must have been called
			// before.
			certStore = certStoreCache.parseCertStack(bs, "cert stack");
			signatureHandler = new ChainValidator(certStore);
		}
	}

	public boolean isEnabled() {
		return getConfig().isCertStackUpdateEnabled();
	}

	public boolean isValid() {
		// Tries an online stack update and returns true only if a stack file was downloaded,
		// written to the config directory and reloaded. First the name of the published stack is
		// fetched and its date compared with the current stack date; then the stack itself is
		// fetched. Every failure shows a message dialog and returns false.
		if (promptDisabled) {
			return false;
		} else {
			// Returns false without any prompt or network access unless auto-sign is configured.
			if (!getConfig().isAutoSign()) {
				return false;
			}
			Window window = getParentWindow();
			// When confirmation is configured, the user must confirm before any network access
			// takes place.
			if (getConfig().confirmCertStackUpdate()) {
				ErrorDialog md;
				if (window instanceof Frame) {
					md = getDialogFactory().createConfirmDialog(
					  (Frame) window, getMessage(10260000), getMessage(10260001));
				} else {
					md = getDialogFactory().createConfirmDialog(
					  (Dialog) window, getMessage(10260000), getMessage(10260001));
				}
				md.setVisible(true);
				if (!md.isConfirmed()) {
					return false;
				}
			}
			// Both fetches require a trusted server and do not use the POST method.
			boolean isTrustedServerNeeded = true;
			boolean httpPostMethod = false;
			String fileNameUrl = getConfig().getCertStackNameUrl();
			String cryptedStackFileName;
			try {
				LoadedContent content =
				  HttpConnection.fetch(fileNameUrl, isTrustedServerNeeded, getProxySettings(), getProxyCredentials(), httpPostMethod);
				// Only the file name reported with this first response is used, not its content.
				cryptedStackFileName = (null == content) ? null : content.getFileName();
				if (null == cryptedStackFileName) {
					throw new IOException("No cert stack name data has been received.");
				}
				Log.info("Signed certificate stack " + cryptedStackFileName + " available from ExampleCorp's webserver.");
			} catch (Exception e) {
				Log.warn("Could not read signed certificate stack name from " + fileNameUrl + ": " + e);
				String excText = (null == e.getMessage()) ? ("" + e) : e.getMessage();
				if (window instanceof Frame) {
					getDialogFactory().createMessageDialog((Frame) window,
					   getMessage(10260000),
					   Messages.format(10260006, excText)
					   ).setVisible(true);
				} else {
					getDialogFactory().createMessageDialog((Dialog) window,
					   getMessage(10260000),
					   Messages.format(10260006, excText)
					   ).setVisible(true);
				}
				return false;
			}
			// The name must carry the prefix and the .pkcs7 suffix and contain no directory part;
			// comparing it with File.getName ensures it names a file directly inside the config
			// directory.
			if (cryptedStackFileName.startsWith("SecSigner-TrustedCerts-") &&
			  cryptedStackFileName.toLowerCase().endsWith(".pkcs7") &&
			  new File(cryptedStackFileName).getName().equals(cryptedStackFileName)) {
				String strippedNewVersionStr = StringUtil.stripExtension(cryptedStackFileName);
				// The current date is certStackDate, or signatureDate if no stack file is loaded,
				// formatted as year-month-day. The remote date is the name with its prefix and
				// extension removed. The two are compared as strings, so a remote date text that
				// sorts at or below the current one stops the update.
				String currentDate = dateFormat.format((null == certStackDate) ? signatureDate : certStackDate);
				if (currentDate.
				  compareTo(strippedNewVersionStr.substring("SecSigner-TrustedCerts-".length())) >= 0) {
					// Set here and again after a successful download, so later calls return false
					// at once; fetch failures leave it unset and allow a retry.
					promptDisabled = true;
					Log.info("There is no more recent certificate stack available from ExampleCorp's website");
					if (window instanceof Frame) {
						getDialogFactory().createMessageDialog(
						  (Frame) window, getMessage(10260000),
						   getMessage(10260002)).setVisible(true);
					} else {
						getDialogFactory().createMessageDialog(
						  (Dialog) window, getMessage(10260000),
						   getMessage(10260002)).setVisible(true);
					}
					return false;
				}
				// The stack itself comes from a separately configured URL. The fetched name is
				// used only for the date check and as the local file name.
				fileNameUrl = getConfig().getCertStackUrl();
				byte[] cryptedStack;
				try {
					LoadedContent content =
					  HttpConnection.fetch(fileNameUrl, isTrustedServerNeeded, getProxySettings(), getProxyCredentials(), httpPostMethod);
					cryptedStack = (null == content) ? null : content.getContent();
					if (null == cryptedStack) {
						throw new IOException("No certificate stack data has been received.");
					}
					Log.info("Signed certificate stack with " + cryptedStack.length + " bytes has been read from ExampleCorp's webserver.");
				} catch (Exception e) {
					Log.warn("Could not read signed certificate stack from " + fileNameUrl + ": " + e);
					String[] messageParams =
					  {fileNameUrl, (null == e.getMessage()) ? ("" + e) : e.getMessage()};
					if (window instanceof Frame) {
						getDialogFactory().createMessageDialog((Frame) window,
						   getMessage(10260000),
						   Messages.format(10260003, messageParams)
						   ).setVisible(true);
					} else {
						getDialogFactory().createMessageDialog((Dialog) window,
						   getMessage(10260000),
						   Messages.format(10260003, messageParams)
						   ).setVisible(true);
					}
					return false;
				}
				// Set before writing, so a failed write also blocks further attempts.
				promptDisabled = true;
				try {
					String configDirName = getConfigDir();
					if (null != configDirName) {
						File targetDir = new File(configDirName);
						if (!targetDir.exists() || !targetDir.isDirectory()) {
							throw new IOException("Config dir " + configDirName + " is not a directory.");
						}
						File stackFile = new File(targetDir, cryptedStackFileName);
						UrlContentLoader.writeFile(stackFile, cryptedStack);
						// Reloads with verbose dialogs. The written file takes effect only if its
						// signing date is after signatureDate, and the scan may delete the
						// previously newest stack file.
						reloadCertStack(true);
						if (window instanceof Frame) {
							getDialogFactory().createMessageDialog((Frame) window,
							   getMessage(10260000),
							   Messages.format(10260004, stackFile.getAbsolutePath())
							   ).setVisible(true);
						} else {
							getDialogFactory().createMessageDialog((Dialog) window,
							   getMessage(10260000),
							   Messages.format(10260004, stackFile.getAbsolutePath())
							   ).setVisible(true);
						}
						return true;
					} else {
						throw new IOException("No config dir given.");
					}
				} catch (Exception e) {
					Log.warn("Could not write signed certificate stack to config dir: " + e);
					String excText = (null == e.getMessage()) ? ("" + e) : e.getMessage();
					if (window instanceof Frame) {
						getDialogFactory().createMessageDialog((Frame) window,
						   getMessage(10260000),
						   Messages.format(10260005, excText)
						   ).setVisible(true);
					} else {
						getDialogFactory().createMessageDialog((Dialog) window,
						   getMessage(10260000),
						   Messages.format(10260005, excText)
						   ).setVisible(true);
					}
					return false;
				}
			} else {
				Log.warn("Certificate stack name '" + cryptedStackFileName + "' does not start with '" + "SecSigner-TrustedCerts-" + "' and/or does not end with '.pkcs7'.");
				if (window instanceof Frame) {
					getDialogFactory().createMessageDialog((Frame) window,
					   getMessage(10260000),
					   Messages.get(10260007)
					   ).setVisible(true);
				} else {
					getDialogFactory().createMessageDialog((Dialog) window,
					   getMessage(10260000),
					   Messages.get(10260007)
					   ).setVisible(true);
				}
				return false;
			}
		}
	}

	/**
	 * Pairs a stack file's signing date with its signed content, so findCertStackFile can pick the
	 * newest file.
	 */
	private class CertStackEntry {
		Date date;
		byte[] data;

		CertStackEntry(Date d, byte[] b) {
			date = d;
			data = b;
		}

		final Date getDate() {
			return date;
		}

		final byte[] getData() {
			return data;
		}
	}

	public final String getProductName() {
		// The version bytes are hex-encoded into the returned name.
		return "ExampleCorp SecSigner " + Hex.encode(VersionInfo.VERSION);
	}

	public Date getSignatureDate() {
		return signatureDate;
	}

	public void setMessage(String msg) {
		// Each status message opens its own dialog on the parent window.
		getDialogFactory().createMessageDialog(getParentWindow(), msg).setVisible(true);
	}
}
