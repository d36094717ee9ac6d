/*
 * Drives a D-Trust V3.0 card through the PKCS#15 token base. create picks the multi or batch
 * subclass from a nibble of the card id. encryptData builds a raw RSA signature by padding the
 * data and sending it through the decipher command with the authentication key. After each
 * successful call, both private key commands clear the inherited authenticated flag. Sign PIN
 * verification is refused while the card already reports that PIN as verified, and update changes
 * the sign PIN from a five-byte transport PIN.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

/**
 * Represents a D-Trust card V3.0
 */
class DTrustCardV3 extends Pkcs15Token implements ExtendedCardSession {

	public static DTrustCardV3 create(SmartCardSession session) throws CardStatusException, SecPkiException {
		DTrustCardV3 result = new DTrustCardV3(session);
		String tokeninfo_full = result.getTokenLabel();
		Log.info("tokenInfo " + tokeninfo_full);
		byte[] cardId = result.getCardId();
		Log.info("Card number " + Hex.encode(cardId));
		// The type is the high nibble of the sixth card id byte. For example, byte 0x3A gives
		// (0x3A & 0xF0) >> 4 = 3, a multi signature card. Types 1 and 2 keep the first instance,
		// other types throw, and an id that is null or shorter than six bytes throws too.
		if (cardId != null && cardId.length > 5) {
			switch ((cardId[5] & 0xF0) >> 4) {
			case 1:
			case 2:
				break;
			case 3: // multi signature
				result = new DTrustCardV3Multi(session);
				break;
			case 4: // batch signature
				result = new DTrustCardV3Batch(session);
				break;
			default: throw new SecPkiException("D-Trust card V3.0 type " + tokeninfo_full + " not supported.");
			}
		} else throw new SecPkiException("D-Trust card V3.0 with illegal card number " + Hex.encode(cardId));
		return result;
	}

	protected DTrustCardV3(SmartCardSession session) throws CardStatusException, SecPkiException {
		super(session, (byte) 2, (byte) 4, (byte) 12, true);
	}

	@Override
	public byte[] encryptData(byte[] data) throws CardStatusException, SecPkiException {
		selectKeyFile();
		return computeSignature(data, authKeyPath, authPinId.byteValue());
	}

	/**
	 * Data over 249 bytes (0xF9) is rejected. version serves as the modulus length for padPkcs1.
	 * While it is zero, readPublicKey is called to fill it, and if it is still zero afterwards the
	 * call fails.
	 */
	protected byte[] computeSignature(byte[] data, FilePath keyPath, int pinId) throws CardStatusException, SecPkiException {
		if (data.length > 0xF9)
			throw new SecPkiException("Hash is to long (" + data.length + ").");
		if (0 == version)
			readPublicKey();
		if (0 == version)
			throw new CardStatusException(0x6A, 0, "Cannot compute signature with decrypt function, because the length of the modulus is unknown");
		byte[] padded = CryptoUtil.padPkcs1(data, version, (byte) 1);
		try {
			return decipherApdu(padded, keyPath, pinId);
		} catch (CardStatusException e) {
			// The card's status word is kept but split into its two bytes, so 0x6982 becomes 0x69
			// and 0x82, with a message naming the decrypt path.
			throw new CardStatusException(e.getStatusWord() >> 8, e.getStatusWord() & 0xFF, "Cannot compute signature with decrypt function.");
		}
	}

	@Override
	protected byte[] internalAuthenticateApdu(byte[] data, FilePath keyPath, int pinId) throws CardStatusException, SecPkiException {
		byte[] result = super.internalAuthenticateApdu(data, keyPath, pinId);
		// A card error from super throws before this line, so the flag is cleared only after a
		// successful command.
		authenticated = false;
		return result;
	}

	@Override
	protected byte[] decipherApdu(byte[] data, FilePath keyPath, int pinId) throws CardStatusException, SecPkiException {
		byte[] result = super.decipherApdu(data, keyPath, pinId);
		authenticated = false;
		return result;
	}

