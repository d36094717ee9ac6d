package welroren.secsignersigg;

/**
 * SigG cards use the PKCS#15 token information, but use ISO 7816-8 for signing.
 */
abstract class SigGCard extends Pkcs15Token implements CardSession {
	/** Assumed PIN length */
	protected static int DEFAULT_PIN_LENGTH = 5;
	/** Do we use SHA-1 hash instead of SHA-256? */
	private boolean useSha1;
	/** Is the PIN enabled */
	private boolean pinEnabled;
	/** Does the card support extended APDUs */
	private boolean extendedApdu;
	
	/**
	 * Constructor.
	 * 
	 * @param connection
	 *           physical connection.
	 * @param useSha1
	 *           <code>true</code> if SHA-1 should be used instead of SHA-256.
	 * @param pinEnabled
	 *           whether the PIN is enabled.
	 * @param extendedApdu
	 * 			<code>true</code> extended APDUs are required
	 * @throws CardStatusException
	 *            if something goes wrong during initialization
	 * @throws SecPkiException
	 *            if something goes wrong during initialization
	 */
	protected SigGCard(SmartCardSession connection, boolean useSha1, boolean pinEnabled, boolean extendedApdu) throws CardStatusException,
			SecPkiException {
		// The constructor already talks to the card. selectApplication runs inside it, so
		// overrides of selectApplication run before the subclass constructor body.
		super(connection, (byte) 0x02, (byte) 0x0C);
		this.useSha1 = useSha1;
		this.pinEnabled = pinEnabled;
		this.extendedApdu = extendedApdu;
		Log.debug("cardWillAddHashOID=" + useSha1);
		selectApplication();
	}
	
	protected void selectApplication() throws CardStatusException, SecPkiException {
		selectMasterFile();
		// SELECT by name (P1 4) with no response (P2 12) of a 6 byte application identifier.
		byte[] selectApplicationApdu = { 0, (byte) 0xA4,  4, 12, 6,
(byte) 0xD2, (byte) 0x76, 0x00, 0x00, 0x66, 1};
		byte[] response = transmit(selectApplicationApdu);
		if (response[response.length - 2] != (byte) 0x90 || response[response.length - 1] != (byte) 0x00)
			throw new CardStatusException(
                     response[response.length - 2],
                     response[response.length - 1],
                  "Cannot select SigG Application.");
	}	

	/**
	 * What hash algorithm should be used for this card?
	 * 
	 * 
	 * @return the name of the hash algorithm.
	 */
	public String getHashAlgorithm() {
		return useSha1 ? "SHA1"
		: "SHA256";
	}

	/**
	 * Verify the PIN by sending it to the card.
	 * 
	 * @param myPin
	 *           the PIN.
	 * @throws CardStatusException
	 *            if the card signals an error
	 * @throws SecPkiException
	 *            if the PIN is already verified or something else goes wrong
	 */
	public void verifySignPin(byte[] myPin) throws CardStatusException, SecPkiException {
		// The PIN is refused when the card already reports it as verified. Checking this reselects
		// the application first.
		if (isReadyToSign())
			throw new SecPkiException(611, getMessage(12000012));
		super.verifySignPin(myPin);
	}

	/**
	 * A callback to the user. Verify the PIN by sending it to the card.
	 * 
	 * @param callback
	 *           callback to the user.
	 * @throws CardStatusException
	 *            if the card signals an error
	 * @throws SecPkiException
	 *            if the PIN is already verified or something else goes wrong
	 */
	public void verifySignPinWithCallback(CardSecurityLevel callback) throws CardStatusException, SecPkiException {
		if (isReadyToSign())
			throw new SecPkiException(611, getMessage(12000012));
		super.verifySignPinWithCallback(callback);
	}
	
	/**
	 * Select the application part of the card again.
	 * 
	 * @throws CardStatusException
	 *            if something goes wrong during selection
	 * @throws SecPkiException
	 *            if something goes wrong during selection
	 */
	public void reselectApplication2() throws CardStatusException, SecPkiException {
		selectApplication();
	}
	
	/**
	 * Signing is not supported by this card.
	 */
	public boolean isSigningSupported() {
		return false;
	}
	
	/**
	 * @return <code>false</code>.
	 */
	public boolean isValid() {
		return false;
	}

