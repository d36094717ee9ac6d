package welroren.secsignersigg;

/**
 * Encapsulates the commands to access an A-Trust card
 */
class ATrustCard extends AbstractCard implements SignerSession {
	/**
	 * Set only after a successful change or reference command on PIN reference 0x97, and never
	 * cleared afterwards; isReady3 reports it.
	 */
	private boolean pinActivated = false;

	/**
	 * Constructor
	 *
	 * @param card   the session used to access the smart card
	 * @throws SecPkiException
	 */
	public ATrustCard(SmartCardSession card) throws CardStatusException, SecPkiException {
		super(card);
		// The constructor always selects the application, so any selection failure makes
		// construction fail.
		selectApplication();
	}

	/**
	 * Selects the master file, then the application by name; on status 9000 it selects file 0x10
	 * beneath it, otherwise it throws with the card's status bytes.
	 */
	public void selectApplication() throws CardStatusException, SecPkiException {
		selectMasterFile();
		byte apdu[] = new byte[13];
		apdu[0] = (byte) 0;
		apdu[1] = (byte) 0xA4;
		apdu[2] = (byte) 0x04;
		apdu[3] = (byte) 0x0C;
		apdu[4] = (byte) 0x08;
		apdu[5] = (byte) 0xD0;
		apdu[6] = (byte) 0x40;
		apdu[7] = (byte) 0x00;
		apdu[8] = (byte) 0x00;
		apdu[9] = (byte) 0x16;
		apdu[10] = (byte) 0x00;
		apdu[11] = (byte) 0x00;
		apdu[12] = (byte) 0x01;
		byte[] response = transmit(apdu);
		// Only the final two bytes are checked, so the response must hold at least two bytes.
		if (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == (byte) 0x00) {
			selectFile(0x10, (byte) 0, (byte) 0xC);
		} else
			throw new CardStatusException(response[response.length - 2],
					response[response.length - 1], Messages.getMessage(13000039));
	}

	/**
	 * Computes an electronic signature.
	 */
	@Override
	public byte[] computeSignature(byte[] data, byte[] algorithmOID, boolean isPinVerified, byte[] pin) throws CardStatusException, SecPkiException {
		// The PIN is verified here, so signHashed is called with withPinCode false to avoid a
		// second verification.
		verifyPin(pin);
		return signHashed(data, algorithmOID, isPinVerified, false, null);
	}

	/**
	 * The isPinVerified and algorithmOID arguments are not used; the hash goes to the card
	 * unchanged.
	 */
	public byte[] signHashed(byte[] derHash, byte[] algorithmOID, boolean isPinVerified, boolean withPinCode, CardSecurityLevel pinGlobalCodeReference) throws CardStatusException, SecPkiException {
		// verify the PIN now if requested
		if (withPinCode)
			verifyPin(pinGlobalCodeReference);
		// Key reference 0x92 is used for signing, while encryption uses 0x93.
		return readFile(derHash, 0x92);
	}

	@Override
	public byte[] computeSignatureWith(byte[] data, byte[] algorithmOID, boolean isPinVerified, CardSecurityLevel pinGlobalCodeReference) throws CardStatusException, SecPkiException {
		return signHashed(data, algorithmOID, isPinVerified, true, pinGlobalCodeReference);
	}

	@Override
	public byte[] encryptData(byte[] data) throws CardStatusException, SecPkiException {
		// Encryption uses key reference 0x93, and the input is limited to 120 bytes by writeFile.
		return writeFile(data, 0x93);
	}

	public void verifyPin(byte[] pin) throws CardStatusException, SecPkiException {
		sendPinCommand(pin, (byte) 0x90);
	}

	public void verifyPin(CardSecurityLevel pinGlobalCodeReference) throws CardStatusException, SecPkiException {
		sendReferenceCommand((byte) 0x90, pinGlobalCodeReference);
	}

	public void setData(byte[] data) throws CardStatusException, SecPkiException {
		// Reference 0x97 uses the length limits from getCount and getProgress, not the signing PIN
		// limits.
		sendPinCommand(data, (byte) 0x97);
		pinActivated = true;
	}

	public boolean accept(CardSecurityLevel pinGlobalCodeReference) throws CardStatusException, SecPkiException {
		sendReferenceCommand((byte) 0x97, pinGlobalCodeReference);
		pinActivated = true;
		return true;
	}

	public boolean isReady3() {
		return pinActivated;
	}

	/**
	 * Reads the X.509 certificate from the smart card.
	 *
	 * @return the certificate read from the card.
	 */
	@Override
	public byte[] readCertificate() throws CardStatusException, SecPkiException {
		byte[] tempBytes = selectFile(0xC000, (byte) 0, (byte) 0);
		return readBinary(tempBytes);
	}

