/*
 * Drives a smart card through ISO 7816 APDUs for PIN verification, PIN changes, file reads and
 * signing. appState caches which of two applications is selected, so each select method can skip a
 * redundant SELECT. The constructor reads the card version, and that value picks the hash
 * algorithm name and the contents of the security environment. To sign, a PIN is first verified,
 * either from a supplied block (sendHashCommand) or by entry at the reader (sendPinCommand).
 * computeSignature then sets the environment, sends the hash and fetches the signature. Status
 * words other than 90 00 become SecPkiException or CardStatusException.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

/* Card applications: master file, signature application, PIN application.
 *
 * Signing sets the security environment (0x22 41 B6, on version 3 also 0x22 41 AA),
 * sends the hash (0x2A 90 A0) and then computes the signature (0x2A 9E 9A).
 */
class EcardInfoboxCard extends AbstractCard implements SignerSession
{
	/**
	 * 0 after selectMasterFile, 1 after selectSignatureApp, 2 after selectPinApp. The select
	 * methods return early when it already matches, and the PIN commands choose their length
	 * bounds from it.
	 */
	protected int appState = 0;
	/**
	 * Only 2 or 3, as mapped by readAppVersion. It decides getHashAlgorithm and the bytes built by
	 * setSecurityEnvironment2.
	 */
	private int version;
	/**
	 * Set by setData and accept, cleared each time selectSignatureApp actually selects, and
	 * reported by isReady3.
	 */
	private boolean signed = false;
	
	/**
	 * The version is read only after the signature application is selected, so file 0x0032 is
	 * selected with that application current. Every later signature depends on version being set
	 * here.
	 */
	public EcardInfoboxCard(final SmartCardSession card) throws CardStatusException, SecPkiException{
		super(card);
		selectSignatureApp();
		version = readAppVersion();
		Log.debug("e-card generation "+version);
	}
	
	//	selects Master File
	@Override
	protected void selectMasterFile() throws CardStatusException, SecPkiException{
		// Cleared before the SELECT, so that if it fails the cache no longer claims an application
		// is selected.
		appState = 0;
		super.selectMasterFile();
	}
	
	private final void selectSignatureApp() throws CardStatusException, SecPkiException{
		if(appState==1)return;
		selectMasterFile();
		// SELECT by name (P1 4, P2 0x0C) with an 8-byte name. It differs from selectPinApp's name
		// only in its seventh byte.
		byte[] sc = new byte[]{0,(byte) 0xa4,4,0xc,8,(byte) 0xd0,0x40,0,0,0x17,0,0x12,1};
		byte[] resp = transmit(sc);
		// Any status other than 90 00 is raised with both status bytes, and appState keeps the
		// value 0 that selectMasterFile set.
		if((resp[resp.length-2]!=(byte) 0x90)||(resp[resp.length-1]!=0)){
			throw new CardStatusException(resp[resp.length-2],resp[resp.length-1],
					VerificationMessages.getMessage(13000013));
		}
		appState=1;
		signed = false;
	}

	private final void selectPinApp() throws CardStatusException, SecPkiException{
		if(appState==2)return;
		selectMasterFile();
		byte[] sc = new byte[]{0,(byte) 0xa4,4,0xc,8,(byte) 0xd0,0x40,0,0,0x17,0,0x13,1};
		byte[] resp = transmit(sc);
		if((resp[resp.length-2]!=(byte) 0x90)||(resp[resp.length-1]!=0)){
			throw new CardStatusException(resp[resp.length-2],resp[resp.length-1],
					VerificationMessages.getMessage(13000014));
		}
		appState=2;
	}
	
	@Override
	public byte [] computeSignature (byte [] binHash, byte [] pin, boolean includePin, byte [] pinValue) throws CardStatusException, SecPkiException
	{	
		// The PIN block is verified with P1 0x81 in the signature application first. Only then
		// does the hash go through the signing sequence.
		setPinData(pinValue);
		return signInternal(binHash,pin,includePin,false,null);
	}

	/**
	 * With haveDC the PIN is entered at the reader; otherwise the caller must already have
	 * verified it, as computeSignature(byte[], ...) does.
	 */
	private final byte[] signInternal (byte [] binHash, byte [] pin, boolean includePin, boolean haveDC, final CardSecurityLevel sl) throws CardStatusException, SecPkiException{	
		if(haveDC)setPinInput(sl);
		return computeSignature(binHash);
	}
	
