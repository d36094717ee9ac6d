/*
 * Drives a smart card through three PIN contexts, signature (state 1), authentication (state 2)
 * and encryption (state 3), by building ISO 7816 command APDUs and decoding their status words.
 * Card operations first call the matching ensureStateN, which runs the subclass's initPhaseN only
 * when the tracked state differs, so calls that alternate between contexts re-run initialization.
 * PINs for states 2 and 3 can be stored in authData or encData and re-sent before each operation,
 * or a callback verification can be remembered through authCached or encCached. A failed
 * verification before encryption or decryption clears those caches and sets state to 0, forcing
 * re-initialization on the next call.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

//----------------------
// class AbstractSignatureCard2
// for SmartCards with 3 PIN states (1 signature, 2 authentication, 3 encryption)
abstract class AbstractSignatureCard2 extends AbstractCard implements ContentProvider, CardVariant
{
	/**
	 * Cached modulus length of the signature-state certificate's key; 0 means not read yet, and
	 * secureEncrypt reads it on first use.
	 */
	private int certVersion=0;
	
	//AnwenderPIN
	private byte[] authData;
	/**
	 * True means the authentication PIN was verified through the callback and is not asked for
	 * again; authData, when set, holds a copy of that PIN, which encryptData re-sends on every
	 * call instead.
	 */
	protected boolean authCached=false;

	//Verschluesselungs-PIN
	private byte[] encData;
	/**
	 * The PIN context the subclass last initialized, 1, 2 or 3. It is 0 after a master-file select
	 * or a failed verification, and -1 from reselectApplication; either value makes the next
	 * ensureStateN run its initPhase.
	 */
	private int state=0;
	/**
	 * Plays the same role for the encryption PIN as authCached does for authentication, and is
	 * paired with encData.
	 */
	protected boolean encCached=false;
	
    //public mthods ***********************************************************************************
	public AbstractSignatureCard2(SmartCardSession so) throws CardStatusException, SecPkiException
    {
    	super(so);
		// Leaves the card in the signature context, with no stored or cached PIN for states 2 and
		// 3.
		ensureState1();
		authData=null;
		authCached=false;
		encData=null;
		encCached=false;
    }
	
	@Override
	protected void selectMasterFile() throws CardStatusException, SecPkiException
	{
		// Resetting state first means the next ensureStateN call repeats its initPhase after this
		// select.
		state=0;
		super.selectMasterFile();
	}

	public void ensureState1() throws CardStatusException, SecPkiException
	{
		// The phase runs before state is assigned, so if initPhase1 throws, state keeps its old
		// value and the next call tries again.
		if(state!=1)
		{
			initPhase1();
			state=1;
		}
	}
	
	protected abstract void initPhase1() throws CardStatusException, SecPkiException;

	public void ensureState2() throws CardStatusException, SecPkiException
	{
		if(state!=2)
		{
			initPhase2();
			state=2;
		}
	}
	
	protected abstract void initPhase2() throws CardStatusException, SecPkiException;

	public void ensureState3() throws CardStatusException, SecPkiException
	{
		if(state!=3)
		{
			initPhase3();
			state=3;
		}
	}
	
	protected abstract void initPhase3() throws CardStatusException, SecPkiException;

	@Override
	public byte[] computeSignature(byte[] description, byte[]toBeSigned, boolean verify, byte[] pin) throws CardStatusException, SecPkiException
	{
		// The PIN is sent directly here, so computeSignatureChecked is called with hash false and
		// does not prompt a second time.
		ensureState1();
		verifyPin(pin);
		return computeSignatureChecked(description, toBeSigned, verify, false, null);
	}
	
	/**
	 * When hash is true, the PIN is first requested through the authenticator. When it is false,
	 * the caller must already have verified the signature PIN in this context. toBeSigned goes to
	 * signHash unchanged.
	 */
	public byte[] computeSignatureChecked(byte[] description, byte[]toBeSigned, boolean verify, boolean hash, CardSecurityLevel authenticator) throws CardStatusException, SecPkiException
	{
		ensureState1();
		if(hash)
		{
			try
			{
				enterPin(authenticator);	
			}
			catch(CardStatusException e)
			{
				// A failed callback entry forces the signature context to be re-initialized on the
				// next call.
				state=0;
				throw e;
			}
		}
		return signHash(toBeSigned, 0);
	}
	
	@Override
	public byte[] computeSignatureWith(byte[] description, byte[]toBeSigned, boolean hash, CardSecurityLevel authenticator) throws CardStatusException, SecPkiException
	{
		// Passes true as the hash argument, so this path always verifies the PIN through the
		// authenticator before signing.
		return computeSignatureChecked(description, toBeSigned, hash, true, authenticator);
	}
	
	@Override
	public byte[] encryptData(byte[] toBeEncrypted) throws CardStatusException, SecPkiException
	{
		ensureState2();
		try
		{
			// A PIN stored by setData is re-sent on every call. Otherwise the callback runs only
			// while authCached is false, and after one success later calls send no VERIFY at all.
			if(null==authData)
			{
				if(!authCached)
				{
					enterPin(null);
					authCached=true;
				}
			}
			else
			{
				//symmetric authentication obtained with setData
				sendVerifyPin(authData);
			}	
		}
		catch(CardStatusException | SecPkiException excp)
		{
			// Dropping both caches and the state means the next call re-initializes state 2 and
			// asks for the PIN again.
			authData=null;
			authCached=false;
			state=0;
			throw excp;
		}
		
		// secureEncrypt must run in state 2, which its readPublicKey fallback also requires.
		return secureEncrypt(toBeEncrypted);
	}
    
	public void verifyPin(byte[]pinData) throws CardStatusException, SecPkiException
    {
		ensureState1();
    	sendVerifyPin(pinData);
    }

	public void verifySignPinWithCallback(CardSecurityLevel authenticator) throws CardStatusException, SecPkiException
	{
		ensureState1();
		enterPin(authenticator);	
	}
	
	public void reselectApplication() throws CardStatusException, SecPkiException
	{ 
		// -1 never matches a phase, so ensureState1 re-runs initPhase1 even when state was already
		// 1.
		state=-1;
		ensureState1();
	}
	
	public int getRemainingSignatures()
	{
		return Integer.MAX_VALUE;
	}	
	
	public void setData(byte[] secondaryData) throws CardStatusException, SecPkiException
	{
		// A separate copy is kept, so later changes to the caller's array do not alter the PIN
		// that encryptData re-sends.
		authData=new byte[secondaryData.length];
		System.arraycopy(secondaryData, 0, authData, 0, secondaryData.length);
		// Clearing authCached makes the stored PIN, not an earlier callback result, govern
		// encryptData.
		authCached=false;
		ensureState2();
		try
		{
			sendVerifyPin(authData);
		}
		catch(SecPkiException excp)
		{
			// A refused PIN is not kept, so it is not sent again.
			authData=null;
			// A SecPkiException here covers a wrong length, a refused PIN with its retry count,
			// and a blocked PIN.
			throw excp;
		}
	}	
	
	/**
	 * Verifies the authentication PIN through the callback and marks it cached. Failures propagate
	 * as exceptions, so true is the only value returned.
	 */
	public boolean accept(CardSecurityLevel authenticator) throws CardStatusException, SecPkiException
    {
		ensureState2();
		enterPin(authenticator);
		authCached=true;
		return true;
    }
	
	public boolean isReady3()
	{
		// True when encryptData can proceed without a prompt: either a callback verification
		// succeeded or a PIN is stored.
		return authCached||authData!=null;
	}

	//----->>>>>>>>>>> GEMEINSAME VERSCHLUESSELUNG 
	public void setupSecurity(byte[] secondaryData) throws CardStatusException, SecPkiException
	{
		// A separate copy is kept for decryptData, which re-sends it before every decipher.
		encData=new byte[secondaryData.length];
		System.arraycopy(secondaryData, 0, encData, 0, secondaryData.length);
		encCached=false;
		ensureState3();
		try
		{
			sendVerifyPin(encData);
		}
		catch(SecPkiException excp)
		{
			// A refused PIN is not kept, so it is not sent again.
			encData=null;
			throw excp;
		}
	}
	
	/**
	 * Counterpart of accept for the encryption PIN in state 3.
	 */
	public boolean checkInput(CardSecurityLevel authenticator) throws CardStatusException, SecPkiException
	{
		ensureState3();
		enterPin(authenticator);
		encCached=true;
		return true;
	}
			
	public boolean isReady()
	{ 
		return encCached||encData!=null;
	}		
	
	@Override
	public byte[] readCertificate() throws CardStatusException, SecPkiException
	{
		ensureState1();
		// File 0xC000 is read in the signature context; its id is fixed here rather than taken
		// from the subclass.
		return readBinary(selectFile(0xC000, (byte)2, (byte)0));
	}
	
	@Override
	public byte[] readPublicKey() throws CardStatusException, SecPkiException
	{
		// Switches to state 2, so calling this from another context re-runs initPhase2.
		ensureState2();
		byte[] response=readBinary(selectFile(getSignCertFileId(), (byte)2, (byte)0));
		try 
		{
			// The modulus length is cached for secureEncrypt. Parse failures become SecPkiException.
			certVersion = new Certificate(response).getModulusLength();
		} 
		catch (IOException e) 
		{
			throw new SecPkiException("X.509 certificate error: " + e.getMessage());
		} 
		catch (ParseException e) 
		{
			throw new SecPkiException("X.509 certificate error: " + e.getMessage());
		}
		// Returns the raw certificate bytes; only the modulus length is kept from parsing.
		return response;
	}
	
	public byte[] getContent() throws CardStatusException, SecPkiException
	{
		ensureState3();
		return readBinary(selectFile(getEncCertFileId(), (byte)2, (byte)0));
	}
	
	@Override
	public byte[] decryptData(byte[] toBeDecrypted) throws CardStatusException, SecPkiException
	{
		ensureState3();
		try
		{	
			// Makes the same choice as encryptData, using encData from setupSecurity and the
			// encCached flag.
			if(null==encData)
			{
				if(!encCached)
				{
					enterPin(null);
					encCached=true;
				}
			}
			else
			{
				//symmetric authentication obtained with setupSecurity
				sendVerifyPin(encData);
			}
		}
		catch(CardStatusException | SecPkiException excp)
		{
			// Clearing the caches and the state forces a new prompt and re-initialization of state
			// 3.
			encData=null;
			encCached=false;
			state=0;
			throw excp;
		}
		
		return decipherData(toBeDecrypted);
	}
	
	@Override
	public void setPin(byte[] oldPin, byte[] newPin) throws CardStatusException, SecPkiException
	{
		// Lengths are checked before any APDU is sent, so a wrong-length new PIN costs no VERIFY
		// attempt. With both limits at 6, only six-byte PINs pass.
		if(newPin.length<getMinPinLength())
			throw new SecPkiException(1034, VerificationMessages.getMessage(13000015) + ": " +getMinPinLength());
		if(newPin.length>getMaxPinLength())
			throw new SecPkiException(1035, VerificationMessages.getMessage(13000016) + ": " +getMaxPinLength());

		ensureState1();
		// The old PIN must verify first. CHANGE REFERENCE DATA with P1 0x01 then carries only the
		// new PIN.
		sendVerifyPin(oldPin);
		
		byte[] response;
		// CHANGE REFDATA - APDU
		byte[] apdu=new byte[5+newPin.length];
		//Cla
		apdu[0]=(byte)0x00;
		//Ins
		apdu[1]=(byte)0x24;
		//P1
		apdu[2]=(byte)0x01;
		//P2
		apdu[3]=getPinReference();
		//Lc Pin
		apdu[4]=(byte)newPin.length;
		//DATA Pin
		System.arraycopy(newPin, 0, apdu, 5, newPin.length);
	
		// Status words are the last two bytes of the response.
		response=transmit(apdu);
		if(response[response.length-2]==(byte)0x90&&response[response.length-1]==(byte)0x00)
			return;
		// 0x63Cx reports x retries left. For example, 63 C2 gives i=2, which is passed both in the
		// message and as the exception's count.
		if(0x63==response[response.length-2]&&(byte)0xC0==(byte)(response[response.length-1]&0xF0))
		{
			int i=(int)response[response.length-1]&0x0F;
			throw new SecPkiException(603, VerificationMessages.getMessage(13000017, i+""), i);   			
		}
		// Any other status becomes a CardStatusException carrying SW1 and SW2.
		throw new CardStatusException(response[response.length-2], response[response.length-1], VerificationMessages.getMessage(13000012));
	}
	
	public void writeEncrypted(byte[] oldPin, byte[] newKey) throws CardStatusException, SecPkiException
	{
		// Cleared first, so the next decryptData prompts again unless encData is stored.
		encCached=false;
		
		ensureState3();
		updateReferenceData(oldPin, newKey);
		// A stored PIN is overwritten in place with the new one, so decryptData sends the new
		// value. After a successful setupSecurity, both arrays hold six bytes.
		if(encData!=null)
			System.arraycopy(newKey, 0, encData, 0, newKey.length);
	}
	
	public void setKeys(byte[] oldPin, byte[] newPin) throws CardStatusException, SecPkiException
	{
		// Cleared first, so the next encryptData prompts again unless authData is stored.
		authCached=false;
		
		ensureState2();
		updateReferenceData(oldPin, newPin);
		if(authData!=null)
			System.arraycopy(newPin, 0, authData, 0, newPin.length);
	}
	/**
	 * Shared by writeEncrypted and setKeys. It uses getCount and getProgress as length bounds
	 * (both 6) and puts the fixed reference 0x81 in P2, whichever of state 2 or 3 the caller
	 * ensured.
	 */
	private final void updateReferenceData(byte[] oldPin, byte[] newPin) throws CardStatusException, SecPkiException
	{
		if(newPin.length<getCount())
			throw new SecPkiException(1034, VerificationMessages.getMessage(13000015) + ": " +getCount());
		if(newPin.length>getProgress())
			throw new SecPkiException(1035, VerificationMessages.getMessage(13000016) + ": " +getProgress());

		// sendVerifyPin addresses getPinReference, while the change below addresses 0x81.
		sendVerifyPin(oldPin);
		
		byte[] response;
		// CHANGE REFDATA - APDU
		byte[] apdu=new byte[5+newPin.length];
		//Cla
		apdu[0]=(byte)0x00;
		//Ins
		apdu[1]=(byte)0x24;
		//P1
		apdu[2]=(byte)0x01;
		//P2
		apdu[3]=(byte)0x81;
		//Lc Pin
		apdu[4]=(byte)newPin.length;
		//DATA Pin
		System.arraycopy(newPin, 0, apdu, 5, newPin.length);
	
		response=transmit(apdu);
		if(response[response.length-2]==(byte)0x90&&response[response.length-1]==(byte)0x00)
			return;
		// Decodes retries from 0x63Cx the same way as setPin.
		if(0x63==response[response.length-2]&&(byte)0xC0==(byte)(response[response.length-1]&0xF0))
		{
			int i=(int)response[response.length-1]&0x0F;
			throw new SecPkiException(603, VerificationMessages.getMessage(13000017, i+""), i);   			
		}
		throw new CardStatusException(response[response.length-2], response[response.length-1], VerificationMessages.getMessage(13000018));
	}
	
	public String getStatus2()
	{
		return "Authentifizierungs-PIN";
	}
	
	public String getLabel()
	{
		return "Verschl\u00fcsselungs-PIN";
	}
	
	@Override
	public String getHashAlgorithm()
	{
		return "RIPEMD160";
	}
	
	//protected variant methods *************************************************************************************
	protected abstract byte getPinReference();
	protected abstract byte getSessionKeyRef();
	protected abstract int getSignCertFileId();
	protected abstract int getEncCertFileId();
	
    //protected helper methods ************************************************************************
	protected void sendVerifyPin(byte[]pinData) throws CardStatusException, SecPkiException
	{
		// The length check comes before transmission, so a PIN of other than six bytes never
		// reaches the card.
		if(pinData.length<getMinPinLength())
			throw new SecPkiException(1034, VerificationMessages.getMessage(13000015) + ": " +getMinPinLength());
		if(pinData.length>getMaxPinLength())
			throw new SecPkiException(1035, VerificationMessages.getMessage(13000016) + ": " +getMaxPinLength());

		// VERIFIY - APDU
		byte[] apdu=new byte[5+pinData.length];
		//Cla
		apdu[0]=(byte)0x00;
		//Ins
		apdu[1]=(byte)0x20;
		//P1
		apdu[2]=(byte)0x00;
		//P2
		apdu[3]=getPinReference();	//password PIN
		//Lc
		apdu[4]=(byte)pinData.length;
		//DATA
		System.arraycopy(pinData, 0, apdu, 5, pinData.length);
		
		//PIN lesen
		byte[] response=transmit(apdu);
		
    	// Masking with 0xff turns the signed bytes into 0 to 255 for comparison with hex
    	// constants; for example, byte 0x90 is -112 before masking.
    	int sw1=(int)response[response.length-2]&0xff;
    	int sw2=(int)response[response.length-1]&0xff;

    	if(sw1==0x90&&sw2==0x00)
    		return;
    	// Unlike setPin, any 0x63 status counts here, and the low nibble is taken as the remaining
    	// tries; for example, 63 C1 gives 1.
    	if(0x63==sw1)
    	{
    		int i=sw2&0x0F;
    		throw new SecPkiException(603, VerificationMessages.getMessage(13000017, i+""), i);
    	}
    	//authentication method blocked
    	if(sw1==0x69 && sw2==0x83)
    	{
    		// 69 83 is reported as a blocked method, as a SecPkiException without a retry count.
    		throw new SecPkiException(603, VerificationMessages.getMessage(12000006));
    	}    		
    	
    	throw new CardStatusException(response[response.length-2], response[response.length-1], VerificationMessages.getMessage(13000012));
	}
	
	/**
	 * Builds the VERIFY header with a data field of the maximum PIN length and hands it to
	 * processData together with the authenticator, using 6 for both length arguments. The returned
	 * status words are decoded as in sendVerifyPin.
	 */
	protected void enterPin(CardSecurityLevel authenticator) throws CardStatusException, SecPkiException
	{
		// VERIFIY - APDU
		byte[] apdu=new byte[5+getMaxPinLength()];
		//Cla
		apdu[0]=(byte)0x00;
		//Ins
		apdu[1]=(byte)0x20;
		//P1
		apdu[2]=(byte)0x00;
		//P2
		apdu[3]=getPinReference();	//password PIN
		//Lc
		apdu[4]=(byte)getMaxPinLength();
		//DATA
		for(int i=5;i<5+getMaxPinLength();i++)
		{	
			// The data field is zero-filled; no PIN bytes are placed here.
			apdu[i]=(byte)0x00;
		}
		
		//PIN lesen
		
		byte[] response=processData(apdu, 6, 6, authenticator);
		
    	int sw1=(int)response[response.length-2]&0xff;
    	int sw2=(int)response[response.length-1]&0xff;
    	if(sw1==0x90&&sw2==0x00)
    		return;
    	if(0x63==sw1)
    	{
    		int i=sw2&0x0F;
    		throw new SecPkiException(603, VerificationMessages.getMessage(13000017, i+""), i);
    	}
    	//authentication method blocked
    	if(sw1==0x69 && sw2==0x83)
    	{
    		throw new SecPkiException(603, VerificationMessages.getMessage(12000006));
    	}   
    	
    	throw new CardStatusException(response[response.length-2], response[response.length-1], VerificationMessages.getMessage(13000012));
	}
	
	/**
	 * Sends PSO COMPUTE DIGITAL SIGNATURE (2A 9E 9A) with the hash as data and Le 0x80.
	 */
	protected byte[]	signHash(byte[]hash, int ledge)	throws CardStatusException, SecPkiException
	{
		// 249 is the largest accepted input. With the 5-byte header and 1-byte Le, the APDU is at
		// most 255 bytes, and the length fits the one-byte Lc.
		if(hash.length>249) throw new SecPkiException(VerificationMessages.getMessage(13000019, hash.length+"") + VerificationMessages.getMessage(13000020, "249"));
			
		// SIGNATUR - APDU
		byte[] apdu=new byte[6+hash.length];
		//Cla
		apdu[0]=(byte)0x00;
		//Ins
		apdu[1]=(byte)0x2A;
		//P1
		apdu[2]=(byte)0x9E;
		//P2
		apdu[3]=(byte)0x9A;
		//Ldata
		apdu[4]=(byte)hash.length;
		//Data
		System.arraycopy(hash, 0, apdu, 5, hash.length);
		//Le
		apdu[5+hash.length]=(byte)0x80;
		
		byte[] sig=transmit(apdu);
		if(sig[sig.length-2]==(byte)0x90&&sig[sig.length-1]==(byte)0x00)
		{		
			//strip the status word
			byte[] sign=new byte[sig.length-2];
			// Strips the two trailing status bytes; for example, a 130-byte response yields a
			// 128-byte signature.
			System.arraycopy(sig, 0, sign, 0, sig.length-2);
			return sign;
		}
		else
			throw new CardStatusException(sig[sig.length-2], sig[sig.length-1], VerificationMessages.getMessage(13000022));	
	}
	
	/**
	 * Called by encryptData after the authentication PIN is handled. The input is padded to the
	 * key's modulus length and then run through decipherData under the subclass's session key
	 * reference.
	 */
	protected byte[] secureEncrypt(byte[] toBeEncrypted) throws CardStatusException, SecPkiException
	{
		// Applies the same 249-byte bound as signHash, keeping the input within a one-byte Lc.
		if(toBeEncrypted.length>249) throw new SecPkiException(VerificationMessages.getMessage(13000019, toBeEncrypted.length+""));
			
		byte[] wrappedKey=null;
		//modulus length not read yet?   		
		if(0==certVersion)
		{
			try 
			{
				// readPublicKey switches to state 2, which encryptData has already ensured, and it
				// also sets certVersion itself.
				certVersion = new Certificate(readPublicKey()).getModulusLength();
			} 
			catch (Exception e) 
			{
				// Any failure, including certificate parsing, becomes a CardStatusException with
				// status 6A 00.
				throw new CardStatusException(0x6A, 0x00, VerificationMessages.getMessage(13000062) + VerificationMessages.getMessage(13000041));
			}
		}
				
		// The data is padded to the modulus length and then passed through the card's
		// decipher command.
		wrappedKey=CryptoUtil.padPkcs1(toBeEncrypted, certVersion, (byte)1);
		// Status words from decipherData are repacked with an encryption message.
		try 
		{
			return decipherData(wrappedKey);
		} 
		catch (CardStatusException e) 
		{
			// getStatusWord packs SW1 into the high byte and SW2 into the low byte; for example 0x6982
			// gives 0x69 and 0x82.
			throw new CardStatusException(e.getStatusWord()>>8, e.getStatusWord()&0xFF, VerificationMessages.getMessage(13000062));
		}
	}	
	
   /**
 	* Entschluesseln eines Datenobjektes bei (getrennter) Schluesselsicherheit.
 	* Erst muss ein passender Sicherheitsstatus (Benutzerverifikation) in der Chipkarte gesetzt worden
 	* sein 
 	* 
 	* Dies wird ueber die SecurityEnvironment hergestellt
 	* @param toBeDecrypted Das zu entschluesselnde Datenobjekt
 	* @return Das entschluesselte Datenobjekt
 	* @exception CardStatusException Fehler in der Chipkarten-Kommunikation.
 	* */
	protected byte[] decipherData(byte[] toBeDecrypted) throws CardStatusException, SecPkiException
	{
    	// Each call first sends MANAGE SECURITY ENVIRONMENT with the session key reference, then
    	// PSO DECIPHER (2A 80 84) with Le 0x80. A failure in either step throws before any data is
    	// returned.
    	byte[] response;
    	// - Setze Security Environment fuer Dekryptionschluessel
		setSecurityEnvironment(0xB8, getSessionKeyRef());
    	
    	//PSO Dekryptionsbefehl 2A8084+
		byte[] cmd=new byte[6+ toBeDecrypted.length];
		//Cla
		cmd[0]=(byte)0x00;
		//Ins
		cmd[1]=(byte)0x2A;
		//P1
		cmd[2]=(byte)0x80;
		//P2
		cmd[3]=(byte)0x84;
		//Lc
		cmd[4]= (byte)toBeDecrypted.length;
		//DATA
		System.arraycopy(toBeDecrypted,0,cmd,5,toBeDecrypted.length);
		//Le
		cmd[5+ toBeDecrypted.length]=(byte)0x80;
		//transmit operator
		response=transmit(cmd);
		// On 90 00 the status word is stripped, as in signHash.
		if(response[response.length-2]==(byte)0x90&&response[response.length-1]==(byte)0x00)
		{		
			//strip the status word
			byte[] dec=new byte[response.length-2];
			System.arraycopy(response, 0, dec, 0, response.length-2);
			return dec;
		}
		else
			throw new CardStatusException(response[response.length-2], response[response.length-1], VerificationMessages.getMessage(13000024));	
	}

	private final void setSecurityEnvironment(int mode, int keyref) throws CardStatusException, SecPkiException {
		// MANAGE SECURITY ENVIRONMENT (INS 0x22) takes the mode argument as P2 and six data bytes:
		// tag 0x80 holding 0x10, and tag 0x84 holding the low byte of keyref.
		byte[] cmd=new byte[11];
		//Cla
		cmd[0]=(byte)0x00;
		//Ins
		cmd[1]=(byte)0x22;
		//P1
		cmd[2]=(byte)0xC1;
		//P2
		cmd[3]=(byte)mode;
		//Lc
		cmd[4]=(byte)0x06;
		//DATA
		cmd[5]=(byte)0x80;
		cmd[6]=(byte)0x01;
		cmd[7]=(byte)0x10;
		cmd[8]=(byte)0x84;
		cmd[9]=(byte)0x01;
		cmd[10]=(byte)keyref;
		//Send SE Commando
		byte[] response=transmit(cmd);
		//test ok
		if(response[response.length-2]==(byte)0x90&&response[response.length-1]==(byte)0x00)
			return;
		throw new CardStatusException(response[response.length-2], response[response.length-1], VerificationMessages.getMessage(13000025, ""+keyref));	
	}
	
	@Override
	public int getMinPinLength() 
	{
		// All six length getters return 6. setPin and sendVerifyPin use the min and max getters,
		// while updateReferenceData uses getCount and getProgress.
		return 6;
	}

	@Override
	public int getMaxPinLength() 
	{
		return 6;
	}
	
	public int getCount()
	{
		return 6;
	}
	
	public int getProgress()
	{
		return 6;
	}
	
	public int getKeyLength()
	{
		return 6;
	}
	
	public int getBlockSize2()
	{
		return 6;
	}

	/**
	 * Sends a four-byte CHANGE REFERENCE DATA header with P1 0x00, no data, and the signature PIN
	 * reference through processDataKey, then decodes the status.
	 */
	@Override
	public void initialize() throws CardStatusException, SecPkiException
	{
		ensureState1();
		byte[] response;
		// Change REFDATA - APDU
		byte[] apdu=new byte[4];
		//Cla
		apdu[0]=(byte)0x00;
		//Ins
		apdu[1]=(byte)0x24;
		//P1
		apdu[2]=(byte)0x00;
		//P2
		apdu[3]=getPinReference();
		
		response=processDataKey(apdu, 6, 0, null, 6);
		if(response[response.length-2]==(byte)0x90&&response[response.length-1]==(byte)0x00)
			return;
		// Any 0x63 status yields the low nibble as the retry count, without the C-nibble check
		// that setPin uses.
		if(0x63==response[response.length-2])
		{
			int i=(int)response[response.length-1]&0x0F;
			throw new SecPkiException(603, VerificationMessages.getMessage(13000017, i+""),i);   			
		}
		throw new CardStatusException(response[response.length-2], response[response.length-1], VerificationMessages.getMessage(13000018));
	}
	
	/**
	 * Forgets the stored and cached encryption PIN, then runs finish2 in state 3.
	 */
	public void reset() throws CardStatusException, SecPkiException
	{
		encData=null;
		encCached=false;
		ensureState3();
		finish2();
	}
	
	/**
	 * These four operations are always rejected with a SecPkiException.
	 */
	public void writeRecord(byte[] oldPin, byte[] newPin) throws CardStatusException, SecPkiException
	{
		throw new SecPkiException(VerificationMessages.getMessage(13000063));
	}
	
	public void finish() throws CardStatusException, SecPkiException
	{
		throw new SecPkiException(VerificationMessages.getMessage(13000063));
	}
	
	public boolean isVerifiedState()
	{
		return false;
	}
	
	public boolean isPinSet()
	{
		return true;
	}
	
	/**
	 * Forgets the stored and cached authentication PIN, then runs finish2 in state 2.
	 */
	public void reset2() throws CardStatusException, SecPkiException
	{
		authData=null;
		authCached=false;
		ensureState2();
		finish2();
	}
	
	/**
	 * Sends the same command as initialize, but with the fixed reference 0x81 in P2.
	 */
	private final void finish2() throws CardStatusException, SecPkiException
	{
		byte[] response;
		// Change REFDATA - APDU
		byte[] apdu=new byte[4];
		//Cla
		apdu[0]=(byte)0x00;
		//Ins
		apdu[1]=(byte)0x24;
		//P1
		apdu[2]=(byte)0x00;
		//P2
		apdu[3]=(byte)0x81;
		
		response=processDataKey(apdu, 6, 0, null, 6);
		if(response[response.length-2]==(byte)0x90&&response[response.length-1]==(byte)0x00)
			return;
		if(0x63==response[response.length-2])
		{
			int i=(int)response[response.length-1]&0x0F;
			throw new SecPkiException(603, VerificationMessages.getMessage(13000017, i+""),i);   			
		}
		throw new CardStatusException(response[response.length-2], response[response.length-1], VerificationMessages.getMessage(13000018));
	}
	
	public void setKeyPair(byte[] oldPin, byte[] newPin) throws CardStatusException, SecPkiException
	{
		throw new SecPkiException(VerificationMessages.getMessage(13000063));
	}
	
	public void start2() throws CardStatusException, SecPkiException
	{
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
	
	public boolean isAvailable() throws SecPkiException 
	{
		return isAuthenticated();
	}
}
