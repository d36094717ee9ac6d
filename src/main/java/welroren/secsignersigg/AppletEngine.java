package welroren.secsignersigg;

import java.awt.FileDialog;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

/**
 * Base of the signer engine: its host (an applet or a window), settings, resource JAR and skin,
 * dialogs, file choosers and network parameters. The constructor loads the resource JAR, prepares
 * the security settings and the user interface.
 */
abstract class AppletEngine implements HandshakeParams {

	/** seconds a TLS session of the engine's connections is kept for resumption */
	private static final long SESSION_LIFETIME = 300;

	/** the code base the engine's files are loaded from, or null */
	protected String codeBase;

	private JApplet applet;
	private final SignerSettings settings;
	private final DialogFactory dialogFactory;
	private ResourceJar resourceJar;
	private ComponentFactory componentFactory;
	private Window parentWindow;
	private DialogBase wizard;
	private SessionCache sessionCache;

	/**
	 * @param applet the host applet, or null in window mode
	 * @param settings the settings
	 * @param codeBase the code base, or null
	 * @param controller the dialogs of the engine
	 */
	public AppletEngine(JApplet applet, SignerSettings settings, String codeBase, DialogFactory controller)
			throws EngineException {
		// The fields are set before the three calls below, which read them.
		this.applet = applet;
		this.settings = settings;
		this.codeBase = codeBase;
		this.dialogFactory = controller;
		// Order matters: prepareSecurity reads getResourceJar(), which loadSecSignerJar sets, and
		// initUi runs once the skin exists. These overridable calls run before a subclass's own
		// field initialisers.
		loadSecSignerJar();
		prepareSecurity();
		initUi();
	}

	/** Loads and sets the resource JAR. */
	protected abstract void loadSecSignerJar() throws EngineException;

	/** Builds what the user interface needs. */
	protected abstract void initUi();

	/** Sets up the skin of the dialogs from the resource JAR and the settings. */
	protected void prepareSecurity() throws EngineException {
		setSkin(new SkinFactory(getResourceJar(), settings));
	}

	/**
	 * @return the entry of the resource JAR
	 * @throws IOException if there is no resource JAR or no such entry
	 */
	public abstract byte[] readJarEntry(String entry) throws IOException;

	/** Closes what the engine holds open for a signing session. */
	public void closeSession() {
		Log.debug("Engine session closed.");
	}

	/** Releases the engine: it leaves the registry and drops its host. */
	public void releaseSession() {
		// After this, isApplet() is false and getParentWindow() returns null until a new host is
		// set.
		EngineRegistry.unregister(this);
		parentWindow = null;
		applet = null;
	}

	/**
	 * Loads a file relative to the applet's code base.
	 */
	public LoadedContent openFile(String name) throws IOException {
		return new UrlContentLoader().load(ParsedUrl.resolveCodeBase(applet), name);
	}

	/**
	 * Shows a document, relative to the applet's code base, in the applet's browser window.
	 */
	public void showDocument(String url, String target) {
		// Any failure, including a null applet in window mode, is only logged; the caller learns
		// nothing of it.
		try {
			applet.getAppletContext().showDocument(new URL(ParsedUrl.resolveCodeBase(applet), url), target);
		} catch (Exception e) {
			Log.warn("Cannot show document " + url + ": " + e);
		}
	}

	// ------------------------------------------------------------ settings and resources

	public SignerSettings getSettings() {
		return settings;
	}

	/**
	 * @return the properties of the resource JAR entry, empty if there is none
	 */
	public ResourceProperties loadProperties(String jarEntry) throws EngineException {
		// A missing JAR or entry gives empty properties, not an error; only a failed read throws.
		byte[] b = null == resourceJar ? null : resourceJar.getResource(jarEntry);
		try {
			return null == b ? new ResourceProperties() : new ResourceProperties(new ByteArrayInputStream(b));
		} catch (IOException e) {
			throw new EngineException("Cannot read " + jarEntry + ": " + e.getMessage());
		}
	}

	public ResourceJar getResourceJar() {
		return resourceJar;
	}

	public void setResourceJar(ResourceJar jar) {
		resourceJar = jar;
	}

	/** @return the resources of the skin */
	public ResourceJar getResourceLoader() {
		// componentFactory is null until setSkin runs, which the constructor does through
		// prepareSecurity; an override that skips it leaves this throwing NullPointerException.
		return componentFactory.getResourceLoader();
	}