	/**
	 * Are any passwords cancelled.
	 * 
	 * @return <code>true</code> if so.
	 */
	public boolean isCancelled() {
		return false;
	}
	
	public String getStatus2() {
		return "Auth./Verschl.-PIN";
	}

	protected byte[] signRaw(byte[] sha1Digest, byte[] sha256Digest, boolean putHeader, FilePath filePath, int selectKeyId) throws CardStatusException,
	      SecPkiException {
		return super.computeSignatureApdu(useSha1 ? sha1Digest : sha256Digest, putHeader, filePath, selectKeyId);
	}

	protected void setSecurityEnv(int p2, boolean isSign, FilePath keyPath, int keyFileId) throws CardStatusException, SecPkiException {
		final byte[] mseKey;
		// With extended APDUs, a signature template (P2 0xB6) uses a short restore-style MSE with
		// P1 0xF3 and P1 byte 09 for signing or 04 otherwise. Nothing else is sent.
		if (extendedApdu && p2 == 0xB6) {
			final byte p1 = (byte) (isSign ? 0x09 : 0x04);
			mseKey = new byte[4];
			mseKey[0] = 0x00;
			mseKey[1] = 0x22;
			mseKey[2] = (byte) 0xF3;
			mseKey[3] = p1;
		} else {
			final byte p1 = (byte) (p2 == 0xB6 ? 0x84 : 0x83);
			// Without extended APDUs the command is 8 bytes with Lc 3, holding key reference tag
			// 83 or 84 with one byte. With extended APDUs it is 11 bytes with Lc 6, adding tag 95
			// holding 0x40.
			mseKey = new byte[extendedApdu ? 3 + 2 + 6 : 8];
			mseKey[0] = 0x00;
			mseKey[1] = 0x22;
			mseKey[2] = (byte) 0xF1;
			mseKey[3] = (byte) p2;
			mseKey[4] = (byte) (extendedApdu ? 2 + 4 : 3);
			mseKey[5] = p1;
			mseKey[6] = 0x01;
			// Only the low byte of keyFileId is sent.
			mseKey[7] = (byte) keyFileId;
			if (extendedApdu) {
				mseKey[8] = (byte) 0x95;
				mseKey[9] = 0x01;
				mseKey[10] = 0x40;
			}
		}
		byte[] result = transmit(mseKey);

		if (result[result.length - 2] != (byte) 0x90 || result[result.length - 1] != (byte) 0x00)
			throw new CardStatusException(result[result.length - 2], result[result.length - 1], "Cannot select KID (" + keyFileId + ").");
	}
	
	/**
	 * PIN status information is limited. So this value must be treated with <b>caution</b>
	 * 
	 * @return assumed PIN length. 
	 */
	public int getStatus() {
		return DEFAULT_PIN_LENGTH;
	}
	
	/**
	 * Security status information is limited.
	 * 
	 * @return assumed PIN length.
	 */
	public int getMode() {
		return DEFAULT_PIN_LENGTH;
	}
	
	public boolean isPinEnabled() {
		return pinEnabled;
	}

	public void update(byte[] oldPin, byte[] newPin) throws CardStatusException, SecPkiException {
		throw new SecPkiException(603, "Use setFirstSigPinAndPuk.");
	}

	public void start() throws CardStatusException, SecPkiException {
		throw new SecPkiException(603, "Use setFirstSigPinAndPuk.");
	}

	public void finalizeWith(byte[] pin, byte[] newPin) throws SecPkiException {
		throw new SecPkiException(603, "Use setFirstCardPinAndPuk.");
	}

	public void close() throws SecPkiException {
		throw new SecPkiException(603, "Use setFirstCardPinAndPuk.");
	}

	public void setPinAndPuk(byte[] oldPin, byte[] newPin, byte[] puk) throws CardStatusException, SecPkiException {
		// The old PIN must be exactly DEFAULT_PIN_LENGTH (5) bytes before anything is sent to the
		// card.
		if (oldPin.length != DEFAULT_PIN_LENGTH)
			throw new SecPkiException(1034, getFormattedMessage(13000042,
                        "" + DEFAULT_PIN_LENGTH));
		// The application is reselected before writing. After writing, file FE15 is selected and
		// security environment 1 is set.
		selectApplication();
		writePinAndPuk((byte) 0xF1, signPin, (byte) 0x8A, oldPin, newPin, puk);
		selectFile(0xFE15, (byte) 0x02, (byte) 0x0C);
		setSecurityEnvironment(1);
	}

