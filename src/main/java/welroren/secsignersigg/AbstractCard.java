package welroren.secsignersigg;

/**
 * Determining the card type as well as sending simple commands to the card to
 * determine card state etc.
 */
abstract class AbstractCard {
	/** The smart card connection. */
   private SmartCardSession connection;

	/**
	 * Constructor
	 * 
	 * @param connection
	 *            the connection
	 */
	protected AbstractCard(SmartCardSession connection) {
		this.connection = connection;
	}

	/**
	 * Set the messaging mode and supplied session keys.
	 * 
	 * @param messaging
	 *            the secure messaging instance.
	 */
   protected void configure(SecureMessaging messaging) {
	   connection.setSecureMessaging(messaging);
	}
   
	/**
	 * Is the card ready to be used.
	 * 
	 * @return true if ready
	 */
   public boolean isReady2() {
    	return connection.isSecureMessaging();
    }

	/**
	 * Encrypt with some public key stored on the card. Not supported by all
	 * cards.
	 * 
	 * @param toBeEncrypted
	 *            the data to be encrypted.
	 * @return the encrypted data.
	 * @throws CardStatusException
	 *             if the card throws an error
	 * @throws SecPkiException
	 *             if some other error happens
	 */
   public abstract byte[] encryptData(byte[] toBeEncrypted) throws CardStatusException, SecPkiException;

	/**
	 * Compute a signature for the given hash.
	 * 
	 * @param sha1Hash
	 *            the non-timestamped SHA-1 hash.
	 * @param timestampedSha256Hash
	 *            the timestamped SHA-256 hash.
	 * @param verifyPin
	 *            whether to do PIN verification.
	 * @param userPin
	 *            optional user PIN.
	 * @return signature value.
	 * @throws CardStatusException
	 *             if the card passes some kind of error
	 * @throws SecPkiException
	 *             if some other error happens
	 */
   public abstract byte[] computeSignature(  byte[] sha1Hash, byte[] timestampedSha256Hash,
                                             boolean verifyPin, byte[] userPin) throws CardStatusException, SecPkiException ;

	/**
	 * Compute a signature for the given hash.
	 * 
	 * @param sha1Hash
	 *            the SHA-1 hash.
	 * @param timestampedSha256Hash
	 *            the SHA-2 hash including timestamp.
	 * @param sfiOnly
	 *            key selection flag.
	 * @param securityLevel
	 *            callback to the user
	 * @return the signature.
	 * @throws CardStatusException
	 *             if the card passes some kind of error
	 * @throws SecPkiException
	 *             if some other error happens
	 */
   public abstract byte[] computeSignatureWith(byte[] sha1Hash, 
		  											byte[] timestampedSha256Hash, 
		  											boolean sfiOnly, 
		  											CardSecurityLevel securityLevel) 
		   													throws CardStatusException, SecPkiException;

   /**
	 * Decrypt.
	 * 
	 * @param wrappedData
	 *           the wrapped data.
	 * @return the decrypted data
	 * @throws CardStatusException
	 *             if the card passes some kind of error
	 * @throws SecPkiException
	 *             if some other error happens
	 */
   public abstract byte[] decryptData(byte[] wrappedData) throws CardStatusException, SecPkiException;
   
   /**
	 * Read the certificate.
	 * 
	 * @return the certificate
	 * @throws CardStatusException
	 *             if the card signals an error
	 * @throws SecPkiException
	 *             if some other error happens.
	 */
   public abstract byte[] readCertificate() throws CardStatusException, SecPkiException;

	/**
	 * Read the public key.
	 * 
	 * @return the public key.
	 * @throws CardStatusException
	 *             if the card signals an error
	 * @throws SecPkiException
	 *             if some other error happens
	 */
   public abstract byte[] readPublicKey() throws CardStatusException, SecPkiException;

	/**
	 * @return the complete chain from the smart card.
	 * @throws CardStatusException
	 *             if the card passes some kind of error
	 * @throws SecPkiException
	 *             if some other error happens.
	 */
   public byte[][] getCertificateChain() throws CardStatusException, SecPkiException {
		// The default reports no chain by returning null, not an empty array. Callers must check
		// for null.
		return null;
	}

