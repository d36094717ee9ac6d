package welroren.secsignersigg;

import java.awt.Window;
import java.util.Vector;

/**
 * The environment the engine shows its messages, questions and PIN entries with, and that finds
 * the sign unit for a certificate.
 */
interface DialogFactory extends PinDialogFactory {

	/** @return a modal message dialog; the caller shows it */
	ErrorDialog createMessageDialog(Window owner, String text);

	/** @return a modal message dialog with a title; the caller shows it */
	ErrorDialog createMessageDialog(Window owner, String title, String text);

	/** @return a modal question; after it is shown, isConfirmed tells the answer */
	ErrorDialog createConfirmDialog(Window owner, String title, String text);

	/** @return a modal question without title */
	ErrorDialog createConfirmDialog(Window owner, String text);

	/**
	 * @param slots the sign units ({@link CardInfo}) to choose from
	 * @return the sign unit holding the certificate, or null
	 */
	CardInfo createSignUnit(Vector slots, Certificate cert, int availableKeys, int formatType,
			String timeStampProfile, boolean removeCard, boolean isSign);

	/**
	 * @param slots the sign units ({@link CardInfo}) to choose from
	 * @return the sign unit that creates the key, or null
	 */
	CardInfo createKeyUnit(Vector slots, String desiredPublicKey, String desiredKeyboardLayout);
}