	/**
	 * Write new PIN and PUK codes.
	 * 
	 * @param pinKey
	 *           the PIN key.
	 * @param info
	 *           the PIN info.
	 * @param pukKey
	 *           the PUK key.
	 * @param oldPin
	 *           the old PIN for verification.
	 * @param newPin
	 *           the new PIN.
	 * @param newPuk
	 *           the new PUK.
	 * @throws CardStatusException
	 *            if the card signals an error
	 * @throws SecPkiException
	 *            if something else goes wrong
	 */
	private final void writePinAndPuk(byte pinKey, PinInfo info, byte pukKey, byte[] oldPin, byte[] newPin, byte[] newPuk)
			throws CardStatusException, SecPkiException {
		// The minimum comes from info, but the maximum and the message numbers come from this
		// card's getMinPinLength and getMaxPinLength.
		if (newPin.length < info.getMinLength())
			throw new SecPkiException(1034, getMessage(13000015) + ": " + getMinPinLength());
		if (newPin.length > getMaxPinLength())
			throw new SecPkiException(1035, getMessage(13000016) + ": " + getMaxPinLength());
		PinInfo puk = info.getPuk();
		// A null newPuk means only the PIN is changed. A PUK is needed only when a new one is
		// given.
		if (null != newPuk) {
			if (null == puk)
				throw new SecPkiException("No PUK found");
			if (newPuk.length < puk.getMinLength())
				throw new SecPkiException(603, getFormattedMessage(92000423, getMessage(92001605)) + ": "
                        + puk.getMinLength());
			if (newPuk.length > puk.getMaxLength())
				throw new SecPkiException(603, getFormattedMessage(92000424, getMessage(92001605)) + ": "
                        + puk.getMaxLength());
		}
		boolean ensureExpiration = false;
		// The old PIN is verified before any write. If verification fails, neither the PIN nor the
		// PUK is changed.
		verifyPinRaw(pinKey, ensureExpiration, DEFAULT_PIN_LENGTH, (byte) 0, DEFAULT_PIN_LENGTH, DEFAULT_PIN_LENGTH,
                                        ensureExpiration, oldPin);
		writePin(info.getP2(), info.isPadRequired(), info.getStoredLength(), info.getPadChar(), info.getMinLength(),
				info.getMaxLength(), newPin, "PIN");
		// The PIN is written before the PUK, so a failure on the PUK leaves the new PIN already
		// set.
		if (null != newPuk)
			writePin(pukKey, puk.isPadRequired(), puk.getStoredLength(), puk.getPadChar(), puk.getMinLength(), puk
					.getMaxLength(), newPuk, "PUK");
	}
	
	/**
	 * Write a new PIN.
	 * 
	 * @param p2
	 *           PIN reference.
	 * @param padded
	 *           wether to use PIN padding.
	 * @param storedLen
	 *           length for padding if any.
	 * @param padding
	 *           byte to be used for padding.
	 * @param minLen
	 *           minimum length.
	 * @param maxLen
	 *           maximim length
	 * @param data
	 *           to be sent to the card.
	 * @param kind
	 *           for creating an error message.
	 * @throws SecPkiException
	 *           if anything goes wrong.
	 * @throws CardStatusException
	 *            if the card signals an error
	 */
	private final void writePin(byte p2, boolean padded, int storedLen, byte padding, int minLen, int maxLen, byte[] data,
			String kind) throws SecPkiException, CardStatusException {
		if (data.length < minLen)
			throw new SecPkiException(1034, "minimal " + kind + " length: " + getMinPinLength());
		if (data.length > maxLen)
			throw new SecPkiException(1035, "maximal " + kind + " length: " + getMaxPinLength());
		Log.info("Changing " + kind);
		int paddedLength = data.length;
		if (padded)
			paddedLength = storedLen;
		// The command is a 5 byte header plus the data. With padding it is storedLen bytes, filled
		// with the pad byte and then overwritten by the PIN. For example, PIN "1234" with
		// storedLen 8 gives Lc 8, four digit bytes and four pad bytes. storedLen must be at least
		// data.length.
		byte[] cmd = new byte[5 + paddedLength];
		cmd[0] = 0x00;
		cmd[1] = 0x24;
		cmd[2] = 0x01;
		cmd[3] = p2;
		cmd[4] = (byte) paddedLength;
		int offset = 5;
		if (padded)
			for (int i = offset; i < offset + paddedLength; ++i)
				cmd[i] = padding;
		System.arraycopy(data, 0, cmd, offset, data.length);
		byte[] result = transmit(cmd);
		if (result[result.length - 2] != (byte) 0x90 || result[result.length - 1] != (byte) 0x00)
			throw new CardStatusException(result[result.length - 2], result[result.length - 1], "Cannot set new " + kind);
	}
	
