/*
 * Caps a D-Trust V3.0 session at 100 signature computations per sign PIN verification. Each
 * verification path resets the counter before delegating, and computeSignatureApdu checks and
 * raises it before sending.
 */
package welroren.secsignersigg;

/**
 * Batch variant of the D-Trust card V3.0, allowing 100 signatures per PIN verification.
 */
class DTrustCardV3Batch extends DTrustCardV3 implements CardVariant {
	private int batchSignatureCount = 0;

	protected DTrustCardV3Batch(SmartCardSession session) throws CardStatusException, SecPkiException {
		super(session);
	}

	@Override
	public void verifySignPin(byte[] pin) throws CardStatusException, SecPkiException {
		batchSignatureCount = 0;
		super.verifySignPin(pin);
	}

	@Override
	public void verifySignPinWithCallback(CardSecurityLevel il_pin) throws CardStatusException, SecPkiException {
		batchSignatureCount = 0;
		super.verifySignPinWithCallback(il_pin);
	}

	@Override
	protected byte[] computeSignatureApdu(byte[] data, boolean hashApdu, FilePath keyPath, int pinId) throws CardStatusException, SecPkiException {
		// At a count of 100 the call throws before any command is sent. The count rises even if
		// the card then rejects the signature.
		if (batchSignatureCount >= 100)
			throw new SecPkiException(Messages.getMessage(12000014, "100"));
		batchSignatureCount++;
		return super.computeSignatureApdu(data, hashApdu, keyPath, pinId);
	}

	public int getRemainingSignatures() {
		// Gives 100 after a verification and 0 at the limit.
		return 100 - batchSignatureCount;
	}

	@Override
	public String getCardName() {
		return "D-Trust card V3.0 Batch";
	}
}
