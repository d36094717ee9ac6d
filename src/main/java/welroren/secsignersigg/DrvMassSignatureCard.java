/*
 * PinSession-based card session that reports Integer.MAX_VALUE remaining signatures, meaning no
 * limit, and passes oldHash through to its parent.
 */
package welroren.secsignersigg;

class DrvMassSignatureCard extends PinSession implements CardVariant {
	public DrvMassSignatureCard(SmartCardSession card, boolean oldHash) throws CardStatusException, SecPkiException {
		super(card, oldHash);
	}

	public int getRemainingSignatures() {
		return Integer.MAX_VALUE;
	}

	@Override
	public String getCardName() {
		return "DRV Massensignaturkarte";
	}
}
