package welroren.secsignersigg;

/**
 * Entry of the transport PIN before the first use of the card, followed by the PIN of the user's
 * choice that replaces it.
 */
class TransPinEntryPage extends ChangePinPage {

	public TransPinEntryPage() {
		super(2);
	}
}
