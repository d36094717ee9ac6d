package welroren.secsignersigg;

/**
 * Tells that the transport PIN is blocked; OK goes on to unblocking it with the PUK.
 */
class TransportPinBlockedPage extends BasePanel2 {

	@Override
	public void initialize() {
		super.initialize();
		TextLabel text = new TextLabel();
		text.setFont(titleFont);
		text.setForeground(errorColor);
		// The resource text 92000109 is followed by a fixed English sentence.
		text.setText(getText(92000109) + ": the transport PIN is blocked.");
		text.setBounds(15, 60, 535, 24);
		add(text);
	}

	/** OK leads to the unblocking with the PUK. */
	@Override
	protected void signAutomatically() {
		// OK opens the UnblockWithPuk dialog.
		showDialog("UnblockWithPuk");
	}
}