	/**
	 * What hash algorithm should be used for this card?
	 * 
	 * @return the name of the hash algorithm.
	 */
   public String getHashAlgorithm() {
		return "SHA256";
	}

	/**
	 * Set the PIN by sending it to the card.
	 * 
	 * @param verifyPin
	 *            old PIN for verification
	 * @param pin
	 *            the new PIN.
	 * @throws CardStatusException
	 *             if the card passes some kind of error
	 * @throws SecPkiException
	 *             if some other error happens.
	 */
   public abstract void setPin(byte[] verifyPin, byte[] pin) throws CardStatusException, SecPkiException;

	/**
	 * Initialize the connection to the card.
	 * 
	 * @throws CardStatusException
	 *             if the card signals an error
	 * @throws SecPkiException
	 *             if some other error happens
	 */
   public abstract void initialize() throws CardStatusException, SecPkiException;

	/**
	 * Change a card PIN.
	 * 
	 * @param oldPin
	 *            the old PIN.
	 * @param newPin
	 *            the new PIN.
	 * 
	 * @throws CardStatusException
	 *             if the card passes some kind of error
	 * @throws SecPkiException
	 *             if some other error happens
	 */
   public void changePin(byte[] oldPin, byte[] newPin) throws CardStatusException, SecPkiException {
		// By default the operation is refused with a message. Card types that support it override
		// this method.
		throw new SecPkiException(getMessage(13000063));
	}

	/**
	 * Unblock the PIN.
	 * 
	 * @throws CardStatusException
	 *             if the card passes some kind of error
	 * @throws SecPkiException
	 *             if some other error happens
	 */
   public void unblockPin() throws CardStatusException, SecPkiException {
		throw new SecPkiException(getMessage(13000063));
	}

	/**
	 * Is this card able to sign?
	 * 
	 * @return <code>true</code> if so.
	 */
   public boolean isSigningSupported() {
		return true;
	}

	/**
	 * Encode characters to BCD format.
	 * 
	 * @param res
	 *            the result array.
	 * @param offset
	 *            first position to write to.
	 * @param digits
	 *            the data to be encoded.
	 * @throws SecPkiException
	 *             if there are invalid characters
	 */
   protected void encodeBcd(byte[] res, int offset, final byte[] digits)
			throws SecPkiException {
		// Each input byte must be an ASCII digit and becomes one nibble, two digits per output
		// byte, high nibble first. For example, digits "1234" at offset 1 give res[1]=0x12 and
		// res[2]=0x34. An odd count leaves the low nibble of the last byte as it was.
		for (int i = 0, m = digits.length; i < m; ++i) {
			int digit = digits[i] - '0';
			// Any byte outside '0'..'9' fails the whole call, but bytes already written for
			// earlier digits stay in res.
			if (0 > digit || digit > 9)
				throw new SecPkiException(603,getMessage(13000064));
			if (i % 2 == 0) {
				// The half not being written is kept by the mask, so padding placed there
				// beforehand survives.
				res[offset + i / 2] &= 0x0F;
				res[offset + i / 2] |= digit << 4;
			} else {
				res[offset + i / 2] &= 0xF0;
				res[offset + i / 2] |= digit;
			}
		}
	}

	/**
	 * Read a special proprietary file.
	 * 
	 * @param filenr
	 *            the file number
	 * @return the file.
	 * @throws CardStatusException
	 *             if the card passes some kind of error
	 * @throws SecPkiException
	 *             if some other error happens.
	 */
   public byte[] readFile(int filenr) throws CardStatusException, SecPkiException {
		// The file number and this card's block size are passed on to the session call.
		return connection.getRandomBytes(filenr, this.getBlockSize());
	}

	/**
	 * What is this cards block size.
	 * 
	 * @return the block size.
	 */
   public int getBlockSize() {
		return 8;
	}

	/**
	 * Send a raw APDU to the card.
	 * 
	 * @param apdu
	 *            the APDU.
	 * @return the result.
	 * @throws SecPkiException
	 *             if an error happens
	 */
   protected byte[] transmit(byte[] apdu) throws SecPkiException {
		return connection.transmit(apdu);
	}

