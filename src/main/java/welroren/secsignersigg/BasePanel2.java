package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The standard wizard page: a header, a centre, a button area and, at the bottom, a message and
 * the navigation buttons (back, next/OK, finish, cancel). Fonts, colours and buttons come from the
 * engine's settings and skin.
 */
abstract class BasePanel2 extends Dialog2 {

	/** height of the message and navigation bar */
	private static final int NAV_HEIGHT = 40;

	private final int headerHeight;
	private final int buttonHeight;

	protected JPanel headerPanel = new JPanel(null);
	protected JPanel centerPanel = new JPanel();
	protected JPanel buttonPanel = new JPanel(null);
	/** the bottom bar with the message labels, under the navigation buttons */
	protected JPanel contentPanel = new JPanel(null);
	protected TextLabel messageLabel = new TextLabel();
	protected TextLabel hintLabel = new TextLabel();
	protected IconButton backButton;
	protected IconButton nextButton;
	protected IconButton finishButton;
	protected IconButton cancelButton;
	private IconButton extraButton;
	protected ComponentFactory buttonFactory;

	protected Font titleFont;
	protected Font labelFont;
	protected Font textFont;
	protected Font monoFont;
	protected boolean useLargeFont = false;
	/** the soft key dialog of a signing run */
	protected boolean extendedMode = false;
	protected Color backgroundColor = Color.white;
	protected Color foregroundColor = Color.black;
	protected Color errorColor = Color.red;
	protected Color valueColor = new Color(0, 90, 0);
	protected Color captionColor = Color.darkGray;
	protected boolean labelsEnabled = true;
	protected Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	protected Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	/** the appearance flags of the document viewer */
	protected int appearance = 0;
	/** shown in place of the content while there is none */
	protected JLabel placeholder = new JLabel();

	public BasePanel2() {
		// Default header height is 30 and default button area height is 60.
		this(30, 60);
	}

	/**
	 * @param headerHeight height of the header
	 * @param buttonHeight height of the button area
	 */
	public BasePanel2(int headerHeight, int buttonHeight) {
		this.headerHeight = headerHeight;
		this.buttonHeight = buttonHeight;
	}

