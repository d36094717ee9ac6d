package welroren.secsignersigg;

import java.awt.Dialog;

/**
 * Creates the dialogs a sign unit shows while it signs: messages, and the PIN entry.
 */
interface PinDialogFactory {

    /** @return a modal dialog showing text, to be shown by the caller */
    Dialog createDialog(String title, String text);

    /**
     * @param cert the certificate the PIN unlocks
     * @param minLength shortest PIN
     * @param maxLength longest PIN
     * @param label the name of the PIN
     * @param boundToKey whether the PIN belongs to the key of cert
     * @param enableDialog whether the user may enter the PIN in the dialog
     */
    CardSecurityLevel createPinDialog(Certificate cert, int minLength, int maxLength, String label,
            boolean boundToKey, boolean enableDialog);
}
