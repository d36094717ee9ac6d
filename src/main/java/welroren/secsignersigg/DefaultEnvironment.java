/*
 * Supplies the engine's Swing dialogs and picks sign units. Message and confirm dialogs are the
 * same ErrorDialog, and dialogs given no owner are placed over the window that currently holds
 * keyboard focus. PIN prompts are PinEntry objects: the caller shows one, and getPin then checks
 * that it was confirmed and that the PIN length fits. createSignUnit picks the found unit whose
 * signature certificate has the same encoding as the given one.
 */
package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * The Swing environment of the engine: message dialogs, questions and PIN entries, and the choice
 * of the sign unit for a certificate among the units found.
 */
class DefaultEnvironment implements DialogFactory {

	public ErrorDialog createMessageDialog(Window owner, String text) {
		return createMessageDialog(owner, null, text);
	}

	public ErrorDialog createMessageDialog(Window owner, String title, String text) {
		// An owner that is not a Dialog is cast to Frame, so the owner must be a Dialog, a Frame
		// or null.
		return (owner instanceof Dialog) ? new ErrorDialog((Dialog) owner, title, text)
				: new ErrorDialog((Frame) owner, title, text);
	}

	/** The question is answered with OK; closing the dialog declines. */
	public ErrorDialog createConfirmDialog(Window owner, String title, String text) {
		return createMessageDialog(owner, title, text);
	}

	public ErrorDialog createConfirmDialog(Window owner, String text) {
		return createConfirmDialog(owner, null, text);
	}

	public Dialog createDialog(String title, String text) {
		// getActiveWindow returns null when no window of this application is active, and the
		// dialog then gets no owner.
		return createMessageDialog(activeWindow(), title, text);
	}

	public CardSecurityLevel createPinDialog(Certificate cert, int minLength, int maxLength, String label,
			boolean boundToKey, boolean enableDialog) {
		// enableDialog chooses between a typed PIN field (true) and a PIN pad note (false), and
		// the label serves as both title and prompt.
		return new PinEntry(activeWindow(), label, minLength, maxLength, enableDialog);
	}

	/** Returns the unit whose signature certificate is the given one. */
	public CardInfo createSignUnit(Vector slots, Certificate cert, int availableKeys, int formatType,
			String timeStampProfile, boolean removeCard, boolean isSign) {
		// Nothing is searched if slots or cert is null. Certificates are compared by their DER
		// encoding, so equal certificates held in different objects still match, and the first
		// match in vector order wins.
		for (int i = 0; null != slots && null != cert && i < slots.size(); i++) {
			CardInfo unit = (CardInfo) slots.get(i);
			try {
				Certificate c = unit.getSignCert();
				if (null != c && Arrays.equals(c.getEncoded(), cert.getEncoded())) {
					return unit;
				}
			} catch (CardErrorException e) {
				// A unit whose certificate cannot be read is skipped, and the search goes on with
				// the next unit.
				Log.debug("Sign unit " + i + " has no signature certificate: " + e.getMessage());
			}
		}
		return null;
	}

	/** No sign unit here creates keys. */
	public CardInfo createKeyUnit(Vector slots, String desiredPublicKey, String desiredKeyboardLayout) {
		Log.info("No sign unit can create the key " + desiredPublicKey + ".");
		return null;
	}

	private static Window activeWindow() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
	}

	/**
	 * A modal PIN entry, or, when the PIN is entered at the reader, a note that is open while the
	 * reader waits.
	 */
	static class PinEntry implements CardSecurityLevel {
		private final JDialog dialog;
		private final JPasswordField field = new JPasswordField(12);
		private final boolean withField;
		private final int minLength, maxLength;
		private boolean confirmed;

		PinEntry(Window owner, String label, int minLength, int maxLength, boolean withField) {
			this.withField = withField;
			this.minLength = minLength;
			this.maxLength = maxLength;
			// withField also sets modality. The typed-PIN dialog is modal, so show() blocks until
			// OK is pressed or the dialog is closed. The PIN pad note is modeless, so show()
			// returns and the caller must dispose of it once the reader is done.
			dialog = (owner instanceof Dialog) ? new JDialog((Dialog) owner, label, withField)
					: new JDialog((Frame) owner, label, withField);
			JPanel p = new JPanel(new GridLayout(0, 1, 5, 5));
			p.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
			p.add(new JLabel(withField ? label + ":" : label + ": PIN pad"));
			JPanel buttons = new JPanel(new FlowLayout());
			if (withField) {
				p.add(field);
				JButton ok = new JButton("OK");
				ok.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// confirmed is set only here, so closing the window leaves it false and
						// getPin reports the entry as cancelled.
						confirmed = true;
						dialog.dispose();
					}
				});
				buttons.add(ok);
				// Pressing Enter in the field triggers OK.
				dialog.getRootPane().setDefaultButton(ok);
			}
			dialog.getContentPane().add(p, BorderLayout.CENTER);
			dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
			dialog.pack();
			dialog.setLocationRelativeTo(owner);
		}

		public void show() {
			dialog.setVisible(true);
		}

		public void dispose() {
			dialog.dispose();
		}

		/** @return the PIN, or null when it is entered at the reader */
		public String getPin() throws SecPkiException {
			if (!withField) {
				return null;
			}
			String pin = new String(field.getPassword());
			if (!confirmed) {
				throw new SecPkiException("PIN entry cancelled");
			}
			// A bound of 0 or less turns off that side of the check. For example, with min 4 and
			// max 8, "123" fails and "1234" passes.
			if ((minLength > 0 && pin.length() < minLength) || (maxLength > 0 && pin.length() > maxLength)) {
				throw new SecPkiException("PIN length must be " + minLength + " to " + maxLength);
			}
			return pin;
		}
	}
}
