/*
 * Verifies every signature of the session's document on a background thread, lists the signers,
 * and shows one overall result with an icon. It also lets the user move between signature records,
 * open detail or document dialogs for a chosen signer, and save a combined report when more than
 * one signature was checked. initialize builds the absolute layout and wires one ActionHandler to
 * every control, and it must run before startCheck, which reads app. startCheck starts
 * runVerification on a daemon thread. That thread posts every visible change through
 * SwingUtilities.invokeLater and ends with a ResultUpdater. The worker and the event thread share
 * busy, signatureValid and reportLines: setting busy stops the loop before the next signature.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Panel for signature verification
 */

class SignatureVerifyPanel extends BasePanel2 {

	// Fields
	SecSignerApplet app;
	/**
	 * Overwritten by runVerification's result switch and read on the event thread by ResultUpdater
	 * (icon) and by the closing report entries.
	 */
	private boolean signatureValid = true;
	/**
	 * Read only in startCheck, together with the configuration's restart flag, to decide whether
	 * the start button stays visible.
	 */
	private boolean verifyOnShow = true;
	/**
	 * Checked by the verification loop before each signature, so setting it ends the run early;
	 * the dialogs, navigation overrides, beginValidation and reloadSignature set it.
	 */
	private boolean busy = false;
	/**
	 * Copied from session.getFlags() in refresh; showSignature rejects indexes at or above it.
	 */
	private int signatureCount = 0;
	/**
	 * Zero-based index copied from session.getMode(); the page field always shows it plus one.
	 */
	private int currentIndex = 0;
	/**
	 * Stays null unless runVerification saw more than one signature, in which case it collects
	 * per-signature messages plus four closing entries; saveReport does nothing while it is null
	 * or empty.
	 */
	private Vector reportLines = null;

	/**
	 * Does no setup; components get their bounds, icons and listeners in initialize.
	 */
	public SignatureVerifyPanel() {
	}

	/////////////////// Layout

	// Panel components
	private TextLabel messageLabel = new TextLabel();
	private JScrollPane listScroll = new JScrollPane();
	/**
	 * Starts with a DefaultListModel so the worker can append entries while it runs; ResultUpdater
	 * later calls setListData, which gives the list a different model holding the sorted entries.
	 */
	JList signatureList = new JList(new DefaultListModel());
	private ImageLabel arrowLabel = new ImageLabel();
	private ImageLabel waitingIcon = new ImageLabel();
	IconButton startButton;
	private IconButton detailsButton;
	IconButton showDocumentButton;
	IconButton saveReportButton;
	IconButton signButton;

	private TextLabel signerLabel = new TextLabel();
	private TextLabel nameLabel = new TextLabel();
	private JLabel resultText = new JLabel();
	private JLabel pageLabel = new JLabel();
	private JTextField pageField = new JTextField();
	private JLabel ofLabel = new JLabel();
	private JLabel countLabel = new JLabel();
	private JPanel navPanel = new JPanel();
	private IconButton firstButton = new IconButton();
	private IconButton prevButton = new IconButton();
	private IconButton nextButton = new IconButton();
	private IconButton lastButton = new IconButton();
	JProgressBar progressBar = new JProgressBar();

