/*
 * Builds each dialog of the verification wizard on request by string ID. It sets the navigator,
 * the shared VerificationSession, a heading, a fresh header menu, the next and previous dialog IDs
 * and a step mark. initDialog must run before any dialog is created. It creates the session and
 * loads missing signatures and documents from their URLs or file names. It then initializes the
 * session, optionally creates a progress dialog, and asks the session which dialog to open first.
 * createDialog records most IDs as currentDialogName, which createVerifySignerDialog then uses as
 * its back target.
 */
package welroren.secsignersigg;

import java.awt.Window;
import java.io.IOException;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 *  Die Klasse DialogNavigator instanziert alle Dialoge.
 */
final class DialogNavigator extends DialogBase {
	// Ein Verifier für alle Dialoge:
    private VerificationSession dialogHelper = null;
	/**
	 * Stays null unless the session shows progress or alwaysShowProgress was passed; showProgress
	 * hands it on as it is.
	 */
	private ProgressDialog progressDialog = null;
    /**
     * When set, the verify-signature dialog goes back to the PDF/A dialog instead of having no
     * previous dialog.
     */
    private boolean pdfaFlag;

	//***
	//Konstruktoren:
	//***

	public DialogNavigator(final JFrame parentFrame) {
		// Each constructor only selects a DialogBase owner: a frame, a dialog, or a window paired
		// with an applet or a panel.
		super(parentFrame);
	}

	public DialogNavigator(final JDialog parentFrame) {
		super(parentFrame);
	}

	public DialogNavigator(final Window parentFrame, final JApplet parentApplet) {
		super(parentFrame, parentApplet);
	}

	public DialogNavigator(final Window parentFrame, final JPanel parentPanel) {
		super(parentFrame, parentPanel);
	}

    //****
    // Hilfsroutinen
    //****
    /** 
     * Creates the dialog for the given dialog ID and, for most dialogs,
     * remembers the ID as the current dialog.
     */
    @Override
    public Dialog2 createDialog(final String name) {
        // newName becomes false for DlgVerifySigner, DlgOCSP, DlgProofSelf, Info and unknown IDs,
        // so these leave currentDialogName unchanged. For example, after DlgVerifySignature and
        // then Info, it still holds DlgVerifySignature.
        boolean newName = true;
        Dialog2 result = null;
        // A null name returns null without logging.
        if (null != name) {
            if (name.equals("Decrypt")) {
                result = createDecryptDialog();
            } else if (name.equals("DlgInitVerifier")) {
                result = createInitVerifierDialog();
            } else if (name.equals("DlgDragAndDrop")) {
                result = createDragAndDropDialog();
            } else if (name.equals("DlgSelectSigner")) {
                result = createSelectSignerDialog();
            } else if (name.equals("DlgVerifySignature")) {
                result = createVerifySignatureDialog();
            } else if (name.equals("VerifySigDetail")) {
                result = createSigDetailDialog();
            } else if (name.equals("DlgVerifySigner")) {
                result = createVerifySignerDialog();
                // currentDialogName was already read inside the factory, so this dialog's back
                // target is the last recorded dialog, not itself.
                newName = false;
            } else if (name.equals("DlgShowDokumentSelectSigner")) {
                result = createShowDocSelectSignerDialog();
            } else if (name.equals("DlgSelectCert")) {
                result = createSelectCertDialog();
            } else if (name.equals("DlgOCSP")) {
                result = createOcspDialog();
                newName = false;
            } else if (name.equals("DlgProofSelf")) {
                result = createProofDialog();
                newName = false;
            } else if (name.equals("DlgShowDocument")) {
                // DlgShowDocument and ShowDocFromInit share this factory; the flag only changes
                // the back target.
                result = createShowDocumentDialog(false);
            } else if (name.equals("DlgPDFAVerification")) {
                result = createPdfaDialog();
            } else if (name.equals("ShowDocFromInit")) {
                result = createShowDocumentDialog(true);
            } else if (name.equals("Info")) {
                result = createInfoDialog();
                newName = false;
            } else if (name.equals("DlgEvidence")) {
                result = createEvidenceDialog();
            } else {
                // Unknown IDs are logged and produce null.
                Log.error("Dialog-ID '" + name + "' not defined in " + this);
                newName = false;
            }
            if (newName) {
                currentDialogName = name;
            }
        }
        return result;
    }

    /**
	 * Creates the menu for the header area of a dialog.
	 * @return  the menu for the header area of the dialog
	 */
	private final BasePanel createHandler(final boolean createButton) {
		// Each dialog gets its own menu instance. Navigator and session must be set before
		// initialize, as for the dialogs.
		final VerifyMenuPanel menu = new VerifyMenuPanel(createButton);
			menu.setNavigator(this);
        menu.setSession(dialogHelper);
		menu.initialize();
		return menu;
	}

