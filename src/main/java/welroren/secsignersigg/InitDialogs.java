/*
 * Builds the pages of a step-by-step smartcard dialog on demand from string ids, wiring each page
 * to this navigator and to one shared DialogHandler session and giving it a side select panel
 * whose elements vary per page. start or startWithMode first creates the handler from the parent
 * window and attaches the applet and callback, then shows the first page and displays it. Every
 * page factory reads the handler, so pages can only be built after one of those start methods has
 * run. createDialog records which id is current, and the verify, proof and info pages use recorded
 * or fixed ids as their back targets.
 */
package welroren.secsignersigg;

import java.awt.Window;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Bl&auml;tterdialog zum Initialisieren einer Smartcard.
 * 
 */

final class InitDialogs extends DialogBase {
	/**
	 * Stays null until start or startWithMode runs; createSelectPanel dereferences it, so building
	 * any page earlier throws a NullPointerException.
	 */
	private DialogHandler handler = null;

	/**
	 * Erzeugt das InitDialogBae Dialog der Smartcard.
	 * 
	 * @param parent
	 *            Der Hauptdialog.
	 */
	public InitDialogs(JFrame parent) {
		super(parent);
	}

	/**
	 * Erzeugt das InitDialogBae Dialog der Smartcard.
	 * 
	 * @param dialog
	 *            Der Hauptdialog.
	 */
	public InitDialogs(JDialog dialog) {
		super(dialog);
	}

	/**
	 * Erzeugt das InitDialogBae Dialog der Smartcard.
	 * 
	 * @param parent
	 *            Der Hauptdialog.
	 * @param applet
	 *            SignerApplet
	 */
	public InitDialogs(Window parent, JApplet applet) {
		super(parent, applet);
	}

	/**
	 * Erzeugt das InitDialogBae Dialog der Smartcard.
	 * 
	 * @param parent
	 *            Der Hauptdialog.
	 * @param panel
	 *            Das Eltern-Panel.
	 */
	public InitDialogs(Window parent, JPanel panel) {
		super(parent, panel);
	}

	/**
	 * Returns null for a null id or an id that is not listed, and logs only the unlisted case; a
	 * null id also leaves currentDialogName untouched.
	 */
	@Override
	public Dialog2 createDialog(String id) {
		Dialog2 dlg = null;
		// Only the step pages are remembered. The verify, proof and info pages clear this flag so
		// currentDialogName keeps naming the last step page. For example, showing "ChangePin" and
		// then "DlgVerifySigner" leaves it as "ChangePin", which the verify page then uses as its
		// back target.
		boolean remember = true;
		if (null != id) {
			if (id.equals("DlgInitSmartcard")) {
				dlg = createInitSmartcardDialog();
			} else if (id.equals("ChangePin")) {
				// The mode numbers 0, 2 and 1 used here are the same ones startWithMode maps to
				// these ids, so both entry paths build the same pages.
				dlg = createChangePinDialog(0);
			} else if (id.equals("ChangeTransPin")) {
				dlg = createChangePinDialog(2);
			} else if (id.equals("UnblockWithPuk")) {
				dlg = createChangePinDialog(1);
			} else if (id.equals("TransPinEntry")) {
				dlg = createTransPinEntryDialog();
			} else if (id.equals("TransportPINBlocked")) {
				dlg = createTransportPinBlockedDialog();
			} else if (id.equals("PukEntry")) {
				// The same page class serves PUK and PIN entry, and the flag selects which one.
				dlg = createPinEntryDialog(true);
			}
				else if (id.equals("PinEntry")) {
				dlg = createPinEntryDialog(false);
			} else if (id.equals("DlgVerifySigner")) {
				remember = false;
				dlg = createVerifySignerDialog();
			} else if (id.equals("DlgProofSelf")) {
				remember = false;
				dlg = createProofSelfDialog();
			} else if (id.equals("Info")) {
				remember = false;
				dlg = createInfoDialog();
			} else {
				remember = false;
				Log.error("Dialog-ID '" + id + "' not defined in " + this);
			}
			
			if (remember) {
				currentDialogName = id;
			}
		}
		return dlg;
	}

