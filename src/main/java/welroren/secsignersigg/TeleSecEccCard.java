package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

/**
 * This class consists of helpers for the TeleSec ECC card.
 */
class TeleSecEccCard extends AbstractCard
	implements SignerSession, ExtendedCardSession, ContentProvider, CardEventHandler, CardSessionHandler,
		SignerMarker, DocumentMarker
{
	/**
	 * Creates a new card from the given session.
	 * This either creates a multi-signature card or not.
	 * You should thus always use this method, and
	 * never <code>new TeleSecEccCard(session)</code>.
	 */
	public static TeleSecEccCard create(
		SmartCardSession session)
		throws CardStatusException, SecPkiException
	{
		// The probe instance runs the full constructor, so the card is selected and EF_DIR is read
		// twice when the multi variant is built; the probe is then discarded.
		TeleSecEccCard card = new TeleSecEccCard(session);
		if (card.isMultiSignature()) {
			return new TeleSecEccMultiCard(session);
		}
		return card;
	}

	/**
	 * Creates a card from the given session. Afterwards the
	 * eSign application is selected.
	 */
	protected TeleSecEccCard(
		SmartCardSession session)
		throws CardStatusException, SecPkiException
	{
		super(session);
		selectMasterFile();
		// get the aid of the eSign application
		readEfDir();
		// and now select it
		selectEsignApp();
	}

	/**
	 * Returns whether <b>EF_DIR</b> marked the eSign application
	 * as multi-signature.
	 */
	private final boolean isMultiSignature() {
		return multiSignature;
	}

	/**
	 * Reads the <b>EF_DIR</b> from the card and parses out
	 * the <b>AID</b>s of the eSign and the <b>NKS</b> application.
	 * Must already be in MF state to work.
	 */
	private final void readEfDir()
		throws SecPkiException, CardStatusException
	{
		// EF_DIR = 2f 00
		byte[] responseData = selectFile(
			0x2f00,
			(byte)0x02,
			(byte)0x04);
		// Relies on the MF being selected; the constructor calls selectMasterFile first.
		EfDirEntry entries[] = parseEfDir(readBinary(responseData));
		for (int i = 0; i < entries.length; i++) {
			byte[] aid = entries[i].getAid();
			String label = entries[i].getLabel();
			if (null != label) {
				// A later ESIGN entry overwrites an earlier one, and the multi-signature flag
				// follows the last one seen, e.g. a label ending in "M" sets it.
				if (label.startsWith("ESIGN")) {
					esignAid = aid;
					multiSignature = label.endsWith("M");
				}
				if (label.startsWith("NKS V")) {
					nksAid = aid;
				}
			}
			Log.debug("EF_DIR " + label
					+ " = " + Hex.encode(aid));
		}
		// Both AIDs are required; a card missing either application fails construction.
		if (null == esignAid) {
			throw new SecPkiException(VerificationMessages.getMessage(
				13000067));
		}
		if (null == nksAid) {
			throw new SecPkiException("No NKS AID found in EF_DIR");
		}
	}

	/**
	 * Actually parses the binary <b>EF_DIR</b> file
	 */
	private final EfDirEntry[] parseEfDir(
			byte[] d)
			throws SecPkiException
	{
		// Each top-level entry must be an application template with tag 61; any other tag aborts
		// parsing instead of being skipped.
		LinkedList entryList = new LinkedList();
        TlvObject tlv = new TlvObject(d);
        while (true) {
            int t = tlv.getTag();
			if (0x61 != t) {
				throw new SecPkiException("Wrong tag " + t + " in EF_DIR.");
			}
			byte[] value = tlv.getValue();
			byte[] aid = null;
			String label = null;
			TlvObject application = new TlvObject(value);
			// Walks the children of one template; tags other than 4F (AID) and 50 (label) are read
			// and ignored. A later 4F or 50 overwrites an earlier one.
			while (true) {
				t = application.getTag();
				value = application.getValue();
				if (0x4f == t) {
					aid = value;
				}
				else if (0x50 == t) {
					try {
						label = new String(value, "UTF-8");
					}
					catch (UnsupportedEncodingException e) {
						throw new IllegalStateException(
								"JVM does not know UTF-8: "
								+ e.getMessage());
					}
				}
				
				// The trailer holds the bytes after the current TLV; a null or empty trailer ends
				// the list.
				byte[] trailer = application.getTrailer();
				if (null != trailer && trailer.length >= 1) {
					application = new TlvObject(trailer);
				}
				else {
					break;
				}
			}
			// EfDirEntry rejects a template lacking either AID or label, so one incomplete entry
			// fails the whole parse with a NullPointerException.
			entryList.add(new EfDirEntry(aid, label));
			byte[] trailer = tlv.getTrailer();
			if (null != trailer && trailer.length >= 1) {
				tlv = new TlvObject(trailer);
			}
			else {
				break;
			}
        }
		return (EfDirEntry[])entryList.toArray(
				new EfDirEntry[entryList.size()]);
    }

	/**
	 * Selects the <b>MF</b> and notifies the <code>selectionState</code> about
	 * this.
	 */
	@Override
	protected void selectMasterFile()
		throws CardStatusException, SecPkiException
	{
		// The state is set before the superclass call, so if selecting the MF throws, the cached
		// state still says MF and the next app selection redoes the full select.
		selectionState = MASTER_FILE;
		super.selectMasterFile();
	}

	/**
	 * Selects the eSign-Application of the card, unless
	 * this has already been selected (in <code>selectionState</code>).
	 */
	private final void selectEsignApp()
		throws CardStatusException, SecPkiException
	{
		if (selectionState != ESIGN_APP)
		{
			// Goes back to the MF first so SELECT by DF name starts from a known point regardless
			// of the current application.
			selectMasterFile();
			// SELECT FILE by aid
			byte[] commandData = new byte[5 + esignAid.length];
			// CLA = inter industry, no secure messaging
			commandData[0] = (byte)0x00;
			// INE = SELECT FILE
			commandData[1] = (byte)0xA4;
			// select by DF name
			commandData[2] = (byte)0x04;
			// no response data
			commandData[3] = (byte)0x0C;
			// Lc is one byte, so the AID must be at most 255 bytes.
			commandData[4] = (byte)esignAid.length;
			System.arraycopy(esignAid, 0, commandData, 5, esignAid.length);
			byte[] responseData = transmit(commandData);
			// now, check success
			if (responseData[responseData.length - 2] != (byte)0x90
					|| responseData[responseData.length - 1] != (byte)0x00)
			{
				throw new CardStatusException(
						responseData[responseData.length - 2],
						responseData[responseData.length - 1], 
						VerificationMessages.getMessage(
							13000068,
							Hex.encode(esignAid)));
			}
			selectionState = ESIGN_APP;
		}
	}
	
	/**
	 * Selects the <b>NKS</b> application of the card,
	 * unless this has already been selected (in <code>selectionState</code>).
	 */
	private final void selectNksApp()
		throws CardStatusException, SecPkiException
	{
		if (selectionState != NKS_APP)
		{
			selectMasterFile();
			// SELECT FILE by aid
			byte[] commandData = new byte[5 + nksAid.length];
			// CLA = inter industry, no secure messaging
			commandData[0] = (byte)0x00;
			// INE = SELECT FILE
			commandData[1] = (byte)0xA4;
			// select by DF name
			commandData[2] = (byte)0x04;
			// no response data
			commandData[3] = (byte)0x0C;
			commandData[4] = (byte)nksAid.length;
			System.arraycopy(nksAid, 0, commandData, 5, nksAid.length);
			byte[] responseData = transmit(commandData);
			// now, check success
			if (responseData[responseData.length - 2] != (byte)0x90
					|| responseData[responseData.length - 1] != (byte)0x00)
			{
				throw new CardStatusException(
						responseData[responseData.length - 2],
						responseData[responseData.length - 1], 
						VerificationMessages.getMessage(
							13000069,
							Hex.encode(nksAid)));
			}
		}
		// Unlike selectEsignApp, the state is set after the if block, so it is also (re)set when
		// the NKS app was already current.
		selectionState = NKS_APP;
	}

	/**
	 * Computes an ECC signature of the given hash value
	 * after verifying the given PIN.
	 *
	 * @param hash The hash value to sign.
	 * @param digestAlgorithmOid The digest algorithm used to
	 * compute the given document hash.
	 * @param isOfficial Ignored.
	 * @param pin The signature PIN.
	 * @return The computed signature.
	 * @exception CardStatusException signing failed. Check
	 * the status code.
	 * @exception SecPkiException signing failed.
	 */
	@Override
	public byte[] computeSignature(
			byte[] hash,
			byte[] digestAlgorithmOid,
			boolean isOfficial,
			byte[] pin)
		throws CardStatusException, SecPkiException
	{
		// The PIN is verified before selection in computeSignatureChecked; verifyPin selects the
		// eSign app itself, so the later select is a no-op.
		verifyPin(pin);
		return computeSignatureChecked(
				hash,
				digestAlgorithmOid,
				isOfficial,
				false,
				null);
	}

	/**
	 * Computes the actual signature, optionally verifying
	 * the PIN on the PinPad first.
	 */
	public byte[] computeSignatureChecked(
			byte[] hash,
			byte[] digestAlgorithmOid,
			boolean isOfficial,
			boolean mustVerifyFirst,
			CardSecurityLevel securityLevel)
		throws CardStatusException, SecPkiException
	{
		// mustVerifyFirst is false on the plain PIN path because the PIN was already verified in
		// computeSignature.
		selectEsignApp();
		if (mustVerifyFirst) {
			verifySignPinWithCallback(securityLevel);
		}
		// The 4 is passed as lef but the private computeSignature always sends Le = 00.
		return computeSignature(
				hash,
				4);
	}

	/**
	 * Does the same as {@link #computeSignature}, but verifies the PIN
	 * on the PinPad.
	 */
	@Override
	public byte[] computeSignatureWith(
			byte[] hash,
			byte[] digestAlgorithmOid,
			boolean isOfficial,
			CardSecurityLevel securityLevel)
		throws CardStatusException, SecPkiException
	{
		return computeSignatureChecked(
				hash,
				digestAlgorithmOid,
				isOfficial,
				true,
				securityLevel);
	}

	/**
	 * Signs data using the auth private key.
	 * Is not used for computing normal signatures!
	 */
	@Override
	public byte[] encryptData(
			byte[] toBeEncrypted)
		throws CardStatusException, SecPkiException
	{
		// MSE:SET with P1 41, P2 B6 and a single key-reference TLV 84 01 82 selects the key used
		// by the following PSO. No application is selected here, so it acts on whatever is
		// current.
		byte[] commandData = new byte[8];
		// CLA
		commandData[0] = 0x00;
		// INE (MSE:SET)
		commandData[1] = 0x22;
		// P1
		commandData[2] = 0x41;
		// P2
		commandData[3] = (byte)0xb6;
		// Li
		commandData[4] = 0x03;
		// TLV 84 (key reference)
		commandData[5] = (byte)0x84;
		commandData[6] = 0x01;
		commandData[7] = ((byte)0x82);
		byte[] responseData = transmit(commandData);
		// now, check this response
		if (responseData[responseData.length - 2] != (byte)0x90
			|| responseData[responseData.length - 1] != (byte)0x00)
		{
			throw new CardStatusException(
				responseData[responseData.length - 2],
				responseData[responseData.length - 1],
				"MSE:SET failed for auth signing.");
		}
		// ok, everything is fine,
		// so actually do the signing
		commandData = new byte[6 + toBeEncrypted.length];
		// CLA
		commandData[0] = 0x00;
		// INE (PERFORM SECURITY OPERATION)
		commandData[1] = (byte)0x2A;
		// compute digital signature
		commandData[2] = (byte)0x9E;
		// P1 9E, P2 9A is the PSO COMPUTE DIGITAL SIGNATURE form, the same as in the private
		// computeSignature.
		commandData[3] = (byte)0x9A;
		// short encoding
		commandData[4] = (byte)toBeEncrypted.length;
		System.arraycopy(
				toBeEncrypted, 0,
				commandData, 5, toBeEncrypted.length);
		// Trailing Le of 00 asks for all available response bytes.
		commandData[commandData.length - 1] = 0x00;
		responseData = transmit(commandData);
		if (responseData[responseData.length - 2] != (byte)0x90
			|| responseData[responseData.length - 1] != (byte)0x00)
		{
			throw new CardStatusException(
				responseData[responseData.length - 2],
				responseData[responseData.length - 1],
				"Could not sign with auth key.");
		}
		// Done, strip the status word and return the data
		byte[] plainData = new byte[responseData.length - 2];
		System.arraycopy(
			responseData, 0,
			plainData, 0, responseData.length - 2);
		return plainData;
	}

	/**
	 * Verifies the PIN needed for signing.
	 */
	public void verifyPin(
			byte[] pin)
		throws CardStatusException, SecPkiException
	{
		// checkPinStatus returns true on 69 85, so a card in that state is refused before any PIN
		// is sent and no retry is consumed.
		if (checkEsignPin()) {
			throw new SecPkiException(
					611,
					VerificationMessages.getMessage(
						92000212)
					+ ": " + VerificationMessages.getMessage(
						12000012));
		}
		// enter the PIN if all prerequisites are met.
		selectEsignApp();
		// 81 is the reference of the signature PIN; the NKS PIN uses 03.
		verifyPinData(pin, (byte)0x81);
	}

	/**
	 * Variant for triggering PinPad input.
	 */
	public void verifySignPinWithCallback(
			CardSecurityLevel securityLevel)
		throws CardStatusException, SecPkiException
	{
		if (checkEsignPin()) {
			throw new SecPkiException(
					611,
					VerificationMessages.getMessage(
						92000212)
					+ ": " + VerificationMessages.getMessage(
						12000012));
		}
		// enter the PIN if all prerequisites are met.
		selectEsignApp();
		verifyPinPadData((byte)0x81, securityLevel);
	}

	/**
	 * Forces re-selecting the esign app.
	 */
	public void reselectApplication()
		throws CardStatusException, SecPkiException
	{
		// Resetting the cached state defeats the already-selected shortcut and forces a fresh
		// SELECT.
		selectionState = MASTER_FILE;
		selectEsignApp();
	}

	/**
	 * Verifies the given NKS PIN.
	 */
	public void setData(byte[] data)
		throws CardStatusException, SecPkiException
	{
		// Same 69 85 guard as for the signature PIN, applied to the NKS PIN (reference 03).
		if (checkNksPin()) {
			throw new SecPkiException(
					611,
					getStatus2()
					+ ": " + VerificationMessages.getMessage(
						12000012));
		}
		// enter the PIN if all prerequisites are met.
		selectNksApp();
		verifyPinData(data, (byte)0x03);
		// ok, verifications succeeded...
		nksPinVerified = true;
	}

	/**
	 * Verifies the NKS PIN on the PinPad.
	 */
	public boolean accept(
			CardSecurityLevel securityLevel)
		throws CardStatusException, SecPkiException
	{
		if (checkNksPin()) {
			throw new SecPkiException(
					611,
					getStatus2()
					+ ": " + VerificationMessages.getMessage(
						12000012));
		}
		// Unlike setData, no selectNksApp call precedes this, so it acts on the currently selected
		// application.
		verifyPinPadData((byte)0x03, securityLevel);
		// ok, verifications succeeded...
		nksPinVerified = true;
		return true;
	}

	/**
	 * Returns whether the NKS PIN was verified.
	 */
	public boolean isReady3()
	{
		return nksPinVerified;
	}

	/**
	 * Always returns false.
	 */
	public boolean isOpen()
	{
		return false;
	}

	/**
	 * Reads the signature certificate from the eSign application.
	 * @return The public signing certificate of the card holder.
	 * @exception CardStatusException
	 * @exception SecPkiException reading the card failed
	 */
	@Override
	public byte[] readCertificate()
		throws CardStatusException, SecPkiException
	{
		selectEsignApp();
		return readBinary(selectFile(
				0xc001,
				(byte)0x02,
				(byte)0x04));
	}

	/**
	 * Reads the public key file of the <b>NKS</b> application.
	 */
	@Override
	public byte[] readPublicKey()
		throws CardStatusException, SecPkiException
	{
		selectNksApp();
		return readBinary(selectFile(
				0xc500,
				(byte)0x02,
				(byte)0x04));
	}
	
	/**
	 * Reads content from file c200 of the <b>NKS</b> application.
	 * @return The content of the file.
	 * @exception CardStatusException reading failed
	 * @exception SecPkiException reading the card failed
	 */
	public byte[] getContent()
		throws CardStatusException, SecPkiException
	{
		// enter the NKS application
		selectNksApp();
		// read!
		return readBinary(selectFile(
				0xc200,
				(byte)0x02,
				(byte)0x04));
	}

	/**
	 * Decryption is not supported for ECC.
	 */
	@Override
	public byte[] decryptData(
			byte[] toBeDecrypted)
		throws CardStatusException, SecPkiException
	{
		// The NKS app is selected before the exception, so the selection state changes even though
		// nothing is decrypted.
		selectNksApp();
		throw new SecPkiException("ECC decryption not supported yet.");
	}

	// ------------------- setup ------------------------------------

	/**
	 * Changes the signature PIN, given the old one.
	 */
	@Override
	public void setPin(
			byte[] oldPuk,
			byte[] newPin)
		throws CardStatusException, SecPkiException
	{
		// only accept PINs not too long or too short...
		if (newPin.length < getMinPinLength()) {
			throw new SecPkiException(
					1034,
					VerificationMessages.getMessage(
						13000015)
					+ ": " + getMinPinLength());
		}
		if (newPin.length > getMaxPinLength()) {
			throw new SecPkiException(
					1035,
					VerificationMessages.getMessage(
						13000016)
					+ ": " + getMaxPinLength());
		}
		selectEsignApp();
		// Lc is one byte, so old plus new PIN must be at most 255 bytes; only the new PIN's length
		// is checked.
		byte[] commandData = new byte[5
			+ oldPuk.length + newPin.length];
		// CLA = inter industry, no secure messaging
		commandData[0] = (byte)0;
		// INE = CHANGE REFERENCE DATA
		commandData[1] = (byte)0x24;
		// P1: old reference data specified
		commandData[2] = (byte)0;
		// P2: which PIN
		commandData[3] = (byte)0x81;
		commandData[4] = (byte)(oldPuk.length + newPin.length);
		// data = old PIN "|" new PIN
		System.arraycopy(
				oldPuk, 0,
				commandData, 5, oldPuk.length);
		System.arraycopy(
				newPin, 0,
				commandData, 5 + oldPuk.length, newPin.length);
		byte[] responseData = transmit(commandData);
		if (responseData[responseData.length - 2] == (byte)0x90
				&& responseData[responseData.length - 1] == (byte)0x00)
		{
			return;
		}
		// SW1=63
		if ((byte)0x63 == responseData[responseData.length - 2]
				&& (byte)0xC0 == ((byte)(responseData[
						responseData.length - 1] & (byte)0xF0)))
		{
			int availableTries = responseData[responseData.length - 1]
					& 0x0f;
			throw new SecPkiException(
					603,
					VerificationMessages.getMessage(
						13000017,
						availableTries + ""),
					availableTries);
		}
		throw new CardStatusException(
			responseData[responseData.length - 2], 
			responseData[responseData.length - 1],
			VerificationMessages.getMessage(
				13000018));
	}

	/**
	 * Changes the NKS PIN, given the old one.
	 */
	public void setKeys(
			byte[] signaturePin,
			byte[] encryptionPin)
		throws CardStatusException, SecPkiException
	{
		// only accept PINs not too long or too short...
		if (encryptionPin.length < getCount()) {
			throw new SecPkiException(
					1034,
					VerificationMessages.getMessage(
						13000015)
					+ ": " + getCount());
		}
		if (encryptionPin.length > getProgress()) {
			throw new SecPkiException(
					1035,
					VerificationMessages.getMessage(
						13000016)
					+ ": " + getProgress());
		}
		selectNksApp();
		byte[] commandData = new byte[5
			+ signaturePin.length + encryptionPin.length];
		// CLA = inter industry, no secure messaging
		commandData[0] = (byte)0;
		// INE = CHANGE REFERENCE DATA
		commandData[1] = (byte)0x24;
		// P1: old reference data specified
		commandData[2] = (byte)0;
		// P2: which PIN
		commandData[3] = (byte)0x03;
		commandData[4] = (byte)(signaturePin.length + encryptionPin.length);
		// data = old PIN "|" new PIN
		System.arraycopy(
				signaturePin, 0,
				commandData, 5, signaturePin.length);
		System.arraycopy(
				encryptionPin, 0,
				commandData, 5 + signaturePin.length, encryptionPin.length);
		byte[] responseData = transmit(commandData);
		if (responseData[responseData.length - 2] == (byte)0x90
				&& responseData[responseData.length - 1] == (byte)0x00)
		{
			return;
		}
		// SW1=63
		if ((byte)0x63 == responseData[responseData.length - 2]
				&& (byte)0xC0 == ((byte)(responseData[
						responseData.length - 1] & (byte)0xF0)))
		{
			int availableTries = responseData[responseData.length - 1]
					& 0x0f;
			throw new SecPkiException(
					603,
					VerificationMessages.getMessage(
						13000070,
						availableTries + ""),
					availableTries);
		}
		throw new CardStatusException(
			responseData[responseData.length - 2], 
			responseData[responseData.length - 1],
			VerificationMessages.getMessage(
				13000071));
	}

	/**
	 * Changes the NKS PIN on the PinPad.
	 */
	public void reset2()
		throws CardStatusException, SecPkiException
	{
		selectNksApp();
		byte[] commandData = new byte[4];
		// CLA = inter industry, no secure messaging
		commandData[0] = (byte)0x00;
		// INE = CHANGE REFERENCE DATA
		commandData[1] = (byte)0x24;
		commandData[2] = (byte)0x00;
		// which PIN
		commandData[3] = (byte)0x03;
		// processDataKey takes the APDU header only; the PINs come from the PinPad, here with
		// length limits 6 and 15.
		byte[] responseData = processDataKey(
				commandData, 6, 0, null, 15);
		if (responseData[responseData.length - 2] == (byte)0x90
				&& responseData[responseData.length - 1] == (byte)0x00)
		{
			return;
		}
		// Any 63 xx is treated as a retry count here, not only 63 Cx as in setPin.
		if ((byte)0x63 == responseData[responseData.length - 2]) {
			int availableTries = responseData[responseData.length - 1]
					& 0x0f;
			throw new SecPkiException(
					603,
					VerificationMessages.getMessage(
						13000017,
						availableTries + ""),
					availableTries);
		}
		throw new CardStatusException(
			responseData[responseData.length - 2], 
			responseData[responseData.length - 1],
			VerificationMessages.getMessage(
				13000018));
	}

	/**
	 * Secure reset is not supported by this card.
	 */
	public void start2()
		throws SecPkiException
	{
		throw new SecPkiException(VerificationMessages.getMessage(
			13000063));
	}


	/**
	 * Always returns true.
	 */
	public boolean isFinished()
	{
		return true;
	}

	/**
	 * Always returns true.
	 */
	public boolean isValid()
	{
		return true;
	}

	/**
	 * Always returns false.
	 */
	public boolean isCancelled()
	{
		return false;
	}

	/**
	 * Returns the display name of the encryption PIN.
	 */
	public String getStatus2()
	{
		return "Verschl\u00fcsselungs-PIN";
	}

	/**
	 * Sends an empty VERIFY for the given PIN and returns true
	 * if the card answers 69 85.
	 */
	private final boolean checkPinStatus(byte p2)
		throws SecPkiException
	{
		byte[] commandData = new byte[4];
		// CLA = interindustry, no secure messaging
		commandData[0] = (byte)0x00;
		// INE = VERIFY
		commandData[1] = (byte)0x20;
		commandData[2] = (byte)0x00;
		commandData[3] = p2;
		byte[] responseData = transmit(commandData);
		// now, check this response
		if (responseData[responseData.length - 2] == (byte)0x69
			&& responseData[responseData.length - 1] == (byte)0x85)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns true when the signature PIN is in the 69 85 state, which callers treat as not yet
	 * usable.
	 */
	public boolean checkEsignPin()
		throws CardStatusException, SecPkiException
	{
		// enter the esign application
		selectEsignApp();
		// and, do some work...
		return checkPinStatus((byte)0x81);
	}

	public boolean checkNksPin()
		throws SecPkiException, CardStatusException
	{
		// enter the NKS application
		selectNksApp();
		// and, do some work...
		return checkPinStatus((byte)0x03);
	}

	// ------------ maker functions --------------------------------

	/**
	 * Returns the signature PIN status of {@link #checkEsignPin}.
	 */
	public boolean isReadyToSign()
		throws CardStatusException, SecPkiException
	{
		return checkEsignPin();
	}

	/**
	 * Replaces the initial NKS PIN "00000" by the given PIN.
	 * The first parameter is ignored.
	 */
	public void finalizeWith(
			byte[] puk,
			byte[] pin)
		throws CardStatusException, SecPkiException
	{
		// Only allowed while the NKS PIN is still in the 69 85 state; otherwise 69 83 is reported.
		if (!checkNksPin()) {
			throw new CardStatusException(105, 131,
					VerificationMessages.getMessage(
						13000075));
		}
		// check pin in range
		if (pin.length < getMinPinLength()) {
			throw new SecPkiException(
					1034,
					VerificationMessages.getMessage(
						13000015)
					+ ": " + getMinPinLength());
		}
		if (pin.length > getMaxPinLength()) {
			throw new SecPkiException(
					1035,
					VerificationMessages.getMessage(
						13000016)
					+ ": " + getMaxPinLength());
		}
		// enter our application
		selectNksApp();
		// and install the PIN
		byte[] zeros = new byte[] {48, 48, 48, 48, 48};
		// The payload is the initial PIN followed by the new PIN; Lc is their summed length.
		byte[] commandData = new byte[5 + pin.length + zeros.length];
		// CLA = inter industry, no secure messaging
		commandData[0] = (byte)0;
		// INE = CHANGE REFERENCE DATA
		commandData[1] = (byte)0x24;
		// P1 = 00: the old PIN is in the payload
		commandData[2] = (byte)0;
		// P2 = What PIN do you want?
		commandData[3] = (byte)0x03;
		commandData[4] = (byte)(pin.length + zeros.length);
		System.arraycopy(zeros, 0,
			commandData, 5, zeros.length);
		System.arraycopy(pin, 0,
			commandData, 5 + zeros.length, pin.length);
		
		byte[] responseData = transmit(commandData);
		if (responseData[responseData.length - 2] == (byte)0x90
				&& responseData[responseData.length - 1] == (byte)0x00)
		{
			return;
		}
		// SW1=63
		if ((byte)0x63 == responseData[responseData.length - 2]
				&& 0xC0 == (responseData[
						responseData.length - 1] & 0xF0))
		{
			throw new CardStatusException(
				responseData[responseData.length - 2], 
				responseData[responseData.length - 1],
				VerificationMessages.getMessage(
					13000072,
					(responseData[
							responseData.length - 1] & 0x0f) + ""));
		}
		throw new CardStatusException(
			responseData[responseData.length - 2], 
			responseData[responseData.length - 1],
			VerificationMessages.getMessage(
				13000073));
	}

	/**
	 * Replaces the initial signature PIN "00000" by the given PIN.
	 * The first parameter is ignored.
	 */
	public void update(
			byte[] puk,
			byte[] pin)
		throws CardStatusException, SecPkiException
	{
		// Same initial-PIN flow as finalizeWith, for the signature PIN with reference 81.
		if (!checkEsignPin()) {
			throw new CardStatusException(105, 131,
					VerificationMessages.getMessage(
						13000075));
		}
		if (pin.length < getMinPinLength()) {
			throw new SecPkiException(
					1034,
					VerificationMessages.getMessage(
						13000015)
					+ ": " + getMinPinLength());
		}
		if (pin.length > getMaxPinLength()) {
			throw new SecPkiException(
					1035,
					VerificationMessages.getMessage(
						13000016)
					+ ": " + getMaxPinLength());
		}
		// enter our application
		selectEsignApp();
		// and install the PIN
		byte[] zeros = new byte[] {48, 48, 48, 48, 48};
		byte[] commandData = new byte[5 + pin.length + zeros.length];
		// CLA = inter industry, no secure messaging
		commandData[0] = (byte)0;
		// INE = CHANGE REFERENCE DATA
		commandData[1] = (byte)0x24;
		// P1 = 00: the old PIN is in the payload
		commandData[2] = (byte)0;
		// P2 = What PIN do you want?
		commandData[3] = (byte)0x81;
		commandData[4] = (byte)(pin.length + zeros.length);
		System.arraycopy(zeros, 0,
			commandData, 5, zeros.length);
		System.arraycopy(pin, 0,
			commandData, 5 + zeros.length, pin.length);

		byte[] responseData = transmit(commandData);
		if (responseData[responseData.length - 2] == (byte)0x90
				&& responseData[responseData.length - 1] == (byte)0x00)
		{
			return;
		}
		// SW1=63
		if ((byte)0x63 == responseData[responseData.length - 2]
				&& 0xC0 == (responseData[
						responseData.length - 1] & 0xF0))
		{
			throw new CardStatusException(
				responseData[responseData.length - 2], 
				responseData[responseData.length - 1],
				VerificationMessages.getMessage(
					13000072,
					(responseData[
							responseData.length - 1] & 0x0f) + ""));
		}
		throw new CardStatusException(
			responseData[responseData.length - 2], 
			responseData[responseData.length - 1],
			VerificationMessages.getMessage(
				13000073));
	}

	/**
	 * Starting a session is not supported by this card.
	 */
	public void start()
		throws SecPkiException
	{
		throw new SecPkiException(VerificationMessages.getMessage(
			13000074));
	}

	/**
	 * Closing a session is not supported by this card.
	 */
	public void close()
		throws SecPkiException
	{
		throw new SecPkiException(VerificationMessages.getMessage(
			13000074));
	}
	

    // ---------------------- helpers -------------------------------

	protected void verifyPinData(
			byte[] enteredPin,
			byte whichPin)
		throws CardStatusException, SecPkiException
	{
		// only accept PINs, not too long or too short...
		if (enteredPin.length < getMinPinLength()) {
			throw new SecPkiException(
					1034,
					VerificationMessages.getMessage(
						13000015)
					+ ": " + getMinPinLength());
		}
		if (enteredPin.length > getMaxPinLength()) {
			throw new SecPkiException(
					1035,
					VerificationMessages.getMessage(
						13000016)
					+ ": " + getMaxPinLength());
		}
		// enter the PIN
		byte[] commandData = new byte[5 + enteredPin.length];
		// CLA
		commandData[0] = (byte)0x00;
		// INE for VERIFY
		commandData[1] = (byte)0x20;
		commandData[2] = (byte)0x00;
		// which PIN
		commandData[3] = whichPin;
		// The length is already limited to 6..15 by the checks above, so the one-byte Lc cannot
		// wrap.
		commandData[4] = (byte)enteredPin.length;
		// append the PIN
		System.arraycopy(enteredPin, 0,
				commandData, 5, enteredPin.length);
		byte[] responseData = transmit(commandData);

		// check SW1
		int sw1 = (int)responseData[responseData.length - 2] & 0xff;
		// SW2
		int sw2 = (int)responseData[responseData.length - 1] & 0xff;
		// ok, no error
		if (sw1 == 0x90 && sw2 == 0x00)
		{
			return;
		}
		// sw1 is an int 0..255 while (byte)0x63 is 99 as an int, so the comparison holds for 0x63
		// as intended.
		if ((byte)0x63 == sw1) {
			int availableTries = sw2 & 0x0f;
			throw new SecPkiException(
					603,
					VerificationMessages.getMessage(
						13000017,
						availableTries + ""),
					availableTries);
		}
		// 69 83 means the PIN is blocked; it is reported like a wrong PIN (603) but without a
		// retry count.
		if (sw1 == 0x69 && sw2 == 0x83) {
			throw new SecPkiException(
					603,
					VerificationMessages.getMessage(
						12000006));
		}
		throw new CardStatusException(
			responseData[responseData.length - 2], 
			responseData[responseData.length - 1],
			VerificationMessages.getMessage(
				13000012));
	}

	/**
	 * Verifies a PIN using the PinPad.
	 */
	protected void verifyPinPadData(
			byte whichPuk,
			CardSecurityLevel securityLevel)
		throws CardStatusException, SecPkiException
	{
		// The PinPad path does not check length itself; processData receives the limits 6 and 15.
		configure(null);
		// enter the PIN
		byte[] commandData = new byte[4];
		// CLA
		commandData[0] = (byte)0x00;
		// INE for VERIFY
		commandData[1] = (byte)0x20;
		commandData[2] = (byte)0x00;
		// which PIN
		commandData[3] = whichPuk;

		byte[] responseData = processData(
				commandData, 6, 15, securityLevel);

		// check SW1
        int sw1 = (int)responseData[responseData.length - 2] & 0xff;
        // SW2
        int sw2 = (int)responseData[responseData.length - 1] & 0xff;
        // ok, no error
        if (sw1 == 0x90 && sw2 == 0x00)
        {
			return;
        }
		if ((byte)0x63 == sw1) {
			int availableTries = sw2 & 0x0f;
			throw new SecPkiException(
					603,
					VerificationMessages.getMessage(
						13000017,
						availableTries + ""),
					availableTries);
		}
		if (sw1 == 0x69 && sw2 == 0x83) {
			throw new SecPkiException(
					603,
					VerificationMessages.getMessage(
						12000006));
		}
		throw new CardStatusException(
			responseData[responseData.length - 2], 
			responseData[responseData.length - 1],
			VerificationMessages.getMessage(
				13000012));
	}

	/**
	 * Performs the signing.
	 */
	private final byte[] computeSignature(
			byte[] hash,
			int lef)
		throws CardStatusException, SecPkiException
	{
		// 249 keeps the APDU within the short form: 5 header bytes, 249 data bytes and Le give 255
		// bytes at most.
		if (hash.length > 249) {
			throw new SecPkiException(
					VerificationMessages.getMessage(
						13000019,
						hash.length + "")
					+ VerificationMessages.getMessage(
						13000020,
						"249"));
		}
		// OK, now sign that stuff
		byte[] commandData = new byte[6 + hash.length];
		// CLA = inter industry, no secure messaging
		commandData[0] = (byte)0;
		// INE = PERFORM SECURITY OPERATION
		commandData[1] = (byte)0x2A;
		// must be 9E for signing
		commandData[2] = (byte)0x9E;
		// must be 9A
		commandData[3] = (byte)0x9A;
		// length for short APDU
		commandData[4] = (byte)hash.length;
		System.arraycopy(
			hash,
			0,
			commandData,
			5,
			hash.length);
		// this is the le
		commandData[commandData.length - 1] = (byte)0;
		// Now, really do the signing
		byte[] responseData = transmit(commandData);
		byte sw1 = responseData[responseData.length - 2];
		byte sw2 = responseData[responseData.length - 1];
		if (sw1 != (byte)0x90 || sw2 != (byte)0x00)
		{
			throw new CardStatusException(
				sw1,
				sw2,
				VerificationMessages.getMessage(
					13000022));
		}
		byte[] documentSignature =
			new byte[responseData.length - 2];
		System.arraycopy(
				responseData,
				0,
				documentSignature,
				0,
				responseData.length - 2);
		return documentSignature;
	}

	// --------------------- Card stuff -----------------------------

	/**
	 * Returns the name of this card type.
	 */
	@Override
	public String getCardName()
	{
		return "Deutsche Telekom TeleSec ECC";
	}

	/**
	 * Returns the card id as hex string without its last digit,
	 * or an empty string if there is no card id.
	 *
	 * @return The card number.
	 */
	@Override
	public String getCardNumber()
	{
		byte[] cardId = getCardId();
		String cn = null;
		// An empty or missing card id gives an empty string instead of failing on substring.
		if (null != cardId && cardId.length >= 1) {
			cn = Hex.encode(cardId);
		}
		// The last hex digit is dropped, e.g. id bytes 12 34 give "123".
		return null == cn ? "" : cn.substring(0, cn.length() - 1);
	}


	/**
	 * Returns the minimal length of a PIN.
	 */
	@Override
	public int getMinPinLength() {
		return 6;
	}

	/**
	 * Returns the maximal length of a PIN.
	 */
	@Override
	public int getMaxPinLength() {
		return 15;
	}

	/**
	 * Returns the minimal length of the NKS PIN.
	 */
	public int getCount() {
		return 6;
	}

	/**
	 * Returns the maximal length of the NKS PIN.
	 */
	public int getProgress() {
		return 15;
	}

	/**
	 * Returns the default status.
	 */
	public int getStatus() {
		return 0;
	}
	/**
	 * Returns the default mode.
	 */
	public int getMode() {
		return 0;
	}

	/* ----------------- setup related PIN things ------------------- */

	/**
	 * Changes the signature PIN on the PinPad.
	 */
	@Override
	public void initialize()
		throws CardStatusException, SecPkiException
	{
		selectEsignApp();
		byte[] commandData = new byte[4];
		// CLA = inter industry, no secure messaging
		commandData[0] = (byte)0x00;
		// INE = CHANGE REFERENCE DATA
		commandData[1] = (byte)0x24;
		commandData[2] = (byte)0x00;
		// which PIN
		commandData[3] = (byte)0x81;
		// Same PinPad change as reset2, but for the signature PIN with reference 81.
		byte[] responseData = processDataKey(
				commandData, 6, 0, null, 15);
		if (responseData[responseData.length - 2] == (byte)0x90
				&& responseData[responseData.length - 1] == (byte)0x00)
		{
			return;
		}
		if ((byte)0x63 == responseData[responseData.length - 2]) {
			int availableTries = responseData[responseData.length - 1]
					& 0x0f;
			throw new SecPkiException(
					603,
					VerificationMessages.getMessage(
						13000017,
						availableTries + ""),
					availableTries);
		}
		throw new CardStatusException(
			responseData[responseData.length - 2], 
			responseData[responseData.length - 1],
			VerificationMessages.getMessage(
				13000018));
	}

	/**
	 * This implementation always returns <code>false</code>.
	 *
	 * @returns True if you must call the login function.
	 */
	@Override
	public boolean isLoggedIn()
		throws SecPkiException
	{
		return false;
	}

	/**
	 * Returns the name of the PIN used to unblock a PIN.
	 */
	@Override
	public String getPinType()
	{
		return "PIN2";
	}

	/**
	 * This implementation always returns <code>true</code>.
	 */
	@Override
	public boolean isPinChangeSupported()
	{
		return true;
	}

	/**
	 * Sets a new signature PIN after verifying PIN2.
	 *
	 * @param oldPuk PIN2 as a byte array.
	 * @param newPuk The new PIN to use as a byte array.
	 */
	@Override
	public void changePin(
			byte[] oldPuk,
			byte[] newPuk)
		throws CardStatusException, SecPkiException
	{
		// basics
		if (null == newPuk || newPuk.length == 0) {
			throw new SecPkiException("no PIN given");
		}
		if (null == oldPuk || oldPuk.length == 0) {
			throw new SecPkiException("no PIN2 given");
		}
		// select the card
		selectEsignApp();
		// verify the PIN2 we so generously provide...
		byte[] commandData = new byte[5 + oldPuk.length];
		// ISO/IEC 7816-4
		commandData[0] = (byte)0x00;
		// INS = 20 (VERIFY)
		commandData[1] = (byte)0x20;
		// P1
		commandData[2] = (byte)0x00;
		// P2
		commandData[3] = (byte)0x82;
		// 82 is the reference of PIN2, verified in the eSign app before the reset.
		commandData[4] = (byte)oldPuk.length;
		System.arraycopy(oldPuk, 0,
				commandData, 5, oldPuk.length);
		byte[] responseData = transmit(commandData);
		// now, check this response
		int sw1 = responseData[responseData.length - 2] & 0xff;
		int sw2 = responseData[responseData.length - 1] & 0xff;
		if (sw1 != 0x90 || sw2 != 0x00)
		{
			// ok, pin2 is wrong...
			if ((byte)0x63 == (byte)sw1) {
				int availableTries = sw2 & 0x0f;
				throw new SecPkiException(
						603,
						VerificationMessages.getMessage(
							13000098,
							getPinType()),
						availableTries);
			}
			if (sw1 == 0x69 && sw2 == 0x83) {
				throw new SecPkiException(
						603,
						VerificationMessages.getMessage(
							13000100,
							getPinType()));
			}
			throw new CardStatusException(
				responseData[responseData.length - 2], 
				responseData[responseData.length - 1],
					VerificationMessages.getMessage(
						13000099,
						getPinType()));
		}
		// pin2 is ok, set up the new PIN
		commandData = new byte[5 + newPuk.length];
		// CLA = ISO/IEC 7816-4
		commandData[0] = (byte)0x00;
		// INE (RESET RETRY COUNTER)
		commandData[1] = (byte)0x2c;
		// P1
		commandData[2] = (byte)0x02;
		// P2
		commandData[3] = (byte)0x81;
		commandData[4] = (byte)newPuk.length;
		System.arraycopy(newPuk, 0,
				commandData, 5, newPuk.length);
		responseData = transmit(commandData);
		// now, check this response
		if (responseData[responseData.length - 2] == (byte)0x90
			&& responseData[responseData.length - 1] == (byte)0x00)
		{
			return;
		}
		// fatal error
		throw new CardStatusException(
			responseData[responseData.length - 2], 
			responseData[responseData.length - 1],
			VerificationMessages.getMessage(
				13000057));
	}

	/**
	 * Sets a new NKS PIN after verifying PIN2.
	 */
	public void setKeyPair(
			byte[] pin2,
			byte[] pin)
		throws CardStatusException, SecPkiException
	{
		// basics
		if (null == pin || pin.length == 0) {
			throw new SecPkiException("no PIN given");
		}
		if (null == pin2 || pin2.length == 0) {
			throw new SecPkiException("no PIN2 given");
		}
		// select the card
		selectMasterFile();
		// verify the PIN2 we so generously provide...
		byte[] commandData = new byte[5 + pin2.length];
		// ISO/IEC 7816-4
		commandData[0] = (byte)0x00;
		// INS = 20 (VERIFY)
		commandData[1] = (byte)0x20;
		// P1
		commandData[2] = (byte)0x00;
		// P2
		commandData[3] = (byte)0x04;
		commandData[4] = (byte)pin2.length;
		System.arraycopy(pin2, 0,
				commandData, 5, pin2.length);
		byte[] responseData = transmit(commandData);
		// now, check this response
		int sw1 = responseData[responseData.length - 2] & 0xff;
		int sw2 = responseData[responseData.length - 1] & 0xff;
		if (sw1 != 0x90 || sw2 != 0x00)
		{
			// ok, pin2 is wrong...
			if ((byte)0x63 == (byte)sw1) {
				int availableTries = sw2 & 0x0f;
				throw new SecPkiException(
						603,
						VerificationMessages.getMessage(
							13000098,
							getPinType()),
						availableTries);
			}
			if (sw1 == 0x69 && sw2 == 0x83) {
				throw new SecPkiException(
						603,
						VerificationMessages.getMessage(
							13000100,
							getPinType()));
			}
			throw new CardStatusException(
				responseData[responseData.length - 2], 
				responseData[responseData.length - 1],
					VerificationMessages.getMessage(
						13000099,
						getPinType()));
		}
		// pin2 is ok, set up the new PIN
		commandData = new byte[5 + pin.length];
		// CLA = ISO/IEC 7816-4
		commandData[0] = (byte)0x00;
		// INE (RESET RETRY COUNTER)
		commandData[1] = (byte)0x2c;
		// P1
		commandData[2] = (byte)0x02;
		// P2
		commandData[3] = (byte)0x03;
		// The new PIN is not checked against the 6..15 length limits here, only for being
		// non-empty.
		commandData[4] = (byte)pin.length;
		System.arraycopy(pin, 0,
				commandData, 5, pin.length);
		responseData = transmit(commandData);
		// now, check this response
		if (responseData[responseData.length - 2] == (byte)0x90
			&& responseData[responseData.length - 1] == (byte)0x00)
		{
			return;
		}
		// fatal error
		throw new CardStatusException(
			responseData[responseData.length - 2], 
			responseData[responseData.length - 1],
			VerificationMessages.getMessage(
				13000057));
	}

	// ---------------------------------------------------------------------
	// internal data
	// ---------------------------------------------------------------------

	protected int selectionState = MASTER_FILE;

	/**
	 * Tracks which application the card last selected, so repeated selects can be skipped.
	 */
	private final static int MASTER_FILE = 0;
	private final static int ESIGN_APP = 1;
	private final static int NKS_APP = 2;

	/**
	 * Contains the AID of the eSign application.
	 */
	private byte[] esignAid = null;
	/**
	 * Contains the AID of the NKS application.
	 */
	private byte[] nksAid = null;

	/**
	 * Are we in multi-signature mode?
	 */
	private boolean multiSignature = false;

	/**
	 * Whether the NKS PIN was verified.
	 */
	private boolean nksPinVerified = false;


	// ---------------------------------------------------------------------
	// helpers
	// ---------------------------------------------------------------------

	/**
	 * Helper class to keep content of AID read from <b>EF_DIR</b>
	 * and its label.
	 */
	class EfDirEntry {
		/**
		 * The AID to use for SELECT.
		 */
		private byte[] aid = null;
		/**
		 * The label indicating the type of this AID.
		 */
		private String label = null;

		/**
		 * Both AID and label are mandatory; either missing aborts parsing of EF_DIR.
		 */
		public EfDirEntry(byte[] aid, String label) {
			if (null == aid) {
				throw new NullPointerException(
						"AID missing in EF_DIR");
			}
			if (null == label) {
				throw new NullPointerException(
						"AID missing in EF_DIR");
			}
			this.aid = aid;
			this.label = label;
		}
		public byte[] getAid() {
			return aid;
		}
		public String getLabel() {
			return label;
		}
	}


}
