/*
 * Displays one tab per evidence record stored in the document's chain bytes, each tab holding that
 * record's verification result. initialize must run before refresh, because refresh relies on the
 * model and the resource jar that initialize fetches. refresh parses every chain entry, verifies
 * all records in a single call and adds a tab for each non-null result. On failure it shows a
 * dialog and puts the message into the red status label. report is the StatusCallback that each
 * EvidencePanel receives, so panels can set the status text and colour.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

/**
 * This page is responsible for displaying tab panels with
 * information about selected Evidence Records.
 * The tab panels are added at runtime in {@link #refresh refresh} method.
 */
class EvidencePage extends BasePanel2 implements StatusCallback {
	private SecSignerApplet model;
	private JLabel headerLabel = new JLabel();
	private JLabel statusLabel = new JLabel();
	private ImageLabel arrowTop = new ImageLabel();
	private ImageLabel arrowBottom = new ImageLabel();
	
	/**
	 * This tab panel displays information about selected Evidence Records.
	 */
	private JTabbedPane tabs = new JTabbedPane();

	/**
	 * Page constructor.
	 */
	public EvidencePage() {
		super(30, 90);
	}

	/**
	 * Initializes the property <code>model</code> and builds the layout.
	 */
	@Override
	public void initialize() {
		super.initialize();
		this.model = getHost()
				.getApplication();
		headerLabel.setBounds(15, 5, 400, 20);
		headerLabel.setText(getText(10360001));
		headerPanel.add(headerLabel);
		arrowTop.setBounds(0, 10, 13, 11);
		headerPanel.add(arrowTop);
		arrowBottom.setBounds(0, 76, 13, 11);
		headerPanel.add(arrowBottom);
		statusLabel.setBounds(15, 0, 500, 60);
		buttonPanel.add(statusLabel);
		centerPanel.add(Box.createRigidArea(new Dimension(15, 0)));
		centerPanel.add(tabs);
		centerPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		ResourceJar resources = model.getResourceJar();
		arrowTop.setImageSource(resources);
		arrowTop.setIconName("gfx/pfeil.gif");
		arrowBottom.setImageSource(resources);
		arrowBottom.setIconName("gfx/pfeil.gif");
		headerLabel.setForeground(foregroundColor);
		statusLabel.setForeground(foregroundColor);
	}

	/**
	 * Updates buttons.
	 */
	@Override
	public void buildView() {
		updateButtons();
	}

	/**
	 * Shows Evidence Records included in the verified document.
	 */
	@Override
	public void refresh() {
		// Reset to black because an earlier failure or a report(..., false) call may have left the
		// label red.
		statusLabel.setForeground(Color.black);
		SignerDocument container = getDocument();
		byte[][] chain = container.getChainBytes();
		// A null chain counts as zero records, in which case refresh changes nothing besides the
		// label colour.
		int count = null == chain ? 0 : chain.length;
		if (count > 0) {
			byte[] sig = container.getSignatureBytes();
			int index = container.getSignatureCount();
			byte[] cert = container.getCertificateBytes();
			byte[] orig = null;
			byte[] doc = container.getDocumentBytes();
			ChainValidator handler = model.getDefaultSignatureHandler();
			EvidenceRecord[] records;
			try {
				records = new EvidenceRecord[count];
				for (int i = 0; i < count; i++) {
					// Each entry is parsed on its own, but a parse failure of any entry jumps to
					// the outer catch before any tab is added.
					records[i] = new EvidenceRecord(new ByteArrayInputStream(chain[i]));
				}
				Vector texts = new Vector();
				// All records are verified together against the signature, its index, certificate
				// and document; results are read by the same index as records.
				VerificationDetails[] results = EvidenceRecord.verify(
						records, sig, index, null, cert, orig, doc, handler, 0,
						texts);
				boolean valid = false;
				for (int i = 0; i < count; i++) {
					// A null results array or a null entry skips that record without a tab.
					if (null != results && null != results[i]) {
						try {
							EvidencePanel panel = new EvidencePanel();
							panel.load(this, records[i], results[i], model
									.getResourceJar());
							tabs.addTab(getText(10250043) + " " + (i + 1),
									(Icon) null, panel, "<html>"
											+ results[i].getDescription() + "</html>");
							valid = true;
						} catch (Exception e) {
							// A panel failure is only logged when a tab already exists or more
							// records follow. It is rethrown only for the last record with no tab
							// yet. Example with count 3: a failure at i=0 is logged (1 != 3),
							// while a failure at i=2 with valid still false is rethrown.
							if (valid || i + 1 != count) {
								Log.info("Evidence record " + i + " may not be relevant: " + e.getMessage());
								continue;
							}
							throw e;
						}
					}
				}
			} catch (Exception e) {
				Log.exception(e);
				String msg = e.getMessage();
				model.getDialogFactory().createMessageDialog(getParentWindow(), msg).setVisible(true);
				statusLabel.setText(msg);
				statusLabel.setForeground(Color.red);
				Log.info(msg);
				return;
			}
		}
	}

	/**
	 * Returns verified document.
	 *
	 * @return document
	 */
	private final SignerDocument getDocument() {
		return (SignerDocument) super.getModel();
	}

	/**
	 * Reports verification status.
	 * 
	 * @see welroren.secsignersigg.StatusCallback#report
	 */
	public void report(String status, boolean reportOk) {
		if (reportOk) {
			// Green (0,90,0) marks success and red anything else; the text is wrapped in html so
			// Swing renders it as HTML and long messages can wrap.
			statusLabel.setForeground(new Color(0, 90, 0));
		} else {
			statusLabel.setForeground(Color.red);
		}
		statusLabel.setText("<html>" + status + "</html>");
		statusLabel.setToolTipText(status);
	}
}