	/**
	 * The certificate count is the length of the signer's signature array, or 0 when that array is
	 * null. Navigator and session are set before initialize, which lays out the panel, and the
	 * parent panel is attached afterwards.
	 */
	private final BasePanel createSelectPanel(boolean showSelect,
			boolean showPin, boolean showProgress) {
		CardInfo[] cards = handler.getSigner().getSignatures();
		int count = 0;
		if (null != cards) {
			count = cards.length;
		}
		SelectPanel select = new SelectPanel(showSelect, count, showPin,
				showProgress);
		select.setNavigator(this);
		select.setSession(handler);
		select.initialize();
		select.setParentPanel(getParentPanel());
		return select;
	}

	/**
	 * Erzeugt den Dialog zur Hauptinitialisierung der Signaturkarte.
	 * 
	 * @return Der Dialog.
	 */
	private final Dialog2 createInitSmartcardDialog() {
		SecSignerPanel dlg = new SecSignerPanel();
		dlg.setNavigator(this);
		dlg.setSession(handler);
		dlg.initialize();

		// This is the only page that shows all three select-panel elements: selection, PIN and
		// progress.
		boolean showSelect = true;
		boolean showPin = true;
		boolean showProgress = true;
		dlg.setHeading(getMessage(91000042));
		
		dlg.setMenu(createSelectPanel(showSelect, showPin, showProgress));						

		dlg.setNextDialog("");
		dlg.setPreviousDialog(null);
		dlg.setStepMark(0);
		return dlg;
	}

	/**
	 * Erzeugt den Dialog zum &Auml;ndern oder Entsperren einer PIN.
	 * 
	 * @param mode
	 *            0 f&uuml;r PIN &auml;ndern, 1 f&uuml;r Entsperren mit PUK,
	 *            2 f&uuml;r Transport-PIN &auml;ndern.
	 * @return Der Dialog.
	 */

	private final Dialog2 createChangePinDialog(int mode) {
		ChangePinPage dlg = new ChangePinPage(mode);
		dlg.setNavigator(this);
		dlg.setSession(handler);
		dlg.initialize();

		boolean showSelect = false;
		boolean showPin = false;
		boolean showProgress = false;
		dlg.setHeading(getMessage(91000042));
		dlg.setMenu(createSelectPanel(showSelect, showPin, showProgress));
		dlg.setPreviousDialog(null);
		dlg.setStepMark(0);
		return dlg;
	}

		private final Dialog2 createTransPinEntryDialog() {
		TransPinEntryPage dlg = new TransPinEntryPage();
		dlg.setNavigator(this);
		dlg.setSession(handler);
		dlg.initialize();

		boolean showSelect = false;
		boolean showPin = false;
		boolean showProgress = false;
		dlg.setHeading(getMessage(92000109));
		dlg.setMenu(createSelectPanel(showSelect, showPin, showProgress));
		dlg.setNextDialog("");
		dlg.setPreviousDialog(null);
		dlg.setStepMark(0);
		return dlg;
	}

		private final Dialog2 createTransportPinBlockedDialog() {
		TransportPinBlockedPage dlg = new TransportPinBlockedPage();
		dlg.setNavigator(this);
		dlg.setSession(handler);
		dlg.initialize();

		boolean showSelect = false;
		boolean showPin = false;
		boolean showProgress = false;
		dlg.setHeading(getMessage(92000109));
		dlg.setMenu(createSelectPanel(showSelect, showPin, showProgress));
		dlg.setNextDialog("");
		dlg.setPreviousDialog(null);
		dlg.setStepMark(0);
		return dlg;
	}
	
