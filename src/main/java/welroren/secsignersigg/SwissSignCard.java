/*
 * A SigGCard variant, first flag true, that treats only keys whose label starts with
 * "SwissSign_digSig" as signature keys and none as authentication or decryption keys. Signing goes
 * through signRaw, which selects the sign key and then signs the supplied hash with the given file
 * path and signPinId. It reports SHA1 as its hash algorithm, signing as supported, isCancelled as
 * true and Integer.MAX_VALUE remaining signatures. finalizeWith and close fail with code 603.
 */
package welroren.secsignersigg;

class SwissSignCard extends SigGCard implements
		CardVariant {
	public SwissSignCard(SmartCardSession card) throws CardStatusException,
			SecPkiException {
		super(card, true, false, false);
	}

	@Override
	protected boolean isSignatureKey(Asn1BitString kubs, String kenn,
			boolean sigVal) {
		// A null label is never a signature key.
		return null != kenn ? kenn.startsWith("SwissSign_digSig") : false;
	}

	@Override
	protected boolean isAuthKey(Asn1BitString kubs, String kenn, boolean sigVal) {
		return false;
	}

	@Override
	protected boolean isDecryptKey(Asn1BitString kubs, String kenn,
			boolean sigVal) {
		return false;
	}

	@Override
	public String getHashAlgorithm() {
		return "SHA1";
	}

	@Override
	public boolean isSigningSupported() {
		return true;
	}

	@Override
	protected byte[] signRaw(byte[] data, byte[] hash,
			boolean hashAlreadyComputed, FilePath fid, int signKeyId)
			throws CardStatusException, SecPkiException {
		// Signs the supplied hash directly; data and signKeyId are ignored and a null signPinId
		// becomes key 0.
		selectSignKey();
		return signHash(hash, fid, signPinId == null ? 0 : (int) signPinId.byteValue());
	}

	@Override
	public boolean isCancelled() {
		return true;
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
		return "Swiss-Sign";
	}
}