	@Override
	public byte[] computeSignatureWith(byte binHash[],byte pin[],boolean includePin,CardSecurityLevel sl)throws CardStatusException,SecPkiException{
		return signInternal(binHash,pin,includePin,true,sl);
	}

	/**
	 * Optionally verifies at the reader in the second application, then runs the same
	 * hash-and-sign sequence on the given bytes. They are therefore limited to 249 bytes like a
	 * hash.
	 */
	public byte[] encryptWithPin(byte pin[],boolean dcLevel,CardSecurityLevel sl)throws CardStatusException,SecPkiException{
		if(dcLevel)accept(sl);
		selectPinApp();
		return computeSignature(pin);
	}
	
	@Override
	public byte[] encryptData(byte pin[]) throws CardStatusException,SecPkiException{
		return encryptWithPin(pin,false,null);
	}
	
	private final void setPinData (byte [] pinValue) throws CardStatusException, SecPkiException{
		selectSignatureApp();
		sendHashCommand(pinValue,(byte)0x81);		
	}

	private final void setPinInput (final CardSecurityLevel sl) throws CardStatusException, SecPkiException{
		selectSignatureApp();
		sendPinCommand((byte)(0x81),sl);
	}

	/**
	 * Verifies with P1 1 in the second application and marks the session as signed.
	 */
	public void setData (byte [] valueClear) throws CardStatusException, SecPkiException{
		selectPinApp();
		sendHashCommand(valueClear,(byte)1);
		signed = true;
	}
	
	public boolean accept(final CardSecurityLevel sl)throws CardStatusException, SecPkiException{
		selectPinApp();
		sendPinCommand((byte)(1),sl);
		signed = true;
		return true;
	}
	
	public boolean isReady3(){
		return signed;
	}
	
    @Override
    public byte [] readCertificate () throws CardStatusException, SecPkiException{
    	selectSignatureApp();
        int fileId = 0xc000;
        // The value returned by selectFile for file 0xC000 is passed straight to readBinary.
        byte [] sfi = selectFile (fileId, (byte)0x02, (byte)0x04);
        byte [] cert = readBinary (sfi);
        return cert;    	
    }
    
    @Override
    public byte[] readPublicKey()throws CardStatusException, SecPkiException{
    	selectPinApp();
        int fileId = 0x2F01;
        byte [] sfi = selectFile (fileId, (byte)0x02, (byte)0x04);
        byte [] pk = readBinary (sfi);
        return pk;    	
    }
    
	@Override
	public byte[] decryptData(byte[] terminalKey)throws CardStatusException, SecPkiException{
		selectPinApp();
		return performEcdh(terminalKey,0x88);
	}
	
	@Override
	public String getHashAlgorithm(){
		// readAppVersion yields only 2 or 3, so version 3 maps to SHA256.
		if(version==2)return "RIPEMD160";
		else return "SHA256";
	}
	
	@Override
	public void setPin (byte [] pin,byte[] adminPin ) throws CardStatusException, SecPkiException {
		selectSignatureApp();
		// The length bounds apply to adminPin, 4 to 12 bytes. A failure throws before any command
		// is sent.
		if (adminPin.length < getMinPinLength()) throw new SecPkiException (1034, VerificationMessages.getMessage(13000015) + ": " + getMinPinLength());
		if (adminPin.length > getMaxPinLength()) throw new SecPkiException (1035, VerificationMessages.getMessage(13000016) + ": " + getMaxPinLength());
		// Sends INS 0x24 with P2 0x81, the signature application's reference, carrying both
		// formatted blocks.
		sendMseSet(pin,adminPin,0x81);
	}

	public void setKeys(byte[] pin,byte[] key)throws CardStatusException,SecPkiException{
		selectPinApp();
		if (key.length < getCount()) throw new SecPkiException (1034, VerificationMessages.getMessage(13000015) + ": " + getCount());
		if (key.length > getProgress()) throw new SecPkiException (1035, VerificationMessages.getMessage(13000016) + ": " + getProgress());
		sendMseSet(pin,key,1);
	}
	
	public boolean isCancelled(){
		return false;
	}

	public String getStatus2(){
		return "Infobox-PIN";
	}
	
