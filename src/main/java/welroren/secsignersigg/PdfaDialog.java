package welroren.secsignersigg;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * The PDF/A check of the document: lists what keeps it from being PDF/A compliant. OK goes on to
 * the verification of its signatures.
 */
class PdfaDialog extends BasePanel2 {

	private final TextLabel statusLabel = new TextLabel();
	private final JList complaintList = new JList();

	@Override
	public void initialize() {
		super.initialize();
		statusLabel.setFont(titleFont);
		statusLabel.setForeground(foregroundColor);
		statusLabel.setBounds(15, 42, 535, 24);
		add(statusLabel);
		complaintList.setFont(textFont);
		JScrollPane scroll = new JScrollPane(complaintList);
		scroll.setBounds(15, 75, getHost().getPanelWidth() - 40, 290);
		add(scroll);
	}

	/** Validates the document and lists the complaints, with their values in brackets. */
	@Override
	public void buildView() {
		Vector lines = new Vector();
		try {
			Vector complaints = new Vector();
			boolean ok = new PdfSignatureWriter(getModel().getCertificateBytes()).validate(complaints, true);
			statusLabel.setForeground(ok ? valueColor : errorColor);
			statusLabel.setText(ok ? "PDF/A" : getText(10240004));
			for (Iterator i = complaints.iterator(); i.hasNext();) {
				Diagnostic diag = (Diagnostic) i.next();
				String msg = VerificationMessages.getMessage(20000000 + diag.getCode());
				lines.add((diag.isError() ? "- " : "  ") + (diag.hasValue() ? msg + " (" + diag.getValue() + ")" : msg));
			}
		} catch (Exception e) {
			Log.exception(e);
			statusLabel.setForeground(errorColor);
			statusLabel.setText(getText(90000018) + e.getMessage());
		}
		complaintList.setListData(lines);
	}

	/** OK verifies the signatures of the document. */
	@Override
	protected void signAutomatically() {
		showDialog("DlgVerifySignature");
	}
}
