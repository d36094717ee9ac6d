package welroren.secsignersigg;

/**
 * Multi-signature variant of the TeleSec card.
 */
class TeleSecMultiCard extends TeleSecCard
		implements CardVariant
{
	public TeleSecMultiCard(
		SmartCardSession session,
		boolean userAuthNeedsVerify)
		throws CardStatusException, SecPkiException
	{
		// The userAuthNeedsVerify flag is passed unchanged to TeleSecCard.
		super(session, userAuthNeedsVerify);
	}

	/**
	 * Always returns Integer.MAX_VALUE.
	 */
	public int getRemainingSignatures()
	{
		// Returned unconditionally, with no card access, as in the ECC multi variant.
		return Integer.MAX_VALUE;
	}

	/**
	 * This card can sign with more than just one key,
	 * so our name suits best to &quot;multi&quot;.
	 */
	@Override
	public String getCardName()
	{
		return "Deutsche Telekom TeleSec Multi";
	}
}
