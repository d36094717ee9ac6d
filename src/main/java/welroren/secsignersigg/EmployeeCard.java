package welroren.secsignersigg;

/**
 * Handling of employee smart cards.
 *
 */
class EmployeeCard extends SigGCard implements ContentProvider {
	/**
	 * Constructor.
	 * 
	 * @param connection
	 *           physical connection.
	 * @throws CardStatusException
	 *            if the card signals an error.
	 * @throws SecPkiException
	 *            if an error happens.
	 */
	public EmployeeCard(SmartCardSession connection) throws CardStatusException, SecPkiException {
		super(connection, false, false, false);
	}
	
	public void selectApplication() throws CardStatusException, SecPkiException {
		// no application is selected
	}	

	protected boolean usesEncryptedHash() {
		return true;
	}
	
	protected byte[] signRaw(byte[] sha1Digest, byte[] timestampedSha2, boolean putHeader, FilePath filePath, int selectKeyId) throws CardStatusException,
	      SecPkiException {
		// The timestamped SHA-2 hash is signed through the decipher path, and the SHA-1 argument
		// is ignored.
		selectSignKey();
		return signHash(timestampedSha2, filePath, this.signPinId == null ? 0 : (int) this.signPinId.byteValue());
	}

	/**
	 * On this card the signature key is the same key as the authentication key: the one labelled
	 * "Auth".
	 */
	protected boolean isSignatureKey(Asn1BitString usage, String label, boolean x509certificate) {
		return isAuthKey(usage, label, x509certificate);
	}
	
	protected boolean isAuthKey(Asn1BitString usage, String label, boolean x509certificate) {
		if (null != label)
			return label.startsWith("Auth");
		return false;
	}
	
	protected boolean isDecryptKey(Asn1BitString usage, String label, boolean x509certificate) {
		if (null != label)
			return label.startsWith("Encr");
		return false;
	}
	
	public String getStatus2() {
		return "PIN";
	}
	
	public void finalizeWith(byte[] pin, byte[] newPin) throws SecPkiException {
		throw new SecPkiException(603, "There is no transport PIN for the card PIN.");
	}

	/**
	 * Not supported.
	 *
	 * @throws SecPkiException Not supported.
	 */
	public void close() throws SecPkiException {
		throw new SecPkiException(603, "There is no transport PIN for the card PIN.");
	}

	/**
	 * @return the card type name.
	 */
	public String getCardName() {
		return "Musterfirma Mitarbeiterkarte";
	}
}