	// VERIFY with the given PIN block
	protected void sendHashCommand (byte [] pinData,byte p1) throws CardStatusException, SecPkiException{
		// In the signature application the bounds come from getMinPinLength/getMaxPinLength,
		// otherwise from getCount/getProgress. All are currently 4 and 12, so a 3-byte PIN throws
		// 1034 before transmitting.
		int minLen,maxLen;
		if(appState==1){
			minLen=getMinPinLength();
			maxLen=getMaxPinLength();
		}else{
			minLen=getCount();
			maxLen=getProgress();
		}
		if (pinData.length < minLen) throw new SecPkiException (1034, VerificationMessages.getMessage(13000015) + ": " + minLen);
		if (pinData.length > maxLen) throw new SecPkiException (1035, VerificationMessages.getMessage(13000016) + ": " + maxLen);
		
		// Only the first 8 bytes of the formatted block are copied, matching Lc 8.
		pinData = formatPinBlock (pinData);
		byte [] sc = new byte [5+pinData.length];
		sc[0] = 0;
		sc[1] = (byte) 0x20;
		sc[2] = 0;
		sc[3] = p1;
		sc[4] = 8;		
		System.arraycopy (pinData, 0, sc, 5, 8);
		byte [] resp = transmit (sc);
		// Masked to unsigned so the comparisons with 0x90 and 0x63 work; as a signed byte 0x90
		// would be -112.
		int sw1 = resp[resp.length-2] & 0xFF, sw2 = resp[resp.length-1] & 0xFF;
		if ((0x90 == sw1) && (0x00 == sw2))
			return;
		else if (0x63 == sw1){
			// For 63 Cx the low nibble is the remaining retry count; for example 63 C2 gives i =
			// 2, which is passed into the exception.
			int i = sw2 & 0x0F;
			throw new SecPkiException (603, VerificationMessages.getMessage(13000017, "" + i),i);
		}else if ((0x69 == sw1 ) && (0x83 == sw2)){
			throw new SecPkiException (603, VerificationMessages.getMessage(12000006));
		}else if ((0x64 == sw1) && (0x84 == sw2)){
			throw new SecPkiException (611, VerificationMessages.getMessage(92000100));
		}else
			throw new CardStatusException (sw1,sw2, VerificationMessages.getMessage(13000012));
	}

	// VERIFY with the PIN entered at the reader
	protected void sendPinCommand (byte p1,final CardSecurityLevel sl) throws CardStatusException, SecPkiException{
		int maxLen;
		if(appState==1){
			maxLen=getMaxPinLength();
		}else{
			maxLen=getProgress();
		}
		// 0x20 followed by seven 0xFF bytes is the block for entry at the reader. processDataWith
		// receives it with the position and length parameters and returns the card response ending
		// in the status word.
		byte [] pinData = new byte[]{0x20,-1,-1,-1,-1,-1,-1,-1};
		byte [] sc = new byte [5+pinData.length];
		sc[0] = 0;
		sc[1] = (byte) 0x20;
		sc[2] = 0;
		sc[3] = p1;
		sc[4] = 8;		
		System.arraycopy (pinData, 0, sc, 5, pinData.length);
		byte [] resp = processDataWith(sc,6,(byte)0x02,0,12, sl);
		int sw1 = resp[resp.length-2] & 0xFF, sw2 = resp[resp.length-1] & 0xFF;
		if ((0x90 == sw1) && (0x00 == sw2))
			return;
		else if (0x63 == sw1){
			int i = sw2 & 0x0F;
			throw new SecPkiException (603, VerificationMessages.getMessage(13000017, "" + i),i);
		}else if ((0x69 == sw1 ) && (0x83 == sw2)){
			throw new SecPkiException (603, VerificationMessages.getMessage(12000006));
		}else if ((0x64 == sw1) && (0x84 == sw2)){
			throw new SecPkiException (611, VerificationMessages.getMessage(92000100));
		}else
			throw new CardStatusException (sw1, sw2, VerificationMessages.getMessage(13000012));
	}
	
