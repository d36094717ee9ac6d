package welroren.secsignersigg;

/**
 * Class for SignTrust MCard.
 */
class SignTrustMCard extends SignTrustCard implements CardVariant {
	
	/**
	 * Create CardProvider from card session.
	 * @param session the card session.
	 * @param sit 2 for Starcos 3.2 or 3 for Starcos 3.5.
	 * 
     * @throws CardStatusException upon error response from card
     * @throws SecPkiException on PIN errors or communication problems
	 */
	protected SignTrustMCard(SmartCardSession session, int sit) throws CardStatusException, SecPkiException {
		// sit is passed on as the Starcos version, 2 for 3.2 or 3 for 3.5.
		super(session, sit);
	}

	
	
	/**
	 * Get the maximal data length.
	 * @return Integer.MAX_VALUE
	 */
	public int getRemainingSignatures() {
		// This variant places no limit on the data length.
		return Integer.MAX_VALUE;
	}


	
	/**
	 * Get name of the card type.
	 * @return the name of the card
	 */
	@Override
	public String getCardName() {
		return "SignTrust MCard";
	}


}
