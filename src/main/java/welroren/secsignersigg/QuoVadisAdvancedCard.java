package welroren.secsignersigg;

/**
 * Handling of Quo Vadis Advanced smart cards.
 *
 */
class QuoVadisAdvancedCard extends SigGCard implements CardVariant {

	/**
	 * Constructor.
	 * 
	 * @param connection
	 *           physical connection.
	 * @throws CardStatusException
	 *            if the card returns something wrong
	 * @throws SecPkiException
	 *            if initialization fails
	 */
	public QuoVadisAdvancedCard(SmartCardSession connection) throws CardStatusException, SecPkiException {
		super(connection, false, false, false);
	}
	
	/**
	 * This overrides the constructor step, so no select happens at all, not even of the master
	 * file.
	 */
	public void selectApplication() throws CardStatusException, SecPkiException {
		// no application is selected
	}	
	
	protected boolean usesEncryptedHash() {
		return true;
	}
	
	protected byte[] signRaw(byte[] sha1Digest, byte[] timestampedSha2, boolean putHeader, FilePath filePath, int selectKeyId) throws CardStatusException,
	      SecPkiException {
		selectSignKey();
		// The timestamped SHA-2 hash is signed, and the SHA-1 argument is ignored. The key ID
		// comes from signPinId, or is 0 when that is null.
		return signHash(timestampedSha2, filePath, this.signPinId == null ? 0 : (int) this.signPinId.byteValue());
	}

	public String getStatus2() {
		return "Authentisierungs-PIN";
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
	 * @return the maximum PIN length.
	 */
	public int getRemainingSignatures() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Read the card number with a GET DATA command.
	 */
	public String readCardNumber() throws SecPkiException, CardStatusException {
		// GET DATA with P1P2 0181 and Le 0. The response must be at least 18 bytes and end in
		// 9000.
		byte[] getDataApdu = {(byte) 0x00, (byte) 0xCA, (byte) 0x01, (byte) 0x81, (byte) 0x00 };
		byte[] returnedData = transmit(getDataApdu);
		if (null == returnedData || returnedData.length < 18)
			throw new SecPkiException("getData failed: response length is less than 18");
		if (returnedData[returnedData.length - 2] != (byte) 0x90 || returnedData[returnedData.length - 1] != 0) 
				throw new CardStatusException(returnedData [returnedData.length - 2], returnedData [returnedData.length - 1], "getData failed");
		byte[] cardNo = new byte[8];
		// Bytes 8 to 15 of the response are the card number, returned as hex.
		System.arraycopy(returnedData, 8, cardNo, 0, 8);
		return Hex.encode(cardNo);
	}

	/**
	 * @return the card type name.
	 */
	public String getCardName() {
		return "Quo Vadis Advanced Signaturkarte";
	}
}
