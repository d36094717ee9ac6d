/*
 * initialize places three buttons, each with a label beside it, one row every 40 pixels. All their
 * clicks go to choose, which tells the buttons apart by the event source. choose reads the chosen
 * file into the VerificationSession and then calls buildView, which shows in the labels what the
 * session now holds. isReadyToSign checks the session before going on and shows a message when it
 * is not ready.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Lets the user choose what is missing for a verification: the signed document, the signature
 * or the evidence record file, and puts it into the session.
 */
class InitVerifierDialog extends BasePanel2 {

	private IconButton documentButton;
	private IconButton signatureButton;
	private IconButton evidenceButton;
	private final TextLabel documentLabel = new TextLabel();
	private final TextLabel signatureLabel = new TextLabel();
	private final TextLabel evidenceLabel = new TextLabel();

	@Override
	public void initialize() {
		super.initialize();
		documentButton = buttonFactory.createTextButton(getText(10280024), 166);
		signatureButton = buttonFactory.createTextButton(getText(91000053), 166);
		evidenceButton = buttonFactory.createTextButton(getText(10250043), 166);
		// The two arrays pair each button with its label by index.
		IconButton[] buttons = { documentButton, signatureButton, evidenceButton };
		TextLabel[] labels = { documentLabel, signatureLabel, evidenceLabel };
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				choose(e.getSource());
			}
		};
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setLocation(15, 60 + i * 40);
			buttons[i].addActionListener(l);
			add(buttons[i]);
			labels[i].setFont(textFont);
			labels[i].setForeground(foregroundColor);
			labels[i].setBounds(195, 60 + i * 40, 360, 20);
			add(labels[i]);
		}
	}

	@Override
	public void buildView() {
		VerificationSession session = (VerificationSession) getSession();
		documentLabel.setText(null == session.getDescription() ? "-" : session.getDescription());
		signatureLabel.setText(null == session.getSignatureBytes() ? "-" : session.getInputFile());
		byte[][] evidence = session.getChainBytes();
		evidenceLabel.setText(null == evidence ? "-" : evidence.length + " file(s)");
	}

	/** Reads the file the user chooses for the button into the session. */
	private final void choose(Object button) {
		VerificationSession session = (VerificationSession) getSession();
		// The signature and evidence buttons limit the file types offered; the document button
		// offers any file.
		FileSelection f = getHost().getApplication().selectFile(
				button == signatureButton ? "p7s; pkcs7; p7m; pdf; xml" : button == evidenceButton ? "ers; xml" : "*",
				null, null);
		if (null == f) {
			// A cancelled selection leaves the session and labels as they were.
			return;
		}
		// The directory and file name are joined with no separator added.
		String path = f.getDirectory() + f.getFileName();
		try {
			byte[] data = UrlContentLoader.readFile(path);
			if (button == documentButton) {
				session.setDocument(data);
				session.setDocumentUrl(path);
				session.setDocumentFileName(f.getFileName());
			} else if (button == signatureButton) {
				session.setSignature(data);
				session.setSignatureUrl(path);
				session.setSignatureFileName(f.getFileName());
			} else {
				// The one evidence file is passed as a one-element array.
				session.setEvidenceRecords(new byte[][] { data });
			}
		} catch (Exception e) {
			// A read failure is logged and shown to the user, and buildView below still runs.
			Log.exception(e);
			getHost().getApplication().getDialogFactory().createMessageDialog(getParentWindow(),
					getText(90000018) + e.getMessage()).setVisible(true);
		}
		buildView();
	}

	/** The document and the signature or evidence record must be there. */
	@Override
	public boolean isReadyToSign() {
		VerificationSession session = (VerificationSession) getSession();
		// Ready means a document plus either a signature or evidence records. For example, a
		// document with only evidence records passes.
		boolean ready = session.isDocumentPresent()
				&& (null != session.getSignatureBytes() || null != session.getChainBytes());
		if (!ready) {
			getHost().getApplication().getDialogFactory().createMessageDialog(getParentWindow(),
					getText(10270010)).setVisible(true);
		}
		return ready;
	}
}