	/**
	 * Is the card currently in authenticated mode.
	 * 
	 * @return <code>true</code> if so.
	 * @throws SecPkiException
	 *             if an error happens
	 */
   public boolean isAuthenticated() throws SecPkiException {
		// A null connection yields false instead of throwing. The result is whatever the session
		// reports from hasPinPad.
		return null == connection ? false : connection.hasPinPad();
	}

	/**
	 * Is the card currently in logged-in mode.
	 * 
	 * @return <code>true</code> if so.
	 * @throws SecPkiException
	 *             if an error happens.
	 */
   public boolean isLoggedIn() throws SecPkiException {
		// Logged-in state is the same test as isAuthenticated, so overriding that method changes
		// both.
		return isAuthenticated();
	}

	/**
	 * @return information from the card reader for the current card.
	 */
   public CardReader getCardInfo() {
		return connection.getCard();
	}

	/**
	 * Process a verify authentication.
	 * 
	 * @param rndIFD
	 *            random number from the terminal
	 * @param offset
	 *            offset into the data
	 * @param length
	 *            length of the data
	 * @param securityLevel
	 *            callback to the user
	 * @return the result from the card.
	 * @throws SecPkiException
	 *             if an error happens
	 */
   protected byte[] processData(byte[] rndIFD, int offset, int length,
			CardSecurityLevel securityLevel) throws SecPkiException {
		// The constant key reference 1 and offsetCountry 0 are fixed here. The length argument is
		// passed as offsetCa.
		return processDataWith(rndIFD, offset, (byte) 1, 0, length,
				securityLevel);
	}

	/**
	 * Process data with a key reference.
	 * 
	 * @param rndIFD
	 *            random number from the terminal
	 * @param offset
	 *            offset into the data
	 * @param keyReference
	 *            reference to public key provided by the terminal
	 * @param offsetCountry
	 *            offset of the country part
	 * @param offsetCa
	 *            offset of the CA part
	 * @param securityLevel
	 *            callback to the user
	 * @return the result from the card.
	 * @throws SecPkiException
	 *             if an error happens
	 */
   protected byte[] processDataWith(byte[] rndIFD, int offset,
			byte keyReference, int offsetCountry, int offsetCa,
			CardSecurityLevel securityLevel) throws SecPkiException {
		return connection.verifyPinSecure(rndIFD, offset, keyReference,
				offsetCountry, offsetCa, securityLevel);
	}

	/**
	 * Process data with a key reference.
	 * 
	 * @param rndIFD
	 *            random number from the terminal
	 * @param offset
	 *            offset into the data
	 * @param length
	 *            length of the data
	 * @param keyReference
	 *            reference to the key
	 * @param offsetCountry
	 *            offset of the country part
	 * @return the result from the card.
	 * @throws SecPkiException
	 *             if an error happens
	 */
   protected byte[] processDataKey(byte[] rndIFD, int offset, int length,
			byte[] keyReference, int offsetCountry) throws SecPkiException {
		// The constant access 1 and algorithm 0 are fixed here. offsetCountry is passed as
		// offsetCa.
		return processDataKeyWith(rndIFD, offset, length, keyReference,
				(byte) 1, 0, offsetCountry);
	}

	/**
	 * Process data with a key reference.
	 * 
	 * @param rndIFD
	 *            random number from the terminal
	 * @param offset
	 *            offset into the data
	 * @param length
	 *            length of the data
	 * @param keyReference
	 *            reference to the key
	 * @param access
	 *            access mode
	 * @param algorithm
	 *            algorithm identifier
	 * @param offsetCa
	 *            offset of the CA part
	 * @return the result from the card.
	 * @throws SecPkiException
	 *             if an error happens
	 */
   protected byte[] processDataKeyWith(byte[] rndIFD, int offset, int length,
			byte[] keyReference, byte access, int algorithm, int offsetCa)
			throws SecPkiException {
		return connection.changePinSecure(rndIFD, offset, length, keyReference,
				access, algorithm, offsetCa);
	}

	/**
	 * Read a binary file. Used for getting the certificate.
	 * 
	 * @param fileName
	 *            the file name
	 * @throws CardStatusException
	 *             if the card passes some kind of error
	 * @throws SecPkiException
	 *             if some other error happens
	 * @return data from the file.
	 */
   protected final byte[] readBinary(byte[] fileName)
			throws CardStatusException, SecPkiException {
		return readBinaryChunk(fileName, 0, false);
	}

