package welroren.secsignersigg;

/**
 * Diese Klasse implemntiert das Lesen einer PKCS#11-Smartcard 
 * plus entsprechenden Dienst.
 */
class Pkcs11Card extends AbstractCard implements SignerSession {

	/**
	 * Access to Pkcs11 card reader
	 */
	private Pkcs11Reader api;

	/**
	 * Limits loaded by the constructor of this card.
	 */
	private int minSize;
	private int maxSize;
	private int altMinSize;
	private int altMaxSize;
	
	/**
	 * Overwritten by each constructor with the name the reader reports, so all instances return
	 * the name of the card created last.
	 */
	public static String cardName = "PKCS#11 card";

	/**
	 * Handle auf den Schlüssel
	 */
	private long keyHandle = -1;

	/**
	 * Alternativer signatur-, decrypt- oder agree-schlüssel.
	 */
	private long altKeyHandle = -1;
	
	/**
	 * Verwendeter Signatur-Dienst (Mechanismus, Identifizierung).
	 */
	private int signMechanism = 0;
	
	/**
	 * Verwendeter Dienst f&uuml;r verschl&uuml;sselung, entschl&uuml;sselung
	 * oder vereinbarung von schlüsseln.
	 */
	private int cryptMechanism = 0;

	/**
	 * Wird gesetzt, sobald setData oder accept aufgerufen wurde.
	 */
	private boolean completed = false;

	/**
	 * Get card bei zusätzlichem inspizieren des kartentyps. 
	 * @param reader
	 * @param session wird an die Basisklasse weitergereicht
	 * @return eine Multisignatur-Karte f&uuml;r "Bayern PKI", sonst eine einfache Karte
	 * @throws CardStatusException
	 * @throws SecPkiException
	 */
	public static Pkcs11Card create(Pkcs11Reader reader, SmartCardSession session) throws CardStatusException,
	  SecPkiException {
		
		// The card name of the primary key decides the subclass; a null name falls through to the
		// plain card.
		String type = reader.getCardName(reader.findPrimaryKey());
		// Comparison ignores case, so "bayern pki" also yields the multi-signature card.
		if (null != type && type.equalsIgnoreCase("Bayern PKI")) {
			return new Pkcs11MultiCard(reader, session);
		}

		return new Pkcs11Card(reader, session);
	}

	/**
	 * Constructor. Creates and initializes a PKCS#11 card.
	 */
	protected Pkcs11Card(Pkcs11Reader reader, SmartCardSession session) throws CardStatusException, SecPkiException {
		super(session);

		this.api = reader;

		long pinKey = reader.findPrimaryKey();
		// A negative result means no alternative key; every later use of altKeyHandle tests for a
		// negative value for the same reason.
		long keySubset = reader.findAltKey();
		
		// load size limits of the primary key
		minSize = reader.getMinSize(pinKey);
		maxSize = reader.getMaxSize(pinKey);
		
		// load size limits of the alternative key
		if (0 <= keySubset) {
			// Without an alternative key these values stay 0.
			altMinSize = reader.getMinSize(keySubset);
			altMaxSize = reader.getMaxSize(keySubset);
		}
		
		// load card name
		cardName = reader.getCardName(pinKey);
		
		// load primary key handle
		this.keyHandle = reader.getKeyHandle(pinKey);
		
		// load alternative key handle
		if (0 <= keySubset) {
			this.altKeyHandle = reader.getKeyHandle(keySubset);
		}
	}

	/**
	 * Sign the given data after initializing the signature operation.
	 */
	@Override
	public byte[] computeSignature(byte[] signDataInfo, byte[] data, boolean isPss, byte[] initData) throws CardStatusException, SecPkiException {
		initSign(initData);
		return computeSignatureChecked(signDataInfo, data, isPss, false, (CardSecurityLevel)null);
	}

	/**
	 * Sign given data after login.
	 */
	@Override
	public byte[] computeSignatureWith(byte[] signDataInfo, byte[] data, boolean isPss, CardSecurityLevel cred) throws CardStatusException,
		SecPkiException {
		return computeSignatureChecked(signDataInfo, data, isPss, true, cred);
	}

