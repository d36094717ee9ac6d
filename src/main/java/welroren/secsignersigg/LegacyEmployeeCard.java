package welroren.secsignersigg;

import java.util.Date;

/**
 * Class for the legacy employee card.
 */
class LegacyEmployeeCard extends AbstractCard implements SignerSession, ContentProvider, CardVariant {
	private int keyReference = 0;
	private int securityEnvState = 0;
	private Boolean useFirstCertificate;
	private boolean signed = false;


	/**
	 * Create card from card session.
     * Reads the card ID and selects the application.
	 * @param session the card session.
     * @throws CardStatusException upon error response from card
     * @throws SecPkiException on PIN errors or communication problems
	 */
	public LegacyEmployeeCard(SmartCardSession session) throws CardStatusException, SecPkiException {
		super(session);
		try {
			// A failure to select the card ID file is reported as "No CardID file", whatever the
			// underlying cause was.
			selectFile(0x3f01, (byte)0, (byte)12);
		} catch (Exception e) {
			throw new CardStatusException(0, 0, "No CardID file");
		}
		selectApplication();
	}



	/**
	 * Select the card application.
     * @throws CardStatusException upon error response from card
     * @throws SecPkiException on PIN errors or communication problems
	 */
	private final void selectApplication() throws CardStatusException, SecPkiException {
		selectMasterFile();
		// Application Identifier setzen:
		byte[] cmdSetupAI = new byte[9];
		cmdSetupAI[0] = 0x00;
		cmdSetupAI[1] = (byte)0xA4;
		cmdSetupAI[2] = 0x04;
		cmdSetupAI[3] = 0x0C;
		cmdSetupAI[4] = 0x04;
		cmdSetupAI[5] = 0x05;
		cmdSetupAI[6] = 0x04;
		cmdSetupAI[7] = 0x02;
		cmdSetupAI[8] = 0x00;

  	    byte[] result = transmit(cmdSetupAI);
  	    // Every command here is accepted only with status 9000; anything else throws and carries
  	    // the two status bytes.
  	    if (result[result.length-2] != (byte)0x90 || result[result.length-1] != (byte)0x00) {
  	    	throw new CardStatusException(result[result.length-2], result[result.length-1], VerificationMessages.getMessage(13000065));
  	    }
	}
	
	
	
	/**
	 * Select the environment for reading the certificates.
     * @throws CardStatusException upon error response from card
     * @throws SecPkiException on PIN errors or communication problems
	 */	
	private final void selectSignEnvironment() throws SecPkiException, CardStatusException {
		if (securityEnvState != 1) {
			selectApplication();
			selectFile(0x6000, (byte)1, (byte)12);
		}
		securityEnvState = 1; 
	}
	


	/**
	 * Select key environment.
     * @throws CardStatusException upon error response from card
     * @throws SecPkiException on PIN errors or communication problems
	 */	
	private final void selectSignKey() throws SecPkiException, CardStatusException {
		// Null means no certificate has been read yet in this session, so the key choice is
		// unknown until readCertificate runs.
		if (null == useFirstCertificate) {
			// read the certificate -> selects the correct key environment
			readCertificate();
		}
		// securityEnvState caches the last selection (1 = sign certificates, 2 = sign key, 3 =
		// authentication key) so repeated calls skip the reselect commands.
		if (securityEnvState != 2) {
			selectApplication();
			selectFile(0x4000, (byte)1, (byte)12);
			// Uses the first or second key environment, matching the certificate readCertificate
			// chose; unboxing throws if neither certificate could be read.
			selectFile(useFirstCertificate ? 1 : 2, (byte)1, (byte)12);
		}
		securityEnvState = 2;
	}
	
	

	/**
	 * Select the authentication key environment.
     * @throws CardStatusException upon error response from card
     * @throws SecPkiException on PIN errors or communication problems
	 */	
	private final void selectAuthEnvironment() throws SecPkiException, CardStatusException {
		if (securityEnvState != 3) {
			selectApplication();
			selectFile(0x4000, (byte)1, (byte)12);
			selectFile(0x0003, (byte)1, (byte)12);
		}
		securityEnvState = 3;
	}



	/**
	 * With keepPINEntry the PIN is entered on the pad first; without it, the caller must already
	 * have verified the PIN.
	 */
	public byte[] computeSignatureChecked(byte[] signerCert, byte[] hash, boolean signedAttributes, boolean keepPINEntry, CardSecurityLevel cardSecurityLevel) throws CardStatusException, SecPkiException {
		if (keepPINEntry) {
			verifySignPinWithCallback(cardSecurityLevel);
		}
		selectSignKey();
		return (signWithSessionKey(hash, (useFirstCertificate) ? 1 : 2));
	}