		/**
		 * Unlike the other step pages, this one has a fixed back target, "ChangePin", whichever id
		 * built it.
		 */
		private final Dialog2 createPinEntryDialog(boolean puk) {
		PinEntryPage dlg = new PinEntryPage(puk);
		dlg.setNavigator(this);
		dlg.setSession(handler);
		dlg.initialize();

		boolean showSelect = false;
		boolean showPin = false;
		boolean showProgress = false;
		dlg.setHeading(getMessage(92000110));
		dlg.setMenu(createSelectPanel(showSelect, showPin, showProgress));
		dlg.setNextDialog("");
		dlg.setPreviousDialog("ChangePin");
		dlg.setStepMark(0);
		return dlg;
	}
	
	private final Dialog2 createVerifySignerDialog() {
		VerifySignerDialog dialog = new VerifySignerDialog();
		dialog.setNavigator(this);
		dialog.setSession(handler);
		dialog.initialize();

		boolean showSelect = true;
		boolean showPin = false;
		boolean showProgress = false;
		dialog.setHeading(getMessage(10180002));
		BasePanel panel = createSelectPanel(showSelect, showPin, showProgress);
		dialog.setMenu(panel);
		dialog.setNextDialog(null);
		// currentDialogName is read when the page is built; because this id is not remembered, it
		// still holds the page that was shown before it.
		dialog.setPreviousDialog(this.currentDialogName);
		dialog.setStepMark(0);
		return dialog;
	}

	private final Dialog2 createProofSelfDialog() {
		SignatureCheckPanel dialog = new SignatureCheckPanel();
		dialog.setNavigator(this);
		dialog.setSession(handler);
		// Manual mode is set before initialize so the page is set up with it.
		dialog.setManual(true);
		dialog.initialize();

		boolean showSelect = true;
		boolean showPin = false;
		boolean showProgress = false;
		dialog.setHeading(getMessage(91000016));
		dialog.setMenu(createSelectPanel(showSelect, showPin, showProgress));
		dialog.setNextDialog(null);
		// This back target leads to the verify page, which was likewise not recorded as current.
		dialog.setPreviousDialog("DlgVerifySigner");
		dialog.setStepMark(0);
		return dialog;
	}

	private final Dialog2 createInfoDialog() {
		InfoDialog dialog = new InfoDialog(40, 40);
		dialog.setNavigator(this);
		dialog.setSession(handler);
		dialog.initialize();
		dialog.setMenu(createSelectPanel(true, false, false));
		dialog.setNextDialog(null);
		dialog.setPreviousDialog(this.getDialogName());
		// This is the only page with step mark -1; all the other pages use 0.
		dialog.setStepMark(-1);
		return dialog;
	}

	/**
	 * Startet den Dialog.
	 * 
	 * @param callback
	 *            Empf&auml;nger der Ergebnisse des Dialogs.
	 */
	public void start(SecSignerApplet applet, SignerCallback callback) {
		super.setApplet(applet);
		Window parent = this.getParentWindow();
		// A new handler is created on each start, replacing any earlier session, and it must exist
		// before showDialog builds the first page.
		this.handler = new DialogHandler(parent);
		this.handler.attach(applet, callback);
		this.showDialog("DlgInitSmartcard");
		this.display();
	}

	/**
	 * Startet den Dialog.
	 * 
	 * @param callback
	 *            Empf&auml;nger der Ergebnisse des Dialogs.
	 */
	public void startWithMode(SecSignerApplet applet, SignerCallback callback, int mode) {
		super.setApplet(applet);
		Window parent = this.getParentWindow();
		this.handler = new DialogHandler(parent);
		this.handler.attach(applet, callback);
		// Any mode other than 0, 1 or 2 shows no page, but display is still called.
		if (mode == 0)
			this.showDialog("ChangePin");
		else if (mode == 2)
			this.showDialog("ChangeTransPin");
		else if (mode == 1)
			this.showDialog("UnblockWithPuk");
		this.display();
	}	
	
	
	
	/**
	 * Every page heading in this class is resolved through this lookup of numeric message codes.
	 */
	public String getMessage(int code) {
		return VerificationMessages.getMessage(code);
	}

	
}