	/**
	 * Takes fonts, colours and skin from the engine and lays out the areas of the page.
	 */
	@Override
	public void initialize() {
		// The host must be set before initialize runs.
		SecSignerApplet app = getHost().getApplication();
		SignerSettings config = app.getConfig();
		buttonFactory = app.getComponentFactory();
		textFont = buttonFactory.plainLabelFont(new Font("Dialog", Font.PLAIN, 12));
		labelFont = textFont;
		titleFont = textFont.deriveFont(Font.BOLD, 14f);
		monoFont = new Font("Monospaced", Font.PLAIN, 12);
		// The extended mode applies only to signing runs, and only when the soft key dialog is
		// configured.
		extendedMode = config.isSoftKeyDialogEnabled() && getSession() instanceof SignatureBatch;
		if (null != config.getTextValueColor()) {
			valueColor = config.getTextValueColor();
		}
		int w = getHost().getPanelWidth();
		int h = getHost().getPanelHeight();
		setLayout(null);
		setSize(w, h);
		setBackground(backgroundColor);

		backButton = buttonFactory.createTextButton("<", 40);
		nextButton = buttonFactory.createOkButton(71);
		finishButton = buttonFactory.createTextButton(getText(91000014), 71);
		cancelButton = buttonFactory.createImageButton("gfx/b_abbruch_off.gif", "gfx/b_abbruch_on.gif",
				getText(91000000), 71);
		extraButton = buttonFactory.createTextButton("", 71);
		// Hidden until a page shows it; updateButtons gives hidden buttons no space.
		extraButton.setVisible(false);
		ActionListener nav = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object s = e.getSource();
				if (s == backButton) {
					goBack();
				} else if (s == nextButton) {
					// The next button accepts the page only when the input is complete; see
					// signAutomatically.
					signAutomatically();
				} else if (s == finishButton) {
					finish();
				} else if (s == cancelButton) {
					// canCancel can veto the cancel.
					if (canCancel()) {
						onCancel();
					}
				}
			}
		};
		// the buttons are added first, so they lie above the areas
		IconButton[] buttons = { extraButton, backButton, nextButton, finishButton, cancelButton };
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].addActionListener(nav);
			add(buttons[i]);
		}
		// Places the buttons now, before any page is shown.
		updateButtons();

		headerPanel.setBounds(0, 0, w, headerHeight);
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
		// The centre takes what the other areas leave, e.g. a height of 400 gives 400 - 30 - 60 -
		// 40 = 270.
		centerPanel.setBounds(0, headerHeight, w, h - headerHeight - buttonHeight - NAV_HEIGHT);
		buttonPanel.setBounds(0, h - buttonHeight - NAV_HEIGHT, w, buttonHeight);
		contentPanel.setBounds(0, h - NAV_HEIGHT, w, NAV_HEIGHT);
		// the areas lie above what a page adds to itself later; transparent, they do not hide it
		JPanel[] areas = { headerPanel, centerPanel, buttonPanel, contentPanel };
		for (int i = 0; i < areas.length; i++) {
			areas[i].setBackground(backgroundColor);
			areas[i].setOpaque(false);
			add(areas[i]);
		}
		placeholder.setBackground(backgroundColor);
		messageLabel.setFont(textFont);
		messageLabel.setBounds(15, 10, 250, 20);
		hintLabel.setFont(textFont);
		hintLabel.setBounds(15, 25, 250, 15);
		contentPanel.add(messageLabel);
		contentPanel.add(hintLabel);
	}

	/** Shows the navigation buttons that lead somewhere, placed from the right. */
	@Override
	public void refresh() {
		updateButtons();
	}

	/**
	 * Shows the back button when there is a previous page and the finish button when there is no
	 * next one, enables them unless the wizard is busy, and places the buttons from the right. The
	 * next button is the page's own to enable; cancel is always enabled.
	 */
	public void updateButtons() {
		// Before initialize the buttons do not exist yet, so a call such as refresh does nothing.
		if (null == nextButton) {
			return;
		}
		boolean enabled = getHost().isNavigationEnabled();
		backButton.setVisible(null != getPreviousDialog());
		// The finish button is never shown for a DialogHandler session. Otherwise it shows when
		// there is no next page or its name is empty.
		finishButton.setVisible(!(getSession() instanceof DialogHandler)
				&& (null == getNextDialog() || 0 == getNextDialog().length()));
		backButton.setEnabled(enabled);
		finishButton.setEnabled(enabled);
		IconButton[] buttons = { extraButton, backButton, nextButton, finishButton, cancelButton };
		int x = getHost().getPanelWidth() - 10;
		// Buttons are placed from the right edge leftwards with 10-pixel gaps. Example: width 500
		// puts a 71-wide cancel at x 419 and finish at 338.
		for (int i = buttons.length - 1; i >= 0; i--) {
			if (buttons[i].isVisible()) {
				x -= buttons[i].getWidth();
				// Centres each button in the bottom bar, e.g. height 400 and a 20-high button give
				// y 370.
				buttons[i].setLocation(x, getHost().getPanelHeight() - (NAV_HEIGHT + buttons[i].getHeight()) / 2);
				x -= 10;
			}
		}
	}

	/** @return a further button of the navigation bar, hidden until a page uses it */
	public IconButton getExtraButton() {
		return extraButton;
	}

	/** @return the OK/next button */
	public IconButton getNextButton() {
		return nextButton;
	}

	// ------------------------------------------------------------ navigation

	/** The back button: shows the previous page. */
	protected void goBack() {
		// onBack runs even when there is no previous page.
		onBack();
		if (null != getPreviousDialog()) {
			showDialog(getPreviousDialog());
		}
	}

	/**
	 * Accepts the page as the next/OK button does: when the input is complete, the host goes on.
	 */
	protected void signAutomatically() {
		// isReadyToSign is asked only after readInput succeeds; when either fails, the page stays
		// open.
		if (readInput() && isReadyToSign()) {
			onAccept();
			getHost().proceed(this);
		}
	}

	/** The finish button: the page accepts its input and the session ends. */
	protected void finish() {
		// Unlike the next button, finish does not check the input first.
		onAccept();
		endSession();
	}

	/**
	 * Ends the session and closes the wizard: a signing run ends with its signatures, a
	 * verification commits its result, any other session is stopped.
	 */
	protected void endSession() {
		// getHost().close() follows in every case, including after a failed signing.
		if (getSession() instanceof SignatureBatch) {
			waitForSign();
		} else if (getSession() instanceof SignerDocument) {
			getModel().unlock();
		} else {
			getSession().stop();
		}
		getHost().close();
	}

	/** The cancel button: cancels the wizard. */
	@Override
	protected void onCancel() {
		runInBackground();
	}

	/**
	 * Cancels the wizard: stops the session, which tells the caller, and closes the wizard.
	 * Subclasses run their own cleanup in the background first.
	 */
	protected void runInBackground() {
		getSession().stop();
		// stop runs on the caller's thread, but closing the wizard always happens on the event
		// dispatch thread.
		if (SwingUtilities.isEventDispatchThread()) {
			getHost().close();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getHost().close();
				}
			});
		}
	}

	/** Waits until the signatures of the run are done, then finishes it. */
	protected void waitForSign() {
		finishSigning();
	}

	/** Hands the signed records of the run to the caller. */
	protected void finishSigning() {
		try {
			((SignatureBatch) getSession()).signAll();
		} catch (SecPkiException e) {
			Log.exception(e);
			getHost().getApplication().getDialogFactory().createMessageDialog(getParentWindow(), e.getMessage())
					.setVisible(true);
		}
	}

	/** Disables the navigation and the next button while the page is busy. */
	protected void prepareDialog() {
		getHost().setNavigationEnabled(false);
		// The page must enable these again itself when it is done.
		nextButton.setEnabled(false);
	}

	/** Sets the state of the session. */
	public void setState(int state) {
		getSession().setState(state);
	}

	/** @return the state a session starts in */
	public int getDefaultState() {
		return 0;
	}

	// ------------------------------------------------------------ helpers

	public String getText(int id) {
		return VerificationMessages.getMessage(id);
	}

	public String formatText(int id, String arg) {
		return VerificationMessages.getMessage(id, arg);
	}

	/** @return the window the page is shown in */
	public Window getParentWindow() {
		Window w = getHost().getParentWindow();
		// Falls back to the host's owner window when the host has no parent window.
		return null != w ? w : getHost().getOwnerWindow();
	}

	/** Gives the component the focus once the page is shown. */
	public void focusComponent(final JComponent c) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Deferred until pending events have run, so the focus request comes after the
				// page is shown.
				c.requestFocusInWindow();
			}
		});
	}

	/**
	 * Shows a text in a document dialog that can be printed and saved.
	 */
	public void showTextDialog(String title, String text, String fileName) {
		try {
			LoadedContent c = new LoadedContent(text.getBytes("UTF-8"), "UTF-8", fileName);
			Window w = getParentWindow();
			// A window that is not a Dialog is cast to Frame.
			DocumentDialog d = (w instanceof Dialog) ? new DocumentDialog((Dialog) w, title, c, 3, fileName)
					: new DocumentDialog((Frame) w, title, c, 3, fileName);
			d.setVisible(true);
		} catch (Exception e) {
			// Any failure, including encoding the text, is logged and shown as a message instead
			// of being thrown.
			Log.exception(e);
			getHost().getApplication().getDialogFactory().createMessageDialog(getParentWindow(), e.getMessage())
					.setVisible(true);
		}
	}

	// ------------------------------------------------------------ for the sign unit panels

	public ComponentFactory getComponentFactory() {
		return buttonFactory;
	}

	public Font getTitleFont() {
		return titleFont;
	}

	public Font getTextFont() {
		return textFont;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public Color getErrorColor() {
		return errorColor;
	}

	public Color getValueColor() {
		return valueColor;
	}

	public Color getCaptionColor() {
		return captionColor;
	}

	public boolean isLabelsEnabled() {
		return labelsEnabled;
	}
}