	@Override
	public byte[] computeSignature(byte[] signerCert, byte[] hash, boolean signedAttributes, byte[] pinEntry) throws CardStatusException, SecPkiException {
		// The argument is a PIN, not a hash; it is verified before signing.
		setSignatureHash(pinEntry);
		return computeSignatureChecked(signerCert, hash, signedAttributes, false, (CardSecurityLevel)null);
	}



	@Override
	public byte[] computeSignatureWith(byte[] signerCert, byte[] hash, boolean signedAttributes, CardSecurityLevel cardSecurityLevel) throws CardStatusException, SecPkiException {
		return computeSignatureChecked(signerCert, hash, signedAttributes, true, cardSecurityLevel);
	}



	@Override
	public byte[] encryptData(byte[] data) throws CardStatusException, SecPkiException {
		selectSignKey();
		return (signWithSessionKey(data, (useFirstCertificate) ? 1 : 2));
	}



	public void setSignatureHash(byte[] hash) throws CardStatusException, SecPkiException {
		verifyPin(hash, (byte)1);
		signed = true;
	}
	
	
	
	public void verifySignPinWithCallback(CardSecurityLevel cardSecurityLevel) throws CardStatusException, SecPkiException {
		verifyPinViaPinPad((byte)1, cardSecurityLevel);
		signed = true;
	}

	
	
	

	/**
	 * Clears the verified state and selects the application again.
	 */
	public void reselectApplication() throws CardStatusException, SecPkiException {
		signed = false;
		securityEnvState = 0;
		selectApplication();
	}



	public int getRemainingSignatures() {
		return Integer.MAX_VALUE;
	}



	
	
	public void setData(byte[] data) throws CardStatusException, SecPkiException {
		verifyPin(data, (byte)1);
		signed = true;
	}



	public boolean accept(CardSecurityLevel cardSecurityLevel) throws CardStatusException, SecPkiException {
		verifyPinViaPinPad((byte)1, cardSecurityLevel);
		signed = true;
		return true;
	}



	/**
	 * True once a PIN verification through this object has succeeded, until reset is called.
	 */
	public boolean isReady3() {
		return signed;
	}



	/**
	 * Read signature certificate from the card.
	 * This method selects the correct key reference.
	 * @return the DER-encoded X.509 signature certificate
	 */
	@Override
	public byte[] readCertificate() throws CardStatusException, SecPkiException {
		selectSignEnvironment();
		byte[] certData = null;
		Date certExpireDate = null;
		try {
      		certData = readBinary(selectFile(0x0001, (byte)0, (byte)0)); 
    		Certificate cert = new Certificate(certData);
    		certExpireDate = cert.getNotAfter();
			Log.debug("First signature certificate is valid not after "+certExpireDate);
    		keyReference = cert.getModulusLength();
    		useFirstCertificate = Boolean.TRUE;
		} catch (Exception e) {
			Log.info("First signature certificate not found: "+e.getMessage());
		}
		try {
			byte[] cert = readBinary(selectFile(0x0002, (byte)0, (byte)0));
    		Certificate c2 = new Certificate(cert);
    		Date c2ExpireDate = c2.getNotAfter();
			Log.debug("Second signature certificate is valid not after "+c2ExpireDate);
    		// The certificate with the later expiry date wins; when both exist and expire at the
    		// same moment, the first one is kept.
    		if (certExpireDate == null || certExpireDate.before(c2ExpireDate)) {
	    		certData = cert;
	    		useFirstCertificate = Boolean.FALSE;
	    		keyReference = c2.getModulusLength();
    		}
		} catch (Exception e) {
			Log.info("Second signature certificate not found: "+e.getMessage());
		}

		// Returns null when neither certificate file could be read or parsed.
		return certData;
	}



	@Override
	public byte[] readPublicKey() throws CardStatusException, SecPkiException {
		return readCertificate();
	}
	


	public byte[] getContent() throws CardStatusException, SecPkiException {
		selectSignEnvironment();
		return readBinary(selectFile(0x0003, (byte)0, (byte)0));
	}



	@Override
	public byte[] decryptData(byte[] data) throws CardStatusException, SecPkiException {
		selectAuthEnvironment();
		// Key reference 3 is the authentication key chosen by selectAuthEnvironment.
		return computeDigitalSignature(data, 0x03);
	}

	

