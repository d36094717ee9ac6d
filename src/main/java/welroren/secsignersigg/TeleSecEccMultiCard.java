package welroren.secsignersigg;

/**
 * Multi-signature variant of the TeleSec ECC card.
 */
class TeleSecEccMultiCard extends TeleSecEccCard
		implements CardVariant
{
	public TeleSecEccMultiCard(
		SmartCardSession session)
		throws CardStatusException, SecPkiException
	{
		super(session);
	}


	/**
	 * Always returns Integer.MAX_VALUE.
	 */
	public int getRemainingSignatures()
	{
		// Integer.MAX_VALUE is returned unconditionally, with no card access.
		return Integer.MAX_VALUE;
	}

	/**
	 * This card can sign with more than just one key,
	 * so our name suits best to &quot;multi&quot;.
	 */
	@Override
	public String getCardName()
	{
		// The only other difference from the base card is the CardVariant interface.
		return "Deutsche Telekom TeleSec ECC Multi";
	}
}
