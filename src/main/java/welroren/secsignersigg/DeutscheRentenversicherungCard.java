package welroren.secsignersigg;

/**
 * Represents the single signature card of the Deutsche Rentenversicherung.
 */
class DeutscheRentenversicherungCard extends PinSession implements ContentProvider {
	/**
	 * Only the card name differs from PinSession.
	 */
	protected DeutscheRentenversicherungCard(SmartCardSession card, boolean oldHash) throws CardStatusException, SecPkiException {
		super(card, oldHash);
	}

	@Override
	public String getCardName() {
		return "Deutsche Rentenversicherung Einzel";
	}
}
