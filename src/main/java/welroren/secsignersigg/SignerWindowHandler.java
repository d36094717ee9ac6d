package welroren.secsignersigg;

import java.awt.Window;
import java.io.File;
import java.io.IOException;

/**
 * Base class for the handlers of the signer's windows.
 */
abstract class SignerWindowHandler {
	/**
	 * State value kept for subclasses; its meaning is theirs.
	 */
	private int mode = 0;
	private SecSignerApplet signer;
	private boolean enabled = true;
	private Window window = null;

	/**
	 * a new <code>SignerWindowHandler</code> instance.
	 * @param window the underlying <code>Window</code>.
	 */
	public SignerWindowHandler(Window window) {
		this.window = window;
	}

	/**
	 * Attaches the signer and derives the enabled state from its configuration.
	 * @param signer the <code>SecSignerApplet</code>
	 */
	public void attach(SecSignerApplet signer) {
		this.signer = signer;
		// Interactive only when the config says so and no document is preset.
		enabled = (signer.getConfig().isInteractive() && (null == signer.getPresetDocument()));
	}

	/**
	 * @return the attached {@link SecSignerApplet}
	 */
	public SecSignerApplet getSigner() {
		return signer;
	}

	/**
	 * Convenience method for localization.
	 * @param id the message id
	 * @return the <code>String</code>.
	 */
	public String getMessage(int id) {
		return Messages.get(id);
	}

	/**
	 * @return the <code>Window</code> this handler uses.
	 */
	public Window getWindow() {
		return window;
	}

	/**
	 * clear all <code>Window</code> data.
	 */
	private final void clearWindow() {
		window = null;
	}

	/**
	 * Call this method to close window and clean up everything.
	 */
	protected void closeWindow() {
		// The window may already be cleared by an earlier close; then only the reference is reset.
		Window win = getWindow();
		if (win != null)
			win.dispose();

		clearWindow();
	}

	/**
	 * Has this handler been enabled?
	 * @return true or false
	 */
	protected boolean isEnabled() {
		return enabled;
	}

	/** the current state. */
	public int getState() {
		return mode;
	}

	/** set state.
	 * @param mode the new state
	 */
	public void setState(int mode) {
		this.mode = mode;
	}

	/**
	 * Shows a file, stripping a trailing .p7m extension from its name.
	 * @param filename the file name
	 * @param csv passed on to the viewer
	 * @param data the file content
	 * @throws IOException if the file has no name or cannot be shown
	 */
	public void showFile(String filename, String csv, byte[] data)
	  throws IOException {
		if (filename == null)
			throw new IOException(
			  "Cannot show file, because it has no name and extension.");

		File file = new File(filename);

		/* strip the .p7m extension */
		String displayFile = file.getName();
		// Only the lower-case .p7m ending is stripped. Example: doc.pdf.p7m is shown as doc.pdf.
		if (displayFile.endsWith(".p7m"))
			displayFile = displayFile.substring(0,
			  displayFile.lastIndexOf("."));

		new DocumentViewer(data, displayFile, (String) null, csv, getSigner());
	}

	/**
	 * shows a file from a bytearray.
	 *
	 * @param title e.g. the label of a button that has been clicked
	 * @param byteArray the file (in byteArray format) to show
	 * @throws IOException what happened
	 */
	public void showFileBytes(String title, byte[] byteArray)
	  throws IOException {
		new DocumentViewer(byteArray,
		  (String) null, title, (String) null, getSigner());
	}

	public abstract void start();

	public abstract void stop();
}