	/**
	 * Read a chunk of binary.
	 * 
	 * @param fileName
	 *            File to read from
	 * @param pos
	 *            starting position
	 * @param cardEF
	 *            flag passed on to the connection
	 * 
	 * @throws CardStatusException
	 *             if the card passes some kind of error
	 * @throws SecPkiException
	 *             if some other error happens
	 * @return data from the file.
	 */
   protected final byte[] readBinaryChunk(byte[] fileName, int pos,
			boolean cardEF) throws CardStatusException, SecPkiException {
		return connection.readFile(fileName, pos, cardEF);
	}

	/**
	 * Select a file for read or write.
	 * 
	 * @param fid
	 *            the file identifier
	 * @param p1
	 *            parameter
	 * @param p2
	 *            parameter
	 * @throws CardStatusException
	 *             if the card passes some kind of error
	 * @throws SecPkiException
	 *             if some other error happens
	 * @return data from the file.
	 */
   protected final byte[] selectFile(int fid, byte p1, byte p2)
			throws CardStatusException, SecPkiException {
		return selectFileOption(fid, p1, p2, false);
	}

	/**
	 * Select an option for a file..
	 * 
	 * @param fid
	 *            the file identifier
	 * @param p1
	 *            parameter
	 * @param p2
	 *            parameter
	 * @param resetMode
	 *            do a reset before issuing
	 * @throws CardStatusException
	 *             if the card passes some kind of error
	 * @throws SecPkiException
	 *             if some other error happens.
	 * @return data from the file.
	 */
   protected final byte[] selectFileOption(int fid, byte p1, byte p2,
			boolean resetMode) throws CardStatusException, SecPkiException {
		return connection.selectEfWithOption(fid, p1, p2, resetMode);
	}

	/**
	 * Select the master file (MF).
	 * 
	 * @throws CardStatusException
	 *             if the card passes some kind of error
	 * @throws SecPkiException
	 *             if some other error happens/
	 */
   protected void selectMasterFile() throws CardStatusException,
			SecPkiException {
		// 0x3F00 is the ISO 7816 master file identifier. P2 0x0C asks the card to return no
		// response data.
		selectFile(0x3F00, (byte) 0, (byte) 0x0C);
	}

	/**
	 * Read a record.
	 * 
	 * @param recordNr
	 *            the record number
	 * @return the record data
	 * @throws SecPkiException
	 *             if an error happens
	 * @throws CardStatusException
	 *             if the card signals an error
	 */
   protected byte[] readRecord(int recordNr) throws SecPkiException, CardStatusException {
		return connection.getResponse(recordNr);
	}

	/**
	 * Read a number of bytes from the opened file,
	 * 
	 * @param offset
	 *            offset to the first byte
	 * @param length
	 *            number of bytes to read
	 * @param enclearDecipher
	 *            flag passed on to the connection
	 * @return data from the file.
	 * 
	 * @throws SecPkiException
	 *             if an error happens
	 * @throws CardStatusException
	 *             if the card passes some kind of error
	 */
   public final byte[] readData(int offset, int length, boolean enclearDecipher)
			throws CardStatusException, SecPkiException {
		return connection.readBinary(offset, length, enclearDecipher);
	}

	/**
	 * Read a chunk from an opened file.
	 * 
	 * @param offset
	 *            offset for the first byte
	 * @param length
	 *            length to read
	 * @param securePin
	 *            true if secure PIN entry available
	 * @return data from the file
	 * 
	 * @throws SecPkiException
	 *             if an error happens
	 * @throws CardStatusException
	 *             if the card passes some kind of error
	 */
   protected final byte[] readDataChunk(int offset, int length,
			boolean securePin) throws CardStatusException, SecPkiException {
		return connection.readBinarySfi(offset, length, securePin);
	}

	/**
	 * Read an object.
	 * 
	 * @param tag
	 *            tag of the object
	 * @param length
	 *            max length
	 * @throws CardStatusException
	 *             if the card passes some kind of error
	 * @throws SecPkiException
	 *             if some other error happens
	 * @return the object read.
	 */
   protected final byte[] getDataObject(int tag, int length)
			throws CardStatusException, SecPkiException {
		return connection.readRecord(tag, length);
	}

