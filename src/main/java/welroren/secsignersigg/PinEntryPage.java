package welroren.secsignersigg;

/**
 * Entry of the PIN ("PinEntry"), followed by the new PIN: the PIN is changed. With the PUK
 * ("PukEntry") the PIN is unblocked.
 */
class PinEntryPage extends ChangePinPage {

	/** @param puk true to unblock the PIN with the PUK */
	public PinEntryPage(boolean puk) {
		// This passes 1 to unblock with the PUK, else 0 to change the PIN.
		super(puk ? 1 : 0);
	}
}
