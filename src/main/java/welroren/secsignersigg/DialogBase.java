package welroren.secsignersigg;

import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * A wizard: shows one page ({@link Dialog2}) at a time with its side menu ({@link BasePanel}),
 * in its own frame or dialog, or inside the caller's applet or panel.
 */
abstract class DialogBase {

	/** width of the side menu */
	protected static final int MENU_WIDTH = 206;
	private static final int PAGE_WIDTH = 600;
	private static final int PAGE_HEIGHT = 450;

	/** the id of the page shown, for the pages that are remembered */
	protected String currentDialogName;

	private final Window parentWindow;
	private final Window ownerWindow;
	private JApplet applet;
	private final JPanel parentPanel;
	private SecSignerApplet application;
	private final JPanel root = new JPanel(null);
	private Dialog2 current;
	private boolean navigationEnabled = true;

	/** A wizard in its own frame. */
	public DialogBase(JFrame frame) {
		this.parentWindow = frame;
		this.ownerWindow = frame;
		this.parentPanel = null;
	}

	/** A wizard in its own dialog. */
	public DialogBase(JDialog dialog) {
		this.parentWindow = dialog;
		this.ownerWindow = dialog;
		this.parentPanel = null;
	}

	/** A wizard inside the applet. */
	public DialogBase(Window owner, JApplet applet) {
		this.parentWindow = null;
		this.ownerWindow = owner;
		this.applet = applet;
		this.parentPanel = null;
	}

	/** A wizard inside the panel. */
	public DialogBase(Window owner, JPanel panel) {
		this.parentWindow = null;
		this.ownerWindow = owner;
		this.parentPanel = panel;
	}

	/**
	 * @return the page with the id, ready to be shown, or null if there is none
	 */
	public abstract Dialog2 createDialog(String id);

	/**
	 * Replaces the page shown by the page with the id.
	 */
	public void showDialog(String id) {
		Dialog2 page = createDialog(id);
		// An unknown id leaves the current page shown.
		if (null == page) {
			return;
		}
		if (null != current) {
			// The old page is stopped and destroyed before the new one is built, even if the new
			// one later hands off to another page.
			current.stopCheck();
			current.destroy();
		}
		// current is set before buildView and refresh, so a nested showDialog from them replaces
		// this page.
		current = page;
		page.setBounds(MENU_WIDTH, 0, getPanelWidth(), getPanelHeight());
		page.buildView();
		if (page instanceof BasePanel2) {
			((BasePanel2) page).updateButtons();
		}
		page.refresh();
		// The nested call already put its page into root, so returning keeps this page from
		// overwriting it.
		if (current != page) {
			// the page showed another page while it was prepared
			return;
		}
		root.removeAll();
		root.setSize(MENU_WIDTH + getPanelWidth(), getPanelHeight());
		BasePanel menu = page.getMenu();
		if (null != menu) {
			menu.setBounds(0, 0, MENU_WIDTH, getPanelHeight());
			menu.setStepMark(page.getStepMark());
			root.add(menu);
		}
		root.add(page);
		refreshLayout();
		// The check starts only once the page is in the layout.
		page.startCheck();
	}

