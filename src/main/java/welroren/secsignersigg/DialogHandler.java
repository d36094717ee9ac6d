package welroren.secsignersigg;

import java.awt.Window;

/**
 * The session of the card initialisation and PIN wizard: it hands the certificates of the chosen
 * sign unit, or the end of the wizard, to the caller's callback, once.
 */
class DialogHandler extends SignerWindowHandler {

	/**
	 * Cleared once it has been called, so the caller hears about the session only once.
	 */
	private SignerCallback callback;

	public DialogHandler(Window window) {
		super(window);
	}

	public void attach(SecSignerApplet signer, SignerCallback callback) {
		super.attach(signer);
		this.callback = callback;
	}

	/**
	 * Hands the DER certificates of the chosen sign unit to the caller and closes the window.
	 */
	public void setCertificates(byte[] signCert, byte[] authCert, byte[] decryptCert) {
		// The field is cleared before the call, so a second setCertificates or a later stop()
		// finds null and the caller is not told twice.
		SignerCallback cb = callback;
		callback = null;
		if (null != cb) {
			cb.onSigned(signCert, authCert, decryptCert);
		}
		// The window is closed even when no callback was attached.
		closeWindow();
	}

	/** Shows the help page. */
	@Override
	public void start() {
		getSigner().showDocument(getSigner().getConfig().getHelpPage(), "help");
	}

	/** Tells the caller that the wizard ended without a result. */
	@Override
	public void stop() {
		// Does nothing if setCertificates has already handed over a result.
		SignerCallback cb = callback;
		callback = null;
		if (null != cb) {
			cb.onClose();
		}
	}
}