	/**
	 * Set the next security environment.
	 * 
	 * @param otp
	 *            one time password index.
	 * @throws SecPkiException
	 *             if some other error happens
	 * @throws CardStatusException
	 *             if the card passes some kind of error
	 */
   public void setSecurityEnvironment(int otp) throws CardStatusException,
			SecPkiException {
		connection.increaseCounter(otp);
	}

	/**
	 * @return the card serial number stored on the card.
	 */
   public String getCardSerial() {
		return connection.getCardName();
	}

	/**
	 * @return the name of the card holder.
	 * @throws SecPkiException
	 *             if something goes wrong.
	 */
   public String getCardOwner() throws SecPkiException {
		return connection.getCardInfo();
	}

	/**
	 * @return the version number of the card information.
	 */
   public String getCardVersion() {
		return connection.getReaderName();
	}

	/**
	 * @return the card number, or <code>null</code> if there is no
	 *         connection.
	 */
   public String getCardNumber() {
		// Only this getter and closeSession, isAuthenticated and isCardLocked guard against a null
		// connection. The other forwarding methods do not.
		return null == connection? null: connection.getCardSerialHex();
	}

	/**
	 * @return the card type name.
	 */
	public abstract String getCardName();

	/**
	 * Close the session to the card.
	 * 
	 * @throws SecPkiException
	 *             if something goes wrong.
	 */
   public void closeSession() throws SecPkiException {
		// The null check makes closing harmless when no session was set.
		if (null != connection)
			connection.disconnect();
	}
   
	public abstract int getMinPinLength();

	public abstract int getMaxPinLength();

	/**
	 * Is the card locked (e.g. blocked PIN).
	 * 
	 * @return <code>true</code> if it is locked.
	 */
   public boolean isCardLocked() {
   	CardReader card = getCardInfo();
		// A null reader result counts as not locked. Otherwise the result is the reader's
		// isAvailable flag.
		return null == card ? false : card.isAvailable();
	}

	/**
	 * Write a PIN in format 2.
	 * 
	 * @param pin
	 *            the new PIN.
	 * @throws SecPkiException
	 *             if some other error happens
	 * @return the encoded PIN.
	 */
   protected byte[] formatPinBlock(byte[] pin) throws SecPkiException {
		// The block is 8 bytes: a control byte, then up to 14 BCD digits in 7 bytes, with every
		// unused nibble left at F.
		byte[] res = new byte[8];
		// The high nibble is 2 and the low nibble is the PIN length. For example, a 4 digit PIN
		// gives 0x24. Only lengths up to 15 fit the nibble, and res has room for 14 digits only. A
		// longer PIN makes encodeBcd index past the array.
		res[0] = (byte) (0x20 | pin.length);
		// The 0xFF fill must come before encoding, because encodeBcd keeps the unused nibble, and
		// that leaves F padding after the last digit. For example, PIN "1234" gives 24 12 34 FF FF
		// FF FF FF.
		for (int i = 1; i < 8; ++i)
			res[i] = (byte) 0xFF;
		encodeBcd(res, 1, pin);
		return res;
	}

	/**
	 * @return the ICC or IIN of the card.
	 */
   public byte[] getCardId() {
		return connection.getIin();
	}

	/**
	 * What type of PIN does this card use.
	 * 
	 * @return the PIN type.
	 */
   public String getPinType() {
		return "PUK";
	}
   
   /**
	 * Gets a specific message.
	 * 
	 * @param resourceIndex
	 *           Index of the message.
	 * @return the message in the system's default language.
	 */
	public static String getMessage(int resourceIndex) {
		return VerificationMessages.getMessage(resourceIndex);
	}

	/**
	 * Gets a specific message with a parameter.
	 * 
	 * @param resourceIndex
	 *           Index of the message.
	 * @param param
	 *           the parameter to be used for creating the message.
	 * @return the message in the system's default language.
	 */
	public static String getFormattedMessage(int resourceIndex, String param) {
		return VerificationMessages.getMessage(resourceIndex, param);
	}
}
