/*
 * Drives a smart card with two applications through raw command APDUs. The first is used for
 * signing and for the signature PIN; the second holds the public key file, the content file and
 * the decipher keys. The int state records which application is selected, so repeated selects are
 * skipped, and selectMasterFile resets it. Signing passes through computeSignatureChecked, which
 * sets a security environment and then sends the signature command. Encryption pads the data to a
 * modulus length, read lazily from the public key file, and sends it through decipher. PIN verify,
 * change and reset commands are built from 8-byte PIN blocks, and their status words are mapped to
 * exceptions.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

abstract class AbstractSignatureCard extends AbstractCard implements
		CardSession, SignerSession, ContentProvider {

	/**
	 * Card variant: the value 3 switches the non-signature PIN reference from 0x01 to 0x06. When
	 * useSha1 is set, it also switches the hash-algorithm entry sent in setSecurityEnvironment.
	 */
	private int cardType;
	/**
	 * Selected application: 0 after a master-file select, 1 after selectSignatureApp, 2 after
	 * selectEsignApp. The select methods send nothing when it already matches.
	 */
	private int state = 0;
	/**
	 * Set only by setData and accept after a successful verification, and read by isReady3. It is
	 * private and never cleared here, so it stays true once set.
	 */
	private boolean pinVerified = false;

	/**
	 * Modulus length used for padding in performSecurityOp. 0 means unknown, and readPublicKey
	 * fills it from the public key file.
	 */
	protected int modulusLength = 0;

	protected AbstractSignatureCard(SmartCardSession card, int cardType)
			throws CardStatusException, SecPkiException {
		super(card);
		this.cardType = cardType;
		// The signature application is selected during construction, so state is 1 once the object
		// exists.
		selectSignatureApp();
	}

	@Override
	protected void selectMasterFile() throws CardStatusException,
			SecPkiException {
		// Cleared before the master-file select, so a failure there still forces the next
		// application select to resend its command.
		state = 0;
		super.selectMasterFile();
	}

	private final void selectSignatureApp() throws CardStatusException,
			SecPkiException {
		// Returns at once when already selected. Otherwise it selects the master file (state
		// becomes 0) and sends the fixed select command. State becomes 1 only on status 0x90 0x00;
		// any other status throws and leaves state at 0.
		if (state != 1) {
			selectMasterFile();
			byte[] cmd = new byte[] { (byte) 0x00, (byte) 0xA4, (byte) 0x04,
					(byte) 0x0C, (byte) 0x06, (byte) 0xD2, (byte) 0x76,
					(byte) 0x00, (byte) 0x00, (byte) 0x66, (byte) 0x01 };
			byte[] result = transmit(cmd);
			if (result[result.length - 2] != (byte) 0x90
					|| result[result.length - 1] != (byte) 0x00)
				throw new CardStatusException(
						result[result.length - 2],
						result[result.length - 1],
						VerificationMessages.getMessage(13000045));
			state = 1;
		}
	}

	private final void selectEsignApp() throws CardStatusException,
			SecPkiException {
		// Same pattern as selectSignatureApp with a different application and state 2. Switching
		// between the two applications therefore always passes through the master file.
		if (state != 2) {
			selectMasterFile();
			byte[] cmd = new byte[] { (byte) 0x00, (byte) 0xA4, (byte) 0x04,
					(byte) 0x0C, (byte) 0x0A, (byte) 0xA0, (byte) 0x00,
					(byte) 0x00, (byte) 0x01, (byte) 0x67, (byte) 0x45,
					(byte) 0x53, (byte) 0x49, (byte) 0x47, (byte) 0x4E };
			byte[] result = transmit(cmd);
			if (result[result.length - 2] != (byte) 0x90
					|| result[result.length - 1] != (byte) 0x00)
				throw new CardStatusException(
						result[result.length - 2],
						result[result.length - 1],
						VerificationMessages.getMessage(13000044));
			state = 2;
		}
	}

	@Override
	public byte[] computeSignature(byte[] data, byte[] hash,
			boolean hashAlreadyComputed, byte[] pin) throws CardStatusException,
			SecPkiException {
		// The PIN is verified in the signature application first. The call below then passes
		// secureLogin false, so no second PIN entry is requested.
		verifySignPin(pin);
		return computeSignatureChecked(data, hash, hashAlreadyComputed, false, null);
	}

	public byte[] computeSignatureChecked(byte[] data, byte[] hash, boolean hashAlreadyComputed,
			boolean secureLogin, CardSecurityLevel secureTransport)
			throws CardStatusException, SecPkiException {
		selectSignatureApp();
		if (secureLogin)
			verifySignPinWithCallback(secureTransport);
		boolean includeDigestInfo = false;
		// A null or 20-byte data argument makes hash be parsed as a DigestInfo: the digest inside
		// replaces data, and includeDigestInfo is true only for SHA-1. A parse failure is logged,
		// and the original data is kept.
		if (null == data || data.length == 20) {
			try {
				AlgorithmDigest ad = CryptoUtil.decodeDigestInfo(hash, false, null);
				includeDigestInfo = ad.getAlgorithm().matches(ObjectId.SHA1);
				data = ad.getDigest();
			} catch (Exception e) {
				Log.warn("Could not determine the hash algorithm to use: "
						+ e.getMessage());
			}
		}
		// Key reference 132 is fixed for signing. Whether data or hash is actually sent is decided
		// inside computeSignature by hashAlreadyComputed.
		return computeSignature(data, hash, 132, includeDigestInfo,
				hashAlreadyComputed);
	}

	@Override
	public byte[] computeSignatureWith(byte[] data, byte[] hash,
			boolean hashAlreadyComputed, CardSecurityLevel secureTransport)
			throws CardStatusException, SecPkiException {
		// Same path as computeSignature with a PIN array, but the PIN is verified through
		// verifySignPinWithCallback at the given transport level.
		return computeSignatureChecked(data, hash, hashAlreadyComputed, true, secureTransport);
	}

	@Override
	public byte[] encryptData(byte[] data) throws CardStatusException,
			SecPkiException {
		// Encryption runs in the second application with key reference 134 and goes through the
		// padding path below, not through computeSignature.
		selectEsignApp();
		return performSecurityOp(data, 134);
	}

	protected byte[] performSecurityOp(byte[] data, int kid)
			throws CardStatusException, SecPkiException {
		// Input longer than 249 bytes is rejected before anything is sent to the card.
		if (data.length > 249)
			throw new SecPkiException(VerificationMessages.getMessage(13000019,
					"" + data.length));
		if (0 == modulusLength) {
			// we don't have the key, but we try to read it...
			readPublicKey();
		}
		// readPublicKey leaves modulusLength at 0 when the key file cannot be parsed, so this
		// second check turns that case into a status exception with SW1 0x6A.
		if (0 == modulusLength) {
			throw new CardStatusException(
					0x6a,
					0,
					"Cannot compute signature with decrypt function, because the length of the modulus is unknown");
		}
		// The data is padded to modulusLength with block type byte 0x01 and then deciphered with
		// the given key reference.
		byte[] paddedData = CryptoUtil.padPkcs1(data, modulusLength, (byte) 0x01);
		try {
			return decipher(paddedData, kid);
		} catch (CardStatusException e) {
			// The original status word is split back into SW1 (high byte) and SW2 (low byte), so
			// 0x6982 becomes 0x69 and 0x82. Only the message is replaced.
			throw new CardStatusException(
					e.getStatusWord() >> 8,
					e.getStatusWord() & 0xff,
					VerificationMessages.getMessage(13000062));
		}

	}

	public void verifySignPin(byte[] pin) throws CardStatusException,
			SecPkiException {
		// A PIN of exactly getStatus() bytes (5) is refused with code 611 before any command is
		// sent.
		if (pin.length == getStatus())
			throw new SecPkiException(
					611,
					"Signatur-PIN: "
							+ VerificationMessages.getMessage(12000012));
		// State is cleared so the select is always resent, even if the signature application
		// looked selected. 0x81 is the PIN reference used for the signature application throughout
		// this class.
		state = 0;
		selectSignatureApp();
		verifyPin(pin, (byte) 0x81);
	}

	public void verifySignPinWithCallback(CardSecurityLevel sl)
			throws CardStatusException, SecPkiException {
		// Same forced reselection as verifySignPin, but the PIN is not passed in, so no length
		// checks apply here.
		state = 0;
		selectSignatureApp();
		verifyPinSecure((byte) 0x81, sl);
	}

	public void reselectApplication() throws CardStatusException, SecPkiException {
		state = 0;
		selectSignatureApp();
	}

	@Override
	public byte[] readCertificate() throws CardStatusException, SecPkiException {
		// No application is selected first, so the file is read from whichever application is
		// currently selected.
		byte[] key = selectFile(0xC000, (byte) 2, (byte) 4);
		return readBinary(key);
	}

	@Override
	public byte[] readPublicKey() throws CardStatusException, SecPkiException {
		selectEsignApp();
		// select key file
		byte[] key = selectFile(0xC500, (byte) 2, (byte) 4);
		byte[] exp = readBinary(key);
		try {
			// A parse failure is ignored: the raw file bytes are still returned, and modulusLength
			// keeps its previous value.
			modulusLength = new Certificate(exp).getModulusLength();
		} catch (Exception e) {
		}
		return exp;
	}

	public byte[] getContent() throws CardStatusException, SecPkiException {
		selectEsignApp();
		// select content file
		byte[] cfid = selectFile(0xC200, (byte) 2, (byte) 4);
		return readBinary(cfid);
	}

	@Override
	public byte[] decryptData(byte[] data) throws CardStatusException,
			SecPkiException {
		selectEsignApp();
		return decipher(data, 147);
	}

	@Override
	public void setPin(byte[] oldPin, byte[] newPin) throws CardStatusException,
			SecPkiException {
		// The new PIN must be 6 to 12 bytes. It is checked before the signature application is
		// selected and the change is sent for reference 0x81.
		if (newPin.length < getMinPinLength())
			throw new SecPkiException(
					1034,
					VerificationMessages.getMessage(13000015)
							+ ": "
							+ getMinPinLength());
		if (newPin.length > getMaxPinLength())
			throw new SecPkiException(
					1035,
					VerificationMessages.getMessage(13000016)
							+ ": "
							+ getMaxPinLength());
		selectSignatureApp();
		changeReferenceData(oldPin, newPin, 0x81);
	}

	public void setKeys(byte[] pin, byte[] pin2) throws CardStatusException,
			SecPkiException {
		// The bounds come from getCount (6) and getProgress (12), the same values as the PIN
		// length limits. The change targets reference 0x06 for card type 3 and 0x01 otherwise,
		// with no application select.
		if (pin2.length < getCount())
			throw new SecPkiException(
					1034,
					VerificationMessages.getMessage(13000015)
							+ ": "
							+ getCount());
		if (pin2.length > getProgress())
			throw new SecPkiException(
					1035,
					VerificationMessages.getMessage(13000016)
							+ ": "
							+ getProgress());
		changeReferenceData(pin, pin2, (cardType == 3) ? 0x06
				: 0x01);
	}

	public void reset2() throws CardStatusException, SecPkiException {
		resetPinWithDefault((cardType == 3) ? 0x06 : 0x01);
	}

	public void setKeyPair(byte[] A, byte[] B) throws SecPkiException {
		throw new SecPkiException(
				VerificationMessages.getMessage(13000063));
	}

	public void start2() throws SecPkiException {
		throw new SecPkiException(
				VerificationMessages.getMessage(13000063));
	}

	public void update(byte[] oldTransportPin, byte[] newPin)
			throws CardStatusException, SecPkiException {
		selectSignatureApp();
		// Changes the signature PIN (0x81) from the transport PIN inside the signature
		// application. finalizeWith does the same for the other PIN reference without selecting an
		// application.
		changeTransportPin(oldTransportPin, newPin, (byte) 0x81);
	}

	public void finalizeWith(byte[] oldTransportPin, byte[] newPin)
			throws CardStatusException, SecPkiException {
		changeTransportPin(oldTransportPin, newPin,
				(cardType == 3) ? (byte) 0x06
						: (byte) 0x01);
	}

	private final void changeTransportPin(byte[] oldTransportPin,
			byte[] newPin, byte pinId) throws CardStatusException,
			SecPkiException {
		// The old transport PIN must be exactly 5 bytes and the new PIN 6 to 12 bytes. Both are
		// checked before any command is built.
		if (oldTransportPin.length != 5)
			throw new SecPkiException(1034,
					"Transport PIN length must be exactly 5");
		if (newPin.length < getMinPinLength())
			throw new SecPkiException(1034, "minimal PIN length: "
					+ getMinPinLength());
		if (newPin.length > getMaxPinLength())
			throw new SecPkiException(1035, "maximal PIN length: "
					+ getMaxPinLength());
		changeReferenceData(oldTransportPin, newPin, pinId);
	}

	protected void verifyPin(byte[] pin, byte pinref)
			throws CardStatusException, SecPkiException {
		if (pin.length < getMinPinLength())
			throw new SecPkiException(
					1034,
					VerificationMessages.getMessage(13000015)
							+ ": "
							+ getMinPinLength());
		if (pin.length > getMaxPinLength())
			throw new SecPkiException(
					1035,
					VerificationMessages.getMessage(13000016)
							+ ": "
							+ getMaxPinLength());
		// Lc is fixed at 8 and exactly 8 bytes are copied, so formatPinBlock must return at least
		// 8 bytes. The array is sized to the whole block, so any bytes beyond 8 stay 0.
		byte[] formattedPin = formatPinBlock(pin);

		byte[] cmd = new byte[5 + formattedPin.length]; // APDU verify pin
		cmd[0] =/* CLA */(byte) 0x00;
		cmd[1] =/* Instruction */(byte) 0x20;
		cmd[2] =/* P1 */(byte) 0x00;
		cmd[3] =/* Password ID */pinref;
		cmd[4] =/* Length */(byte) 8;
		System.arraycopy(formattedPin, 0, cmd, 5, 8);
		byte[] result = transmit(cmd);
		// Both status bytes are masked to 0..255 so that they compare as unsigned values against
		// 0x90, 0x63 and 0x69.
		int sw1 = 0xFF & result[result.length - 2];
		int sw2 = 0xFF & result[result.length - 1];
		if (sw1 == 0x90 && sw2 == 0) // no error
			return;
		else if (0x63 == sw1) // warning: n retry attempts left
		{
			// The low nibble of SW2 is the retry count: 0x63 0xC2 gives 2, which is passed as the
			// exception's third argument.
			int retries = sw2 & 0x0f;
			throw new SecPkiException(603,
					VerificationMessages.getMessage(13000017, "" + retries),
					retries);
		} else if (sw1 == 0x69 && sw2 == 0x83) // warning: authentication
												// method blocked
			throw new SecPkiException(603,
					VerificationMessages.getMessage(12000006));
		else if (sw1 == 0x69 && sw2 == 0x84)
			throw new SecPkiException(611,
					"Signatur-PIN: "
							+ VerificationMessages.getMessage(12000012));
		throw new CardStatusException(sw1, sw2,
				VerificationMessages.getMessage(13000012));
	}

	protected void verifyPinSecure(byte pinref, CardSecurityLevel sl)
			throws CardStatusException, SecPkiException {
		// VERIFY with an empty PIN block; the PIN is entered at the reader
		byte[] cmd = new byte[5 + 8]; // APDU verify pin
		cmd[0] =/* CLA */(byte) 0x00;
		cmd[1] =/* Instruction */(byte) 0x20;
		cmd[2] =/* P1 */(byte) 0x00;
		cmd[3] =/* Password ID */pinref;
		cmd[4] =/* Length */(byte) (cmd.length - 5);
		// The template is one 0x20 format byte followed by seven 0xff bytes. processDataWith
		// receives it together with the given security level.
		cmd[5] = 0x20; // PIN format byte
		// pad the PIN block with 0xff
		for (int i = 6; i < cmd.length; i++)
			cmd[i] = (byte) 0xff;
		byte[] result = processDataWith(cmd, 6, (byte) 2, 0, 12, sl);

		// The status handling matches verifyPin, so both paths raise the same codes: 603 for
		// retries or a blocked PIN, 611 for 0x69 0x84.
		int sw1 = 0xFF & result[result.length - 2];
		int sw2 = 0xFF & result[result.length - 1];
		if (sw1 == 0x90 && sw2 == 0) // no error
			return;
		else if (0x63 == sw1) // warning: n retry attempts left
		{
			int retries = sw2 & 0x0f;
			throw new SecPkiException(603,
					VerificationMessages.getMessage(13000017, "" + retries),
					retries);
		} else if (sw1 == 0x69 && sw2 == 0x83) // warning: authentication
												// method blocked
			throw new SecPkiException(603,
					VerificationMessages.getMessage(12000006));
		else if (sw1 == 0x69 && sw2 == 0x84)
			throw new SecPkiException(611,
					"Signatur-PIN: "
							+ VerificationMessages.getMessage(12000012));
		throw new CardStatusException(sw1, sw2,
				VerificationMessages.getMessage(13000012));
	}

	private final void changeReferenceData(byte[] oldPin, byte[] newPin,
			int pin) throws CardStatusException, SecPkiException {
		// The old and new PIN blocks take 8 bytes each, giving Lc 16. No length checks happen
		// here, so callers check first.
		byte[] fp1 = formatPinBlock(oldPin);
		byte[] fp2 = formatPinBlock(newPin);

		byte[] cmd = new byte[5 + 16];
		cmd[0] =/* CLA */(byte) 0x00;
		cmd[1] =/* Instruction */(byte) 0x24;
		cmd[2] =/* P1 */(byte) 0x00;
		cmd[3] =/* Password ID */(byte) pin;
		cmd[4] =/* Length */(byte) 16;
		System.arraycopy(fp1, 0, cmd, 5, 8);
		System.arraycopy(fp2, 0, cmd, 5 + 8, 8);
		byte[] result = transmit(cmd);

		if ((byte) 0x90 == result[result.length - 2]
				&& 0x00 == result[result.length - 1])
			return;
		// Unlike verifyPin, 0x69 0x83 and 0x69 0x84 are not singled out; they fall through to
		// CardStatusException.
		if (0x63 == result[result.length - 2]) // warning: n retry attempts left
		{
			int retries = result[result.length - 1] & 0x0f;
			throw new SecPkiException(603,
					VerificationMessages.getMessage(13000017, "" + retries),
					retries);
		}
		throw new CardStatusException(result[result.length - 2],
				result[result.length - 1],
				VerificationMessages.getMessage(13000012));
	}

	protected byte[] computeSignature(byte[] data, byte[] hash, int pin,
			boolean addDigestInfo, boolean hashAlreadyComputed)
			throws CardStatusException, SecPkiException {
		// With hashAlreadyComputed the data argument is sent, otherwise hash. The same flag goes
		// to setSecurityEnvironment, where together with card type 3 it picks the hash-algorithm
		// entry.
		byte[] actualData = hashAlreadyComputed ? data : hash;
		// we set the security environment to compute a signature
		setSecurityEnvironment(0x00B6, pin, addDigestInfo, hashAlreadyComputed); // cla,digital
																					// signature,
																					// sign
																					// (compute
																					// signature
																					// message
																					// digest)

		// the command to compute a signature
		byte[] command = new byte[6 + actualData.length];
		command[0] = /* CLA */(byte) 0x00;
		command[1] = /* Instruction */(byte) 0x2A;
		command[2] = /* P1 */(byte) 0x9E;
		command[3] = /* P2 */(byte) 0x9A;
		command[4] = /* length of data */(byte) actualData.length;
		System.arraycopy(actualData, 0, command, 5, actualData.length);
		// The layout is a 4-byte header, Lc, the data and Le 0x00, hence 6 plus the data length; a
		// 35-byte DigestInfo gives a 41-byte command. Lc is one byte, so actualData must be at
		// most 255 bytes.
		command[5 + actualData.length] =/* expected length of response */(byte) 0x00;

		byte[] result = transmit(command);
		if ((byte) 0x90 == result[result.length - 2]
				&& 0x00 == result[result.length - 1]) {
			// The two trailing status bytes are stripped from a successful response, leaving only
			// the signature bytes.
			byte[] res = new byte[result.length - 2];
			System.arraycopy(result, 0, res, 0, res.length);
			return res;
		}
		throw new CardStatusException(result[result.length - 2],
				result[result.length - 1],
				VerificationMessages.getMessage(13000022));
	}

	protected byte[] decipher(byte[] data, int kid) throws CardStatusException,
			SecPkiException {
		setSecurityEnvironment(0x00B8, kid, false, false); // cla,decipher,decipher
		// Lc counts the data plus one leading 0x00 byte; from 256 on, the extended form is used,
		// with 0x00 plus a two-byte Lc and a two-byte Le. 256 data bytes give Lc 00 01 01 and a
		// 266-byte command, while 128 data bytes give Lc 0x81 and 135 bytes.
		boolean longer = data.length + 1 >= 256;
		// Build the decipher APDU
		byte[] cmd = new byte[(longer ? 8 : 5) + 2 + data.length];
		cmd[0] = /* CLA */(byte) 0x00;
		cmd[1] = /* Instruction */(byte) 0x2A;
		cmd[2] = /* P1 */(byte) 0x80;
		cmd[3] = /* P2 */(byte) 0x86;
		int offset;
		if (longer) {
			cmd[4] = (byte) 0x00;
			cmd[5] = (byte) ((data.length + 1) >> 8);
			cmd[6] = (byte) ((data.length + 1) & 0xff);
			offset = 7;
		} else {
			cmd[4] = (byte) (data.length + 1);
			offset = 5;
		}
		cmd[offset] = 0;
		System.arraycopy(data, 0, cmd, offset + 1, data.length);
		cmd[offset + 1 + data.length] =/* expected length of response */(byte) 0x00;
		if (longer)
			cmd[offset + 2 + data.length] = 0x00;
		byte[] result = transmit(cmd);
		if ((byte) 0x90 == result[result.length - 2]
				&& 0x00 == result[result.length - 1]) {
			byte[] res = new byte[result.length - 2];
			System.arraycopy(result, 0, res, 0, res.length);
			return res;
		} else if (result[result.length - 2] == 0x61) // More data to follow
		{
			// On SW1 0x61, SW2 is read unsigned and passed to readRecord, whose result is returned
			// with no further status check here.
			byte[] record = readRecord(result[result.length - 1] & 0xFF);
			return record;
		}
		throw new CardStatusException(result[result.length - 2],
				result[result.length - 1],
				VerificationMessages.getMessage(13000024));
	}

	private final void setSecurityEnvironment(int p1p2, int pin,
			boolean addParam, boolean useSha1) throws CardStatusException,
			SecPkiException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(/* CLA */(byte) 0x00);
		bos.write(/* Instruction */(byte) 0x22);
		bos.write(/* P1 */(byte) 0x41);
		bos.write(/* P2 */p1p2);
		// Lc is 3 for the key reference entry 0x84 alone (decipher), and 6 when signing adds the
		// 3-byte entry 0x80 0x01 0x42. It is 8 when card type 3 with useSha1 adds the 5-byte 0x89
		// entry instead. Only the low byte of p1p2 is written, so 0x00B6 goes out as 0xB6.
		bos.write(/* Lc - number of bytes that follow */
				(byte) ((cardType == 3 && useSha1) 
						? ((p1p2 == 0xB6) ? 8 : 3) : ((p1p2 == 0xB6) ? 6 : 3)));
		bos.write(/* reference tag */(byte) 0x84);
		bos.write(/* value length */(byte) 0x01);
		bos.write(/* value, id of the key to compute the signature */pin);
		if (p1p2 == 0xB6) {
			if (cardType == 3 && useSha1) {
				bos.write(/* reference tag hash algorithm */(byte) 0x89);
				bos.write(/* value length */(byte) 0x03);
				bos.write((byte) 0x13);
				bos.write((byte) 0x33);
				bos.write((byte) 0x30);
			} else {
				bos.write(/* reference tag Algorithm Reference - message digest */(byte) 0x80);
				bos.write(/* value length */(byte) 0x01);
				bos.write(/*
						 * value, computing a message digest and signing it
						 */0x42);
			}
		}
		byte[] result = transmit(bos.toByteArray());

		if ((byte) 0x90 == result[result.length - 2]
				&& 0x00 == result[result.length - 1])
			return;
		throw new CardStatusException(result[result.length - 2],
				result[result.length - 1],
				VerificationMessages.getMessage(13000025, "" + pin));
	}

	@Override
	public int getMinPinLength() {
		return 6;
	}
	@Override
	public int getMaxPinLength() {
		return 12;
	}
	
	@Override
	public int getBlockSize() {
		return 10*8;
	}

	public int getCount() {
		return 6;
	}

	public int getProgress() {
		return 12;
	}

	public int getStatus() {
		return 5;
	}

	public void start() throws CardStatusException, SecPkiException {
		// Runs initialize, which resets the signature PIN (0x81) to its empty default in the
		// signature application. close and reset2 reset the other PIN reference without selecting
		// an application.
		initialize();
	}

	public void close() throws CardStatusException, SecPkiException {
		resetPinWithDefault((cardType == 3) ? 0x06 : 0x01);
	}

	public boolean isOpen() {
		return true;
	}

	@Override
	public void initialize() throws CardStatusException, SecPkiException {
		selectSignatureApp();
		resetPinWithDefault(0x81);
	}

	private final void resetPinWithDefault(int pin) throws CardStatusException,
			SecPkiException {
		byte[] cmd = new byte[5 + 16];
		cmd[0] =/* CLA */(byte) 0x00;
		cmd[1] =/* Instruction */(byte) 0x24;
		cmd[2] =/* P1 */(byte) 0x00;
		cmd[3] =/* Password ID */(byte) pin;
		cmd[4] =/* Length */(byte) 16;
		int curByte;
		// The command holds two 8-byte blocks, each a 0x20 format byte followed by 0xff. The loop
		// fills bytes 6 to 20, and cmd[13] then restores the second format byte.
		// processDataKeyWith gets offsets 6 and 14, the first byte after each format byte.
		cmd[5] =/* PIN Format */(byte) 0x20;
		for (curByte = 6; curByte < 21; curByte++)
			cmd[curByte] = (byte) 0xff;
		cmd[5 + 8] = /* PIN Format */ (byte) 0x20;

		byte[] result = processDataKeyWith(cmd, 6, 14, null, (byte) 2, 0, 12);

		if ((byte) 0x90 == result[result.length - 2]
				&& 0x00 == result[result.length - 1])
			return;

		// Retry warnings map to code 603 as in verifyPin. Every other failure throws a
		// CardStatusException with the reset message.
		if (0x63 == result[result.length - 2]) // warning: n retry attempts left
		{
			int retries = result[result.length - 1] & 0x0f;
			throw new SecPkiException(603,
					VerificationMessages.getMessage(13000017, "" + retries),
					retries);
		}
		throw new CardStatusException(result[result.length - 2],
				result[result.length - 1],
				VerificationMessages.getMessage(13000018));
	}

	public void setData(byte[] newPin) throws SecPkiException,
			CardStatusException {
		// A PIN of getMode() bytes (5) is refused with code 611 and the getStatus2 label.
		// Otherwise the PIN is verified against 0x06 for card type 3 or 0x01, without an
		// application select.
		if (newPin.length == getMode())
			throw new SecPkiException(
					611,
					getStatus2() + ": "
							+ VerificationMessages.getMessage(12000012));
		verifyPin(newPin, (cardType == 3) ? (byte) 0x06
				: (byte) 0x01);
		pinVerified = true;
	}

	public int getMode() {
		return 5;
	}

	public boolean accept(CardSecurityLevel sl) throws SecPkiException,
			CardStatusException {
		// Any failed verification throws, so this method only ever returns true, and pinVerified
		// is set only after success.
		verifyPinSecure(
				(byte) ((cardType == 3) ? (byte) 0x06
						: (byte) 0x01), sl);
		pinVerified = true;
		return true;
	}

	public boolean isReady3() {
		return pinVerified;
	}

	public boolean isFinished() {
		return false;
	}

	public boolean isValid() {
		return true;
	}

	public boolean isCancelled() {
		return false;
	}

	public String getStatus2() {
		return "Verschlüsselungs- bzw. Authentifizierungs-PIN";
	}
}
