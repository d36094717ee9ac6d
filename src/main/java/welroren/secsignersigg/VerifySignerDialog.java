/*
 * Lists the certificates carried in the applet's signed data, each with its chain validation
 * result at the signature date, and opens the online check dialog from a button. buildView
 * rebuilds the list on each run and enables the button only when signed data exists.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Shows the certificates of the program's own signature with the result of their chain
 * validation; a button leads to their online (OCSP) check.
 */
class VerifySignerDialog extends BasePanel2 {

	private final JList certList = new JList();
	private IconButton ocspButton;

	@Override
	public void initialize() {
		super.initialize();
		TextLabel heading = new TextLabel();
		heading.setFont(titleFont);
		heading.setForeground(foregroundColor);
		heading.setText(getText(10180002));
		heading.setBounds(15, 10, 535, 24);
		add(heading);
		certList.setFont(textFont);
		JScrollPane scroll = new JScrollPane(certList);
		scroll.setBounds(15, 45, getHost().getPanelWidth() - 40, 280);
		add(scroll);
		ocspButton = buttonFactory.createContinueSearchButton(60);
		ocspButton.setLocation(15, 335);
		ocspButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showDialog("DlgProofSelf");
			}
		});
		add(ocspButton);
	}

	/** Lists each certificate of the signature with "valid" or the reason it is not. */
	@Override
	public void buildView() {
		SecSignerApplet app = getHost().getApplication();
		Vector lines = new Vector();
		byte[] signedData = app.getSignedData();
		if (null == signedData) {
			// Without signed data, the list holds only text 90000002.
			lines.add(getText(90000002));
		} else {
			try {
				Certificate[] certs = new LiabilityChecker(signedData).getCertificates();
				ChainValidator validator = app.createChainValidator(certs);
				for (int i = 0; null != certs && i < certs.length; i++) {
					Vector messages = new Vector();
					// Each certificate is validated on its own against the signature date; the
					// collected messages explain a failure.
					int result = validator.validate(certs[i], app.getSignatureDate(), messages, new Vector(),
							true, true, false);
					// Result 1 reads "valid". Any other result shows the first message, or
					// "invalid" when there is none.
					lines.add(certs[i].getSubject().getNameString() + ": "
							+ (1 == result ? "valid" : (messages.isEmpty() ? "invalid" : messages.get(0))));
				}
			} catch (Exception e) {
				// A failure keeps the lines already added and appends the exception message.
				Log.exception(e);
				lines.add(e.getMessage());
			}
		}
		certList.setListData(lines);
		ocspButton.setEnabled(null != signedData);
	}
}