	// Constructs and lays out this panel
	@Override
	public void initialize() {
		// Base setup runs first because getHost() is used on the next lines.
		super.initialize();
		app = getHost().getApplication();
		ResourceJar res = getHost().getApplication().getResourceLoader();

		// Layout panel
		final int arrowDim = 13;
		// Pixel constants for the null layout; x1 is the shared left edge of the labels, list and
		// progress bar, and y places the waiting icon and the signer labels two pixels above it.
		final int x1 = 15;
		final int w1 = 535;
		final int h1a = 22;
		final int uhw = 16;
		final int btop2 = 191;
		final int hsiglist = 150;
		final int ycap = 141;
		final int y = 113;
		final int ycap1 = ycap;
		final int w2 = 270;
		final int h3 = 82;

		// With no layout manager every child needs explicit bounds, so moving one control means
		// changing its numbers here.
		setLayout(null);
		setBackground(backgroundColor);
		setForeground(foregroundColor);

		// Buttons
		startButton = ButtonFactory.createContinueSearchButton(60);
		detailsButton = ButtonFactory.createImageButton("gfx/b_details_off.gif",
				"gfx/b_details_on.gif", getText(91000008),
				71);
		showDocumentButton = ButtonFactory.createImageButton(
				"gfx/b_signaturdokument_anzeigen_off.gif",
				"gfx/b_signaturdokument_anzeigen_on.gif",
				getText(10250002),
				166);
		signButton = ButtonFactory.createImageButton("gfx/b_signieren_off.gif",
				"gfx/b_signieren_on.gif",
				getText(91000028), 103);
		saveReportButton = ButtonFactory.createImageButton("gfx/b_save_report_off.gif",
				"gfx/b_save_report_on.gif",
				getText(91000020), 166);

		// List of signature records
		listScroll.setOpaque(true);

		// Arrow
		final int arrowTop = 78;
		// The arrow icon is 13 by 11 pixels at the left edge, level with the status message.
		arrowLabel.setBounds(0, arrowTop, arrowDim, 11);
		add(arrowLabel);

		// Status message
		{
			messageLabel.setText(getText(10300001));
			messageLabel.setLayout(null);
			messageLabel.setFont(textFont);
			messageLabel.setBounds(x1, 75, w2, h1a);
			// Hidden until refresh makes it visible.
			messageLabel.setVisible(false);
			add(messageLabel);
		}

		// Navigation panel
		{
			final int lw = 65;
			final int fw = 30;
			final int hpanel = 20;
			// Running x position: each control is placed at x and x then grows by its width, plus
			// ipad after the field and the "of" label.
			int x = 0;
			final int ipad = 5;
			firstButton.setText("|<");
			firstButton.setImageSource(res);
			firstButton.setIconName("gfx/scroll_to_begin.gif");
			firstButton.setDisabledIconName("gfx/scroll_to_begin_disabled.gif");
			firstButton.setBounds(x, 0, hpanel, hpanel);
			x += hpanel;

			prevButton.setText("<");
			prevButton.setImageSource(res);
			prevButton.setIconName("gfx/scroll_left.gif");
			prevButton.setDisabledIconName("gfx/scroll_left_disabled.gif");
			prevButton.setBounds(x, 0, hpanel, hpanel);
			x += hpanel;

			pageLabel.setText(VerificationMessages.getMessage(10400003) + ":");
			pageLabel.setBounds(x, 0, lw, hpanel);
			x += lw;

			pageField.setBackground(backgroundColor);
			pageField.setForeground(foregroundColor);
			pageField.setFont(labelFont);
			pageField.setBounds(x, 0, fw, hpanel);
			x += fw + ipad;

			ofLabel.setBackground(backgroundColor);
			ofLabel.setForeground(foregroundColor);
			ofLabel.setFont(labelFont);
			ofLabel.setText(VerificationMessages.getMessage(10400004));
			ofLabel.setBounds(x, 0, fw, hpanel);
			x += fw + ipad;

			countLabel.setBackground(backgroundColor);
			countLabel.setForeground(foregroundColor);
			countLabel.setFont(labelFont);
			countLabel.setBounds(x, 0, fw, hpanel);
			x += fw;

			nextButton.setText(">");
			nextButton.setImageSource(res);
			nextButton.setIconName("gfx/scroll_right.gif");
			nextButton.setDisabledIconName("gfx/scroll_right_disabled.gif");
			nextButton.setBounds(x, 0, hpanel, hpanel);
			x += hpanel;

			lastButton.setText(">|");
			lastButton.setImageSource(res);
			lastButton.setIconName("gfx/scroll_to_end.gif");
			lastButton.setDisabledIconName("gfx/scroll_to_end_disabled.gif");
			lastButton.setBounds(x, 0, hpanel, hpanel);
			x += hpanel;

			navPanel.setLayout(null);
			// x is now 20+20+65+35+35+30+20+20 = 245, so the panel is 245 by 20 pixels.
			navPanel.setSize(x, hpanel);

			navPanel.add(firstButton);
			navPanel.add(prevButton);
			navPanel.add(pageLabel);
			navPanel.add(pageField);
			navPanel.add(ofLabel);
			navPanel.add(countLabel);
			navPanel.add(nextButton);
			navPanel.add(lastButton);

			navPanel.setLocation(300, 75);
			navPanel.setBackground(backgroundColor);
			// Shown by refresh only when the session reports more than one signature; nothing here
			// hides it again.
			navPanel.setVisible(false);
			add(navPanel);

			// Mnemonics
			firstButton.setMnemonic('1');
			prevButton.setMnemonic('2');
			nextButton.setMnemonic('3');
			lastButton.setMnemonic('4');
		}

		// Signature list
		listScroll.setBounds(x1, 228, w1, hsiglist);
		// The list sits in the scroll pane's viewport, 535 by 150 at y 228, and is sized 3 pixels
		// smaller than the pane.
		listScroll.getViewport().add(signatureList);
		signatureList.setBounds(0, 0, w1 - 3, hsiglist - 3);
		signatureList.setFont(textFont);
		add(listScroll);

		// Waiting icon
		waitingIcon.setBounds(171, y, uhw, uhw);
		// A 16 by 16 icon at (171, 113); ResultUpdater later swaps its image for the valid or
		// invalid one.
		add(waitingIcon);

		// Buttons
		final int bottom = 393;
		final int xbtn = 385;
		startButton.setLocation(495, bottom);
		add(startButton);

		// ycap1 + 2 puts the report button at y 143; it stays hidden until a run with several
		// signatures finishes.
		saveReportButton.setLocation(xbtn, ycap1 + 2);
		saveReportButton.setVisible(false);
		add(saveReportButton);

		showDocumentButton.setLocation(xbtn, 167);
		add(showDocumentButton);

		// Information label
		signerLabel.setText(getText(10300002));
		signerLabel.setLayout(null);
		add(signerLabel);
		signerLabel.setFont(labelFont);
		final int w3 = 150;
		// Sits at y 111, the same row as nameLabel further right.
		signerLabel.setBounds(x1, y - 2, w3, h1a);

		// Signer name
		nameLabel.setText("...");
		nameLabel.setLayout(null);
		nameLabel.setFont(textFont);
		nameLabel.setBounds(204, y - 2, 300, h1a);
		add(nameLabel);

		// Result text
		resultText.setText("");
		resultText.setLayout(null);
		add(resultText);
		resultText.setFont(labelFont);
		resultText.setBounds(x1, 135, 360, h3);

		// Progress bar
		progressBar.setBounds(x1, 189, 360, h1a);
		// Shows a "position / count" string; runVerification sets its maximum and makes it
		// visible.
		progressBar.setStringPainted(true);
		progressBar.setVisible(false);
		add(progressBar);

		detailsButton.setLocation(xbtn, btop2);
		add(detailsButton);

		signButton.setLocation(273, bottom);
		add(signButton);

		// Set dynamic elements of controls
		final ResourceJar iconRes = app.getResourceLoader();
		// Both image labels load from the application's resource loader, the same one used for the
		// navigation icons.
		arrowLabel.setImageSource(iconRes);
		arrowLabel.setIconName("gfx/pfeil.gif");
		waitingIcon.setImageSource(iconRes);
		waitingIcon.setIconName("gfx/i_waiting.gif");

		// Colors
		messageLabel.setForeground(foregroundColor);
		signerLabel.setForeground(foregroundColor);
		nameLabel.setForeground(foregroundColor);

		// Initial layout
		updateStatus(false);

		// Action handler
		final ActionHandler handler = new ActionHandler();
		// One handler serves every control and tells them apart by comparing the event source with
		// each field.
		startButton.addActionListener(handler);
		signButton.addActionListener(handler);
		detailsButton.addActionListener(handler);
		showDocumentButton.addActionListener(handler);
		saveReportButton.addActionListener(handler);
		firstButton.addActionListener(handler);
		prevButton.addActionListener(handler);
		nextButton.addActionListener(handler);
		lastButton.addActionListener(handler);
		pageField.addActionListener(handler);
	}