    /**
     * Creates the DlgVerifySigner Dialog.
     */
    private final Dialog2 createVerifySignerDialog() {
        final VerifySignerDialog dialog = new VerifySignerDialog();
        dialog.setNavigator(this);
        dialog.setSession(dialogHelper);
        dialog.initialize();
        dialog.setHeading(lookupString(10180002));
        dialog.setMenu(createHandler(true));
        dialog.setNextDialog(null);
        // Links back to whichever recorded dialog was created most recently before this one.
        dialog.setPreviousDialog(currentDialogName);
        dialog.setStepMark(0);
        return dialog;
    }

    private final Dialog2 createPdfaDialog() {
        final PdfaDialog dialog = new PdfaDialog();
        dialog.setNavigator(this);
        dialog.setSession(dialogHelper);
        dialog.initialize();
        dialog.setHeading(lookupString(10000015));
        // The PDF/A and Decrypt dialogs build their menu with false; all others pass true.
        dialog.setMenu(createHandler(false));
        dialog.setNextDialog("");
        dialog.setPreviousDialog(null);
        // Step mark 0, like the start dialogs; createVerifySignatureDialog links back here when
        // pdfaFlag is set.
        dialog.setStepMark(0);
        return dialog;    
    }

    /**
     *  Creates the Proof self Dialog.
     */
    private final Dialog2 createProofDialog() {
        final SignatureCheckPanel dialog = new SignatureCheckPanel();
        dialog.setNavigator(this);
        dialog.setSession(dialogHelper);
        // Manual mode must be set before initialize; the OCSP dialog uses the same class with
        // false.
        dialog.setManual(true);
        dialog.initialize();
        dialog.setHeading(lookupString(91000016));
        dialog.setMenu(createHandler(true));
        dialog.setNextDialog(null);
        dialog.setPreviousDialog("DlgVerifySigner");
        dialog.setStepMark(0);
        return dialog;
    }

    private final Dialog2 createDecryptDialog() {
        final DecryptPanel dialog = new DecryptPanel();
        dialog.setNavigator(this);
        dialog.setSession(dialogHelper);
        dialog.initialize();
        // Unlike the other dialogs, no heading is set here.
        dialog.setMenu(createHandler(false));
        dialog.setNextDialog(null);
        dialog.setPreviousDialog(null);
        dialog.setStepMark(0);
        return dialog;
    }

    /**
     * Creates the DlgDragAndDrop Dialog.
     */
    private final Dialog2 createDragAndDropDialog() {
        final SignFileListPanel dialog = new SignFileListPanel();
        dialog.setNavigator(this);
        dialog.setSession(dialogHelper);
        dialog.initialize();
        dialog.setHeading(lookupString(10270010));
        dialog.setMenu(createHandler(true));
        // The drag-and-drop and init-verifier dialogs share the same heading and both lead on to
        // DlgVerifySignature.
        dialog.setNextDialog("DlgVerifySignature");
        dialog.setPreviousDialog(null);
        dialog.setStepMark(0);
        return dialog;
    }

    /**
     * Creates the DlgInitVerifier Dialog.
     */
    private final Dialog2 createInitVerifierDialog() {
        final InitVerifierDialog dialog = new InitVerifierDialog();
        dialog.setNavigator(this);
        dialog.setSession(dialogHelper);
        dialog.initialize();
        dialog.setHeading(lookupString(10270010));
        dialog.setMenu(createHandler(true));
        dialog.setNextDialog("DlgVerifySignature");
        dialog.setPreviousDialog(null);
        dialog.setStepMark(0);
        return dialog;
    }

    /**
     * Creates the DlgSelectSigner Dialog.
     */
    private final Dialog2 createSelectSignerDialog() {
        final SignatureVerifyPanel dialog = new SignatureVerifyPanel();
        dialog.setNavigator(this);
        // Verify-on-show must be turned off before initialize runs.
        dialog.setVerifyOnShow(false);
        dialog.setSession(dialogHelper);
        dialog.initialize();
        dialog.setMenu(createHandler(true));
        dialog.setNextDialog(null);
        // Requires that initDialog has already created the session; the back target exists only
        // while the session reports valid.
        dialog.setPreviousDialog(dialogHelper.isValid() ? "DlgInitVerifier" : null);
        dialog.setStepMark(1);
        return dialog;
    }