	/**
	 * isInit true means a login first; the signDataInfo and isPss arguments are not passed to the
	 * reader.
	 */
	public byte[] computeSignatureChecked(byte[] signDataInfo, byte[] data, boolean isPss, boolean isInit, CardSecurityLevel initCred) throws CardStatusException, SecPkiException {

		//  use a particular credentials to login with
		if (isInit) {
			verifySignPinWithCallback(initCred);
		}

		// Signs with the primary key only, using signMechanism, which stays 0 because nothing in
		// this class assigns it.
		return api.performOperation(keyHandle, data, signMechanism);
	}

	/**
	 * Verschlüsselt Daten mit dem alternativen Schlüssel, sonst mit dem Hauptschlüssel.
	 */
	@Override
	public byte[] encryptData(byte[] data) throws CardStatusException, SecPkiException {

		// The alternative key takes precedence whenever one was found at construction.
		long key = (0 > this.altKeyHandle) ? this.keyHandle : this.altKeyHandle;
		// cryptMechanism holds the certificate index chosen by readPublicKey, so it is 0 until
		// readPublicKey has run.
		return api.performOperation(key, data, cryptMechanism);
	}

	/**
	 * Initializes the operation of the primary key with the given data.
	 */
	public void initSign(byte[] signDataInfo) throws CardStatusException, SecPkiException {

		api.initOperation(this.keyHandle, signDataInfo);
	}

	/**
	 * Initializes the operation of the primary key without data; the credentials are not used.
	 */
	public void verifySignPinWithCallback(CardSecurityLevel cred) throws CardStatusException, SecPkiException {
		// The credentials argument is ignored; only an operation without data is started on the
		// primary key.
		api.initOperation(this.keyHandle, null);
	}

	/**
	 * Closes the current primary handle before looking the key up again; the alternative handle is
	 * left unchanged.
	 */
	public void reselectApplication() throws CardStatusException, SecPkiException {
		api.closeKey(this.keyHandle);
		this.keyHandle = api.getKeyHandle(api.findPrimaryKey());
	}

	/**
	 * Initialisiert die Operation des alternativen Schlüssels, sonst des Hauptschlüssels.
	 */
	public void setData(byte[] value) throws CardStatusException, SecPkiException {
		if (0 > this.altKeyHandle) {
			initSign(value);
		} else {
			api.initOperation(this.altKeyHandle, value);
		}

		// Set only after initOperation returned, so an exception leaves the session not completed.
		this.completed = true;
	}

	/**
	 * Initialisiert die Operation des alternativen Schlüssels ohne Daten,
	 * sonst erfolgt ein Login mit dem Hauptschlüssel.
	 *
	 * @return true
	 */
	public boolean accept(CardSecurityLevel cred) throws CardStatusException, SecPkiException {
		if (0 > this.altKeyHandle) {
			verifySignPinWithCallback(cred);
		} else {
			api.initOperation(this.altKeyHandle, null);
		}

		this.completed = true;
		return true;
	}

	/**
	 * Ist bearbeitet.
	 */
	public boolean isReady3() {
		return this.completed;
	}

	/**
	 * Liest das Signaturzertifikat.
	 */
	@Override
	public byte[] readCertificate() throws CardStatusException, SecPkiException {
		
		byte[][] list = api.findCertificates(this.keyHandle);

		// findEECert falls back to index 0, so an empty certificate list throws
		// ArrayIndexOutOfBoundsException here.
		return list[findEECert(list, true, false, false)];
	}

	/**
	 * Sucht das Verschlüsselungszertifikat.
	 */
	@Override
	public byte[] readPublicKey() throws CardStatusException, SecPkiException {
		
		long key = (0 > this.altKeyHandle) ? this.keyHandle : this.altKeyHandle;		
		byte[][] list = api.findCertificates(key);

		boolean signing = false;
		boolean crypting = true;
		boolean keying = false;
		
		// The certificate index is stored as the mechanism used later by encryptData and
		// decryptData.
		this.cryptMechanism = findEECert(list, signing, crypting, keying);

		return list[this.cryptMechanism];
	}

