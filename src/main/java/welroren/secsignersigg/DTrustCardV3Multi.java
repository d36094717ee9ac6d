package welroren.secsignersigg;

/**
 * Multi signature variant of the D-Trust card V3.0
 */
class DTrustCardV3Multi extends DTrustCardV3 implements CardVariant {
	protected DTrustCardV3Multi(SmartCardSession session) throws CardStatusException, SecPkiException {
		super(session);
	}

	/**
	 * This card reports no signature limit.
	 */
	public int getRemainingSignatures() {
		return Integer.MAX_VALUE;
	}

	@Override
	public String getCardName() {
		return "D-Trust card V3.0 Multi";
	}
}
