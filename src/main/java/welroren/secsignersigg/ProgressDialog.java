package welroren.secsignersigg;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The signing wizard: the choice of smart card or software key ("DlgInitSmartcard", which may
 * lead to the PDF annotation "DlgPDFAnnotation" and the choice of the signer to sign after,
 * "DlgSelectSigner"), then the signatures and, if time stamps are enabled, the choice of the time
 * stamp server ("DlgTimeStamp"). It shows the progress of the signatures and asks for PINs.
 */
final class ProgressDialog extends DialogBase implements SignProgress, PinDialogFactory {

	/**
	 * The session of one run, created anew by startSigning and handed to every page by
	 * createDialog.
	 */
	private SignatureBatch batch;

	public ProgressDialog(JDialog dialog) {
		super(dialog);
	}

	public ProgressDialog(JFrame frame) {
		super(frame);
	}

	public ProgressDialog(Window owner, JApplet applet) {
		super(owner, applet);
	}

	public ProgressDialog(Window owner, JPanel panel) {
		super(owner, panel);
	}

	/**
	 * Starts the signing wizard for the records.
	 *
	 * @param params told the end of the run
	 * @param encKeys certificates to encrypt the results for, or null
	 * @param inData original key data passed on to the session
	 * @param outData desired signer certificate, or null
	 * @param extraKeys attribute certificates to import, or null
	 */
	public void startSigning(SecSignerApplet applet, SigningParams params, SignatureRecord[] records,
			byte[][] encKeys, byte[] inData, byte[] outData, byte[][] extraKeys) throws SecPkiException {
		setApplet(applet);
		// The batch must exist before the first page is shown, since createDialog gives it to each
		// page.
		batch = new SignatureBatch(getParentWindow());
		batch.initialize(applet, params, records, encKeys, inData, outData, extraKeys);
		showDialog("DlgInitSmartcard");
		display();
	}

	@Override
	public Dialog2 createDialog(String id) {
		BasePanel2 page;
		String next = null;
		String previous = null;
		if ("DlgInitSmartcard".equals(id)) {
			page = new SecSignerPanel();
			// signing follows, see proceed
			next = "DlgTimeStamp";
		} else if ("DlgPDFAnnotation".equals(id)) {
			page = new SignatureAnnotationEditor();
			next = "DlgInitSmartcard";
		} else if ("DlgSelectSigner".equals(id)) {
			page = new SignatureVerifyPanel();
			next = "DlgInitSmartcard";
		} else if ("DlgTimeStamp".equals(id)) {
			page = new SignPanel2();
		} else if ("Info".equals(id)) {
			page = new InfoDialog(40, 40);
			// The Info page goes back to the page it was opened from.
			previous = currentDialogName;
		} else {
			Log.error("Dialog-ID '" + id + "' not defined in " + this);
			return null;
		}
		// Info is not recorded, so currentDialogName always names the last wizard page, which is
		// where Info returns.
		if (!"Info".equals(id)) {
			currentDialogName = id;
		}
		page.setNavigator(this);
		page.setSession(batch);
		page.initialize();
		page.setHeading(VerificationMessages.getMessage(91000028));
		page.setNextDialog(next);
		page.setPreviousDialog(previous);
		page.setStepMark(-1);
		return page;
	}

	/**
	 * Signs when the user accepted the choice of the sign unit; goes on otherwise.
	 */
	@Override
	protected void proceed(Dialog2 page) {
		// Next on the card page starts signing instead of going straight to its next page. signed
		// then decides whether the time stamp page follows.
		if (page instanceof SecSignerPanel) {
			sign();
		} else {
			super.proceed(page);
		}
	}

	/**
	 * Signs the records with the first sign unit in a background thread, then shows the time stamp
	 * page or hands the records to the caller.
	 */
	private final void sign() {
		CardInfo[] units = getApplication().getSignatures();
		// With no units, or a selected index outside the list, a message is shown and the wizard
		// stays on the page.
		CardInfo unit = (null == units || units.length <= getSelectedIndex()) ? null : units[getSelectedIndex()];
		if (null == unit) {
			getApplication().getDialogFactory().createMessageDialog(getOwnerWindow(),
					VerificationMessages.getMessage(90000023)).setVisible(true);
			return;
		}
		final BasePanel2 page = (BasePanel2) getCurrentDialog();
		// a card's PIN is entered at its reader or in a dialog; a software key's is the password that unlocked it
		String pin = (unit.isSoftwareCard() && page instanceof SecSignerPanel)
				? ((SecSignerPanel) page).getPin(getSelectedIndex()) : null;
		final SignUnit[] signUnits = { new SignUnit(unit, batch.getRecords(), pin, this) };
		page.prepareDialog();
		new Thread("SecSigner-sign") {
			@Override
			public void run() {
				SecPkiException error = null;
				try {
					// Signing runs off the event thread, so the dialog keeps repainting, shows
					// progress and can open PIN dialogs.
					batch.signDocuments(signUnits);
				} catch (SecPkiException e) {
					Log.exception(e);
					error = e;
				}
				final SecPkiException failure = error;
				// Swing components are touched only on the event thread. Navigation comes back
				// whether signing failed or not.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setNavigationEnabled(true);
						page.getNextButton().setEnabled(true);
						signed(failure);
					}
				});
			}
		}.start();
	}

	private final void signed(SecPkiException failure) {
		// After a failure the message is shown and the dialog stays open.
		if (null != failure) {
			getApplication().getDialogFactory().createMessageDialog(getOwnerWindow(),
					VerificationMessages.getMessage(90000003) + ": " + failure.getMessage()).setVisible(true);
			return;
		}
		// the time stamp page offers the configured time stamp servers, if there are any
		if (getApplication().getConfig().isTimestampEnabled() && batch.loadTimeStampOptions(null)) {
			showDialog("DlgTimeStamp");
			return;
		}
		try {
			batch.signAll();
		} catch (SecPkiException e) {
			Log.exception(e);
			getApplication().getDialogFactory().createMessageDialog(getOwnerWindow(), e.getMessage()).setVisible(true);
		}
		// Closes also when signAll failed, after its message was shown.
		close();
	}

	// ------------------------------------------------------------ SignProgress

	public void attach(CardInfo unit) {
		showProgress("Sign unit " + unit.getUnitNumber());
	}

	public void setProgress(int count) {
		SignatureRecord[] records = null == batch ? null : batch.getRecords();
		// For example "3 / 10", or "3 / ?" while there is no batch.
		showProgress(count + " / " + (null == records ? "?" : "" + records.length));
	}

	/** Logs that the unit signed a record after its PIN check. */
	public void setSigned(boolean signed) {
		Log.debug("Signed with PIN check: " + signed);
	}

	private final void showProgress(final String text) {
		// Called from the signing thread, so the label is set later on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Only BasePanel2 pages have the message label. For other pages the text is
				// dropped.
				if (getCurrentDialog() instanceof BasePanel2) {
					((BasePanel2) getCurrentDialog()).messageLabel.setText(text);
				}
			}
		});
	}

	// ------------------------------------------------------------ PinDialogFactory

	public Dialog createDialog(String title, String text) {
		return getApplication().getDialogFactory().createMessageDialog(getOwnerWindow(), title, text);
	}

	public CardSecurityLevel createPinDialog(Certificate cert, int minLength, int maxLength, String label,
			boolean boundToKey, boolean enableDialog) {
		return getApplication().getDialogFactory().createPinDialog(cert, minLength, maxLength, label, boundToKey,
				enableDialog);
	}
}