    /**
     * Creates the DlgVerifySignature Dialog.
     */
    private final Dialog2 createVerifySignatureDialog() {
        final VerifySignatureDialog dialog = new VerifySignatureDialog();
        dialog.setNavigator(this);
        dialog.setSession(dialogHelper);
        dialog.initialize();
        dialog.setHeading(lookupString(91000053));
        dialog.setMenu(createHandler(true));
        dialog.setNextDialog(null);
        dialog.setPreviousDialog(pdfaFlag ? "DlgPDFAVerification" : null);
        // Step marks group the dialogs: 0 for the start dialogs, 1 for signature checking and
        // details, 2 for OCSP, document display and certificate selection, and -1 for Info.
        dialog.setStepMark(1);
        return dialog;
    }

    /**
     * Creates the VerifySigDetail Dialog.
     */
    private final Dialog2 createSigDetailDialog() {
        final VerificationPage dialog = new VerificationPage(70, 40);
        dialog.setNavigator(this);
        dialog.setSession(dialogHelper);
        dialog.initialize();
        dialog.setHeading(lookupString(91000053));
        dialog.setMenu(createHandler(true));
        dialog.setNextDialog(null);
        // Detail pages chain back: Evidence goes to VerifySigDetail, which goes to
        // DlgVerifySignature.
        dialog.setPreviousDialog("DlgVerifySignature");
        dialog.setStepMark(1);
        return dialog;
    }

    /**
     * Creates the DlgEvidence Dialog.
     */
    private final Dialog2 createEvidenceDialog() {
        final EvidencePage dialog = new EvidencePage();
        dialog.setNavigator(this);
        dialog.setSession(dialogHelper);
        dialog.initialize();
        dialog.setHeading(lookupString(10360001));
        dialog.setMenu(createHandler(true));
        dialog.setNextDialog(null);
        dialog.setPreviousDialog("VerifySigDetail");
        dialog.setStepMark(1);
        return dialog;
    }

    /**
     *  Creates the OCSP Dialog.
     */
    private final Dialog2 createOcspDialog() {
        final SignatureCheckPanel dialog = new SignatureCheckPanel();
        dialog.setNavigator(this);
        dialog.setSession(dialogHelper);
        dialog.setManual(false);
        dialog.initialize();
        dialog.setHeading(lookupString(91000054));
        dialog.setMenu(createHandler(true));
        dialog.setNextDialog(null);
        dialog.setPreviousDialog("DlgVerifySignature");
        dialog.setStepMark(2);
        return dialog;
    }

    /**
     * Creates the DlgShowDokumentSelectSigner Dialog.
     */
    private final Dialog2 createShowDocSelectSignerDialog() {
        final SignatureSavePage dialog = new SignatureSavePage();
        dialog.setNavigator(this);
        dialog.setSession(dialogHelper);
        dialog.initialize();
        dialog.setHeading(lookupString(10270013));
        dialog.setMenu(createHandler(true));
        // Same page class as DlgShowDocument, but it leads on to DlgSelectSigner and has no back
        // target.
        dialog.setNextDialog("DlgSelectSigner");
        dialog.setPreviousDialog(null);
        dialog.setStepMark(2);
        return dialog;
    }

    /**
     * Creates the DlgShowDocument Dialog.
     */
    private final Dialog2 createShowDocumentDialog(final boolean secondSign) {
        final SignatureSavePage dialog = new SignatureSavePage();
        dialog.setNavigator(this);
        dialog.setSession(dialogHelper);
        dialog.initialize();
        dialog.setHeading(lookupString(10270013));
        dialog.setMenu(createHandler(true));
        dialog.setNextDialog(null);
        // Shown from initialization, it returns to DlgInitVerifier; otherwise it returns to the
        // signature check.
        dialog.setPreviousDialog(secondSign ? "DlgInitVerifier" : "DlgVerifySignature");
        dialog.setStepMark(2);
        return dialog;
    }

    /**
     * Creates the DlgSelectCert Dialog.
     */
    private final Dialog2 createSelectCertDialog() {
        final CertificateListPanel dialog = new CertificateListPanel();
        dialog.setNavigator(this);
        dialog.setSession(dialogHelper);
        dialog.initialize();
        dialog.setHeading(lookupString(10270014));
        dialog.setMenu(createHandler(true));
        dialog.setNextDialog(null);
        dialog.setPreviousDialog("DlgVerifySignature");
        dialog.setStepMark(2);
        return dialog;
    }

    /**
     * Creates the Info Dialog.
     */
    private final Dialog2 createInfoDialog() {
        final InfoDialog dialog = new InfoDialog(40, 40);
        dialog.setNavigator(this);
        dialog.setSession(dialogHelper);
        dialog.initialize();
        dialog.setMenu(createHandler(true));
        dialog.setNextDialog(null);
        // Returns to whatever dialog name DialogBase reports at the moment Info is created.
        dialog.setPreviousDialog(getDialogName());
        dialog.setStepMark(-1);
        return dialog;
    }

