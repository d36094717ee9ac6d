/*
 * A SigGCard variant built with flags true, false, false. It rejects finalizeWith and close with
 * code 603, reports Integer.MAX_VALUE remaining signatures, and returns a fixed card name.
 */
package welroren.secsignersigg;

class SwisscomCard extends SigGCard implements
		CardVariant {
	public SwisscomCard(SmartCardSession card) throws CardStatusException,
			SecPkiException {
		super(card, true, false, false);
	}

	@Override
	public void finalizeWith(byte[] A, byte[] B)
			throws SecPkiException {
		throw new SecPkiException(603,
				"There is no transport PIN for the card PIN.");
	}

	@Override
	public void close()
			throws SecPkiException {
		throw new SecPkiException(603,
				"There is no transport PIN for the card PIN.");
	}
	
	public int getRemainingSignatures() {
		return Integer.MAX_VALUE;
	}
	
	@Override
	public String getCardName() {
		return "Swisscom";
	}
}