	/**
	 * @param oldPin
	 * @param newPin
	 * @throws CardStatusException upon error response from card
	 * @throws SecPkiException on PIN errors or communication problems
	 */
	@Override
	public void setPin(byte[] oldPin, byte[] newPin) throws CardStatusException, SecPkiException {
		if (oldPin.length < 4) {
			throw new SecPkiException(1034, "minimal old PIN length: 4");
		}
		if (oldPin.length > 8) {
			throw new SecPkiException(1035, "maximal old PIN length: 8");
		}
		if (newPin.length < 4) {
			throw new SecPkiException(1034, "minimal new PIN length: 4");
		}
		if (newPin.length > 8) {
			throw new SecPkiException(1035, "maximal new PIN length: 8");
		}
		// Change Reference Data -> change signature PIN
		byte[] changePin = new byte[21];
		changePin[0] = 0x00;
		changePin[1] = 0x24;
		changePin[2] = 0x00;
		changePin[3] = 0x01;
		changePin[4] = 0x10;
		// Both PINs go into fixed 8-byte slots filled with 0xFF, old PIN at offset 5 and new PIN
		// at offset 13, so shorter PINs stay padded.
		for (int i=5; i<21; i++) {
			changePin[i] = (byte)0xFF;
		}
		System.arraycopy(oldPin, 0, changePin, 5, oldPin.length);
		System.arraycopy(newPin, 0, changePin, 13, newPin.length);
  	    byte[] result = transmit(changePin);
  	    if (result[result.length-2] != (byte)0x90 || result[result.length-1] != (byte)0x00) {
  	    	// Status 63Cx reports the remaining tries in the low nibble x.
  	    	if (0x63 == result[result.length-2] && (byte)0xC0 == (byte)(result[result.length-1] & 0xF0)) {
  	    		int tries = result[result.length-1] & 0xF;
  	    		throw new SecPkiException(603, VerificationMessages.getMessage(13000017, ""+tries), tries);
  	    	} else {
  	    		throw new CardStatusException(result[result.length-2], result[result.length-1], VerificationMessages.getMessage(13000018));
  	    	}
  	    }
	}
	
	

	/**
	 * Verify signature PIN.
	 * @param pin
	 * @param pinReference
     * @throws CardStatusException upon error response from card
     * @throws SecPkiException on PIN errors or communication problems
	 */
	protected void verifyPin(byte[] pin, byte pinReference) throws CardStatusException, SecPkiException {
		if (pin.length < 4) {
			throw new SecPkiException(1034, "minimal PIN length: 4");
		}
		if (pin.length > 8) {
			throw new SecPkiException(1035, "maximal PIN length: 8");
		}
		// Verify-Command:
		byte[] vfy = new byte[13];
		vfy[0] = 0x00;		// CLA
		vfy[1] = 0x20;		// INS = Verify
		vfy[2] = 0x00;		// P1
		vfy[3] = pinReference;		// P2
		vfy[4] = 0x08;		// Lc
		// The PIN sits in an 8-byte block padded with 0xFF, which is why PINs longer than 8 bytes
		// are rejected above.
		for (int i=5; i<13; i++) {
			vfy[i] = (byte)0xFF;
		}
		System.arraycopy(pin, 0, vfy, 5, pin.length);
  	    byte[] result = transmit(vfy);
  	    int resLo = (int)(result[result.length-2] & 0xFF);
  	    int resHi = (int)(result[result.length-1] & 0xFF);
  	    if (resLo != 0x90 || resHi != 0x00) {
  	    	// Any 0x63 status is read as a wrong PIN, with the remaining tries taken from the low
  	    	// nibble.
  	    	if (0x63 == resLo) {
  	    		int tries = resHi & 0x0F;
  	    		throw new SecPkiException(603, VerificationMessages.getMessage(13000017, ""+tries), tries);
  	    	} else if (0x69==resLo && 0x83==resHi) {
  	    		throw new SecPkiException(603, VerificationMessages.getMessage(12000006));
  	    	} else {
  	    		throw new CardStatusException(result[result.length-2], result[result.length-1], VerificationMessages.getMessage(13000012));
  	    	}
  	    }
	}
	
	