	/**
	 * Reads the public key from a smart card.
	 *
	 * @return the public key read from the card.
	 * @throws SecPkiException If an error occurs during reading.
	 */
	@Override
	public byte[] readPublicKey() throws CardStatusException, SecPkiException {
		byte[] tempBytes = selectFile(0xC200, (byte) 0, (byte) 0);
		return readBinary(tempBytes);
	}

	@Override
	public byte[] decryptData(byte[] data) throws CardStatusException, SecPkiException {
		return decryptRaw(data, 0x93);
	}

	@Override
	public void setPin(byte[] signCode, byte[] newSignCode) throws CardStatusException, SecPkiException {
		// Length limits for the signing PIN, reference 0x90: 6 to 8 bytes.
		if (newSignCode.length < getMinPinLength())
			throw new SecPkiException(1034, Messages.getMessage(13000015) + ": " + getMinPinLength());
		if (newSignCode.length > getMaxPinLength())
			throw new SecPkiException(1035, Messages.getMessage(13000016) + ": " + getMaxPinLength());
		// Both codes go into a fixed 16-byte block, old code at offset 5 and new code at offset
		// 13, so each must fit in 8 bytes.
		resetRetryCounter(signCode, newSignCode, 0x90);
	}

	public void setKeys(byte[] password, byte[] newSignPwd) throws CardStatusException, SecPkiException {
		// checks whether the PIN has a legal length
		if (newSignPwd.length < getCount())
			throw new SecPkiException(1034, Messages.getMessage(13000015) + ": " + getCount());
		if (newSignPwd.length > getProgress())
			throw new SecPkiException(1035, Messages.getMessage(13000016) + ": " + getProgress());
		resetRetryCounter(password, newSignPwd, 0x97);
	}

	public boolean isCancelled() {
		return false;
	}

	public String getStatus2() {
		return "Geheimhaltungs-PIN";
	}

	@Override
	public String getHashAlgorithm() {
		return "RIPEMD160";
	}

	// internal methods

	/**
	 * Low level service method to send a PIN or PIN Code to the smart card. After the
	 * PIN code is sent the response will be analyzed.
	 *
	 * @param pin        the PIN or PIN Code.
	 * @param applicable the PIN reference (0x90 or 0x97).
	 * @throws SecPkiException A CardStatusException will be thrown, if the smart card
	 *                         returned an error status code. If the card reports
	 *                         remaining retries, a SecPkiException with the retry
	 *                         count will be thrown.
	 */
	protected void sendPinCommand(byte[] pin, byte applicable) throws CardStatusException, SecPkiException {
		int minPinLength;
		int maxPinLength;
		// Any reference other than 0x90 is checked against the 0x97 limits.
		if (applicable == (byte) 0x90) {
			minPinLength = getMinPinLength();
			maxPinLength = getMaxPinLength();
		} else {
			minPinLength = getCount();
			maxPinLength = getProgress();
		}
		if (pin.length < minPinLength)
			throw new SecPkiException(1034, Messages.getMessage(13000015) + ": " + minPinLength);
		if (pin.length > maxPinLength)
			throw new SecPkiException(1035, Messages.getMessage(13000016) + ": " + maxPinLength);
		// add padding to a pin with zeros at the end
		if (pin.length < getMaxPinLength()) {
			byte[] tmp = new byte[getMaxPinLength()];
			System.arraycopy(pin, 0, tmp, 0, pin.length);
			pin = tmp;
		}
		byte[] apdu = new byte[5 + pin.length];
		apdu[0] = 0;
		apdu[1] = 0x20;
		apdu[2] = 0; 	// p1
		apdu[3] = applicable; // PIN reference
		apdu[4] = (byte) pin.length;
		System.arraycopy(pin, 0, apdu, 5, pin.length);
		byte[] response = transmit(apdu);
		int sw1 = response[response.length - 2] & 0xFF;
		int sw2 = response[response.length - 1] & 0xFF;
		// Status 9000 means success and the method returns normally.
		if (sw1 == 0x90 && sw2 == 0x0) {
		} else if (0x63 == sw1) {
			// Only the low nibble of SW2 is read as the retry count, so 63C2 reports 2 retries.
			int retries = sw2 & 0x0F;
			throw new SecPkiException(603, Messages.getMessage(13000017, ("" + retries)), retries);
		} else if (sw1 == 0x69 && sw2 == 0x83)
			throw new SecPkiException(603, Messages.getMessage(12000006));
		else throw new CardStatusException(response[response.length - 2], response[response.length - 1], Messages.getMessage(13000012));
	}

