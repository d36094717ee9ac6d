package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * The side menu of a wizard page: the steps of the wizard, one of them marked, and below them the
 * info and help buttons.
 */
class BasePanel extends JPanel {

	/** width of the menu's elements */
	protected static final int ITEM_WIDTH = 166;

	private DialogBase host;
	private SignerWindowHandler session;
	protected final boolean showProgress;
	/** the lower end of the step elements */
	protected int menuBottom = 0;
	/** holds the step elements */
	protected JPanel contentPanel = new JPanel();
	private final Vector stepButtons = new Vector();
	private IconButton infoButton;
	private IconButton helpButton;

	/**
	 * The menu's subclasses build their selection and initialisation elements themselves; only the
	 * progress element is placed here.
	 *
	 * @param showSelect show the selection element
	 * @param certCount the number of certificates found
	 * @param showInit show the initialisation element
	 * @param showProgress show the progress element
	 */
	public BasePanel(boolean showSelect, int certCount, boolean showInit, boolean showProgress) {
		this.showProgress = showProgress;
	}

	public void setNavigator(DialogBase host) {
		this.host = host;
	}

	public DialogBase getHost() {
		return host;
	}

	public void setSession(SignerWindowHandler session) {
		this.session = session;
	}

	public SignerWindowHandler getSession() {
		return session;
	}

	/** Builds the components; subclasses add their elements to {@link #contentPanel}. */
	public void initialize() {
		setLayout(null);
		contentPanel.setLayout(null);
		contentPanel.setOpaque(false);
		// The host must be set through setNavigator first. The panel is at least 450 pixels high,
		// whatever the host's height.
		contentPanel.setBounds(20, 0, ITEM_WIDTH, Math.max(host.getPanelHeight(), 450));
		add(contentPanel);
	}

	/** Unmarks all steps. */
	public void resetState() {
		setStepMark(-1);
	}

	/** Takes the background of the panel the wizard is shown in. */
	public void setParentPanel(JPanel parent) {
		if (null != parent) {
			setBackground(parent.getBackground());
		}
	}

	public String getText(int id) {
		return VerificationMessages.getMessage(id);
	}

	/**
	 * Adds a progress element below the steps; it is visible when the menu shows progress.
	 */
	public void addPanel(int index, ImageLabel label) {
		// Progress rows are 20 pixels each below menuBottom, e.g. menuBottom 300 and index 2 give
		// y 340. placeNavigation sets menuBottom, so it must run first.
		label.setBounds(0, menuBottom + index * 20, ITEM_WIDTH, 20);
		label.setVisible(showProgress);
		contentPanel.add(label);
	}

	/**
	 * Places the info button, and the help button if wanted, at y.
	 *
	 * @param top the lower end of the steps
	 */
	public void placeNavigation(int y, int top, boolean withHelp) {
		menuBottom = top;
		// The host must be set before this is called.
		ComponentFactory f = host.getApplication().getComponentFactory();
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// One listener serves both buttons. Info opens the "Info" dialog; the help button
				// starts the session, if there is one.
				if (e.getSource() == infoButton) {
					host.showDialog("Info");
				} else if (null != session) {
					session.start();
				}
			}
		};
		infoButton = f.createTextButton("Info", 70);
		infoButton.setLocation(0, y);
		infoButton.addActionListener(l);
		contentPanel.add(infoButton);
		if (withHelp) {
			helpButton = f.createTextButton("?", 30);
			helpButton.setLocation(80, y);
			helpButton.addActionListener(l);
			contentPanel.add(helpButton);
		}
	}

	/** Registers the element of a step. */
	public void setStepButton(int step, ImageLabel label) {
		if (stepButtons.size() <= step) {
			// setSize pads the vector with nulls, so steps can be registered in any order.
			// setStepMark skips the gaps.
			stepButtons.setSize(step + 1);
		}
		stepButtons.set(step, label);
	}

	/** Marks the step: its element stays enabled, the others are disabled; -1 enables all. */
	public void setStepMark(int step) {
		for (int i = 0; i < stepButtons.size(); i++) {
			ImageLabel l = (ImageLabel) stepButtons.get(i);
			if (null != l) {
				// Any negative step enables all elements.
				l.setEnabled(step < 0 || i == step);
			}
		}
	}
}
