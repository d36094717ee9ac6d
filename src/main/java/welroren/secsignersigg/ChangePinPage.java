package welroren.secsignersigg;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Changes the PIN of the smart card (mode 0), unblocks it (mode 1: the card takes the PUK at
 * the reader) or replaces the transport PIN by a PIN of the user's choice (mode 2). On success
 * the certificates of the card's sign unit go to the caller and the wizard closes.
 */
class ChangePinPage extends BasePanel2 {

	private final int mode;
	private final JLabel oldLabel = new JLabel();
	private final JLabel newLabel = new JLabel("New PIN:");
	private final JLabel repeatLabel = new JLabel("Repeat the new PIN:");
	private final JPasswordField oldField = new JPasswordField();
	private final JPasswordField newField = new JPasswordField();
	private final JPasswordField repeatField = new JPasswordField();

	/** @param mode 0 change the PIN, 1 unblock with the PUK, 2 change the transport PIN */
	public ChangePinPage(int mode) {
		this.mode = mode;
	}

	@Override
	public void initialize() {
		super.initialize();
		// Only mode 2 relabels the first field.
		oldLabel.setText(2 == mode ? "Transport PIN:" : "PIN:");
		JLabel[] labels = { oldLabel, newLabel, repeatLabel };
		JPasswordField[] fields = { oldField, newField, repeatField };
		for (int i = 0; i < fields.length; i++) {
			labels[i].setFont(labelFont);
			labels[i].setForeground(foregroundColor);
			labels[i].setBounds(15, 60 + i * 30, 200, 20);
			// In mode 1 the fields are hidden, because the PUK is entered at the reader.
			labels[i].setVisible(1 != mode);
			fields[i].setBounds(220, 60 + i * 30, 150, 20);
			fields[i].setVisible(1 != mode);
			add(labels[i]);
			add(fields[i]);
		}
		messageLabel.setText(1 == mode ? "Unblock the PIN with the PUK at the card reader." : "");
	}

	/** The PINs must be given and the new one repeated. */
	@Override
	public boolean isReadyToSign() {
		// Unblocking needs no input on this page.
		if (1 == mode) {
			return true;
		}
		String problem = null;
		// An empty old or new PIN is rejected; the repeat field is only compared with the new PIN.
		if (0 == oldField.getPassword().length || 0 == newField.getPassword().length) {
			problem = "Please enter the PINs.";
		} else if (!new String(newField.getPassword()).equals(new String(repeatField.getPassword()))) {
			problem = "The repeated PIN differs from the new PIN.";
		}
		if (null != problem) {
			getHost().getApplication().getDialogFactory().createMessageDialog(getParentWindow(), problem)
					.setVisible(true);
		}
		return null == problem;
	}

	/** Runs the card operation in the background; the wizard ends when it succeeds. */
	@Override
	protected void signAutomatically() {
		// The input is read and checked before anything reaches the card.
		if (!readInput() || !isReadyToSign()) {
			return;
		}
		prepareDialog();
		// The PINs are taken on the event thread before the worker starts, using String.getBytes()
		// with the platform default charset.
		final byte[] oldPin = new String(oldField.getPassword()).getBytes();
		final byte[] newPin = new String(newField.getPassword()).getBytes();
		// The card operation blocks, so it runs off the event thread; the result comes back
		// through invokeLater.
		new Thread("SecSigner-pin") {
			@Override
			public void run() {
				String error = null;
				try {
					changePin(oldPin, newPin);
				} catch (Exception e) {
					Log.exception(e);
					error = e.getMessage();
				}
				// A final copy is needed so the anonymous Runnable can read the error.
				final String failure = error;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Navigation comes back on whether the operation succeeded or failed.
						getHost().setNavigationEnabled(true);
						nextButton.setEnabled(true);
						if (null == failure) {
							getHost().close();
						} else {
							getHost().getApplication().getDialogFactory()
									.createMessageDialog(getParentWindow(), failure).setVisible(true);
						}
					}
				});
			}
		}.start();
	}

	/** Finds the card if needed, runs the operation and hands the unit's certificates on. */
	private final void changePin(byte[] oldPin, byte[] newPin) throws Exception {
		SecSignerApplet app = getHost().getApplication();
		// When the applet cannot sign yet, signAll(true) runs first so that getCard() has a card.
		if (!app.canSign()) {
			app.signAll(true);
		}
		AbstractCard card = app.getCard();
		if (1 == mode) {
			card.unblockPin();
		} else {
			// the card classes' PIN change, given the old PIN (mode 0) or the transport PIN
			card.setPin(oldPin, newPin);
		}
		((DialogHandler) getSession()).setCertificates(encoded(app.getSignerCertificate()),
				encoded(app.getEncryptCertificate()), encoded(app.getTimestampCertificate()));
	}

	private static byte[] encoded(Certificate c) {
		return null == c ? null : c.getEncoded();
	}
}