	/**
	 * Low level service method to send a reference to a PIN to the smart card.
	 *
	 * @param applicable             the PIN reference (0x90 or 0x97).
	 * @param pinGlobalCodeReference describes how the PIN is entered.
	 * @throws SecPkiException A CardStatusException will be thrown, if the smart card
	 *                         returned an error status code. If the card reports
	 *                         remaining retries, a SecPkiException with the retry
	 *                         count will be thrown.
	 */
	protected void sendReferenceCommand(byte applicable, CardSecurityLevel pinGlobalCodeReference)
			throws CardStatusException, SecPkiException {
		// The command has 8 zero bytes as placeholders, and processData fills the PIN in via the
		// given entry spec.
		byte[] apdu = new byte[5 + getMaxPinLength()];
		apdu[0] = 0;
		apdu[1] = 0x20;
		apdu[2] = (byte) 0;
		apdu[3] = applicable;
		apdu[4] = (byte) getMaxPinLength();
		// the PIN bytes are left as zeros
		for (int i = 5; i < 5 + getMaxPinLength(); i++)
			apdu[i] = 0;
		// The arguments 6 and 8 give the minimum and maximum PIN length for the entry.
		byte[] response = processData(apdu, 6, 8, pinGlobalCodeReference);
		int sw1 = response[response.length - 2] & 0xFF;
		int sw2 = response[response.length - 1] & 0xFF;
		if (sw1 == 0x90 && sw2 == 0x0) {
		} else if (0x63 == sw1) {
			int retries = sw2 & 0x0F;
			throw new SecPkiException(603, Messages.getMessage(13000017, ("" + retries)), retries);
		} else if (sw1 == 0x69 && sw2 == 0x83)
			throw new SecPkiException(603, Messages.getMessage(12000006));
		else throw new CardStatusException(response[response.length - 2], response[response.length - 1], Messages.getMessage(13000012));
	}