	/**
	 * Determines based on key usage, which certificate to prefer.
	 * @return index of the preferred certificate in given list.
	 */
	private final int findEECert(byte[][] list, boolean signing, boolean crypting, boolean keying) {

		int cert = -1;
		
		for (int x = 0; x < list.length; x++) {

			boolean isCA = false, isKE = false, isSiG = false, isKEY = false;
			try {
				// A certificate that fails to parse keeps all flags false, so it matches nothing,
				// but it can still be returned by the fallback to 0.
				Certificate theCert = new Certificate(list[x]);
				
				// read extensions
				
				Extension[] exs = theCert.getAttributesByOid(new ObjectId(ObjectId.BASIC_CONSTRAINTS));
				if (null != exs) {
					// Only the first extension of each type is read.
					isCA = ((BasicConstraints) exs[0]).isCa();
				}
				
				exs = theCert.getAttributesByOid(new ObjectId(ObjectId.KEY_USAGE));
				if (null != exs) {
					KeyUsage ku = (KeyUsage) exs[0];
					isKE = ku.isKeyEncipherment();
					isSiG = ku.isDigitalSignature();
					isKEY = ku.isKeyAgreement();
				}
				
			} catch(Exception e) {
				Log.exception(e);
				Log.error("PKCS#11 cert invalid " + x);
			}
			
			// Certificates without a basic constraints extension count as end-entity certificates.
			if (!isCA) {
				if ((signing && isSiG) || 
					(crypting && isKE) ||
					(keying && isKEY)) {
					return x;
				}

				if (0 > cert && isKE) {
					// remember the first end-entity certificate for key encipherment as fallback
					cert = x;
				}
			}
		}
		
		// The fallback is only used when signing was requested; for a signing request that loop
		// did not match, it returns a key-encipherment certificate.
		if (signing && 0 <= cert) {
			return cert;
		}
		
		Log.warn("No EEcert with matching key usage flags in list of " + list.length);
		// Index 0 may be a CA certificate; with an empty list the caller's array access fails.
		return 0;
	}

	
	@Override
	public byte[] decryptData(byte[] data) throws CardStatusException, SecPkiException {
		
		long key = (0 > this.altKeyHandle) ? this.keyHandle : this.altKeyHandle;
		return api.performDecryption(key, data, this.cryptMechanism);
	}

	/**
	 * PIN change is not supported.
	 */
	@Override
	public void setPin(byte[] oldPin, byte[] newPin) throws CardStatusException, SecPkiException {
		
		throw new SecPkiException("PIN change1 not supported yet");
	}


	public void setKeys(byte[] tsi, byte[] key) throws CardStatusException, SecPkiException {

		throw new SecPkiException("PIN change2 not supported yet");
	}

	/**
	 * Not supported.
	 */
	public void reset2() throws CardStatusException, SecPkiException {
		
		throw new SecPkiException("PIN change3 not supported yet");
	}

	public boolean isCancelled() {
		return false;
	}

	public void setKeyPair(byte[] puc, byte[] pin) throws CardStatusException, SecPkiException {

		throw new SecPkiException(VerificationMessages.getMessage(13000063));
	}

	public void start2() throws CardStatusException, SecPkiException {
		
		throw new SecPkiException(VerificationMessages.getMessage(13000063));
	}

	public boolean isFinished() {
		return false;
	}

	public boolean isValid() {
		return true;
	}

	/**
	 * Liefert die Bezeichnung der Verschlüsselungs-PIN.
	 */
	public String getStatus2() {
		return "Verschlüsselungs-PIN";
	}

	/**
	 * Liest die angegebene Anzahl Bytes über den Hauptschlüssel.
	 */
	@Override
	public byte[] readFile(int index) throws CardStatusException, SecPkiException {

		// index is the number of bytes to read, not a position; a negative value throws
		// NegativeArraySizeException.
		byte[] data = new byte[index];
		api.readBytes(this.keyHandle, data);
		
		return data;
	}
	
	@Override
	protected void selectMasterFile() throws CardStatusException, SecPkiException {
		
		// Reading the certificate only exercises card access; the result is discarded.
		readCertificate();
	}

	@Override
	public int getMinPinLength() {
		return minSize;
	}

	@Override
	public int getMaxPinLength() {
		return maxSize;
	}

	/**
	 * Returns the alternative key's minimum size of this card.
	 */
	public int getCount() {
		return altMinSize;
	}
	public int getProgress() {
		return altMaxSize;
	}
	
	/**
	 * Not supported.
	 */
	@Override
	public void initialize() throws CardStatusException, SecPkiException {

		throw new SecPkiException(603, "PIN change4 not supported yet");
	}

	/**
	 * Card name string of this smart card.
	 */
	@Override
	public String getCardName() {

		return Pkcs11Card.cardName;
	}
}