	/**
	 * Verify signature PIN via the PIN pad.
	 * @param pinReference
	 * @param cardSecurityLevel
     * @throws CardStatusException upon error response from card
     * @throws SecPkiException on PIN errors or communication problems
	 */
	protected void verifyPinViaPinPad(byte pinReference, CardSecurityLevel cardSecurityLevel) throws CardStatusException, SecPkiException {
		// Verify-Command:
		byte[] vfy = new byte[13];
		vfy[0] = 0x00;		// CLA
		vfy[1] = 0x20;		// INS = Verify
		vfy[2] = 0x00;		// P1
		vfy[3] = pinReference;		// P2
		vfy[4] = 0x08;		// Lc
		for (int i=5; i<13; i++) {
			vfy[i] = (byte)0xFF;
		}
  	    // The reader fills the PIN into the 0xFF block; 6 and 8 are passed on as the PIN length
  	    // bounds for the pad.
  	    byte[] result = processData(vfy, 6, 8, cardSecurityLevel);
  	    int resLo = (int)(result[result.length-2] & 0xFF);
  	    int resHi = (int)(result[result.length-1] & 0xFF);
  	    if (resLo != 0x90 || resHi != 0x00) {
  	    	if (0x63 == resLo) {
  	    		int tries = resHi & 0x0F;
  	    		throw new SecPkiException(603, VerificationMessages.getMessage(13000017, ""+tries), tries);
  	    	} else if (0x69==resLo && 0x83==resHi) {
  	    		throw new SecPkiException(603, VerificationMessages.getMessage(12000006));
  	    	} else {
  	    		throw new CardStatusException(result[result.length-2], result[result.length-1], VerificationMessages.getMessage(13000012));
  	    	}
  	    }
	}
	
	

	/**
	 * Sign a data buffer with the key of the given reference.
	 * @param data the data buffer
	 * @param keyRef the key reference
	 * @return the signed data
     * @throws CardStatusException upon error response from card
     * @throws SecPkiException on PIN errors or communication problems
	 */
	protected byte[] signWithSessionKey(byte[] data, int keyRef) throws CardStatusException, SecPkiException {
		// Hash prüfen:
		if (data.length > 0xF9) {
			throw new SecPkiException(VerificationMessages.getMessage(13000019, ""+data.length));
		}
		
		// Key-Reference wurde bereits beim Lesen des Zertifikats gesetzt.
		if (0 == keyReference) {
			try {
				Certificate cert = new Certificate(readPublicKey());
				keyReference = cert.getModulusLength();
			} catch (Exception e) {
				throw new CardStatusException(0x6A, 0x00, VerificationMessages.getMessage(13000062)
						+VerificationMessages.getMessage(13000041));
			}
		}

		// Padding depends on keyReference, which is read from the chosen certificate, while keyRef
		// below only selects the key slot on the card.
		byte[] encData = CryptoUtil.padPkcs1(data, keyReference, (byte)1);

		try {
			return computeDigitalSignature(encData, keyRef);
		} catch (CardStatusException e) {
			// The status word is split back into its two bytes, e.g. 0x6982 gives 0x69 and 0x82,
			// so the card status is kept under the signing message.
			throw new CardStatusException(e.getStatusWord() >> 8, e.getStatusWord() & 0xFF, VerificationMessages.getMessage(13000062));
		}
	}



	/**
	 * Compute digital signature on data.
	 * @param data the data to sign
	 * @param keyRef the key reference
	 * @return the digital signature
	 * @throws CardStatusException
	 * @throws SecPkiException
	 */
	protected byte[] computeDigitalSignature(byte[] data, int keyRef) throws CardStatusException, SecPkiException {
		setSecurityEnvironment(0xB8, keyRef);

		// Frame is 5 header bytes, a leading 0x00, the data and the Le byte; e.g. 32 data bytes
		// give 39 bytes with Lc = 33.
		byte[] cmd = new byte[data.length +7];
		cmd[0] = 0x00;	// CLA
		cmd[1] = 0x2A;	// INS
		cmd[2] = (byte)0x80;	// P1
		cmd[3] = (byte)0x86;	// P2
		cmd[4] = (byte)(data.length + 1);	// Lc
		cmd[5] = 0x00;
		System.arraycopy(data, 0, cmd, 6, data.length);
		cmd[6+data.length] = 0x00;	// Le
		byte[] result = transmit(cmd);
  	    if (result[result.length-2] != (byte)0x90 || result[result.length-1] != (byte)0x00) {
  	    	throw new CardStatusException(result[result.length-2], result[result.length-1], VerificationMessages.getMessage(13000024));
  	    }
  	    byte[] sig = new byte[result.length - 2];
  	    System.arraycopy(result, 0, sig, 0, result.length - 2);
		return sig;
	}
	
	
	