	/**
	 * Shows the wizard: in its window, or put into the applet or panel. This is done on the event
	 * thread, where the check of the page shown (started by showDialog) puts its results.
	 */
	public void display() {
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				// Only unchecked exceptions can leave display(), so the cause is either a
				// RuntimeException or an Error.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						display();
					}
				});
			} catch (InterruptedException e) {
				// The interrupt flag is restored, and the wizard may not have been shown.
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof RuntimeException) {
					throw (RuntimeException) e.getCause();
				}
				throw (Error) e.getCause();
			}
			return;
		}
		// The fixed preferred size makes pack() size the window to the menu plus one page.
		root.setPreferredSize(new java.awt.Dimension(MENU_WIDTH + getPanelWidth(), getPanelHeight()));
		if (null != parentWindow) {
			((RootPaneContainer) parentWindow).setContentPane(root);
			parentWindow.pack();
			parentWindow.setLocationRelativeTo(parentWindow.getOwner());
			parentWindow.setVisible(true);
		} else {
			Container c = (null != applet) ? applet.getContentPane() : parentPanel;
			c.removeAll();
			c.add(root);
			c.validate();
			c.repaint();
		}
	}

	/** Closes the wizard with the page shown. */
	public void close() {
		if (null != current) {
			current.stopCheck();
			// Closing calls dispose(), not destroy(), on the page shown.
			current.dispose();
			current = null;
		}
		if (null != parentWindow) {
			parentWindow.dispose();
		} else {
			Container c = (null != applet) ? applet.getContentPane() : parentPanel;
			if (null != c) {
				c.remove(root);
				c.repaint();
			}
		}
	}

	/** @return the id of the page shown */
	public String getDialogName() {
		return currentDialogName;
	}

	/** @return the wizard's own frame or dialog, or null inside an applet or panel */
	public Window getParentWindow() {
		return parentWindow;
	}

	/** @return the window the wizard is shown in or over */
	public Window getOwnerWindow() {
		if (null != ownerWindow) {
			return ownerWindow;
		}
		// This is null while the applet or panel is in no window.
		return SwingUtilities.getWindowAncestor(null != applet ? (Container) applet : parentPanel);
	}

	/** @return the caller's panel the wizard is shown in, or null */
	public JPanel getParentPanel() {
		return parentPanel;
	}

	/** @return the applet the wizard is shown in, or null */
	public JApplet getApplet() {
		return applet;
	}

	/** Sets the engine the wizard runs on; the engine's cancel reaches the wizard from now on. */
	public void setApplet(SecSignerApplet application) {
		this.application = application;
		// application must not be null.
		application.setWizard(this);
	}

	/** Cancels the wizard while it is shown, as the cancel button of the page shown does. */
	public void cancel() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// This checks the shown state when the event thread runs the cancel, not when
				// cancel() was called.
				boolean shown = (null != parentWindow) ? parentWindow.isDisplayable()
						: null != root.getParent();
				if (null != current && shown && current.canCancel()) {
					current.onCancel();
				}
			}
		});
	}

	/** @return the engine */
	public SecSignerApplet getApplication() {
		return application;
	}

	/** @return the width of a page */
	public int getPanelWidth() {
		return PAGE_WIDTH;
	}

	/** @return the height of a page */
	public int getPanelHeight() {
		Container c = (null != applet) ? applet : parentPanel;
		// The page height follows a container taller than 450 but never drops below 450.
		return (null != c && c.getHeight() > PAGE_HEIGHT) ? c.getHeight() : PAGE_HEIGHT;
	}

	/** @return the index of the sign unit shown first */
	public int getSelectedIndex() {
		return 0;
	}

	/** Lays out and repaints the page shown. */
	public void refreshLayout() {
		root.revalidate();
		root.repaint();
	}

	/** Enables or disables the navigation of the page shown, e.g. while it is busy. */
	public void setNavigationEnabled(boolean enabled) {
		navigationEnabled = enabled;
		if (current instanceof BasePanel2) {
			((BasePanel2) current).updateButtons();
		}
	}

	public boolean isNavigationEnabled() {
		return navigationEnabled;
	}

	/** @return the page shown */
	public Dialog2 getCurrentDialog() {
		return current;
	}

	/**
	 * Goes on from a page the user accepted: to its next page, else back to its previous page,
	 * else the page ends the session.
	 */
	protected void proceed(Dialog2 page) {
		String next = page.getNextDialog();
		// null and "" both mean no next page.
		if (null != next && next.length() > 0) {
			showDialog(next);
		} else if (null != page.getPreviousDialog()) {
			showDialog(page.getPreviousDialog());
		} else if (page instanceof BasePanel2) {
			((BasePanel2) page).endSession();
		} else {
			close();
		}
	}
}