	// On start, begin verification
	@Override
	public void startCheck() {
		// super.nextButton is the host's wizard button, separate from this panel's navigation
		// nextButton field; it stays disabled until the worker re-enables it after the loop.
		super.nextButton.setEnabled(false);
		signButton.setVisible(false);
		// Otherwise the start button stays visible; runVerification hides it during the run and
		// later restores the visibility it reads here.
		if (verifyOnShow || !app.getConfig().isRestartAllowed()) {
			startButton.setVisible(false);
		}

		// Added on every startCheck, so a repeated start adds another listener and one double-click
		// opens the dialog once per listener.
		signatureList.addMouseListener(new DoubleClickListener());
		// Called before the worker starts, so whatever it prepares is in place when
		// runVerification runs.
		prepareDialog();
		// The thread keeps the event thread free; startCheck returns at once.
		final Thread thread = new Thread() {
			@Override
			public void run() {
				runVerification();
			}
		};
		// A daemon thread does not keep the JVM alive if the application exits during a run.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void refresh() {
		final SignerDocument session = session();
		// Session values are read fresh on each call, so showSignature can change the index in the
		// session and call this to redraw.
		signatureCount = session.getFlags();
		currentIndex = session.getMode();

		if (signatureCount > 1) {
			navPanel.setVisible(true);
			countLabel.setText("" + signatureCount);
			// Example: with 3 signatures and currentIndex 1 the navigation shows "2" of "3".
			pageField.setText("" + (1 + currentIndex));
		}

		messageLabel.setVisible(true);
		// The dialog opens only when the session reports itself valid; focus goes to the start
		// button in either case.
		if (session.isValid()) {
			showDialog("DlgInitVerifier");
		}
		startButton.requestFocus();
	}