	@Override
	public String getCardName() {
		return "D-Trust card V3.0";
	}

	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	protected void setSecurityEnv(int operation, boolean appSelected, FilePath keyPath, int pinId) throws CardStatusException, SecPkiException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		content.write(0x00);
		content.write(0x22);
		content.write(0x41);
		content.write(operation);
		content.write((operation == 0xB6 ? 7 : 3));
		content.write(0x84);
		content.write(1);
		content.write(pinId + 0x80);
		if (operation == 0xB6) {
			content.write(0x89);
			content.write(2);
			content.write(19);
			content.write(35);
		}
		byte[] response = transmit(content.toByteArray());
		if (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == (byte) 0x00)
			/* ok */;
		else throw new CardStatusException(
				response[response.length - 2],
				response[response.length - 1],
				Messages.getMessage(13000025, ("" + pinId)));
	}

	@Override
	protected boolean supportsExtendedApdu() {
		return true;
	}

	@Override
	public void verifySignPin(byte[] pin) throws CardStatusException, SecPkiException {
		// isReadyToSign selects the sign key and queries the card first, so this sends commands
		// even before the PIN itself. A PIN already reported as verified gives error 611.
		if (isReadyToSign())
			throw new SecPkiException(611, Messages.getMessage(12000012));
		super.verifySignPin(pin);
	}

	@Override
	public void verifySignPinWithCallback(CardSecurityLevel il_pin) throws CardStatusException, SecPkiException {
		if (isReadyToSign())
			throw new SecPkiException(611, Messages.getMessage(12000012));
		super.verifySignPinWithCallback(il_pin);
	}

	/**
	 * VERIFY with CLA 0x80 (-128) and no data field queries the PIN state. Only status 0x62C1
	 * yields true; any other status, errors included, yields false rather than an exception.
	 */
	private final boolean checkPinStatus(byte pinId) throws CardStatusException, SecPkiException {
		byte[] apdu = new byte[4];
		apdu[0] = -128;
		apdu[1] = 32; // 0x20 verify
		apdu[2] = 0; // p1
		apdu[3] = pinId; // PIN reference
		byte[] response = transmit(apdu);
		int sw1 = response[response.length - 2] & 0xFF;
		int sw2 = response[response.length - 1] & 0xFF;
		return (sw1 == 0x62) && (sw2 == 0xc1);
	}

	public boolean isReadyToSign() throws CardStatusException, SecPkiException {
		selectSignKey();
		return checkPinStatus(signPin.getP2());
	}

	public void initializeTransport() throws CardStatusException, SecPkiException {
		selectSignKey();
	}

	public void update(byte[] transportPin, byte[] newPin) throws CardStatusException, SecPkiException {
		selectSignKey();
		changePinChecked(signPin, transportPin, newPin);
	}

	public void finalizeWith(byte[] finalPin, byte[] puk) throws CardStatusException, SecPkiException {
		throw new SecPkiException("There is no transport PIN for PIN.CH");
	}

	/**
	 * The transport PIN must be exactly 5 bytes, and the new PIN must lie between getMinPinLength
	 * and getMaxPinLength inclusive. update has already selected the sign key before these checks
	 * run.
	 */
	private final void changePinChecked(PinInfo pinDescr, byte[] pin, byte[] newCode) throws CardStatusException, SecPkiException {
		// checks whether the PIN has a legal length
		if (pin.length != 5)
			throw new SecPkiException(1034, "Transport PIN length must be exactly 5");
		if (newCode.length < getMinPinLength())
			throw new SecPkiException(1034, "minimal PIN length: " + getMinPinLength());
		if (newCode.length > getMaxPinLength())
			throw new SecPkiException(1035, "maximal PIN length: " + getMaxPinLength());
		changePinCommand(pinDescr, pin, newCode);
	}

	public void start() throws CardStatusException, SecPkiException {
		initialize();
	}

	public void close() throws CardStatusException, SecPkiException {
		// Closing changes the sign PIN state through changeSignPinWithLength with argument 1.
		changeSignPinWithLength(1);
	}

	public boolean isOpen() {
		return true;
	}

	public int getStatus() {
		return 5;
	}

	public int getMode() {
		return -1;
	}
}