	/**
	 * Builds a 21-byte INS 0x24 command: P2 is mode, Lc is 16, the first block sits at bytes 5 to
	 * 12 and the second at 13 to 20.
	 */
	private final void sendMseSet(byte[] pin,byte[] key,int mode)throws CardStatusException, SecPkiException{
		pin = formatPinBlock (pin);
		key = formatPinBlock (key);
		byte [] sc = new byte [21];
		sc[0] = 0;
		sc[1] = (byte) 0x24;
		sc[2] = 0;
		sc[3] = (byte) mode;
		sc[4] = 16;	
		System.arraycopy(pin,0,sc,5,8);
		System.arraycopy(key,0,sc,13,8);
		byte [] resp = transmit (sc);
		int sw1 = resp[resp.length-2] & 0xFF, sw2 = resp[resp.length-1] & 0xFF;
		if ((0x90 == sw1) && (0x00 == sw2))
			return;
		else if (0x63 == resp[resp.length-2]){
			int i = sw2 & 0x0F;
			throw new SecPkiException (603, VerificationMessages.getMessage(13000017, "" + i),i);			
		}else
			throw new CardStatusException (resp[resp.length-2],resp[resp.length-1], VerificationMessages.getMessage(13000012));
	}
	
	
	/**
	 * The cap keeps the Lc byte, 2 plus the hash length, within one byte. For example, a 32-byte
	 * SHA-256 hash gives Lc 0x22.
	 */
	private final byte [] computeSignature (byte[] binHash)throws CardStatusException, SecPkiException   {		
		if (binHash.length > 249)
			throw new SecPkiException(VerificationMessages.getMessage(13000019,""+binHash.length)+VerificationMessages.getMessage(13000020,"249"));
		// The 0xB6 environment is always set, and on version 3 the 0xAA environment follows, both
		// before the hash is sent.
		setSecurityEnvironment2(0xB6);
		if(version==3)setSecurityEnvironment2(0xAA);
		byte [] sc = new byte [7+binHash.length];
		sc[0] = 0;
		sc[1] = 0x2A;		
		sc[2] = (byte) 0x90;		
		sc[3] = (byte) 0xA0;		
		sc[4] = (byte) (2 + binHash.length);		
		// The data field is a TLV with tag 0x90, the hash length, then the hash. A 32-byte hash
		// gives a 39-byte command.
		sc[5] = (byte) 0x90;
		sc[6] = (byte) binHash.length;
		System.arraycopy (binHash, 0, sc, 7, binHash.length);
		byte [] resp = transmit (sc);		
		if ((resp[resp.length-2] == (byte)0x90) && (resp[resp.length-1] == (byte)0x00)){
			// Le 0 asks for the full signature. The response minus its two status bytes is
			// returned.
			sc = new byte [5];
			sc[0] = 0;
			sc[1] = 0x2A;		
			sc[2] = (byte) 0x9E;		
			sc[3] = (byte) 0x9A;		
			sc[4] = (byte) 0;		
			resp = transmit (sc);
			if ((resp[resp.length-2] == (byte)0x90) && (resp[resp.length-1] == (byte)0x00)){
				byte [] sig = new byte [resp.length-2];
				System.arraycopy (resp, 0, sig, 0, resp.length-2);
				return sig;
			}else throw new CardStatusException (resp[resp.length-2],resp[resp.length-1],VerificationMessages.getMessage(13000022));				
		}else
			throw new CardStatusException (resp[resp.length-2],resp[resp.length-1],VerificationMessages.getMessage(13000021,""+binHash.length));
	}

	protected byte[] performEcdh(byte[] pkpcd,int keyReference)throws CardStatusException, SecPkiException{
		throw new SecPkiException("ECDH not implemented yet");
	}
	
	/**
	 * Sends 00 22 41 algo, then Lc, then the data objects. For 0xB6 on version 3 that is Lc 8 with
	 * 84 03 80 02 00 80 01 04. On version 2 it is Lc 10 with 84 03 80 02 00 89 03 13 35 10. For
	 * 0xAA it is Lc 3 with 80 01 40.
	 */
	private final void setSecurityEnvironment2(int algo) throws CardStatusException, SecPkiException {
		ByteArrayOutputStream sc = new ByteArrayOutputStream();
		sc.write(0);
		sc.write(0x22);
		sc.write(0x41);
		sc.write(algo);
		if(algo==0xb6){
			// This Lc must equal the byte count written in the else branch below: 10 for version
			// 2, 8 otherwise.
			sc.write((version==2) ? 10 : 8);
		}else{
			sc.write(3);
		}
		if(algo==0xaa){
			sc.write(0x80);
			sc.write(1);
			sc.write(0x40);
		}else{
			sc.write(0x84);
			sc.write(3);
			sc.write(0x80);
			sc.write(2);
			sc.write(0);
			if(version==2){
				sc.write(0x89);
				sc.write(3);
				sc.write(0x13);
				sc.write(0x35);
				sc.write(0x10);
			}else if(version==3){
				sc.write(0x80);
				sc.write(1);
				sc.write(4);
			}
		}
		byte resp[] = transmit (sc.toByteArray());
		if ((resp[resp.length-2] != (byte) 0x90) || (resp[resp.length-1] != (byte)0)){
			// The message gets "2" as its argument, whichever algorithm reference failed.
			throw new CardStatusException(resp[resp.length-2],resp[resp.length-1],VerificationMessages.getMessage(13000025, "2"));
		}
	}
	