	/////////////////// Validation

	// Validates all signatures in document
	private final void runVerification() {
		try {
			final Vector list = new Vector();
			final SignerDocument session = session();
			final SignatureContainer container = session.getSignatureRequest();
			// A null container gives count 0: the loop is skipped, overallResult stays -1 and the
			// default branch marks the result invalid.
			final int count = (null == container ? 0 : container.getCount());
			// For DER containers the warning dialog is shown at the end only if every DER signer
			// covers the whole file.
			boolean showMessage = (container instanceof DerSignatureContainer);
			// Stays false for the whole run and is changed only by the switch after the loop.
			signatureValid = false;
			String result = "";

			if (container instanceof DerSignatureContainer) {
				result = getText(10280032);
			}

			// Read after startCheck has set the button, so it restores exactly the state
			// startCheck chose.
			final boolean visible = startButton.isVisible();
			final boolean multipleSignatures = (count > 1);
			// Report lines are only collected for several signatures, which also decides whether
			// the save-report button appears.
			reportLines = (multipleSignatures ? new Vector() : null);
			// Swing components are changed only on the event thread; this method runs on the
			// worker thread started in startCheck.
			SwingUtilities.invokeLater(new Runnable() {
				// Switches to the verifying layout before any entry is added; a binary container
				// hides the show-document button.
				public void run() {
					updateStatus(true);

					if (container instanceof BinarySignatureContainer) {
						showDocumentButton.setVisible(false);
					}

					SignatureVerifyPanel.super.nextButton.setEnabled(false);
					startButton.setVisible(false);
					progressBar.setMaximum(count);
					progressBar.setVisible(true);
				}
			});

			// -1 marks "no status yet"; it falls through to the default branch if the loop runs
			// zero times or busy stops it at once.
			int overallResult = -1;
			X500Name name;
			IssuerAndSerialNumber isn;
			Date signingTime;
			// busy is checked before each signature, so a cancel or dialog stops the run after the
			// signature in progress.
			for (int i = 0; i < count && !busy; i++) {
				Log.debug("Validating signature " + i + " of " + count + ".");

				// Parse certificate
				final Certificate cer = container.getEntry(i);
				// A certificate gives the subject name; without one, the issuer and serial come
				// from the signer info, checking LiabilityChecker before DerSignatureContainer;
				// otherwise both stay null.
				name = null;
				isn = null;
				if (null != cer) {
					name = cer.getSubject();
				}
				else if (container instanceof LiabilityChecker) {
					isn = ((LiabilityChecker) container).getSignerInfo(i).getIssuerAndSerial();
				}
				else if (container instanceof DerSignatureContainer) {
					isn = ((DerSignatureContainer) container).getSignerInfo(i).getIssuerAndSerial();
				}

				signingTime = container.getDate(i);
				final SignerEntry entry = new SignerEntry(name, isn, signingTime, i);
				list.add(entry);
				// The current index is stored in the session before createResult is called for
				// this signature.
				session.setSignatureCount(i);

				// DER signer that needs its own notice
				if (container instanceof DerSignatureContainer
						&& !((DerSignatureContainer) container).getSignerData(i).isCoversWholeFile()) {
					// Each DER signer that does not cover the whole file replaces the result text,
					// so the last such signer is the one named, and the closing warning dialog is
					// suppressed.
					result = formatText(10280031, entry.toString());
					showMessage = false;
				}

				// Validate
				final boolean includeRevocations = false;
				// Both flags are passed as false to createResult for every container type.
				final boolean filterDuplicatedRevocations = false;
				VerificationResult vres = null;
				final long start = System.currentTimeMillis();
				// Binary containers cache the result per index: createResult runs only when
				// getResult(i) is null, and the value is stored with setResult; other containers
				// compute it on every run.
				if (container instanceof BinarySignatureContainer) {
					vres = ((BinarySignatureContainer) container).getResult(i);
					if (vres == null) {
						vres = session.createResult(
								includeRevocations, filterDuplicatedRevocations);
						((BinarySignatureContainer) container).setResult(i, vres);
					}
				} else {
					vres = session.createResult(
							includeRevocations, filterDuplicatedRevocations);
				}
				final int ir = vres.getStatus();

				Log.info("Validation done in " + (System.currentTimeMillis() - start) + "ms with result=" + ir);

				// Collect results for report
				{
					// Per-signature messages go into the report only when several signatures
					// exist.
					if (multipleSignatures) {
						appendResults(reportLines, vres.getReports(), i);
					}

					// Keep the first result that is neither 1 nor unset
					if (overallResult == 1 || overallResult == -1) {
						// Example: statuses 1, 1, 3, 2 give -1, 1, 1, 3 and then stay 3, so the
						// first non-1 status decides the result.
						overallResult = ir;
					}
				}

				// Update progress and list in meantime
				final int position = i;
				// position is a final copy of i for the Runnable; the string is one-based, so the
				// third of five reads "3 / 5".
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						progressBar.setValue(position);
						progressBar.setString(position + 1 + " / " + count);
						((DefaultListModel) signatureList.getModel()).addElement(entry);
					}
				});
			}

			// Show all-signatures layout
			final boolean showWarning = showMessage;
			// Restores the controls on the event thread; the sign button's visibility follows
			// session.isLocked().
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					startButton.setVisible(visible);
					SignatureVerifyPanel.super.nextButton.setEnabled(true);
					signButton.setVisible(session.isLocked());
					showDocumentButton.setVisible(true);
					progressBar.setVisible(false);
					saveReportButton.setVisible(multipleSignatures);

					// Shows the DER notice only if no partial-coverage signer cleared showWarning.
					if (showWarning) {
						app.getDialogFactory().createMessageDialog(getParentWindow(), getText(10280032)).setVisible(true);
					}
				}
			});

			// Show result
			String status = null;
			// Maps the overall status to a text; only status 1 sets signatureValid to true, and
			// cases 4, 11 and 13 leave the false set before the loop.
			switch (overallResult) {
			case -2:
				signatureValid = false;
				status = getText(10250017);
				break;

			case 1:
				signatureValid = true;
				status = getText(10250015);
				break;

			case 2:
			case 3:
				signatureValid = false;
				status = getText(10250016);
				break;

			case 4:
				status = getText(10250028);
				break;

			case 5:
				signatureValid = false;
				status = getText(10250029);
				break;

			case 11:
				status = getText(10250044);
				break;

			case 12:
				signatureValid = false;
				status = getText(10250046);
				break;

			case 13:
				status = getText(10250048);
				break;

			case 14:
				signatureValid = false;
				status = getText(10250049);
				break;

			// Covers -1 (no signatures checked) and any status not listed above.
			default:
				signatureValid = false;
				status = getText(10250033);
				break;
			}

			// Closing report entries follow all per-signature ones; the middle entry depends on
			// the final validity, and 1009 is added once here because appendResults drops it.
			if (multipleSignatures) {
				reportLines.add(new ValidationMessage(2006));
				reportLines.add(new ValidationMessage(signatureValid ? 4006 : 6039));
				reportLines.add(new ValidationMessage(14));
				reportLines.add(new ValidationMessage(1009));
			}

			// Sorted in descending natural order of SignerEntry before the list is replaced.
			Collections.sort(list, Collections.reverseOrder());
			// No entry is preselected because null is passed as the selected value.
			SwingUtilities.invokeLater(new ResultUpdater(
					status, result, list, null, session));
		} catch (Exception ex) {
			// Any failure is logged and the panel switches back to its idle layout through
			// updateStatus(false).
			Log.info("Could not verify a signature: " + ex.getMessage());
			Log.exception(ex);
			updateStatus(false);
		}
	}

	// Copy messages for detailed report
	private final void appendResults(Vector target, Vector source, int index) {
		// Each message in the source is copied once, in order, into target.
		final Iterator iter = source.iterator();
		while (iter.hasNext()) {
			ValidationMessage message = (ValidationMessage) iter.next();
			// Check-level messages are kept only from the first signature, so they appear once in
			// the report.
			if (index != 0 && message.isCheckLevel()) continue;
			final int code = message.getCode();
			// Code 1009 is appended once after all signatures
			if (code != 1009) {
				// Number the per-signature entries
				if (code == 2006) {
					// Example: for index 2, code 2006 becomes 2012 with " 3" and code 2000 becomes
					// 2013 with " 3", numbering the sections from one.
					message = new ValidationMessage(2012, " " + (1 + index));
				} else if (code == 2000) {
					message = new ValidationMessage(2013, " " + (1 + index));
				}
				target.add(message);
			}
		}
	}

	// Update dialog layout during verification
	private final void updateStatus(boolean validating) {
		// true shows the verifying message and the result widgets; false shows the idle message
		// and hides them.
		messageLabel.setText(validating ? getText(10300001) : getText(10300003));
		waitingIcon.setVisible(validating);
		listScroll.setVisible(validating);
		showDocumentButton.setVisible(validating);
		signerLabel.setVisible(validating);
		nameLabel.setVisible(validating);
		resultText.setVisible(validating);
		detailsButton.setVisible(validating);
	}

	// Updates UI when signature is changed
	private final void showSignature(int index) {
		// Validate index
		if (index < 0 || index >= signatureCount) {
			// Out-of-range input, such as prev at index 0 or next at the last index, only resets
			// the field to the current page.
			pageField.setText("" + (currentIndex + 1));
			return;
		}

		// Choosing the current page again changes nothing except rewriting the field.
		if (index == currentIndex) {
			pageField.setText("" + (currentIndex + 1));
			return;
		}

		// Update session and refresh
		currentIndex = index;
		// The index is stored in the session before refresh, which reads it back through
		// getMode().
		session().setIndex(currentIndex);
		refresh();
	}

	// Shows document
	private final void showDocumentDialog() {
		// Proceeds only when a signature is selected or the list holds exactly one; busy then
		// stops a running verification.
		if (selectSignature(true)) {
			busy = true;
			showDialog("DlgShowDokumentSelectSigner");
		}
	}

	// Saves report
	private final void saveReport() {
		// Nothing is saved unless a multi-signature run has filled reportLines.
		if (null == reportLines || reportLines.size() <= 0) {
			return;
		}

		try {
			// Prepare report data
			final SignerDocument session = session();
			final SignatureRecord[] records = session.getRecords();
			// The encoded report is written as UTF-8 bytes; the encoding call and saveFile both
			// fall under the IOException handler.
			final byte[] bytes = VerificationReportCodec.encodeReports(reportLines).getBytes("UTF-8");

			// The file name comes from the record at the session's current index.
			app.saveFile(bytes, null, buildReportFileName(records[session.getMode()]));
		} catch (IOException ex) {
			Log.exception(ex);
			app.getDialogFactory().createMessageDialog(getParentWindow(), getText(90000059) + ex.getMessage()).setVisible(true);
		}
	}

	// Construct report file name
	private final String buildReportFileName(SignatureRecord record) {
		// Null if the record is null; otherwise the first non-null of signature URL, document URL,
		// signature file name and document file name.
		String result = null;
		if (null != record) {
			result = record.getSignatureUrl();
			if (null == result) {
				result = record.getDocumentUrl();
			}
			if (null == result) {
				result = record.getSignatureFileName();
			}
			if (null == result) {
				result = record.getDocumentFileName();
			}
			if (null != result) {
				// Only a dot after position 0 is cut: "contract.pdf" gives "contract", while
				// ".hidden" is kept whole.
				final int index = result.lastIndexOf(".");
				if (0 < index) {
					result = result.substring(0, index);
				}
			}
		}

		// Falls back to "document" and then appends the report suffix text.
		if (null == result) result = "document";
		result += VerificationMessages.getMessage(61000015);

		// Prepend report directory
		final String dir = app.getConfig().getReportDirectory();
		// Without a report directory the name is returned as built; with one, the sanitized name
		// is joined to it with the platform separator.
		return null == dir ? result : dir + File.separator + StringUtil.sanitize(result);
	}

	// Asks for details of one particular signature
	private final void showVerifyDialog() {
		// Same selection rule as showDocumentDialog, then opens the per-signature dialog.
		if (selectSignature(true)) {
			busy = true;
			showDialog("DlgVerifySignature");
		}
	}

	// Hides the buttons and resets the session in the background
	private final void beginValidation() {
		// With false this only returns true and leaves the session untouched.
		selectSignature(false);
		// Stops any running loop before the session is reset.
		busy = true;
		startButton.setVisible(false);
		getExtraButton().setVisible(false);
		super.backButton.setVisible(false);
		finishButton.setVisible(false);
		// An indeterminate bar placed where the start button was marks the work in progress, since
		// the wizard buttons are hidden.
		final javax.swing.JProgressBar spinner = new javax.swing.JProgressBar();
		spinner.setIndeterminate(true);
		spinner.setBounds(startButton.getBounds());
		add(spinner);
		// The reset runs off the event thread so the spinner keeps animating.
		new SessionThread().start();
	}

	/**
	 * Each of these three overrides sets busy before passing to the base class, so a running
	 * verification stops at the next signature.
	 */
	@Override
	protected void onCancel() {
		busy = true;
		super.onCancel();
	}

	@Override
	protected void onBack() {
		busy = true;
		super.onBack();
	}

	@Override
	protected void onAccept() {
		busy = true;
		super.onAccept();
	}

	// Leaves verification and notifies the navigator
	private final void reloadSignature() {
		// Stops the verification loop before asking the navigator to switch.
		busy = true;
		// A failed call, including a host that is not a DialogNavigator, is logged and shown to
		// the user.
		try {
			((DialogNavigator) getHost()).showProgress(false);
		} catch (Exception ex) {
			Log.exception(ex);
			app.getDialogFactory().createMessageDialog(getParentWindow(), getText(90000022) + ex.getMessage()).setVisible(true);
		}
	}

	// Asks user to select a signature from list
	public boolean selectSignature(boolean required) {
		// With required false no selection is checked and the result is always true.
		if (required) {
			SignerEntry selection = (SignerEntry) signatureList.getSelectedValue();
			if (selection == null) {
				// With nothing selected, a list of exactly one entry uses that entry; zero or
				// several entries show a message and return false.
				if (signatureList.getModel().getSize() != 1) {
					app.getDialogFactory().createMessageDialog(getParentWindow(), getText(90000027)).setVisible(true);
					return false;
				} else {
					selection = (SignerEntry) signatureList.getModel().getElementAt(0);
				}
			}
			// The chosen entry's index is written to the session for the dialog that follows.
			session().setSignatureCount(selection.getIndex());
		}
		return true;
	}

	/**
	 * Casts the host session; every caller here expects a SignerDocument.
	 */
	private final SignerDocument session() {
		return (SignerDocument) super.getSession();
	}

	// Mouse adapter for double-click
	class DoubleClickListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent event) {
			final int clicks = event.getClickCount();
			// Any click count above one opens the detail dialog, so a triple click reaches it on
			// both the second and third click.
			if (clicks > 1) {
				showVerifyDialog();
			}
		}
	}

	// Adapter for action events
	class ActionHandler implements ActionListener {
		/**
		 * Dispatches by identity of the event source; the navigation buttons all go through
		 * showSignature, which checks the range.
		 */
		public void actionPerformed(ActionEvent event) {
			final Object source = event.getSource();
			if (source == startButton) {
				beginValidation();
			} else if (source == detailsButton) {
				showVerifyDialog();
			} else if (source == showDocumentButton) {
				showDocumentDialog();
			} else if (source == saveReportButton) {
				saveReport();
			} else if (source == signButton) {
				reloadSignature();
			} else if (source == firstButton) {
				showSignature(0);
			} else if (source == prevButton) {
				showSignature(currentIndex - 1);
			} else if (source == nextButton) {
				showSignature(currentIndex + 1);
			} else if (source == lastButton) {
				showSignature(signatureCount - 1);
			} else if (source == pageField) {
				try {
					// The field is one-based: "2" selects index 1.
					final int index = new Integer(pageField.getText()).intValue() - 1;
					showSignature(index);
				} catch (Exception ex) {
					// Non-numeric text such as "abc" throws, and the field is reset to the current
					// page.
					pageField.setText("" + (currentIndex + 1));
				}
			}
		}
	}

	// Updates GUI for result
	class ResultUpdater implements Runnable {
		/**
		 * Built on the worker and run on the event thread, so the labels and list change only
		 * there.
		 */
		private String title;
		private String text;
		private Vector results;
		private SignerEntry selected;
		private SignerDocument session;

		public ResultUpdater(String title, String text, Vector results,
				SignerEntry selected, SignerDocument session) {
			this.title = title;
			this.text = text;
			this.results = results;
			this.selected = selected;
			this.session = session;
		}

		/**
		 * title goes to nameLabel and text to resultText.
		 */
		public void run() {
			nameLabel.setText(title);
			resultText.setText(text);

			// signatureValid is read when this runs, after the worker's switch has set it.
			if (signatureValid) {
				waitingIcon.setIconName("gfx/i_gueltig.gif");
			} else {
				waitingIcon.setIconName("gfx/i_nicht_gueltig.gif");
			}

			// Replaces the incrementally filled model with the sorted entries.
			signatureList.setListData(results);
			if (selected != null)
				signatureList.setSelectedValue(selected, true);
		}
	}

	/**
	 * Resets the session on its own thread for beginValidation.
	 */
	class SessionThread extends Thread {
		@Override
		public void run() {
			session().reset();
		}
	}

	/**
	 * Takes effect only if called before startCheck, the one place the flag is read.
	 */
	public void setVerifyOnShow(boolean verifyOnShow) {
		this.verifyOnShow = verifyOnShow;
	}
}
