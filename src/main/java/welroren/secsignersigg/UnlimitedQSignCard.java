/*
 * Variant of QSignCard that reports no signature limit and a card name marked unlimited;
 * QSignCard.openCard creates it when EF_SFVer contains "unlimited".
 */
package welroren.secsignersigg;

//----------------------
// class UnlimitedQSignCard
//
class UnlimitedQSignCard extends QSignCard implements CardVariant
{
	public UnlimitedQSignCard(SmartCardSession so) throws CardStatusException, SecPkiException
	{
		super(so);
	}
	
	public int getRemainingSignatures()
	{
		return Integer.MAX_VALUE;
	}
	
	@Override
	public String getCardName()
	{
		return "TC QSign 2.0 unlimited";
	}
}