	public ComponentFactory getComponentFactory() {
		return componentFactory;
	}

	/** Sets the skin of the dialogs, also for {@link ButtonFactory}. */
	public void setSkin(SkinFactory skin) {
		// ButtonFactory is set through a static call, so the skin applies beyond this engine.
		componentFactory = skin;
		ButtonFactory.setFactory(skin);
	}

	public String getMessage(int id) {
		return VerificationMessages.getMessage(id);
	}

	/** @return the directory of the certificate stacks and the user's data */
	public String getConfigDir() {
		// For example, home "/home/u" and directory name ".s" give "/home/u/.s"; the directory is
		// not created here.
		return System.getProperty("user.home") + File.separator + settings.getDriverDirectoryName();
	}

	/** @return the directory of the user's data, ending with a separator */
	public String getDataDirectory() {
		return getConfigDir() + File.separator;
	}

	/** @return the TLS session cache of the engine's connections */
	public synchronized SessionCache getSessionCache() {
		// Made once on first use; synchronized keeps two threads from creating two caches.
		if (null == sessionCache) {
			sessionCache = new SessionCache(this, SESSION_LIFETIME);
		}
		return sessionCache;
	}

	/** @return the largest TLS record fragment, 2^14 */
	public int getMaxFragmentLength() {
		return 16384;
	}

	/** @return the network timeout in milliseconds */
	public int getTimeout() {
		// Whatever getConnectionSettings returns is used as is, without conversion.
		return settings.getConnectionSettings();
	}

	/** @return the TLS session cache for downloads (the first argument of HttpConnection.fetch) */
	public SessionCache getProxySettings() {
		return getSessionCache();
	}

	/** @return the timeout for downloads (the timeout argument of HttpConnection.fetch) */
	public int getProxyCredentials() {
		return getTimeout();
	}

	/** @return the validator of the engine's trusted certificates */
	public abstract ChainValidator getDefaultSignatureHandler();

	/**
	 * @param certs further certificates for the path, not trusted themselves
	 * @return a new validator over the engine's trusted certificates
	 */
	public ChainValidator createChainValidator(Certificate[] certs) {
		// A new validator on each call, over the store of the default one;
		// getDefaultSignatureHandler must not return null.
		ChainValidator v = new ChainValidator(getDefaultSignatureHandler().getStore());
		v.addCertificates(certs);
		return v;
	}

	/** @return the document name preset in the settings, or null */
	public Object getPresetDocument() {
		return settings.getFilenamePresetSignedData();
	}

	// ------------------------------------------------------------ host

	public boolean isApplet() {
		return null != applet;
	}

	public JApplet getApplet() {
		return applet;
	}

	public void setApplet(JApplet applet) {
		this.applet = applet;
	}

	/** @return the window dialogs are shown over */
	public Window getParentWindow() {
		// An attached window takes precedence; the applet's window is used only while none is
		// attached, and either may be null.
		if (null == parentWindow && null != applet) {
			return SwingUtilities.getWindowAncestor(applet);
		}
		return parentWindow;
	}

	/** Sets the window dialogs are shown over. */
	public void attachWindow(Window w) {
		parentWindow = w;
	}

	/** Sets the wizard that runs on the engine. */
	public void setWizard(DialogBase wizard) {
		this.wizard = wizard;
	}

	/** Cancels the wizard that runs on the engine, if it is shown. */
	public void cancelWizard() {
		// Does nothing when no wizard was set.
		if (null != wizard) {
			wizard.cancel();
		}
	}

	public DialogFactory getDialogFactory() {
		return dialogFactory;
	}

	// ------------------------------------------------------------ files

	/**
	 * Lets the user choose a file to open.
	 *
	 * @param extensions the extensions shown, separated by ';' ("der; cer"), or patterns ("*.der")
	 * @param dir the directory to start in, or null
	 * @return the choice, or null if the user cancelled
	 */
	public FileSelection selectFile(String extensions, String dir, String title) {
		DialogResult d = new DialogResult(getParentWindow(), title, FileDialog.LOAD, toPatterns(extensions));
		if (null != dir) {
			d.setFileName(dir + File.separator);
		}
		d.showDialog();
		// Only result 0 counts as a choice; any other result is taken as a cancel.
		return 0 == d.getResult() ? new FileSelection(d.getSelectedFile()) : null;
	}

