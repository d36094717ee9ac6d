/*
 * Adapts a TeleSec session to DATEV cards that may lack the signature application. The constructor
 * selects the DATEV application, then tries the 0xDF01 one. signingEnabled records whether that
 * worked and routes certificate reading, signing, PIN checks and PIN changes either to the TeleSec
 * paths or to DATEV-only ones using PIN reference 1. securityState records the selected
 * application so that repeated selections are skipped.
 */
package welroren.secsignersigg;

class DatevCard extends TeleSecCard {
	boolean signingEnabled = false;
	
	public DatevCard(SmartCardSession session) throws CardStatusException, SecPkiException {
		super(session);
		readEfDir();
		try {
			// Any exception here is only logged and leaves signingEnabled false, so the card runs
			// in DATEV-only mode.
			isV3Card();
			signingEnabled = true;
		}
		catch (Exception e) {
			Log.info("Datev no SigG: " + e);
		}
	}
	
	@Override
	protected void selectMasterFile() throws CardStatusException, SecPkiException {
		// Zeroing the state first makes the next isV3Card or readEfDir select its application
		// again instead of skipping it.
		securityState = 0;
		super.selectMasterFile();
	}
	
	public void isV3Card() throws CardStatusException, SecPkiException {
		// State 1 means 0xDF01 is selected. It is set only after selectFile succeeds, so a failure
		// leaves the state at 0.
		if (securityState != 1) {
			selectMasterFile();
			selectFile(0xDF01, (byte) 1, (byte) 0x0C);
			securityState = 1;
		}
	}
	
	public void readEfDir() throws CardStatusException, SecPkiException {
		// State 2 means 0xDF02 is selected, and it is skipped only when that is already current.
		if (securityState != 2) {
			selectMasterFile();
			selectFile(0xDF02, (byte) 1, (byte) 0x0C);
		}
		securityState = 2;
	}

	@Override
	public void verifyPinAuto(byte[] password) throws CardStatusException, SecPkiException {
		verifyPinData(password, (byte) 1);
	}

	@Override
	public void verifySignPinWithCallback(CardSecurityLevel il_pin) throws CardStatusException, SecPkiException {
		verifyPinBx((byte)1, il_pin);
	}
	
	// without signature application the certificate is read from the DATEV application
	@Override
	public byte[] readCertificate() throws CardStatusException, SecPkiException {
		if (signingEnabled)
			return super.readCertificate();
		readEfDir();
		// In DATEV-only mode the certificate comes from file 0xC500 of the 0xDF02 application.
		return readBinary(selectFile(0xC500,
									 (byte) 0x02,
									 (byte) 0));
	}

	// signs with the signature key, or by decryption if there is no signature application
	@Override
	public byte[] computeSignatureChecked(byte[] algorithmOID, byte[] data, boolean pinVerified, boolean withVerification, CardSecurityLevel il_pin) throws CardStatusException, SecPkiException {
		if (withVerification) {
			// verify the pin
			verifyReferencePinBx(il_pin);
		}
		// Signing mode uses key 0; otherwise decipherRsa runs with key reference 0x82.
		if (signingEnabled)
			return computeSignature(data, 0);
		else return decipherRsa(data, 0x82);
	}

	@Override
	public void verifyReferencePin(byte[] referencePin) throws CardStatusException, SecPkiException {
		if (signingEnabled)
			super.verifyReferencePin(referencePin);
		else super.setData(referencePin);
	}

	@Override
	public void verifyReferencePinBx(CardSecurityLevel il_pin) throws CardStatusException, SecPkiException {
		if (signingEnabled)
			super.verifyReferencePinBx(il_pin);
		else super.accept(il_pin);
	}

	@Override
	public boolean isOpen() {
		// isOpen and isCancelled are true only in DATEV-only mode.
		return !signingEnabled;
	}

	@Override
	public void setPin(byte[] password, byte[] pin2) throws CardStatusException, SecPkiException {
		if (signingEnabled)
			super.setPin(password, pin2);
		else setKeys(password, pin2);
	}
  	
	@Override
	public void initialize() throws CardStatusException, SecPkiException {
		if (signingEnabled)
			super.initialize();
		else reset2();
	}

	@Override
	public void setKeys(byte[] password, byte[] pin2) throws CardStatusException, SecPkiException {
		// PIN change and retry counter reset both use reference 1, the same one used by
		// verifyPinAuto and verifySignPinWithCallback.
		sendPinChange((byte) 1, password, pin2);
	}

	@Override
	public void reset2() throws CardStatusException, SecPkiException {
		resetRetryCounterProtected((byte) 1);
	}

	@Override
	public boolean isCancelled() {
		return !signingEnabled;
	}

	@Override
	public String getStatus2() {
		return "Verschlüsselungs-/ Anwendungs-PIN";
	}

	@Override
	public void start() throws CardStatusException, SecPkiException {
		if (signingEnabled)
			super.start();
		else reset2();
	}
	
	@Override
	public String getCardName() {return "DATEV";}
}