	/**
	 * The 16-byte data field is split 8/8; codes shorter than 8 bytes leave the rest of their half
	 * as zeros.
	 */
	private final void resetRetryCounter(byte[] puk, byte[] newCode, int pins) throws CardStatusException, SecPkiException {
		// create the apdu data and send it to the smart card
		byte[] apdu = new byte[21];
		apdu[0] = 0;
		apdu[1] = 0x24;
		apdu[2] = 0;
		apdu[3] = (byte) pins;
		apdu[4] = 0x10;
		// copy puk into apdu
		int data_index = 5;
		// A puk longer than 8 bytes overruns into the new-code half, and one longer than 16 bytes
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < puk.length; i++)
			apdu[data_index++] = puk[i];
		// copy newpin into apdu
		data_index = 0xD;
		for (int i = 0; i < newCode.length; i++)
			apdu[data_index++] = newCode[i];
		byte[] response = transmit(apdu);
		if (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == (byte) 0x00) {
		} else if (0x63 == response[response.length - 2] && (byte) 0xC0 == (byte) (response[response.length - 1] & 0xF0)) {
			int retries = response[response.length - 1] & 0x0F;
			throw new SecPkiException(603, Messages.getMessage(13000017, ("" + retries)), retries);
		} else throw new CardStatusException(response[response.length - 2], response[response.length - 1],
				Messages.getMessage(13000018));
	}

	protected byte[] readFile(byte[] apdu, int mode) throws CardStatusException, SecPkiException {
		// check whether the apdu to send is not too long
		if (apdu.length > 0xF9)
			throw new SecPkiException(Messages.getMessage(13000019, "" + apdu.length)
					+ Messages.getMessage(13000020, "249"));
		// select the key to use to sign the hash value
		selectKey(0xB6, mode);
		// Sending of PSO:Compute Digital Signature with data to be signed
		byte[] input = new byte[5 + apdu.length];
		input[0] = 0;
		input[1] = 0x2A;
		input[2] = (byte) 0x90;
		input[3] = (byte) 0x81;
		input[4] = (byte) apdu.length;
		for (int i = 5; i < apdu.length + 5; i++)
			input[i] = apdu[i - 5];
		byte[] response = transmit(input);
		if (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == (byte) 0x00) {
		} else throw new CardStatusException(response[response.length - 2], response[response.length - 1],
				Messages.getMessage(13000021, ("" + apdu.length)));
		// sending a command to gather the return value out of the smart card
		byte[] apdu2 = new byte[5];
		apdu2[0] = 0;
		apdu2[1] = 0x2A;
		apdu2[2] = (byte) 0x9E;
		apdu2[3] = (byte) 0x9A;
		apdu2[4] = 0;
		response = transmit(apdu2);
		if (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == (byte) 0x00) {
		} else
			throw new CardStatusException(response[response.length - 2], response[response.length - 1],
					Messages.getMessage(13000022));
		// The two status bytes are removed, leaving only the signature.
		byte[] data = new byte[response.length - 2];
		System.arraycopy(response, 0, data, 0, response.length - 2);
		return data;
	}

	protected byte[] writeFile(byte[] apdu, int mode) throws CardStatusException, SecPkiException {
		// check whether the apdu to send is not too long
		if (apdu.length > 0x78)
			throw new SecPkiException(Messages.getMessage(13000019, "" + apdu.length));
		// select the key to use
		selectKey(0xA4, mode);
		// send the data to the smart card
		int datalength = apdu.length;
		byte[] input = new byte[5 + datalength];
		input[0] = 0;
		input[1] = (byte) 0x88;
		input[2] = (byte) 0x10;
		input[3] = 0;
		input[4] = (byte) datalength;
		System.arraycopy(apdu, 0, input, 5, datalength);
		byte[] response = transmit(input);
		if (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == (byte) 0x00) {
			byte[] data = new byte[response.length - 2];
			System.arraycopy(response, 0, data, 0, response.length - 2);
			return data;
		} else throw new CardStatusException(response[response.length - 2], response[response.length - 1],
				Messages.getMessage(13000023));
	}

	protected byte[] decryptRaw(byte[] apdu, int mode) throws CardStatusException, SecPkiException {
		throw new SecPkiException("decrypt not tested!!!");
	}

	private final void selectKey(int useType, int keyID) throws CardStatusException, SecPkiException {
		byte[] response;
		byte[] apdu = null;
		apdu = new byte[11];
		apdu[0] = 0;
		apdu[1] = 0x22;
		// specifies the type of the used key for the next security env command
		if (useType == 0xA4)
			apdu[2] = 0x41;
		else
			apdu[2] = (byte) 0x81;
		apdu[3] = (byte) useType; // define ControlReferenceData to select key
		apdu[4] = 6; // length of sent sequence of ControlReferenceData to select key
		apdu[5] = (byte) 0x84; // key reference tag
		apdu[6] = 1; // length value of key reference id
		apdu[7] = (byte) keyID; // key reference id
		apdu[8] = (byte) 0x80; // algorithm reference tag
		apdu[9] = 1; // length of the algorithm reference
		// The algorithm byte depends on the template: 0x00 for 0xA4, 0x22 for 0xB6, and 0x02 for
		// any other template.
		switch (useType) {
			case 0xA4 :
				apdu[10] = (byte) 0;
				break;
			case 0xB6 :
				apdu[10] = (byte) 0x22;
				break;
			default:
				apdu[10] = (byte) 2;
		}
		response = transmit(apdu);
		if (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == (byte) 0x00) {
		} else throw new CardStatusException(response[response.length - 2], response[response.length - 1],
				Messages.getMessage(13000025, ("" + keyID)));
	}

	@Override
	public String getCardName() {
		return "A-Trust";
	}

	@Override
	public int getMinPinLength() {
		return 6;
	}

	@Override
	public int getMaxPinLength() {
		return 8;
	}

	public int getCount() {
		return 4;
	}

	public int getProgress() {
		return 4;
	}

	@Override
	public void initialize() throws CardStatusException, SecPkiException {
		verifySignPin((byte) 0x90);
	}

	public void verifySignPin(byte signPin) throws CardStatusException, SecPkiException {
		// Both branches discard the value returned, so they have no effect on the command.
		if (signPin == (byte) 0x90) {
			getMaxPinLength();
		} else {
			getProgress();
		}
		// The 16 data bytes are zeros, and processDataKey fills them through PIN entry.
		byte[] apdu = new byte[21];
		apdu[0] = 0;
		apdu[1] = (byte) 0x24;
		apdu[2] = 0;
		apdu[3] = signPin;
		apdu[4] = (byte) 0x10;
		for (int i = 5; i < 21; i++)
			apdu[i] = 0;
		// The arguments give a length range of 6 to 14 and 8 as the size of each half.
		byte[] response = processDataKey(apdu, 6, 14, null, 8);
		if (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == (byte) 0x00) {
		} else if (0x63 == response[response.length - 2] && (byte) 0xC0 == (byte) (response[response.length - 1] & 0xF0)) {
			int retries = response[response.length - 1] & 0x0F;
			throw new SecPkiException(603, Messages.getMessage(13000017, ("" + retries)), retries);
		} else throw new CardStatusException(response[response.length - 2], response[response.length - 1],
				Messages.getMessage(13000018));
	}

	public void reset2() throws CardStatusException, SecPkiException {
		verifySignPin((byte) 0x97);
	}

	public void setKeyPair(byte[] password, byte[] byteArray) throws CardStatusException, SecPkiException {
		throw new SecPkiException(Messages.getMessage(13000063));
	}

	public void start2() throws CardStatusException, SecPkiException {
		throw new SecPkiException(Messages.getMessage(13000063));
	}

	public boolean isFinished() {
		return false;
	}

	public boolean isValid() {
		return true;
	}
}
