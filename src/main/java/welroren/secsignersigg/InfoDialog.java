/*
 * initialize lays out a heading, a read-only, word-wrapping text area in a scroll pane, and a
 * button that opens the DlgVerifySigner dialog. buildView then fills the text from the host
 * application. The text area is a field so that buildView, run after initialize, can replace its
 * content.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the product and version, the licence text, the date of the program's own signature and
 * whether the certificate stack is updated online; a button leads to the check of the program's
 * signer.
 */
class InfoDialog extends BasePanel2 {

	private final JTextArea infoText = new JTextArea();
	private IconButton signerButton;

	public InfoDialog(int headerHeight, int buttonHeight) {
		super(headerHeight, buttonHeight);
	}

	@Override
	public void initialize() {
		super.initialize();
		TextLabel heading = new TextLabel();
		heading.setFont(titleFont);
		heading.setForeground(foregroundColor);
		heading.setText("Info");
		heading.setBounds(15, 10, 535, 24);
		add(heading);
		infoText.setEditable(false);
		infoText.setLineWrap(true);
		infoText.setWrapStyleWord(true);
		infoText.setFont(textFont);
		JScrollPane scroll = new JScrollPane(infoText);
		// The scroll pane's width follows the host's panel width, less 40 pixels.
		scroll.setBounds(15, 45, getHost().getPanelWidth() - 40, 280);
		add(scroll);
		signerButton = buttonFactory.createTextButton(getText(10180002), 166);
		signerButton.setLocation(15, 335);
		signerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showDialog("DlgVerifySigner");
			}
		});
		add(signerButton);
	}

	@Override
	public void buildView() {
		SecSignerApplet app = getHost().getApplication();
		StringBuffer sb = new StringBuffer(app.getProductName()).append("\n\n");
		String licence = null;
		try {
			byte[] b = app.getLicence();
			// The licence is decoded as UTF-8; any failure is only logged, and the text then says
			// the licence file is missing.
			licence = null == b ? null : new String(b, "UTF-8");
		} catch (Exception e) {
			Log.debug("No licence text: " + e);
		}
		sb.append(null == licence ? "Licence file missing." : licence).append("\n\n");
		sb.append("Signature of the program: ").append(null == app.getSignatureDate() ? "-"
				: DateFormat.getDateTimeInstance().format(app.getSignatureDate())).append('\n');
		sb.append("Online update of the certificate stack: ").append(app.isEnabled() ? "on" : "off");
		infoText.setText(sb.toString());
		// Putting the caret at 0 keeps the view at the start of the text rather than at its end.
		infoText.setCaretPosition(0);
	}
}
