package welroren.secsignersigg;

import javax.swing.JPanel;

/**
 * A page of a wizard ({@link DialogBase}). The host creates it, sets its host, session, heading,
 * menu and neighbour pages and calls {@link #initialize()}; when it shows the page it calls
 * {@link #buildView()}, {@link #refresh()} and {@link #startCheck()}, and {@link #stopCheck()} and
 * {@link #destroy()} when the page is replaced.
 */
abstract class Dialog2 extends JPanel {

	private DialogBase host;
	private SignerWindowHandler session;
	private String heading;
	private BasePanel menu;
	private String nextDialog;
	private String previousDialog;
	private int stepMark;

	public void setNavigator(DialogBase host) {
		this.host = host;
	}

	/** @return the wizard showing this page */
	public DialogBase getHost() {
		return host;
	}

	public void setSession(SignerWindowHandler session) {
		this.session = session;
	}

	/** @return the session of the wizard */
	public SignerWindowHandler getSession() {
		return session;
	}

	/** @return the session as the document model of the page */
	public SignerDocument getModel() {
		// The session must be a SignerDocument, else the cast throws.
		return (SignerDocument) session;
	}

	/** Builds the components of the page. */
	public void initialize() {
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	/** Sets the side menu shown with the page. */
	public void setMenu(BasePanel menu) {
		this.menu = menu;
	}

	public BasePanel getMenu() {
		return menu;
	}

	/** @param id the page the next button shows, or null/"" for none */
	public void setNextDialog(String id) {
		// null and "" both mean no next page, as DialogBase.proceed checks.
		nextDialog = id;
	}

	public String getNextDialog() {
		return nextDialog;
	}

	/** @param id the page the back button shows, or null for none */
	public void setPreviousDialog(String id) {
		// Unlike the next page, an empty string here is still passed to showDialog.
		previousDialog = id;
	}

	public String getPreviousDialog() {
		return previousDialog;
	}

	/** @param step the step of the menu to highlight, -1 for none */
	public void setStepMark(int step) {
		// The mark is 0, not -1, until this is set.
		stepMark = step;
	}

	public int getStepMark() {
		return stepMark;
	}

	/** Fills the page with the session's data before it is shown. */
	public void buildView() {
	}

	/** Updates the page when it is shown. */
	public void refresh() {
	}

	/** Starts the work of the page once it is shown. */
	public void startCheck() {
	}

	/** Stops the work of the page before it is replaced. */
	public void stopCheck() {
	}

	/** Called before the previous page is shown. */
	protected void onBack() {
	}

	/** Called when the user accepts the page. */
	protected void onAccept() {
	}

	/** Called when the user cancels the wizard. */
	protected void onCancel() {
	}

	/** @return false if the wizard must not be cancelled now */
	public boolean canCancel() {
		return true;
	}

	/** @return false if the page's input does not allow to go on */
	public boolean isReadyToSign() {
		return true;
	}

	/** Takes the user's input; @return false if it is not complete */
	public boolean readInput() {
		return true;
	}

	/** Called when the wizard closes with this page. */
	protected void dispose() {
	}

	/** Releases what the page holds once it is replaced. */
	public void destroy() {
	}

	/** Shows the page with the id in the wizard. */
	public void showDialog(String id) {
		// setNavigator must have been called before, since host is not checked.
		host.showDialog(id);
	}
}