    /**
     *  Initializes the object after its construction. Sets the signer applet.
     * @param signerApplet  the signing applet
     *
     */
    public void initDialog(final SecSignerApplet signerApplet,
        final WizardListener listener, final SigningParams requestParams,
        final SignatureRecord[] signatureRecords,
        final boolean callExitAtClose, final byte[][] zertificates,
        final boolean xmlDSig, final boolean zertifizieren, final boolean isPdfa, boolean alwaysShowProgress) {
		super.setApplet(signerApplet);
        final Window parentWindow = getParentWindow();
        final JPanel parentPanel = getParentPanel();
        // Each call creates a new session, and every dialog created afterwards shares it.
        dialogHelper = new VerificationSession(parentWindow);
        // A null record array means nothing is loaded, and the session still receives null.
        final int len = (null == signatureRecords) ? 0 : signatureRecords.length;
        //***
        //Read signature and document from files if needed
        //***
        for (int i = 0; i < len; i++) {
            final SignatureRecord record = signatureRecords[i];
            // A signature is loaded only when neither signature nor timestamp is present. The URL
            // is preferred over the file name, and a failed load is logged and leaves the field
            // unset while the loop continues.
            if (record.getSignature() == null && record.getTimestamp() == null) {
                String url = record.getSignatureUrl();
                if (null == url) {
                    url = record.getSignatureFileName();
                }
                if (null != url) {
                    try {
                        record.setSignature(UrlContentLoader.load(url));
                        Log.log(" Successfully read signature from file '" + url + "'.", 40);
                    } catch (final IOException ioExc) {
                        Log.log(" Could not read signature from file '" + url + "': " + ioExc, 10);
                    }
                }
            }
            // A document is loaded only when the record has neither bytes nor a stream.
            if (record.getDocument() == null && record.getDocumentStream() == null) {
                String url = record.getDocumentUrl();
                if (null == url) {
                    url = record.getDocumentFileName();
                }
                if (null != url) {
                    try {
                        record.setDocument(UrlContentLoader.load(url));
                        Log.log(" Successfully read document from file '" + url + "'.", 40);
                    } catch (final IOException ioExc) {
                        Log.log(" Could not read document from file '" + url + "': " + ioExc, 10);
                    }
                }
            }
        }
        // The session is initialized after loading, so it sees the loaded bytes.
        dialogHelper.initialize(signerApplet, listener, requestParams, signatureRecords, callExitAtClose, zertificates, zertifizieren, isPdfa, alwaysShowProgress);
        pdfaFlag = isPdfa;
        // The owner is chosen in order. A parent window is cast to JFrame or, failing that, to
        // JDialog, so other window types throw ClassCastException. Without a window, the panel is
        // used, and then the applet.
        if (dialogHelper.showsProgress() || alwaysShowProgress) {
            if (null != parentWindow) {
                if (parentWindow instanceof JFrame) {
                    progressDialog = new ProgressDialog((JFrame) parentWindow);
                } else {
                    progressDialog = new ProgressDialog((JDialog) parentWindow);
                }
            } else if (null != parentPanel) {
                progressDialog = new ProgressDialog(getOwnerWindow(), parentPanel);
            } else {
                progressDialog = new ProgressDialog(getOwnerWindow(), getApplet());
            }
        }
        Object dialog = null;
        final String exitKey;
        try {
            // The session names the first dialog to show. On a SecPkiException the verification is
            // cancelled and nothing is shown; when memory runs out, the figures are logged, a
            // message appears and the session is cleared.
            exitKey = dialogHelper.chooseDialog(xmlDSig);
        } catch (final SecPkiException ex) {
            Log.exception(ex);
            dialogHelper.cancelVerify();
            return;
        } catch (final OutOfMemoryError ex) {
            Log.exception(ex);
            final Runtime rt = Runtime.getRuntime();
            Log.info("max/total mem=" + rt.totalMemory() + ", free mem=" + rt.freeMemory());
            // Zeige Fehler an:
            signerApplet.getDialogFactory().createMessageDialog((null == parentWindow) ? getOwnerWindow() : parentWindow, lookupString(90000058)).setVisible(true);
            dialogHelper.clear();
            return;
        }
        showDialog(exitKey);
		// The dialog is shown only after chooseDialog succeeds; both failure paths return earlier.
		display();
    }

    public VerificationSession getDialogHelper() {
        return dialogHelper;
    }

    /**
     *  Gets the string associated with the given MessageID.
     */
    public String lookupString(final int msgId) {
        return VerificationMessages.getMessage(msgId);
    }

    /**
     *  Passes the progress dialog to the verification session.
     */
    public void showProgress(final boolean signerProgress) throws SecPkiException {
        // progressDialog may be null here if no progress was requested in initDialog.
        dialogHelper.prepareSignature(progressDialog, signerProgress);   
    }

}
