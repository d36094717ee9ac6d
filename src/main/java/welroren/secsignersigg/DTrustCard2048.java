/*
 * Builds the matching D-Trust 2048 session from the card's token label, and hides keys whose label
 * ends in "SPX" from the authentication and decryption key checks. create opens a plain session to
 * read the label and may then open a replacement session on the same SmartCardSession.
 */
package welroren.secsignersigg;

class DTrustCard2048 extends SigGCard implements ExtendedCardSession {
	/**
	 * The first instance is used to read the label, and a null label keeps it. Matching is
	 * case-insensitive: "multicard" gives a DTrustMulticard2048, "card 2.2" a new instance with
	 * oldHash true, "card 2.4" keeps the first instance, and any other label throws.
	 */
	public static DTrustCard2048 create(SmartCardSession session) throws CardStatusException, SecPkiException {
		DTrustCard2048 result = new DTrustCard2048(session, false);
		String tokeninfo_full = result.getTokenLabel();
		Log.info("tokenInfo " + tokeninfo_full);
		if (tokeninfo_full != null) {
			String tokeninfo = tokeninfo_full.toLowerCase();
			if (tokeninfo.indexOf("multicard") >= 0)
				result = new DTrustMulticard2048(session);
			else if (tokeninfo.indexOf("card 2.2") >= 0)
				result = new DTrustCard2048(session, true);
			else if (tokeninfo.indexOf("card 2.4") >= 0)
				;
			else throw new SecPkiException("D-Trust card version " + tokeninfo + " not supported.");
		}
		return result;
	}

	protected DTrustCard2048(SmartCardSession session, boolean oldHash) throws CardStatusException, SecPkiException {
		super(session, false, oldHash, false);
	}

	@Override
	protected boolean isAuthKey(Asn1BitString keyUsage, String keyLabel, boolean needsPin) {
		boolean excludeKey = false;
		// A null label never excludes a key; the parent decides as usual.
		if (null != keyLabel)
			excludeKey = keyLabel.endsWith("SPX");
		if (excludeKey)
			return false;
		return super.isAuthKey(keyUsage, keyLabel, needsPin);
	}

	@Override
	protected boolean isDecryptKey(Asn1BitString keyUsage, String keyLabel, boolean needsPin) {
		boolean excludeKey = false;
		if (null != keyLabel)
			excludeKey = keyLabel.endsWith("SPX");
		if (excludeKey)
			return false;
		return super.isDecryptKey(keyUsage, keyLabel, needsPin);
	}

	@Override
	public boolean isLoggedIn() throws SecPkiException {
		// Always reports not logged in, whatever the card state.
		return false;
	}

	@Override
	public String getCardNumber() {
		return tokenLabel;
	}

	@Override
	public String getCardName() {
		return "D-Trust card 2048";
	}
}
