/*
 * Drives a smart card's signature and authentication applications with ISO 7816 command APDUs
 * built by hand and sent through the inherited transmit and configure methods. The constructor
 * reads the directory file to find the application names, optionally loads certificate and key
 * material, and leaves the signature application selected. The securityState field records which
 * application is selected, so repeated selects are skipped, and any master-file select resets it
 * to zero. Signing, deciphering, PIN verification, PIN change and reset all follow one pattern:
 * select the right application, check the PIN status, send a command and turn status words other
 * than 9000 into exceptions. When certificate data was loaded, computeSignatureChecked runs a
 * mutual authentication that installs a SecureMessaging object for later commands.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;

class TeleSecCard extends AbstractCard implements SignerSession, CardSession {

	/**
	 * Bit length of the key modulus, taken from the certificate read by readPublicKey; zero means
	 * it has not been read yet, and decipherRsa then reads it before padding.
	 */
	private int certRef = 0;
	/** 
	 * the state of the card corresponding to the actually selected key;
	 * 0 means none selected, 1 the signature key, 2 the crypt of auth key. 
	 */
	protected int securityState = 0;
	/**
	 * Application name found in the directory file; selectSigKey sends it in a SELECT by DF name,
	 * and readEfDir throws when none is found.
	 */
	private byte[] signatureKeyRef = null;
	/**
	 * Application name for authentication; when no separate entry exists readEfDir assigns the
	 * signature array itself, and every "shared key" test in this class compares the two fields by
	 * reference, not by content.
	 */
	private byte[] authKeyRef = null;
	/**
	 * Set by setData and accept, read by isReady3, and cleared by reselectApplication only when
	 * both applications share one reference.
	 */
	private boolean pinVerified = false;
	// Component data for the mutual authentication
	private byte[] icPublicKeyData;
	/**
	 * Two-element array {n, e} read by readCardKeyParts; performMutualAuth passes it to the CA
	 * certificate check.
	 */
	private byte[][] cardKeyParts;
	/**
	 * Raw CA certificate file, loaded only when readEfDir returned true and netkey mode is off;
	 * performMutualAuth verifies it first.
	 */
	private byte[] caCertData;
	/**
	 * Parsed {signed part, unsigned part, CAR} from parseCvCertificate, or null when parsing
	 * failed, in which case performMutualAuth skips sending it.
	 */
	private byte[][] caCertificates;

	/**
	 * Same triple layout as caCertificates, filled by readCvCertificates, or null on failure.
	 */
	private byte[][] cvCertificates;
	/**
	 * Static fields, so every instance shares them and each constructor call overwrites them
	 * through loadRsaKeyParts; getRsaKeyParts returns them in the order exponent, P, Q.
	 */
	private static byte[] primeP = null;
	private static byte[] primeQ = null;
	private static byte[] publicExponent = null;
	// ENC: key primeP
	private static final byte[] encryptedPrimeP = {};
	// ENC: key primeQ
	private static final byte[] encryptedPrimeQ = {};
	// ENC: key public exponent
	private static final byte[] encryptedExponent = {};
	/**
	 * Set by readPublicKey when the certificate in file 4371 parses; encryptData and decryptData
	 * then use key reference 0x82 instead of 0x81.
	 */
	private boolean quoVadisAuthSelected = false;
	/**
	 * Set by readCertificate when file 4331 holds a parsable certificate; readPublicKey only tries
	 * file 4371 after that, so readCertificate must run first for that path to be taken.
	 */
	private boolean spareSigGCertFound = false;

	/**
	 * When true, signing goes through the authentication application with an MSE before each
	 * signature, and no certificate data is loaded in the constructor.
	 */
	private boolean netkeyMode = true;
	/**
	 * Set only by probeV3 during readEfDir; open uses it to pick the returned class.
	 */
	private boolean isV3Card = false;

	/**
	 * Builds a full instance to probe the card; if the probe marks it as a V3 card, a
	 * TeleSecMultiCard is built on the same session and returned instead, and the probe object is
	 * dropped.
	 */
	public static TeleSecCard open(SmartCardSession s, boolean netKey)
	throws CardStatusException, SecPkiException {

		final TeleSecCard tc = new TeleSecCard(s, netKey);
		if (tc.isV3Card()) {
			return new TeleSecMultiCard(s, netKey);
		}
		return tc;
	}

	/**
	 * @throws SecPkiException
	 */
	protected TeleSecCard(SmartCardSession s, boolean netKey)
	throws CardStatusException, SecPkiException {
		// The order matters: the key parts are loaded first, the master file is selected so EF_DIR
		// can be addressed from the root, certificate files are read only when readEfDir reports a
		// V3 entry and netkey mode is off, and the signature application is selected last so the
		// object starts in securityState 1.
		super(s);
		this.netkeyMode = netKey;
		if (netKey) {
			Log.info("Will compute signatures using the Netkey application instead of the SigG application.");
		}
		loadRsaKeyParts();
		selectMasterFile();
		if (readEfDir() && !netKey) {
			this.icPublicKeyData = readPublicKeyData();
			this.cardKeyParts = readCardKeyParts();
			this.caCertData = readCaCertData();
			this.caCertificates = readCaCertificates();
			this.cvCertificates = readCvCertificates();
		}
		selectSigKey();
	}

	/**
	 * Lighter constructor for subclasses: it loads the key parts and forces SigG mode but sends no
	 * command to the card, so the caller must select files itself.
	 */
	protected TeleSecCard(SmartCardSession s) throws CardStatusException,
	SecPkiException {
		super(s);
		netkeyMode = false;
		loadRsaKeyParts();
	}

	private final boolean isV3Card() {
		return this.isV3Card;
	}

	/**
	 * Walks EF_DIR (file 2F00) and fills signatureKeyRef and authKeyRef, returning true only when
	 * an entry text starts with "SIGG V3.". Secure messaging is switched off first so the plain
	 * SELECT and READ commands get through.
	 */
	private final boolean readEfDir() throws SecPkiException,
	CardStatusException {
		configure((SecureMessaging) null);
		boolean isV3 = false;
		{
			boolean seenSigG = false;
			byte[] fcp = selectFile(0x2F00, (byte) 2, (byte) 4);
			int length = SmartCardSession.parseFcpLength(fcp);
			// A result of -2 from parseFcpLength sends the code into record-by-record reading; any
			// other value reads the file as one binary block and only its key reference is kept.
			if (length == -2) {
				byte[] efDir = null;
				// read the records until the card reports that there are no more
				for (int i = 1; ; i++) {
					try {
						efDir = getDataObject(i, 0);
					} catch (CardStatusException cse) {
						// Status 6A83 (record not found) ends the loop normally; any other card
						// error is rethrown and aborts construction.
						if (cse.getStatusWord() == 0x6a83) {
							// The V3 probe runs only after all records were read, because it
							// changes the selected file.
							if (seenSigG) {
								isV3Card = probeV3();
							}
							break;
						} else {
							throw cse;
						}
					}
					final Object[] entry = parseEfDirEntry(efDir);
					final byte[] keyRef = (byte[]) entry[0];
					final String text = (String) entry[1];
					if (null != text) {
						if (text.startsWith("SIGG")) {
							this.signatureKeyRef = keyRef;
							if (text.startsWith("SIGG V3.")) {
								isV3 = true;
								seenSigG = true;
							}
						}
						if (text.startsWith("")) {
							this.authKeyRef = keyRef;
						}
					}
					Log.debug("EF_DIR " + text + " = " + Hex.encode(keyRef));
				}
			}
			else {
				byte[] efDir = readBinary(fcp);
				this.signatureKeyRef = (byte[]) parseEfDirEntry(efDir)[0];
			}
		}
		// Neither branch guarantees an entry was found, so a card without a usable directory
		// record is rejected here.
		if (null == this.signatureKeyRef) {
			throw new SecPkiException(VerificationMessages.getMessage(13000067));
		}
		// Falling back to the same array object makes the reference-equality checks elsewhere
		// treat the card as having a single shared PIN and key.
		if (null == this.authKeyRef) {
			this.authKeyRef = this.signatureKeyRef;
		}
		return isV3;
	}

	/** @return Object[] { byte[] keyRef, String text } */
	private final Object[] parseEfDirEntry(byte[] efDir) {
		// Parses one directory record of tag-length-value items, keeping tag 4F as the key
		// reference and tag 50 as UTF-8 text. With a 61 wrapper, e.g. 61 0A 4F 03 x x x 50 03 t t
		// t, index starts at 2, the 4F item moves it to 7, the 50 item to 12, which equals 0x0A +
		// 2 and stops the loop. Without the wrapper the bound is efDir[1] + 2, the end of the
		// first item, so only that item is read. Each length is one byte.
		int index = 0;
		byte[] keyRef = null;
		String text = null;

		if (efDir[0] == 0x61) {
			index += 2;
		}
		final int efDirLength = efDir[1] & 0xFF;

		while (index < efDirLength + 2) {
			final int entryLength = efDir[index + 1] & 0xFF;

			switch (efDir[index] & 0xFF) {
				case 0x4F:
					keyRef = new byte[entryLength];
					System.arraycopy(efDir, index + 2, keyRef, 0, entryLength);
					break;
				case 0x50:
					try {
						text = new String(efDir, index + 2, entryLength,
								"UTF-8");
					} catch (UnsupportedEncodingException uee) {
						throw new IllegalStateException(
								"JVM does not know UTF-8: " + uee.getMessage());
					}
					break;
			}
			index += entryLength + 2;
		}

		return new Object[] { keyRef, text };
	}

	/**
	 * Selects the signature application and file 5349, reads record 1 and returns the comparison
	 * result from ByteUtil.compare as the V3 flag; callers rely on this leaving the signature
	 * application selected.
	 */
	private final boolean probeV3() throws SecPkiException,
	CardStatusException {
		selectSigKey();
		selectFile(0x5349, (byte) 2, (byte) 12);
		byte[] buf = getDataObject(1, 0);
		if (0 > ByteUtil.compare(new byte[] {}, buf)) {
			return true;
		}
		return false;
	}

	/**
	 * Select MF (Master File).
	 * 
	 * @throws SecPkiException
	 */
	@Override
	protected void selectMasterFile() throws CardStatusException,
	SecPkiException {
		// Selecting the master file leaves every application, so the cached state must drop to
		// zero to force the next selectSigKey or selectAuthKey to send a real SELECT.
		this.securityState = 0;
		configure((SecureMessaging) null);
		super.selectMasterFile();
	}

	/**
	 * Select the signature application.
	 * 
	 * @throws SecPkiException
	 * @throws CardStatusException
	 */
	private void selectSigKey() throws CardStatusException, SecPkiException {
		// When both applications share one reference, switching from state 2 to 1 needs no
		// command. Otherwise, unless already in state 1, it selects the master file and sends
		// SELECT by DF name with Lc set to the name length. For a 6-byte name the APDU is 11
		// bytes. Any status other than 9000 throws.
		if (this.securityState == 2 && this.authKeyRef == this.signatureKeyRef) {
			this.securityState = 1;
		}
		if (this.securityState != 1) {
			selectMasterFile();
			byte[] apdu = new byte[5 + this.signatureKeyRef.length];
			apdu[0] = 0x00; 		// CLA
			apdu[1] = (byte) 0xA4; 	// INS = SELECT
			apdu[2] = 0x04; 		// P1 = SELECT by DF name
			apdu[3] = 0x0C; 		// P2 = no response
			apdu[4] = (byte) this.signatureKeyRef.length;
			System.arraycopy(this.signatureKeyRef, 0, apdu, 5, this.signatureKeyRef.length);
			byte[] r = transmit(apdu);
			if (r[r.length - 2] != (byte) 0x90 || r[r.length - 1] != (byte) 0x00) {
				throw new CardStatusException(r[r.length - 2], r[r.length - 1],
						VerificationMessages.getMessage(13000068,
								Hex.encode(this.signatureKeyRef)));
			}
			this.securityState = 1;
		}
	}

	/**
	 * Select the authentication application.
	 * 
	 * @throws SecPkiException
	 * @throws CardStatusException
	 */
	private void selectAuthKey() throws CardStatusException, SecPkiException {
		// Mirrors selectSigKey for the authentication reference. If the directory was never read,
		// it is read here first. Unlike selectSigKey, state 2 is set after the if block, so it is
		// also stored on the path where no SELECT was sent.
		if (this.securityState == 1 && this.authKeyRef == this.signatureKeyRef) {
			this.securityState = 2;
		}
		if (this.securityState != 2) {
			selectMasterFile();
			if (null == this.signatureKeyRef) {
				readEfDir();
			}
			byte[] apdu = new byte[5 + this.authKeyRef.length];
			apdu[0] = 0x00;
			apdu[1] = (byte) 0xA4;
			apdu[2] = 0x04; // Select DF by name.
			apdu[3] = 0x0C; // No FCP required in response.
			apdu[4] = (byte) this.authKeyRef.length;
			System.arraycopy(this.authKeyRef, 0, apdu, 5, this.authKeyRef.length);
			byte[] r = transmit(apdu);
			if (r[r.length - 2] != (byte) 0x90
					|| r[r.length - 1] != (byte) 0x00) {
				throw new CardStatusException(r[r.length - 2], r[r.length - 1],
						VerificationMessages.getMessage(13000069, Hex.encode(this.authKeyRef)));
			}
		}
		this.securityState = 2;
	}

	/**
	 * In netkey mode the PIN is checked through setData and the authentication application signs
	 * with algorithm byte 0x80. Otherwise the signature PIN (reference 0x81) is verified first and
	 * signing goes through computeSignatureChecked without a second PIN prompt.
	 */
	@Override
	public byte[] computeSignature(byte[] data, byte[] hashValOrNonce,
			boolean explizit, byte[] pin) throws CardStatusException,
			SecPkiException {
		if (this.netkeyMode) {
			selectAuthKey();
			setData(pin);
			return computeSignature(hashValOrNonce, 0x80);
		}
		else {
			verifyReferencePin(pin);
			return computeSignatureChecked(data, hashValOrNonce, explizit, false, null);
		}
	}

	/**
	 * Common signing path. With withAcceptance true, the PIN is verified through the
	 * callback-based methods using cs. In SigG mode, mutual authentication runs before signing
	 * when certificate data was loaded and isReady2 reports false, so the signature command goes
	 * out under secure messaging.
	 */
	public byte[] computeSignatureChecked(byte[] value, byte[] hashValOrNonce,
			boolean explizit, boolean withAcceptance, CardSecurityLevel cs)
	throws CardStatusException, SecPkiException {
		if (this.netkeyMode) {
			selectAuthKey();
			if (withAcceptance) {
				accept(cs);
			}
			return computeSignature(hashValOrNonce, 0x80);
		} else {
			selectSigKey();
			if (withAcceptance) {
				verifyReferencePinBx(cs);
			}
			// secure messaging must be established before signing
			if (null != this.icPublicKeyData && !isReady2()) {
				performMutualAuth();
			}
			return computeSignature(hashValOrNonce, 0);
		}
	}

	@Override
	public byte[] computeSignatureWith(byte[] data, byte[] hashValOrNonce,
			boolean explizit, CardSecurityLevel cs) throws CardStatusException,
			SecPkiException {
		return computeSignatureChecked(data, hashValOrNonce, explizit, true, cs);
	}

	/**
	 * Selects the authentication application and runs decipherRsa, which pads the input and sends
	 * it to the card's private-key operation, using key reference 0x82 once readPublicKey found
	 * the alternate certificate, otherwise 0x81.
	 */
	@Override
	public byte[] encryptData(byte[] data) throws CardStatusException,
	SecPkiException {
		selectAuthKey();
		return decipherRsa(data, this.quoVadisAuthSelected ? 0x82 : 0x81);
	}

	/**
	 * checkSignaturePinStatus returning true means the card answered 6985 to a status VERIFY, and
	 * that ends the call with error 611 before the PIN is sent. It also selects the signature
	 * application, so the select below is normally a no-op.
	 */
	public void verifyReferencePin(byte[] pin) throws CardStatusException,
	SecPkiException {
		if (checkSignaturePinStatus()) {
			throw new SecPkiException(611,
					VerificationMessages.getMessage(92000212) + ": "
							+ VerificationMessages.getMessage(12000012));
		}
		selectSigKey();
		verifyPinData(pin, (byte) 0x81);
	}

	/**
	 * Same guard as verifyReferencePin, but the PIN entry is handed to verifyPinBx with the
	 * security level cs instead of sending PIN bytes from the caller.
	 */
	public void verifyReferencePinBx(CardSecurityLevel cs)
	throws CardStatusException, SecPkiException {
		if (checkSignaturePinStatus()) {
			throw new SecPkiException(611,
					VerificationMessages.getMessage(92000212) + ": "
							+ VerificationMessages.getMessage(12000012));
		}
		selectSigKey();
		verifyPinBx((byte) 0x81, cs);
	}

	/**
	 * Forces a fresh SELECT of the signature application by zeroing the state. A verified PIN is
	 * forgotten only when both applications share one reference, since only then does the reselect
	 * concern the same PIN.
	 */
	public void reselectApplication() throws CardStatusException,
	SecPkiException {
		this.securityState = 0;
		if (this.authKeyRef == this.signatureKeyRef) {
			this.pinVerified = false;
		}
		selectSigKey();
	}

	/**
	 * Checks the status of PIN reference 0 first and refuses with error 611 if the card reports
	 * 6985. It then verifies through verifyPinAuto, which picks the signature PIN or PIN 0
	 * depending on whether the references are shared.
	 */
	public void setData(byte[] pin) throws CardStatusException, SecPkiException {
		if (checkEncryptionPinStatus()) {
			throw new SecPkiException(611, getStatus2() + ": "
					+ VerificationMessages.getMessage(12000012));
		}
		verifyPinAuto(pin);
		this.pinVerified = true;
	}

	/**
	 * Same flow as setData, but verification goes through the callback path with security level
	 * cs; it either throws or returns true.
	 */
	public boolean accept(CardSecurityLevel cs) throws CardStatusException,
	SecPkiException {
		if (checkEncryptionPinStatus()) {
			throw new SecPkiException(611, getStatus2() + ": "
					+ VerificationMessages.getMessage(12000012));
		}
		verifySignPinWithCallback(cs);
		this.pinVerified = true;
		return true;
	}

	/** Returns the pinIsVerified. */
	public boolean isReady3() {
		return this.pinVerified;
	}

	public boolean isOpen() {
		return false;
	}

	/**
	 * Each reader selects the master file first because the files sit at root level and an
	 * application may be selected. These run only from the constructor, before any secure
	 * messaging exists.
	 */
	private final byte[] readPublicKeyData() throws CardStatusException,
	SecPkiException {
		selectMasterFile();
		return readBinary(selectFile(0x2F03, (byte) 2, (byte) 4));
	}

	private final byte[] readCaCertData() throws CardStatusException,
	SecPkiException {
		selectMasterFile();
		return readBinary(selectFile(0x2F04, (byte) 2, (byte) 4));
	}

	/**
	 * File 4500 is read as records: record 1 becomes n and record 2 becomes e, in that order in
	 * the returned array.
	 */
	private final byte[][] readCardKeyParts() throws CardStatusException,
	SecPkiException {
		selectMasterFile();
		selectFile(0x4500, (byte) 2, (byte) 12);
		byte[] n = getDataObject(1, 0);
		byte[] e = getDataObject(2, 0);
		return new byte[][] { n, e };
	}

	/**
	 * Errors are logged and turned into a null result, so a card without a parsable CA certificate
	 * still opens; performMutualAuth then skips sending it.
	 */
	private final byte[][] readCaCertificates() {
		byte[][] certs = null;

		try {
			byte[] tlv = readCaCertData();
			certs = parseCvCertificate(tlv);
		} catch (Exception e) {
			Log.error("Could get the CA Certificate due to: "
					+ e.getMessage());
		}

		return certs;
	}

	/**
	 * Same null-on-failure contract as readCaCertificates; the result is stored as cvCertificates.
	 */
	private final byte[][] readCvCertificates() {
		byte[] tlv = {};
		byte[][] certs = null;

		try {
			certs = parseCvCertificate(tlv);
		} catch (Exception e) {
			Log.error("Could get the CV Certificate due to: "
					+ e.getMessage());
		}

		return certs;
	}

	/**
	 * Expects 7F 21 81 at offsets 0 to 2 and skips the length byte at 3. It then reads 5F 37 81
	 * with a one-byte length for the signed part, 5F 38 with a one-byte length for the unsigned
	 * part, and tag 42 with a one-byte length for the CAR. Each missing tag throws a distinct
	 * SecPkiException, and the result is {signed, unsigned, CAR}.
	 */
	private final byte[][] parseCvCertificate(byte[] tlv) throws SecPkiException {
		byte[] car1 = null;
		byte[] signedCert = null;
		byte[] unsignedCert = null;
		// signed
		if (tlv[0] == 0x7F && tlv[1] == 0x21 && (tlv[2] & 0xFF) == 0x81) {
			int pos = 4;
			if (tlv[pos++] == 0x5F && tlv[pos++] == 0x37
					&& (tlv[pos++] & 0xFF) == 0x81) {
				int certVb1Len = tlv[pos++] & 0xFF;
				signedCert = new byte[certVb1Len];
				System.arraycopy(tlv, pos, signedCert, 0, certVb1Len);
				pos += certVb1Len;
				if (tlv[pos++] == 0x5F && tlv[pos++] == 0x38) {
					int certVb2Len = tlv[pos++] & 0xFF;
					unsignedCert = new byte[certVb2Len];
					System.arraycopy(tlv, pos, unsignedCert, 0, certVb2Len);
					pos += certVb2Len;
					if (tlv[pos++] == 0x42) {
						int car1Len = tlv[pos++] & 0xFF;
						car1 = new byte[car1Len];
						System.arraycopy(tlv, pos, car1, 0, car1Len);
					} else {
						throw new SecPkiException(
						"No CV cert CAR header found");
					}
				} else {
					throw new SecPkiException(
					"No CV cert unsigned part header found");
				}
			} else {
				throw new SecPkiException(
				"No CV cert signed part header found");
			}
		} else {
			throw new SecPkiException("No CV cert header found");
		}
		return new byte[][] { signedCert, unsignedCert, car1 };
	}

	private final byte[][] getRsaKeyParts() {
		return new byte[][] { publicExponent, primeP, primeQ };
	}

	/**
	 * The application is chosen by mode before any file is selected, because the certificate file
	 * IDs below are relative to it. In SigG mode file 4331 is tried first and kept only if it
	 * parses as a Certificate; otherwise file C000 is read without parsing.
	 */
	@Override
	public byte[] readCertificate() throws CardStatusException, SecPkiException {
		byte[] certData = null;
		configure((SecureMessaging) null);
		if (this.netkeyMode) {
			selectAuthKey();
		} else {
			selectSigKey();
		}
		if (!this.netkeyMode) {
			try { // try to read spare sigg cert
				certData = selectFile(0x4331, (byte) 2, (byte) 4);
				certData = readBinary(certData);
				new Certificate(certData);
				this.spareSigGCertFound = true;
				Log.debug("Spare SigG cert found -> Ouo Vadis card.");
			} catch (Exception e) {
				certData = null;
				Log.debug("No spare SigG cert: " + e);
			}
		}
		if (null == certData) {
			certData = readBinary(selectFile(0xC000, (byte) 2, (byte) 4));
		}
		return certData;
	}

	/**
	 * Read the public key data from the card.
	 * 
	 * @return Public key data as a X509 certificate.
	 * @throws SecPkiException
	 */
	@Override
	public byte[] readPublicKey() throws CardStatusException, SecPkiException {
		// Tries, in order: file 4371 (only after readCertificate found the spare certificate),
		// file 43B1, then C000. Each candidate must parse as a Certificate to be kept. The final
		// certificate's modulus length is stored in certRef for later padding, and parse errors
		// become SecPkiException.
		byte[] certData = null;
		configure((SecureMessaging) null);

		selectAuthKey();

		if (this.spareSigGCertFound) {
			try { // try to read QuoVadis auth cert
				certData = selectFile(0x4371, (byte) 2, (byte) 4);
				certData = readBinary(certData);
				new Certificate(certData);
				this.quoVadisAuthSelected = true;
				Log.debug("QuoVadis NKS auth cert found.");
			} catch (Exception e) {
				certData = null;
				Log.debug("No QuoVadis auth cert: " + e);
			}
		}
		if (null == certData) {
			try { // try to read spare encryption cert
				certData = selectFile(0x43B1, (byte) 2, (byte) 4);
				certData = readBinary(certData);
				new Certificate(certData);
				Log.debug("Spare NKS encr cert found.");
			} catch (Exception e) {
				certData = null;
				Log.debug("No spare encr cert: " + e);
			}
		}
		if (null == certData) {
			certData = selectFile(0xC200, (byte) 2, (byte) 4);
			certData = readBinary(certData);
		}

		try {
			final Certificate cert = new Certificate(certData);
			this.certRef = cert.getModulusLength();
		} catch (IOException e) {
			throw new SecPkiException("X.509 certificate error: " + e.getMessage());
		} catch (ParseException e) {
			throw new SecPkiException("X.509 certificate error: " + e.getMessage());
		}

		return certData;
	}

	/**
	 * Decrypt data with the private key of the card.
	 * 
	 * @param data
	 *          The data to be decrypted.
	 * @return The decrypted data.
	 * @throws CardStatusException
	 * @throws SecPkiException
	 */
	@Override
	public byte[] decryptData(byte[] data) throws CardStatusException,
	SecPkiException {
		// Selects the authentication application and sends the data unpadded to signRawData, with
		// the same 0x81/0x82 key choice as encryptData.
		selectAuthKey();
		return signRawData(data, this.quoVadisAuthSelected ? 0x82 : 0x81);
	}

	/**
	 * Changes the signature PIN.
	 * 
	 * @exception SecPkiException
	 *              If an error occur on card communication
	 * @param pin
	 *          The current PIN
	 * @param newPin
	 *          The new PIN value
	 */
	@Override
	public void setPin(byte[] pin, byte[] newPin) throws CardStatusException,
	SecPkiException {
		// The new PIN must be 6 to 15 bytes (getMinPinLength and getMaxPinLength). The command is
		// CHANGE REFERENCE DATA (INS 24) for reference 0x81 with old and new PIN concatenated. A
		// 6-byte old and 8-byte new PIN give Lc 14 and a 19-byte APDU. Status 63Cx reports x
		// retries left, e.g. 63C2 gives 2.
		final int pinMinLength = getMinPinLength();
		final int pinMaxLength = getMaxPinLength();
		if (newPin.length < pinMinLength) {
			throw new SecPkiException(1034,
					VerificationMessages.getMessage(13000015) + ": " + pinMinLength);
		}
		if (newPin.length > pinMaxLength) {
			throw new SecPkiException(1035,
					VerificationMessages.getMessage(13000016) + ": " + pinMaxLength);
		}

		configure((SecureMessaging) null);
		selectSigKey();

		final byte[] apdu = new byte[5 + pin.length + newPin.length];
		apdu[0] = 0x00;
		apdu[1] = 0x24;
		apdu[2] = 0x00;
		apdu[3] = (byte) 0x81;
		apdu[4] = (byte) (pin.length + newPin.length);
		System.arraycopy(pin, 0, apdu, 5, pin.length);
		System.arraycopy(newPin, 0, apdu, 5 + pin.length, newPin.length);

		final byte[] r = transmit(apdu);

		if ((r[r.length - 2] != (byte) 0x90) || (r[r.length - 1] != (byte) 0x00)) {
			if ((0x63 == r[r.length - 2])
					&& (((byte) 0xC0) == (byte) (r[r.length - 1] & 0xF0))) {
				final int retryCount = r[r.length - 1] & 0x0F; // number of retries
				throw new SecPkiException(603,
						VerificationMessages.getMessage(13000017, "" + retryCount),
						retryCount);
			} else {
				throw new CardStatusException(r[r.length - 2], r[r.length - 1],
						VerificationMessages.getMessage(13000018));
			}
		}
	}

	/**
	 * Allowed only when the authentication application has its own reference; with shared
	 * references it throws a 6A81 status. The change targets PIN reference 0.
	 */
	public void setKeys(byte[] pin, byte[] newPin) throws CardStatusException,
	SecPkiException {
		if (this.signatureKeyRef == this.authKeyRef) {
			throw new CardStatusException(0x6A, (byte) 0x81,
					VerificationMessages.getMessage(13000050));
		}
		sendPinChange((byte) 0, pin, newPin);
	}

	/**
	 * Same command layout and retry parsing as setPin, but the length bounds come from getCount
	 * and getProgress (also 6 and 15), the PIN reference is the caller's, and no application is
	 * selected here.
	 */
	protected void sendPinChange(byte pinRef, byte[] pin, byte[] newPin)
	throws CardStatusException, SecPkiException {
		final int pinMinLength = getCount();
		final int pinMaxLength = getProgress();
		if (newPin.length < pinMinLength) {
			throw new SecPkiException(1034,
					VerificationMessages.getMessage(13000015) + ": " + pinMinLength);
		}
		if (newPin.length > pinMaxLength) {
			throw new SecPkiException(1035,
					VerificationMessages.getMessage(13000016) + ": " + pinMaxLength);
		}

		configure((SecureMessaging) null);

		final byte[] apdu = new byte[5 + pin.length + newPin.length];
		apdu[0] = 0x00;
		apdu[1] = 0x24;
		apdu[2] = 0x00;
		apdu[3] = pinRef;
		apdu[4] = (byte) (pin.length + newPin.length);
		System.arraycopy(pin, 0, apdu, 5, pin.length);
		System.arraycopy(newPin, 0, apdu, 5 + pin.length, newPin.length);

		final byte[] r = transmit(apdu);

		if ((r[r.length - 2] != (byte) 0x90) || (r[r.length - 1] != (byte) 0x00)) {
			if ((0x63 == r[r.length - 2])
					&& (((byte) 0xC0) == (byte) (r[r.length - 1] & 0xF0))) {
				final int retryCount = r[r.length - 1] & 0x0F; // number
				// of
				// retries
				throw new SecPkiException(603,
						VerificationMessages.getMessage(13000070, "" + retryCount),
						retryCount);
			} else {
				throw new CardStatusException(r[r.length - 2], r[r.length - 1],
						VerificationMessages.getMessage(13000071));
			}
		}
	}

	/**
	 * Refused for shared references, like setKeys; otherwise sends the protected reset for PIN
	 * reference 0.
	 */
	public void reset2() throws CardStatusException, SecPkiException {
		if (this.signatureKeyRef == this.authKeyRef) {
			throw new CardStatusException(0x6A, (byte) 0x81,
			"The authentication PIN is the same as the signature PIN.");
		}
		resetRetryCounterProtected((byte) 0);
	}

	/**
	 * Sends only the 4-byte header of CHANGE REFERENCE DATA and lets processDataKey supply the PIN
	 * entry. Any 63xx status is read as a retry count from its low nibble, without the C-nibble
	 * check used in setPin.
	 */
	protected void resetRetryCounterProtected(byte pinRef)
	throws CardStatusException, SecPkiException {
		configure((SecureMessaging) null);
		byte[] apdu = new byte[4];
		apdu[0] = 0x00;
		apdu[1] = 0x24;
		apdu[2] = 0x00;
		apdu[3] = pinRef;
		final byte[] r = processDataKey(apdu, 6, 0, null, 0xF);

		if ((r[r.length - 2] != (byte) 0x90) || (r[r.length - 1] != (byte) 0x00)) {
			if (0x63 == r[r.length - 2]) {
				final int retryCount = r[r.length - 1] & 0x0F; // number of retries
				throw new SecPkiException(603,
						VerificationMessages.getMessage(13000017, "" + retryCount),
						retryCount);
			} else {
				throw new CardStatusException(r[r.length - 2], r[r.length - 1],
						VerificationMessages.getMessage(13000018));
			}
		}
	}

	public void setKeyPair(byte[] pin, byte[] newPin)
	throws CardStatusException, SecPkiException {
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
	 * Returns true when both applications share one reference or netkey mode is on.
	 */
	public boolean isCancelled() {
		return this.signatureKeyRef == this.authKeyRef || this.netkeyMode;
	}

	public String getStatus2() {
		return "Verschl\u00fcsselungs-PIN";
	}

	/**
	 * Sends VERIFY with no data (4-byte APDU) to query the PIN state. Only status 6985 yields
	 * true; 9000, 63Cx and every other status yield false.
	 */
	private final boolean checkPinStatus(byte pinRef) 
	throws CardStatusException, SecPkiException {
		boolean result = false;
		configure((SecureMessaging) null);

		final byte[] apdu = new byte[4];
		apdu[0] = 0x00;
		apdu[1] = 0x20;
		apdu[2] = 0x00;
		apdu[3] = pinRef;

		final byte[] r = transmit(apdu);

		if ((r[r.length - 2] == 0x69) && (r[r.length - 1] == (byte) 0x85)) {
			result = true;
		}
		return result;
	}

	/**
	 * Selects the signature application first because PIN 0x81 is addressed relative to it;
	 * checkEncryptionPinStatus queries reference 0 in whatever is currently selected.
	 */
	public boolean checkSignaturePinStatus() throws CardStatusException,
	SecPkiException {
		selectSigKey();
		return checkPinStatus((byte) 0x81);
	}

	public boolean checkEncryptionPinStatus() throws CardStatusException,
	SecPkiException {
		return checkPinStatus((byte) 0);
	}

	/**
	 * Runs only when PIN reference 0 reports 6985, otherwise throws 6983. After the 6-to-15 length
	 * check it sends CHANGE REFERENCE DATA for reference 0 with a fixed 6-byte code followed by
	 * the new PIN, so a 6-byte PIN gives Lc 12.
	 */
	public void finalizeWith(byte[] pin, byte[] newPin)
	throws CardStatusException, SecPkiException {
		if (!checkEncryptionPinStatus()) {
			throw new CardStatusException(0x69, 0x83,
					VerificationMessages.getMessage(13000075));
		}
		final int pinMinLength = getMinPinLength();
		final int pinMaxLength = getMaxPinLength();
		if (newPin.length < pinMinLength) {
			throw new SecPkiException(1034,
					VerificationMessages.getMessage(13000015) + ": " + pinMinLength);
		}
		if (newPin.length > pinMaxLength) {
			throw new SecPkiException(1035,
					VerificationMessages.getMessage(13000016) + ": " + pinMaxLength);
		}

		selectMasterFile();

		byte[] resetCode = new byte[] { 0, 0, 0, 0, 0, 0 };
		final byte[] apdu = new byte[5 + resetCode.length + newPin.length];
		apdu[0] = 0x00;
		apdu[1] = 0x24;
		apdu[2] = 0x00;
		apdu[3] = 0x00;
		apdu[4] = (byte) (resetCode.length + newPin.length);
		System.arraycopy(resetCode, 0, apdu, 5, resetCode.length);
		System.arraycopy(newPin, 0, apdu, 5 + resetCode.length, newPin.length);

		final byte[] r = transmit(apdu);

		if ((r[r.length - 2] != (byte) 0x90) || (r[r.length - 1] != (byte) 0x00)) {
			if ((0x63 == r[r.length - 2]) && (0xC0 == (r[r.length - 1] & 0xF0))) {
				throw new CardStatusException(r[r.length - 2],
						r[r.length - 1],
						VerificationMessages.getMessage(13000072,
								"" + (r[r.length - 1] & 0xF)));
			} else {
				throw new CardStatusException(r[r.length - 2],
						r[r.length - 1],
						VerificationMessages.getMessage(13000073));
			}
		}
	}

	/**
	 * Same flow as finalizeWith, but for the signature PIN 0x81: it requires the signature PIN
	 * status to report 6985 and selects the signature application before sending the code and new
	 * PIN.
	 */
	public void update(byte[] pin, byte[] newPin) throws CardStatusException,
	SecPkiException {
		if (!checkSignaturePinStatus()) {
			throw new CardStatusException(0x69, 0x83,
					VerificationMessages.getMessage(13000075));
		}
		final int pinMinLength = getMinPinLength();
		final int pinMaxLength = getMaxPinLength();
		if (newPin.length < pinMinLength) {
			throw new SecPkiException(1034,
					VerificationMessages.getMessage(13000015) + ": " + pinMinLength);
		}
		if (newPin.length > pinMaxLength) {
			throw new SecPkiException(1035,
					VerificationMessages.getMessage(13000015) + ": " + pinMaxLength);
		}

		configure((SecureMessaging) null);

		byte[] resetCode = new byte[] { 0, 0, 0, 0, 0, 0 };

		selectSigKey();

		final byte[] apdu = new byte[5 + newPin.length + resetCode.length];
		apdu[0] = 0x00;
		apdu[1] = 0x24;
		apdu[2] = 0x00;
		apdu[3] = (byte) 0x81;
		apdu[4] = (byte) (newPin.length + resetCode.length);
		System.arraycopy(resetCode, 0, apdu, 5, resetCode.length);
		System.arraycopy(newPin, 0, apdu, 5 + resetCode.length, newPin.length);

		final byte[] r = transmit(apdu);

		if ((r[r.length - 2] != (byte) 0x90) || (r[r.length - 1] != (byte) 0x00)) {
			if ((0x63 == r[r.length - 2]) && (0xC0 == (r[r.length - 1] & 0xF0))) {
				throw new CardStatusException(
						r[r.length - 2],
						r[r.length - 1],
						VerificationMessages.getMessage(13000072, ""
								+ (r[r.length - 1] & 0xF)));
			} else {
				throw new CardStatusException(
						r[r.length - 2],
						r[r.length - 1],
						VerificationMessages.getMessage(13000073));
			}
		}
	}

	public void start() throws CardStatusException, SecPkiException {
		throw new SecPkiException(VerificationMessages.getMessage(13000074));
	}

	public void close() throws SecPkiException {
		throw new SecPkiException(VerificationMessages.getMessage(13000074));
	}

	/**
	 * Checks the PIN length (6 to 15), then sends VERIFY with the PIN as data. Status words are
	 * compared as unsigned ints, so 0x90 matches. A 63xx status throws error 603 with the
	 * low-nibble retry count, 6983 throws 603 with another message, and anything else throws
	 * CardStatusException.
	 */
	protected void verifyPinData(byte[] pin, byte pinRef)
	throws CardStatusException, SecPkiException {
		final int pinMinLength = getMinPinLength();
		final int pinMaxLength = getMaxPinLength();
		if (pin.length < pinMinLength) {
			throw new SecPkiException(1034, VerificationMessages
					.getMessage(13000015)
					+ ": " + pinMinLength);
		}
		if (pin.length > pinMaxLength) {
			throw new SecPkiException(1035, VerificationMessages
					.getMessage(13000016)
					+ ": " + pinMaxLength);
		}

		configure((SecureMessaging) null);

		final byte[] apdu = new byte[5 + pin.length];
		apdu[0] = 0x00;
		apdu[1] = 0x20;
		apdu[2] = 0x00;
		apdu[3] = pinRef;
		apdu[4] = (byte) pin.length;
		System.arraycopy(pin, 0, apdu, 5, pin.length);

		final byte[] r = transmit(apdu);

		final int sw1 = r[r.length - 2] & 0xFF;
		final int sw2 = r[r.length - 1] & 0xFF;
		if ((sw1 != 0x90) || (sw2 != 0x00)) {
			if (0x63 == sw1) {
				final int retryCount = sw2 & 0x0F; // number of
				// retries
				throw new SecPkiException(603,
						VerificationMessages.getMessage(13000017, "" + retryCount),
						retryCount);
			} else if ((sw1 == 0x69) && (sw2 == 0x83)) {
				throw new SecPkiException(603,
						VerificationMessages.getMessage(12000006));
			}
			throw new CardStatusException(r[r.length - 2], r[r.length - 1],
					VerificationMessages.getMessage(13000012));
		}
	}

	/**
	 * Like verifyPinData, but sends only the VERIFY header and lets processData obtain the PIN
	 * through the security level cs; the status handling is identical.
	 */
	protected void verifyPinBx(byte pinRef, CardSecurityLevel cs)
	throws CardStatusException, SecPkiException {

		configure((SecureMessaging) null);
		byte[] apdu = new byte[4];
		apdu[0] = 0x00;
		apdu[1] = 0x20;
		apdu[2] = 0x00;
		apdu[3] = pinRef;
		byte[] r = processData(apdu, 6, 0xF, cs);

		final int sw1 = r[r.length - 2] & 0xFF;
		final int sw2 = r[r.length - 1] & 0xFF;
		if ((sw1 != 0x90) || (sw2 != 0x00)) {
			if (0x63 == sw1) {
				final int retryCount = sw2 & 0x0F; // number
				// of
				// retries
				throw new SecPkiException(603,
						VerificationMessages.getMessage(13000017, "" + retryCount),
						retryCount);
			} else if ((sw1 == 0x69) && (sw2 == 0x83)) {
				throw new SecPkiException(603,
						VerificationMessages.getMessage(12000006));
			}
			throw new CardStatusException(r[r.length - 2], r[r.length - 1],
					VerificationMessages.getMessage(13000012));
		}
	}

	/**
	 * Builds PERFORM SECURITY OPERATION (INS 2A, P2 AE) with CLA 00 when firstCommand is true,
	 * else 10. Each part adds its data plus its header: 4 bytes (5F 37 81 len) for the first, 3
	 * bytes (5F 38 len) for the second. Parts of 100 and 50 bytes give Lc 157. Lc and part lengths
	 * are single bytes, and ByteArrayOutputStream.write(int) keeps only the low 8 bits.
	 */
	public void sendCertChain(final byte[] certVb1, final byte[] certVb2,
			final boolean firstCommand) throws CardStatusException,
			SecPkiException {
		int length = 0;
		int certVb1Len = 0;
		int certVb2Len = 0;

		if (null != certVb1) {
			certVb1Len = certVb1.length;
			length += certVb1Len + 4;
		}
		if (null != certVb2) {
			certVb2Len = certVb2.length;
			length += certVb2Len + 3;
		}

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(firstCommand ? 0 : 0x10);
		baos.write(0x2a);
		baos.write(0);
		baos.write(0xae);
		baos.write(length);
		if (null != certVb1) {
			baos.write(0x5f);
			baos.write(0x37);
			baos.write(0x81);
			baos.write(certVb1Len);
			try {
				baos.write(certVb1);
			} catch (IOException ioe) {
				throw new SecPkiException("");
			}
		}

		if (null != certVb2) {
			baos.write(0x5f);
			baos.write(0x38);
			baos.write(certVb2Len);
			try {
				baos.write(certVb2);
			} catch (IOException ioe) {
				throw new SecPkiException("vrfCertRemain");
			}
		}

		final byte[] r = transmit(baos.toByteArray());
		byte sw1 = r[r.length - 2];
		byte sw2 = r[r.length - 1];
		if (sw1 != (byte) 0x90 || sw2 != 0) {
			throw new CardStatusException(sw1, sw2,
					VerificationMessages.getMessage(13000076));
		}
	}

	/**
	 * Input is limited to 249 bytes. In netkey mode an MSE first sets the algorithm; SigG mode
	 * signs with the environment already set. The APDU is 00 2A 9E 9A, Lc, data, Le 00, so a
	 * 20-byte hash gives a 26-byte APDU. The two status bytes are stripped from the returned
	 * signature.
	 */
	protected byte[] computeSignature(byte[] hV, int algo)
	throws CardStatusException, SecPkiException {
		if (hV.length > 249) {
			throw new SecPkiException(
					VerificationMessages.getMessage(13000019, "" + hV.length)
					+ VerificationMessages.getMessage(13000020, "249"));
		}
		if (this.netkeyMode) {
			sendMseCommand(0x41, 0xB6, 2, algo, null, null,null);
		}

		final byte[] apdu = new byte[6 + hV.length];
		apdu[0] = 0x00;
		apdu[1] = 0x2a;
		apdu[2] = (byte) 0x9E;
		apdu[3] = (byte) 0x9A;
		apdu[4] = (byte) hV.length;
		System.arraycopy(hV, 0, apdu, 5, hV.length);
		apdu[5 + hV.length] = 0;
		final byte[] r = transmit(apdu);

		byte sw1 = r[r.length - 2];
		byte sw2 = r[r.length - 1];
		if (sw1 != (byte) 0x90 || sw2 != 0) {
			throw new CardStatusException(sw1, sw2,
					VerificationMessages.getMessage(13000022));
		}

		final byte[] d = new byte[r.length - 2];
		System.arraycopy(r, 0, d, 0, r.length - 2);
		return d;
	}

	/**
	 * certRef is filled lazily: if no certificate was read yet, readPublicKey runs here, which
	 * also selects the authentication application. The data is padded to the modulus length with
	 * CryptoUtil.padPkcs1 and passed to signRawData. A card error is rethrown with its status word
	 * split back into bytes, e.g. 0x6982 becomes 0x69 and 0x82.
	 */
	protected byte[] decipherRsa(byte[] data, int keyRef)
	throws CardStatusException, SecPkiException {
		if (data.length > 249) {
			throw new SecPkiException(
					VerificationMessages.getMessage(13000019, "" + data.length));
		}
		if (0 == this.certRef) {
			try {
				final Certificate cert = new Certificate(readPublicKey());
				this.certRef = cert.getModulusLength();
			} catch (Exception ex) {
				throw new CardStatusException(0x6A, (byte) 0, VerificationMessages
						.getMessage(13000062)
						+ VerificationMessages.getMessage(13000041));
			}
		}
		byte[] data2 = CryptoUtil.padPkcs1(data, this.certRef, (byte) 1);
		try {
			return signRawData(data2, keyRef);
		} catch (CardStatusException cse) {
			Log.exception(cse);
			throw new CardStatusException(cse.getStatusWord() >> 8, cse.getStatusWord() & 0xFF,
					VerificationMessages.getMessage(13000062));
		}
	}

	/**
	 * Sign data on the card.
	 * 
	 * @param data
	 *          Data to sign.
	 * @param algo
	 *          The key reference.
	 * @return Signed data.
	 * @throws CardStatusException
	 * @throws SecPkiException
	 */
	protected byte[] signRawData(byte[] data, int algo)
	throws CardStatusException, SecPkiException {
		// Chooses one of two MSE and APDU layouts. The plain layout (MSE C1 B8 with algorithm 16,
		// P2 84) is used only in SigG mode without IC certificate data; otherwise an MSE 41 B8
		// with algorithm 10 is sent and P2 86 prepends a zero byte. Example: 128 bytes with the
		// prefix gives Lc 129 and a 135-byte APDU; 256 bytes gives Lc 257, extended three-byte Lc
		// and two-byte Le, 266 bytes in total.
		final boolean mso;
		if (null == this.icPublicKeyData && !this.netkeyMode) {
			mso = false;
			sendMseCommand(0xC1, 0xB8, 16, algo, null, null,null);
		} else {
			if (null == this.icPublicKeyData) {
				Log
						.warn("Make sure that you are using a TCOS 3.0 card.");
			}
			mso = true;
			sendMseCommand(0x41, 0xB8, 10, algo, null, null,null);
		}

		final int encSigLen = data.length + (mso ? 1 : 0);
		final int apduLen = (encSigLen < 256 ? 6 : 9) + data.length + (mso ? 1 : 0);
		final byte[] apdu = new byte[apduLen];
		apdu[0] = 0;
		apdu[1] = 0x2a;
		apdu[2] = (byte) 0x80;
		apdu[3] = mso ? (byte) 0x86 : (byte) 0x84;

		int off;
		if (encSigLen < 256) { // short Lc
			apdu[4] = (byte) encSigLen;
			off = 5;
		} else { // extended Lc
			apdu[4] = 0;
			apdu[5] = (byte) (encSigLen >> 8);
			apdu[6] = (byte) (encSigLen & 0xFF);
			off = 7;
		}
		if (mso) { // MSO
			apdu[off++] = 0;
		}
		System.arraycopy(data, 0, apdu, off, data.length);
		off += data.length;
		apdu[off++] = 0; // 0x00 or 0x00 00
		if (encSigLen >= 256) { // extended Le
			apdu[off] = 0;
		}

		final byte[] r = transmit(apdu);

		byte sw1 = r[r.length - 2];
		byte sw2 = r[r.length - 1];
		if (sw1 != (byte) 0x90 || sw2 != 0) {
			throw new CardStatusException(sw1, sw2, VerificationMessages
					.getMessage(13000024));
		}

		final byte[] d = new byte[r.length - 2];
		System.arraycopy(r, 0, d, 0, r.length - 2);
		return d;
	}

	/**
	 * Requires exactly 8 bytes of challenge and 8 bytes of counter. It sends INTERNAL AUTHENTICATE
	 * (INS 88) with their 16-byte concatenation and Le 00, a 22-byte APDU, and returns the
	 * response without its status word.
	 */
	public byte[] internalAuthenticate(byte[] rndIfd, byte[] seqCounter)
	throws CardStatusException, SecPkiException {
		final int rndIfdLen = rndIfd.length;
		final int seqCounterLen = seqCounter.length; // must be 8

		if (rndIfdLen != 8 || seqCounterLen != 8) {
			throw new SecPkiException(VerificationMessages.getMessage(13000077,
			"intAuth"));
		}

		final byte[] dataIn = new byte[rndIfdLen + seqCounterLen];
		System.arraycopy(rndIfd, 0, dataIn, 0, rndIfdLen);
		System.arraycopy(seqCounter, 0, dataIn, rndIfdLen, seqCounterLen);

		final int lenIn = rndIfdLen + seqCounterLen;
		final byte[] apdu = new byte[6 + lenIn];
		apdu[0] = 0;
		apdu[1] = (byte) 0x88;
		apdu[2] = 0;
		apdu[3] = 0;
		apdu[4] = (byte) (lenIn);
		System.arraycopy(dataIn, 0, apdu, 5, lenIn);
		apdu[5 + lenIn] = 0;
		final byte[] r = transmit(apdu);

		byte sw1 = r[r.length - 2];
		byte sw2 = r[r.length - 1];
		if (sw1 != (byte) 0x90 || sw2 != 0) {
			throw new CardStatusException(sw1, sw2, VerificationMessages
					.getMessage(13000023));
		}

		final byte[] d = new byte[r.length - 2];
		System.arraycopy(r, 0, d, 0, r.length - 2);
		return d;
	}

	/**
	 * Sends EXTERNAL AUTHENTICATE (INS 82) with a fixed 128-byte field. Input longer than 128
	 * bytes keeps its last 128, so a 129-byte BigInteger.toByteArray result loses its leading sign
	 * byte. Shorter input is right-aligned behind zero bytes.
	 */
	public void externalAuthenticate(byte[] data) throws CardStatusException,
	SecPkiException {
		final int dataLen = Math.min(128, data.length);
		final byte[] apdu = new byte[5 + 128];
		apdu[0] = 0;
		apdu[1] = (byte) 0x82;
		apdu[2] = 0;
		apdu[3] = 0;
		apdu[4] = (byte) (apdu.length - 5);
		// right-align the data in the 128-byte field
		System.arraycopy(data, data.length - dataLen, apdu, apdu.length
				- dataLen, dataLen);
		final byte[] r = transmit(apdu);
		final byte sw1 = r[r.length - 2];
		final byte sw2 = r[r.length - 1];
		if (sw1 != (byte) 0x90 || sw2 != 0) {
			throw new CardStatusException(sw1, sw2, VerificationMessages
					.getMessage(13000023));
		}
	}

	/**
	 * The CAR is brought to 12 bytes by ByteUtil.toFixedLength and sent as the assignment of an
	 * MSE with algorithm -1, so no algorithm tag is written and the reference tag is 83.
	 */
	private final void setCaCertDst(byte[] ccid) throws SecPkiException,
	CardStatusException {
		byte[] car = null;
		try {
			car = ByteUtil.toFixedLength(ccid, 12);
		} catch (IOException ioe) {
			throw new SecPkiException("Could not expand CAR for CA CV cert");
		}

		sendMseCommand(0x81, 0xB6, -1, -1, car, null, null);
	}

	/**
	 * Both helpers send an MSE with a fixed reference byte (0x71 for signing, 0x73 for
	 * authentication) and no algorithm tag; their arguments are not put into the command.
	 */
	private final void setSignDst(byte[] crefCA) throws SecPkiException,
	CardStatusException {
		sendMseCommand(0x81, 0xB6, -1, 0x71, null, null, null);
	}

	private final void setAuthDst(byte[] crefCV) throws SecPkiException,
	CardStatusException {
		sendMseCommand(0x41, 0xA4, -1, 0x73, null, null, null);
	}

	/**
	 * Builds MANAGE SECURITY ENVIRONMENT (INS 22), writing cla and ins as the third and fourth
	 * bytes. Lc is 5 plus the assignment when algo is positive (80 01 algo plus reference tag and
	 * length), else 2 plus the assignment; a missing assignment counts as one byte holding p1p2.
	 * Example: algo 0x10 without assignment gives 00 22 C1 B8 06 80 01 10 84 01 p1p2. The
	 * reference tag is 84 for algorithms 0A, 10, 02 and 42, and 83 otherwise.
	 */
	public void sendMseCommand(int cla, int ins, int algo, int p1p2,
			byte[] assignment, byte[] ef_count, byte[] paras)
	throws CardStatusException, SecPkiException {

		final int assignmentLength = assignment != null ? assignment.length : 1;
		byte[] privateTemplate = null;
		int privateTemplateLen = 0;
		// The optional template is 7F 49 81 L, then 81 81 with the parameter length and bytes,
		// then 82 with the counter length and bytes; its size is 9 plus both lengths, and paras
		// must be non-null whenever ef_count is.
		if (null != ef_count) {
			int paraLen = paras.length;
			int counterLen = ef_count.length;
			privateTemplateLen = 4 + 5 + paraLen + counterLen;
			privateTemplate = new byte[privateTemplateLen];
			privateTemplate[0] = 0x7F;
			privateTemplate[1] = 0x49;
			privateTemplate[2] = (byte) 0x81;
			privateTemplate[3] = (byte) (5 + paraLen + counterLen);
			privateTemplate[4] = (byte) 0x81;
			privateTemplate[5] = (byte) 0x81;
			privateTemplate[6] = (byte) paraLen;
			System.arraycopy(paras, 0, privateTemplate, 7, paraLen);
			privateTemplate[7 + paraLen] = (byte) 0x82;
			privateTemplate[8 + paraLen] = (byte) counterLen;
			System.arraycopy(ef_count, 0, privateTemplate, 9 + paraLen,
					counterLen);
		}

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0);
		baos.write(0x22);
		baos.write(cla);
		baos.write(ins);
		baos.write((algo > 0 ? 5 : 2) + assignmentLength + privateTemplateLen);
		if (algo > 0) {
			baos.write(0x80); // algorithm ID
			baos.write(1);
			baos.write(algo);
		}

		baos.write(algo == 0x0A || algo == 0x10 || algo == 2 || algo == 0x42 ? 0x84 : 0x83);
		baos.write(assignmentLength); // length of assignment

		if (null == assignment) {
			baos.write(p1p2); // assignment is reference to key/cert
		} else {
			try {
				baos.write(assignment);
			} catch (IOException ioe) {
				throw new SecPkiException("");
			}
		}
		if (privateTemplateLen > 0) { // private template
			try {
				baos.write(privateTemplate);
			} catch (IOException ioe) {
				throw new SecPkiException("");
			}
		}

		final byte[] r = transmit(baos.toByteArray());
		final byte sw1 = r[r.length - 2];
		final byte sw2 = r[r.length - 1];
		if (sw1 != (byte) 0x90 || sw2 != 0) {
			throw new CardStatusException(sw1, sw2, VerificationMessages
					.getMessage(13000025, "" + p1p2));
		}
	}

	/**
	 * @return the card name, e.g. "TeleSec" for this type of card
	 */
	@Override
	public String getCardName() {
		return "Deutsche Telekom TeleSec";
	}

	/**
	 * @return the card number, or an empty string if the card id is unknown
	 */
	@Override
	public String getCardNumber() {
		// Returns the hex text of the card id without its last character, so bytes 12 34 56 give
		// "12345"; a null or empty id gives an empty string.
		final byte[] fid = getCardId();
		String cardId = null;
		if (null != fid && fid.length >= 1) {
			cardId = Hex.encode(fid);
		}
		return null == cardId ? "" : cardId.substring(0, cardId.length() - 1);
	}

	/**
	 * The minimum pin length of this card type.
	 */
	@Override
	public int getMinPinLength() {
		return 6;
	}

	/**
	 * The maximum pin length of this card type
	 */
	@Override
	public int getMaxPinLength() {
		return 15;
	}

	public int getCount() {
		return 6;
	}

	public int getProgress() {
		return 15;
	}

	public int getStatus() {
		return 0;
	}

	public int getMode() {
		return 0;
	}

	/**
	 * Selects the signature application and sends a header-only CHANGE REFERENCE DATA for PIN
	 * 0x81, letting processDataKey gather the input. Retry and error handling match
	 * resetRetryCounterProtected.
	 */
	@Override
	public void initialize() throws CardStatusException, SecPkiException {
		selectSigKey();

		configure((SecureMessaging) null);

		byte[] apdu = new byte[4];
		apdu[0] = 0x00;
		apdu[1] = 0x24;
		apdu[2] = 0;
		apdu[3] = (byte) 0x81;
		byte[] r = processDataKey(apdu, 6, 0, null, 0xF);
		if ((r[r.length - 2] != (byte) 0x90) || (r[r.length - 1] != (byte) 0x00)) {
			if (0x63 == r[r.length - 2]) {
				int retry_count = r[r.length - 1] & 0x0F; // number of retries
				throw new SecPkiException(603,
						VerificationMessages.getMessage(13000017,
								"" + retry_count), retry_count);
			} else {
				throw new CardStatusException(r[r.length - 2], r[r.length - 1],
						VerificationMessages.getMessage(13000018));
			}
		}
	}

	/**
	 * @throws SecPkiException
	 */
	public void verifyPinAuto(byte[] pin) throws CardStatusException,
	SecPkiException {
		// With shared references the signature PIN path runs, including its blocked-status check
		// and application select; otherwise PIN reference 0 is verified in the currently selected
		// application.
		if (this.signatureKeyRef == this.authKeyRef) {
			verifyReferencePin(pin);
		} else {
			verifyPinData(pin, (byte) 0);
		}
	}

	/**
	 * @throws SecPkiException
	 */
	public void verifySignPinWithCallback(CardSecurityLevel cs)
	throws CardStatusException, SecPkiException {
		// Callback counterpart of verifyPinAuto, with the same split on shared references.
		if (this.signatureKeyRef == this.authKeyRef) {
			verifyReferencePinBx(cs);
		} else {
			verifyPinBx((byte) 0, cs);
		}
	}

	@Override
	public boolean isLoggedIn() throws SecPkiException {
		return false;
	}

	/**
	 * Derives two 16-byte keys from k: the encryption key is the first 16 bytes of SHA-1 over k
	 * followed by 00 00 00 01, and the MAC key is derived the same way with the second suffix
	 * array.
	 */
	private final byte[][] deriveSessionKeys(byte[] k) {
		// sessionKeyENC
		final Sha1Digest sha1a = new Sha1Digest();
		sha1a.update(k);
		sha1a.update(new byte[] { 0, 0, 0, 1 });
		byte[] hash = sha1a.digest();
		byte[] key = new byte[16];
		System.arraycopy(hash, 0, key, 0, key.length);
		byte[] sessionKeyENC = key;

		// sessionKeyMAC
		final Sha1Digest sha1b = new Sha1Digest();
		sha1b.update(k);
		sha1b.update(new byte[] {});
		hash = sha1b.digest();
		key = new byte[16];
		System.arraycopy(hash, 0, key, 0, key.length);
		byte[] sessionKeyMAC = key;

		return new byte[][] { sessionKeyENC, sessionKeyMAC };
	}

	/**
	 * Decrypts the three static encrypted arrays through CipherHelper into the shared static
	 * fields. Any failure is only logged, so the fields keep their earlier value, null on first
	 * use.
	 */
	private final void loadRsaKeyParts() {
		try {
			final CipherHelper ch = new CipherHelper();
			primeP = ch.decrypt(encryptedPrimeP);
			primeQ = ch.decrypt(encryptedPrimeQ);
			publicExponent = ch.decrypt(encryptedExponent);
		} catch (Exception ex) {
			Log.error("Cannot decrypt private key due to: "
					+ ex.getMessage());
		}
	}

	/**
	 * Mutual authentication: check the CA certificate, then the IC certificate, send both to the
	 * card, verify the card's signed reply, answer with our own signed block, then derive 3DES
	 * session keys and install them. The last 8 bytes of the card id (which must be at least 8
	 * bytes long) are bound into the host's hash.
	 */
	private final void performMutualAuth() throws SecPkiException,
	CardStatusException {
		final byte[] iccCardId = getCardId();
		final byte[] iccr = new byte[8];
		System.arraycopy(iccCardId, iccCardId.length - iccr.length, iccr,
				0, iccr.length);

		// step [1] SM: verify CV cert of CA
		final byte[][] nref = SecureMessaging
				.verifyCvCertificate(this.caCertData, this.cardKeyParts[0],
						this.cardKeyParts[1]);

		// step [2] SM: verify CV cert of IC
		final byte[][] rndIcn = SecureMessaging
				.verifyCvCertificate(this.icPublicKeyData, nref[0], nref[1]);

		// step [3] CA cert Send to IC

		if (null != this.caCertificates) {
			// Sent only when the CA certificate could be parsed at construction; the signing
			// reference is set first so the card checks it against the right key.
			byte[] cert_vb_1 = this.caCertificates[0];
			byte[] cert_vb_2 = this.caCertificates[1];

			setSignDst(nref[2]);
			sendCertChain(cert_vb_1, cert_vb_2, true);
		}

		// step [4] CV cert Send to IC

		if (null != this.cvCertificates) {
			byte[] cert_vb_1 = this.cvCertificates[0];
			byte[] cert_vb_2 = this.cvCertificates[1];

			setCaCertDst(rndIcn[2]);
			sendCertChain(cert_vb_1, cert_vb_2, true);
		}

		// step [5] Authenticate IC setAuthentication()

		byte[] seqCounter = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
		// Only the last 8 of the 12 counter bytes are sent with internal authenticate and later
		// included in the hash check.
		setAuthDst(seqCounter);
		final SecureRandom random = new SecureRandom();
		final byte[] rndIfd = new byte[8];
		random.nextBytes(rndIfd);

		byte[] p2Snc = new byte[8];
		System.arraycopy(seqCounter,
				seqCounter.length - p2Snc.length, p2Snc, 0, p2Snc.length);
		byte[] E_Rn = internalAuthenticate(rndIfd, p2Snc);

		final byte[][] regIfd = getRsaKeyParts();
		final byte[] p = regIfd[1];
		final byte[] q = regIfd[2];

		final BigInteger Pt = new BigInteger(1, p);
		final BigInteger Qt = new BigInteger(1, q);

		// The host's private exponent is rebuilt as e^-1 mod (P-1)(Q-1) from the stored parts;
		// with it the card's reply is first raised to d mod P*Q, then opened with the IC public
		// key.
		final BigInteger dt = new BigInteger(1, regIfd[0]).modInverse(Pt.subtract(
				BigInteger.ONE).multiply(Qt.subtract(BigInteger.ONE)));

		// step 8
		final BigInteger pqt = Pt.multiply(Qt);
		final BigInteger E = new BigInteger(1, E_Rn);
		BigInteger Ct = E.modPow(dt, pqt);

		// step 9
		final BigInteger icN = new BigInteger(1, rndIcn[0]);
		final BigInteger icE = new BigInteger(1, rndIcn[1]);
		final BigInteger planText = Ct.modPow(icE, icN);

		byte[] my = planText.toByteArray();
		// If the decrypted value does not begin with 0x6A, N minus the value is tried; if neither
		// form begins with 0x6A the reply is rejected.
		if (my[0] != (byte) 0x6A) {
			my = icN.subtract(planText).toByteArray();
		}

		if (my[0] != (byte) 0x6A) {
			throw new SecPkiException(
			"Response of the card to internal authenticate could not be decrypted.");
		}
		// After the leading byte the block is split into 74 bytes u, 32 bytes v and a 20-byte
		// SHA-1 value, which must equal SHA-1 of u, v, our challenge and the 8-byte counter.
		byte[] u_Rr = new byte[74];
		System.arraycopy(my, 1, u_Rr, 0, u_Rr.length);
		byte[] v_Rr = new byte[32];
		System.arraycopy(my, 1 + u_Rr.length, v_Rr, 0, v_Rr.length);
		byte[] h_Rr = new byte[20];
		System.arraycopy(my, 1 + u_Rr.length + v_Rr.length, h_Rr, 0, h_Rr
				.length);

		final Sha1Digest sha1 = new Sha1Digest();
		sha1.update(u_Rr);
		sha1.update(v_Rr);
		sha1.update(rndIfd);
		sha1.update(p2Snc);

		if (!ByteUtil.areEqual(sha1.digest(), h_Rr)) {
			throw new SecPkiException(
			"Wrong hash in internal authenticate from card.");
		}
		Log.debug("SM signature of ICC verified");

		// step [6] Retrieve RND from IC getChallenge()
		byte[] rnd = readFile(8);
		// step [7] SecurityMessageDataGenerate
		byte[] r_Ifd = new byte[74];
		// u_Ifd is 122 bytes: 74 random, 32 key bytes, the 8-byte value from readFile(8) and the 8
		// card-id bytes; a read result of another length breaks the array copies.
		random.nextBytes(r_Ifd);
		byte[] k_Ifd = new byte[32]; // sessionKey
		random.nextBytes(k_Ifd);
		byte[] u_Ifd = new byte[122];
		System.arraycopy(r_Ifd, 0, u_Ifd, 0, r_Ifd.length);
		System.arraycopy(k_Ifd, 0, u_Ifd, r_Ifd.length, k_Ifd.length);
		System.arraycopy(rnd, 0, u_Ifd, r_Ifd.length + k_Ifd.length,
				rnd.length);
		System.arraycopy(iccr, 0, u_Ifd, r_Ifd.length + k_Ifd.length
				+ rnd.length, iccr.length);
		final Sha1Digest sha1Ifd = new Sha1Digest();
		sha1Ifd.update(u_Ifd);
		byte[] hash = sha1Ifd.digest();
		// The 128-byte block is 0x6A, 74 random bytes, 32 key bytes, the 20-byte hash (127 bytes)
		// and 0xBC in the last byte. It is raised to our private exponent, the smaller of m and N
		// - m is kept, and the result is encrypted with the IC public key.
		byte[] planText2 = new byte[128];
		planText2[0] = 0x6A;
		System.arraycopy(r_Ifd, 0, planText2, 1, r_Ifd.length);
		System.arraycopy(k_Ifd, 0, planText2, 1 + r_Ifd.length, k_Ifd.length);
		System.arraycopy(hash, 0, planText2, 1 + r_Ifd.length + k_Ifd.length,
				20);
		planText2[127] = (byte) 0xBC;
		BigInteger m = new BigInteger(1, planText2);
		m = m.modPow(dt, pqt);
		BigInteger n2 = pqt.subtract(m);
		if (n2.compareTo(m) < 0) {
			m = n2;
		}
		Ct = m.modPow(icE, icN);

		// step [8] Authenticate IFD
		externalAuthenticate(Ct.toByteArray());
		Log.debug("IFD authentification accepted by card.");
		// step [9] SessionKeyGenerate
		byte[] nenc = new byte[v_Rr.length];
		// The session secret is our 32 key bytes XOR the card's 32 v bytes, so both sides
		// contribute; it feeds deriveSessionKeys.
		for (int i = 0; i < nenc.length; i++) {
			nenc[i] = (byte) (k_Ifd[i] ^ v_Rr[i]);
		}

		final byte[][] sessionKeys = deriveSessionKeys(nenc);
		final byte[] sessionKeyE = sessionKeys[0];
		final byte[] sessionKeyM = sessionKeys[1];
		// step [10] send sequence counter from the second halves of both challenges
		byte[] snc = new byte[8];
		// The send sequence counter is bytes 4 to 7 of the value read from the card followed by
		// bytes 4 to 7 of our challenge, read as an unsigned 64-bit number.
		System.arraycopy(rnd, 4, snc, 0, 4);
		System.arraycopy(rndIfd, 4, snc, 4, 4);
		BigInteger intSNC = new BigInteger(1, snc);
		final TripleDesCipher keyE = new TripleDesCipher();
		final TripleDesCipher keyM = new TripleDesCipher();
		final TripleDesCipher keyOpt = new TripleDesCipher();
		final DesEngine macOpt = new DesEngine();
		final byte[] mac_iv = new byte[8];
		System.arraycopy(sessionKeyM, 0, mac_iv, 0, 8);

		try {
			keyE.initEncrypt(sessionKeyE);
			keyM.initDecrypt(sessionKeyE);
			macOpt.initEncrypt(mac_iv);
			keyOpt.initEncrypt(sessionKeyM);
		} catch (Exception e) {
			Log.exception(e);
			throw new SecPkiException("Crypt failed: " + e);
		}

		// configure(sm) installs the new secure messaging, so every later transmit uses it until a
		// method resets the configuration to null.
		final SecureMessaging sm = new SecureMessaging(true, keyE, keyM, keyOpt, macOpt,
				intSNC);
		configure(sm);
	}
}