	/**
	 * Read the transport PIN if available.
	 * 
	 * @return the PIN or <code>null</code> if not available
	 */
	public byte[] readTransportPin() {
		// Any failure is logged and turned into null, so callers cannot tell a missing file from a
		// card error.
		try {
			selectMasterFile();
			return readFile2(0x2F03);
		} catch (Exception e) {
			Log.info("Could not read EfTransportPin: " + e);
			return null;
		}
	}

	/**
	 * Read PIN status from smart card
	 * 
	 * @param pinToCheck
	 *           the PIN reference.
	 * @return <code>true</code> if the card answers with status 6984.
	 * @throws CardStatusException
	 *            if the card signals an error
	 * @throws SecPkiException
	 *            if something else goes wrong
	 */
	private final boolean checkPinStatus(byte pinToCheck) throws CardStatusException, SecPkiException {
		// VERIFY with no data only asks for the PIN state. Status 6984 is read here as the PIN
		// being ready.
		byte[] cmd = { 0x00, 0x20, 0x00, pinToCheck };
		byte[] result = transmit(cmd);
		return (result[result.length - 2] == (byte) 0x69 && result[result.length - 1] == (byte) 0x84);
	}

	/**
	 * Is the PIN ready for signing.
	 * 
	 * @return <code>true</code> if signing is ready.
	 * @throws CardStatusException
	 *            if the card signals an error
	 * @throws SecPkiException
	 *            if something else goes wrong
	 */
	public boolean isReadyToSign() throws CardStatusException, SecPkiException {
		selectApplication();
		return checkPinStatus(signPin.getP2());
	}
	
	/**
	 * @return <code>true</code>.
	 */
	public boolean isOpen() {
		return true;
	}
	
	/**
	 * Encrypt with the signature key on the card.
	 * 
	 * @param binaryValue
	 *           the data to be encrypted.
	 * @throws CardStatusException
	 *            if the card signals an error
	 * @throws SecPkiException
	 *            if something else goes wrong
	 */
	public byte[] encryptData(byte[] binaryValue) throws CardStatusException, SecPkiException {
		selectKeyFile();
		return signHash(binaryValue, null == authPinId ? signKeyPath : authKeyPath, (null == authPinId ? (null == signPinId ? 0 : (int) signPinId.byteValue())
         : (int) authPinId.byteValue()));
	}
	
	protected byte[] signHash(byte[] sha1Digest, FilePath filePath, int kid) throws CardStatusException, SecPkiException {
		// 249 bytes is the most the digest may have before padding.
		if (sha1Digest.length > 249)
			throw new SecPkiException("Hash is to long (" + sha1Digest.length + ").");
		// The modulus length comes from reading the public key. It is tried once, and if it is
		// still 0 signing is impossible.
		if (0 == version)
			readPublicKey();
		if (0 == version)
			throw new CardStatusException(106, 0, "Cannot compute signature with decrypt function, because the length of the modulus is unknown");
		// The digest is padded to the modulus length with block type 01 and then sent through the
		// decipher command, which turns decryption into signing.
		byte[] value = CryptoUtil.padPkcs1(sha1Digest, version, (byte) 0x01);
		try {
			return decipherApdu(value, filePath, kid);
		} catch (CardStatusException e) {
			// The card status is split back into SW1 and SW2 so it can be rethrown with a signing
			// message.
			throw new CardStatusException(e.getStatusWord() >> 8, e.getStatusWord() & 0xFF, "Cannot compute signature with decrypt function.");
		}
	}
	
	protected boolean supportsExtendedApdu() {
		// Extended APDUs are used only when secure messaging is off.
		return !isSecureMessaging();
	}
	
	public int getBlockSize() {
		return 248;
	}
	
}
