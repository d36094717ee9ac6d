/*
 * DTrustCard2048 variant, always with oldHash false, reporting Integer.MAX_VALUE remaining
 * signatures as its unlimited count.
 */
package welroren.secsignersigg;

class DTrustMulticard2048 extends DTrustCard2048 implements CardVariant {
	protected DTrustMulticard2048(SmartCardSession session) throws CardStatusException, SecPkiException {
		super(session, false);
	}

	public int getRemainingSignatures() {
		return Integer.MAX_VALUE;
	}

	@Override
	public String getCardName() {
		return "D-Trust multicard 2048";
	}
}
