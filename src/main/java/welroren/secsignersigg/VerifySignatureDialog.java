/*
 * Shows the verification outcome of the current signature and of the later records up to the
 * model's offset, and opens the follow-up dialogs. initialize builds a fixed layout with all five
 * buttons disabled. startCheck runs the checks on a worker thread and hands the collected
 * VerificationResult list to showResult on the Swing event thread. showResult sets the icon, title
 * and report text and enables the buttons. refresh hides the evidence and sign buttons when the
 * model has no chain bytes or is not locked.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The result of the verification of the current signature, with the ways on: the details, the
 * certificates, the document, the evidence records and, where the caller allows it, signing
 * again.
 */
class VerifySignatureDialog extends BasePanel2 {

	private final ImageLabel statusIcon = new ImageLabel();
	private final TextLabel statusLabel = new TextLabel();
	private final JTextArea reportArea = new JTextArea();
	private IconButton detailsButton;
	private IconButton certButton;
	private IconButton documentButton;
	private IconButton evidenceButton;
	private IconButton signButton;

	public VerifySignatureDialog() {
		super(30, 90);
	}

	@Override
	public void initialize() {
		super.initialize();
		statusIcon.setImageSource(getHost().getApplication().getResourceJar());
		// The waiting icon stays until showResult replaces it with the valid or invalid icon.
		statusIcon.setIconName("gfx/i_waiting.gif");
		statusIcon.setBounds(15, 45, 16, 16);
		add(statusIcon);
		statusLabel.setFont(titleFont);
		statusLabel.setForeground(foregroundColor);
		statusLabel.setBounds(40, 42, 510, 24);
		add(statusLabel);
		reportArea.setEditable(false);
		reportArea.setFont(monoFont);
		JScrollPane scroll = new JScrollPane(reportArea);
		// The report area takes the panel width less 40 pixels, matching the 15-pixel left inset
		// and leaving room on the right.
		scroll.setBounds(15, 75, getHost().getPanelWidth() - 40, 210);
		add(scroll);
		detailsButton = buttonFactory.createImageButton("gfx/b_details_off.gif", "gfx/b_details_on.gif",
				getText(91000008), 100);
		certButton = buttonFactory.createImageButton("gfx/b_signaturzertifikatdetails_off.gif",
				"gfx/b_signaturzertifikatdetails_on.gif", getText(91000027), 100);
		documentButton = buttonFactory.createImageButton("gfx/b_signaturdokument_anzeigen_off.gif",
				"gfx/b_signaturdokument_anzeigen_on.gif", getText(91000002), 100);
		evidenceButton = buttonFactory.createTextButton(getText(10250043), 100);
		signButton = buttonFactory.createImageButton("gfx/b_signieren_off.gif", "gfx/b_signieren_on.gif",
				getText(91000028), 100);
		IconButton[] buttons = { detailsButton, certButton, documentButton, evidenceButton, signButton };
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				open(e.getSource());
			}
		};
		// Buttons sit in one row 110 pixels apart from x=15, so the fifth lands at x=455. Each
		// stays disabled until showResult, so none opens a dialog before a result exists. All
		// share one listener that dispatches on the event source.
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setLocation(15 + i * 110, 295);
			buttons[i].setEnabled(false);
			buttons[i].addActionListener(l);
			add(buttons[i]);
		}
	}

	@Override
	public void refresh() {
		evidenceButton.setVisible(null != getModel().getChainBytes());
		signButton.setVisible(getModel().isLocked());
	}

	/**
	 * Verifies the signature of each record from the current one on in the background, each record
	 * getting its report, then goes back to the current record and shows the results.
	 */
	@Override
	public void startCheck() {
		statusLabel.setText(getText(10300001));
		// The checks run off the event thread; only the final display goes through invokeLater, so
		// Swing components are touched on the event thread.
		new Thread("SecSigner-verify") {
			@Override
			public void run() {
				SignerDocument model = getModel();
				int first = model.getMode();
				final Vector results = new Vector();
				// The result for the record at the model's current position is taken first,
				// without moving the index. The loop then moves the index to each later record,
				// from getMode()+1 up to but not including getOffset().
				results.add(model.createResult(true, false));
				for (int i = first + 1; i < model.getOffset(); i++) {
					model.setIndex(i);
					results.add(model.createResult(true, false));
				}
				// The index is set back only when the loop moved it, that is, when at least one
				// later record was checked.
				if (results.size() > 1) {
					model.setIndex(first);
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						showResult(results);
					}
				});
			}
		}.start();
	}

	/** Shows whether every signature is valid, and the report texts of each one. */
	private final void showResult(Vector results) {
		boolean valid = true;
		StringBuffer sb = new StringBuffer();
		for (int r = 0; r < results.size(); r++) {
			VerificationResult result = (VerificationResult) results.get(r);
			int status = result.getStatus();
			// A single status outside 1, 4, 11 and 13 makes the whole outcome invalid; for
			// example, statuses 1 and 4 give valid, while 1 and 2 give invalid.
			valid &= 1 == status || 4 == status || 11 == status || 13 == status;
			Vector reports = result.getReports();
			for (int i = 0; null != reports && i < reports.size(); i++) {
				sb.append(VerificationReportCodec.getText(reports.get(i))).append('\n');
			}
			// An empty line separates the report texts of consecutive records.
			sb.append('\n');
		}
		statusIcon.setIconName(valid ? "gfx/i_gueltig.gif" : "gfx/i_nicht_gueltig.gif");
		statusLabel.setText(getText(valid ? 10250015 : 10250016));
		reportArea.setText(sb.toString());
		// Scrolls back to the start of the text after it is replaced.
		reportArea.setCaretPosition(0);
		detailsButton.setEnabled(true);
		certButton.setEnabled(true);
		documentButton.setEnabled(true);
		evidenceButton.setEnabled(true);
		signButton.setEnabled(true);
	}

	private final void open(Object button) {
		if (button == detailsButton) {
			showDialog("VerifySigDetail");
		} else if (button == certButton) {
			showDialog("DlgSelectCert");
		} else if (button == documentButton) {
			showDialog("DlgShowDocument");
		} else if (button == evidenceButton) {
			showDialog("DlgEvidence");
		} else if (button == signButton) {
			// Signing goes through the host, which is cast to DialogNavigator. A SecPkiException
			// is logged and shown in a message dialog as text 90000022 followed by its message.
			try {
				((DialogNavigator) getHost()).showProgress(false);
			} catch (SecPkiException e) {
				Log.exception(e);
				getHost().getApplication().getDialogFactory().createMessageDialog(getParentWindow(),
						getText(90000022) + e.getMessage()).setVisible(true);
			}
		}
	}
}
