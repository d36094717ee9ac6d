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

	/**
	 * Validates the document of each record and lists the complaints, with their values in
	 * brackets. Each record gets its own as its report; the status is 8 if every document is
	 * PDF/A compliant, else -7.
	 */
	@Override
	public void buildView() {
		Vector lines = new Vector();
		boolean compliant = true;
		SignatureRecord[] records = getModel().getRecords();
		for (int r = 0; null != records && r < records.length; r++) {
			Vector report = new Vector();
			boolean ok = false;
			try {
				byte[] pdf = records[r].getDocument();
				Vector complaints = new Vector();
				// Without a document, the signature bytes are checked instead.
				ok = new PdfSignatureWriter(null != pdf ? pdf : records[r].getSignature()).validate(complaints, true);
				// The first line of each report is the verdict.
				report.add(ok ? "PDF/A" : getText(10240004));
				for (Iterator i = complaints.iterator(); i.hasNext();) {
					Diagnostic diag = (Diagnostic) i.next();
					// Messages are looked up at 20000000 plus the diagnostic code; if there is
					// none, the diagnostic's own text is shown.
					String msg = VerificationMessages.getMessage(20000000 + diag.getCode());
					if (null == msg) {
						msg = diag.getMessage();
					}
					// Errors start with "- ", other findings are indented two spaces.
					report.add((diag.isError() ? "- " : "  ") + (diag.hasValue() ? msg + " (" + diag.getValue() + ")" : msg));
				}
			} catch (Exception e) {
				Log.exception(e);
				// After an exception, ok stays false, so the record counts as not compliant.
				report.add(getText(90000018) + e.getMessage());
			}
			// With no records, compliant stays true and the status is 8.
			compliant &= ok;
			// Each record gets one report, stored in slot 0.
			records[r].setNumberOfSigners(1);
			records[r].setVerificationReports(0, VerificationReportCodec.encodeReports(report),
					VerificationReportCodec.encodeReportsXml(report));
			// Records are numbered from 1; a record with no file name shows only its number.
			lines.add((r + 1) + ". " + (null == records[r].getDocumentFileName() ? "" : records[r].getDocumentFileName()));
			lines.addAll(report);
		}
		statusLabel.setForeground(compliant ? valueColor : errorColor);
		statusLabel.setText(compliant ? "PDF/A" : getText(10240004));
		((VerificationSession) getModel()).setStatus(compliant ? 8 : -7);
		complaintList.setListData(lines);
	}

	/** OK verifies the signatures of the document. */
	@Override
	protected void signAutomatically() {
		showDialog("DlgVerifySignature");
	}
}