	/**
	 * @param target
	 * @param keyRef
     * @throws CardStatusException upon error response from card
     * @throws SecPkiException on PIN errors or communication problems
	 */
	private final void setSecurityEnvironment(int target, int keyRef) throws CardStatusException, SecPkiException {
		// MSE:
		byte[] mse = new byte[8];
		mse[0] = 0x00;
		mse[1] = 0x22;
		mse[2] = (byte)0xF1;
		mse[3] = (byte)target;
		mse[4] = 0x03;
		// Target 0xB6 takes tag 0x84 for the key reference; every other target, including 0xB8
		// used here, takes tag 0x83.
		if (target == 0xB6) {
			mse[5] = (byte)0x84;
			mse[6] = (byte)0x01;
		} else {
			mse[5] = (byte)0x83;
			mse[6] = (byte)0x01;
		}
		mse[7] = (byte)keyRef;
  	    byte[] result = transmit(mse);
  	    if (result[result.length-2] != (byte)0x90 || result[result.length-1] != (byte)0x00) {
  	    	throw new CardStatusException(result[result.length-2], result[result.length-1], VerificationMessages.getMessage(13000025, ""+keyRef));
  	    }
	}



	/**
	 * Get name of the card type.
	 * @return the name of the card
	 */
	@Override
	public String getCardName() {
		return "Beispiel AG Mitarbeiterkarte (alt)";
	}


	
	
	/**
	 * Return the minimum length of the signature PIN.
	 * @return 4 (4 decimal digits)
	 */
	@Override
	public int getMinPinLength() {
		return 4;
	}



	/**
	 * Return the maximum length of the signature PIN.
	 * @return 8 (8 decimal digits)
	 */
	@Override
	public int getMaxPinLength() {
		return 8;
	}



	/**
	 * @return 4
	 */
	public int getCount() {
		return 4;
	}

	
	
	/**
	 * @return 8
	 */
	public int getProgress() {
		return 8;
	}

	
	
	/**
	 * Initializes the card by entering the signature PIN via the PIN pad.
     * @throws CardStatusException upon error response from card
     * @throws SecPkiException on PIN errors or communication problems
	 */
	@Override
	public void initialize() throws CardStatusException, SecPkiException {

		// Change Reference Data -> change signature PIN
		byte[] changePin = new byte[21];
		changePin[0] = (byte)0x00;
		changePin[1] = (byte)0x24;
		changePin[2] = (byte)0x00;
		changePin[3] = (byte)0x01;
		changePin[4] = (byte)0x10;
		for (int i=5; i<21; i++) {
			changePin[i] = (byte)0xFF;
		}
  	    // Both the old and the new PIN come from the PIN pad into the 0xFF-filled slots of the
  	    // Change Reference Data command.
  	    byte[] result = processDataKey(changePin, 6, 14, null, 8);
  	    if (result[result.length-2] != (byte)0x90 || result[result.length-1] != (byte)0x00) {
  	    	if (0x63 == result[result.length-2]) {
  	    		int tries = result[result.length-1] & 0xF;
  	    		throw new SecPkiException(603, VerificationMessages.getMessage(13000017, ""+tries), tries);
  	    	} else {
  	    		throw new CardStatusException(result[result.length-2], result[result.length-1], VerificationMessages.getMessage(13000018));
  	    	}
  	    }

	}



	/**
	 * @param oldAuthPin
	 * @param newAuthPin
	 * @throws CardStatusException is always thrown.
	 * @throws SecPkiException on PIN errors or communication problems
	 */
	public void setKeys(byte[] oldAuthPin, byte[] newAuthPin) throws CardStatusException, SecPkiException {
    	// The authentication PIN is the signature PIN on this card, so it cannot be changed
    	// separately.
    	throw new CardStatusException(106, -127, "The authentication PIN is the same as the signature PIN.");
	}



	/**
     * @throws CardStatusException is always thrown.
     * @throws SecPkiException on PIN errors or communication problems
	 */
	public void reset2() throws CardStatusException, SecPkiException {
    	throw new CardStatusException(106, -127, "The authentication PIN is the same as the signature PIN.");
	}



	/**
	 * @param keyImage
	 * @param padding
	 * @throws SecPkiException is always thrown.
	 */
	public void setKeyPair(byte[] keyImage, byte[] padding) throws CardStatusException, SecPkiException {
		throw new SecPkiException(VerificationMessages.getMessage(13000063));
	}



	/**
     * @throws CardStatusException upon error response from card
     * @throws SecPkiException is always thrown.
	 */
	public void start2() throws CardStatusException, SecPkiException {
		throw new SecPkiException(VerificationMessages.getMessage(13000063));
	}



	public boolean isFinished()
	{
		return false;
	}



	public boolean isValid()
	{
		return true;
	}



	public boolean isCancelled()
	{
		return true;
	}



	public String getStatus2()
	{
		return "PIN";
	}



}