	/**
	 * Lets the user choose where to save a file.
	 *
	 * @return the path, or null if the user cancelled
	 */
	public String selectSaveFile(String path, String title) {
		DialogResult d = new DialogResult(getParentWindow(), title, FileDialog.SAVE, null);
		d.setFileName(path);
		d.showDialog();
		return 0 == d.getResult() ? d.getSelectedFile().getAbsolutePath() : null;
	}

	/**
	 * Reads a file the user chooses.
	 *
	 * @throws EngineException if the user cancelled or the file cannot be read
	 */
	public LoadedContent chooseContent(String filter) throws EngineException {
		FileSelection f = selectFile(filter, null, null);
		if (null == f) {
			throw new EngineException("No file chosen.");
		}
		try {
			// The directory is expected to end with a separator, since the name is appended
			// directly.
			String path = f.getDirectory() + f.getFileName();
			return new LoadedContent(UrlContentLoader.readFile(path), null, f.getFileName());
		} catch (IOException e) {
			throw new EngineException("Cannot read file: " + e.getMessage());
		}
	}

	/**
	 * Reads certificate files the user chooses, one after another until he cancels.
	 *
	 * @return the files' contents, or null if none was chosen
	 */
	public byte[][] chooseCertificates(String filter) throws EngineException {
		java.util.Vector certs = new java.util.Vector();
		// Repeats until the user cancels; a read error ends the loop and discards the files read
		// so far.
		for (FileSelection f; null != (f = selectFile(filter, null, null));) {
			try {
				certs.add(UrlContentLoader.readFile(f.getDirectory() + f.getFileName()));
			} catch (IOException e) {
				throw new EngineException("Cannot read certificate: " + e.getMessage());
			}
		}
		// Returns null, not an empty array, when the first dialog was cancelled.
		return certs.isEmpty() ? null : (byte[][]) certs.toArray(new byte[certs.size()][]);
	}

	/**
	 * Saves data to a file the user chooses, proposing fileName + extension.
	 */
	public void saveFile(byte[] data, String fileName, String extension) throws IOException {
		// A null part becomes empty, so two nulls propose an empty name.
		String name = (null == fileName ? "" : fileName) + (null == extension ? "" : extension);
		String path = selectSaveFile(name, null);
		if (null != path) {
			// Cancelling writes nothing and returns normally, so the caller cannot tell it from a
			// save.
			UrlContentLoader.writeFile(path, data);
		}
	}

	/**
	 * Lets the user choose the name of output files, proposing the base name (or the certificate
	 * holder's name) in the directory (or the report directory).
	 *
	 * @return the chosen path without extension, or null if the user cancelled
	 */
	public String buildFileName(byte[] cert, String dir, String baseName) {
		String name = baseName;
		// The holder's common name is tried only when there is no base name; a certificate that
		// fails to parse leaves the name null.
		if (null == name && null != cert) {
			try {
				name = new Certificate(cert).getSubject().getCommonName();
			} catch (Exception e) {
				Log.debug("No holder name: " + e.getMessage());
			}
		}
		if (null == dir) {
			// If the report directory is also null, the bare name is proposed.
			dir = settings.getReportDirectory();
		}
		String path = selectSaveFile(null == dir ? name : dir + File.separator + name, null);
		// The extension is removed so callers can add one for each output file.
		return null == path ? null : StringUtil.stripExtension(path);
	}

	public FileOutputStream createOutputStream(String path) throws IOException {
		return new FileOutputStream(path);
	}

	/** "der; cer" and "*.der" become the patterns "*.der;*.cer;" and "*.der;". */
	private static String toPatterns(String extensions) {
		if (null == extensions) {
			// No extensions means no filter, passed on as null.
			return null;
		}
		StringBuffer sb = new StringBuffer();
		String[] parts = StringUtil.splitOnAny(extensions, new char[] { ';' });
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i].trim();
			// Empty parts, as from a trailing ';', are skipped; a part with '*' is kept as
			// written, and each pattern gets its own ';'.
			if (p.length() > 0) {
				sb.append(p.indexOf('*') >= 0 ? p : "*." + p).append(';');
			}
		}
		return sb.toString();
	}

	// ------------------------------------------------------------ ValidationSource

	/** @return the resources of the skin */
	public ResourceJar getCertificate() {
		return getResourceLoader();
	}

	/** @return the settings */
	public OcspSettings getValidationData() {
		return settings;
	}

	/** @return the skin */
	public ComponentFactory getTrustInfo() {
		return componentFactory;
	}
}