	@Override
	public String getCardName(){
		return "e-card B\u00fcrgerkarte";
	}
	
	@Override
	public int getMinPinLength(){
		return 4;
	}
	@Override
	public int getMaxPinLength(){
		return 12;
	}


	public int getCount(){
		return 4;
	}

	public int getProgress(){
		return 12;
	}

	@Override
	public void initialize()throws CardStatusException, SecPkiException{
		selectSignatureApp();
		sendPinReset((byte)(0x81));
	}

	// CHANGE REFERENCE DATA with both PIN blocks entered at the reader
	public void sendPinReset(byte tag) throws CardStatusException, SecPkiException{
		int maxLen;
		if(appState==1){
			maxLen=getMaxPinLength();
		}else{
			maxLen=getProgress();
		}
		byte [] sc = new byte [21];
		sc[0] = 0;
		sc[1] = 0x24;		
		sc[2] = 0;		
		sc[3] = tag;		
		sc[4] = 16;		
		sc[5] = 0x20;
		// The loop also overwrites byte 13 with 0xFF, so the second block's leading 0x20 is
		// written afterwards.
		for (int i = 6; i < 21; i++) sc[i] = (byte) 0xFF;
		sc[13] = 0x20;	
		byte [] resp = processDataKeyWith(sc,6,14,null,(byte)0x02,0,12);
		if ((resp[resp.length-2] == (byte)0x90) && (resp[resp.length-1] == (byte)0x00))
			return;
		else if (0x63 == resp[resp.length-2]){
			int j = resp[resp.length-1] & 0x0F;
			throw new SecPkiException (603, VerificationMessages.getMessage(13000017, "" + j), j);			
		}else
			throw new CardStatusException (resp[resp.length-2],resp[resp.length-1],VerificationMessages.getMessage(13000018));
	}

	public void start2() throws CardStatusException, SecPkiException{
		selectPinApp();
		sendPinReset((byte)1);
	}
	public void setKeyPair(byte[] pin,byte[] kp)throws CardStatusException, SecPkiException{
		throw new SecPkiException(VerificationMessages.getMessage(13000063));
	}
	public void reset2() throws CardStatusException, SecPkiException{
		throw new SecPkiException(VerificationMessages.getMessage(13000063));
	}
	
	public boolean isFinished(){
		return false;
	}

	public boolean isValid(){
		return true;
	}

	/**
	 * Walks the TLV chain in file 0x0032 using getTrailer until tag 0x53. Null or fewer than 4
	 * remaining bytes ends the walk with an error.
	 */
	private final int readAppVersion()throws CardStatusException, SecPkiException{
		int fileId = 0x0032;
		byte[] sfi=selectFile(fileId,(byte)0x02,(byte)0x04);
		byte[] bin=readBinary(sfi);
		// The hex form is kept only for the error messages.
		String hex=Hex.encode(bin);
		TlvObject tlv=new TlvObject(bin);
		while(tlv.getTag()!=0x53){
			bin=tlv.getTrailer();
			if(bin==null||bin.length<4)throw new SecPkiException("Premature end of EF.Version: "+hex);
			tlv=new TlvObject(bin);
		}
		bin=tlv.getValue();
		if(bin.length!=2)throw new SecPkiException("Wrong length of version in EF.Version: "+hex);
		// The 2-byte value is read big-endian, so bytes 02 00 become 0x0200 and return 3; 01 10
		// returns 2, and anything else throws.
		switch((((bin[0]&0xff)<<8)|(bin[1]&0xff))){
		case 0x0110:
			return 2;
		case 0x0200:
			return 3;
		default:
			throw new SecPkiException("Unsupported version in EF.Version: "+hex);
		}
	}
}
