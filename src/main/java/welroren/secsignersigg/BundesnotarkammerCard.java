/*
 * Limits a SignTrustM card session to 99 signatures between sign PIN verifications. Both
 * verification paths zero a counter before delegating, and each signature computation checks and
 * then raises that counter before passing on to the parent.
 */
package welroren.secsignersigg;

/**
 * Represents a Bundesnotarkammer card.
 * A Bundesnotarkammer card allows only 99 signatures per PIN verification.
 * This class enforces this limit.
 */
class BundesnotarkammerCard extends SignTrustMCard {
	private int signatureCount = 0;

	protected BundesnotarkammerCard(SmartCardSession card, int r_signKeyLength) throws CardStatusException, SecPkiException {
		super(card, r_signKeyLength);
	}

	@Override
	public String getCardName() {
		return "Bundesnotarkammer";
	}

	@Override
	public void verifySignPin(byte[] pin) throws CardStatusException, SecPkiException {
		signatureCount = 0;
		super.verifySignPin(pin);
	}

	@Override
	public void verifySignPinWithCallback(CardSecurityLevel cardPinSpec) throws CardStatusException, SecPkiException {
		signatureCount = 0;
		super.verifySignPinWithCallback(cardPinSpec);
	}

	@Override
	protected byte[] computeSignature(byte[] algorithmOID, byte[] data, int pinId, boolean useForSigning, boolean hashApdu) throws CardStatusException, SecPkiException {
		// The check comes before the increment and before anything is sent, so after 99 signatures
		// the count is 99 and the next call throws.
		if (signatureCount >= 99)
			throw new SecPkiException(Messages.getMessage(12000014, "99"));
		signatureCount++;
		return super.computeSignature(algorithmOID, data, pinId, useForSigning, hashApdu);
	}

	@Override
	public int getRemainingSignatures() {
		// Gives 99 right after a verification and 0 once the limit is reached.
		return 99 - signatureCount;
	}
}
