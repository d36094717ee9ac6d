/*
 * Adapts the generic PKCS#15 token to S-TRUST cards. It sorts the card's keys into signature and
 * authentication keys by usage bits and label prefix, and reports no decryption key. It signs in
 * three APDU steps: signRaw first calls setSecurityEnv to bind the key, then writes the hash to
 * the card, then asks for the signature. The 90 00 status word is checked after each step.
 */
package welroren.secsignersigg;

/**
 * Handling of S-TRUST smart cards.
 *
 */
class STrustCard extends Pkcs15Token {

	/**
	 * Constructor.
	 * 
	 * @param connection
	 *           physical connection.
	 * @throws CardStatusException
	 *            if the card returns something wrong
	 * @throws SecPkiException
	 *            if initialization fails
	 */
	public STrustCard(SmartCardSession connection) throws CardStatusException, SecPkiException {
		// Passes 0x00 and 0x0C to the parent, where SigGCard passes 0x02 and 0x0C.
		super(connection, (byte) 0x00, (byte) 0x0C);
	}
	
	/**
	 * A key the parent already treats as a signature key stays one. Otherwise a labelled key
	 * counts as a signature key unless its label starts with "Auth", and an unlabelled key never
	 * does.
	 */
	protected boolean isSignatureKey(Asn1BitString keyUsage, String label, boolean isVerify) {
		if (super.isSignatureKey(keyUsage, label, isVerify))
			return true;
		if (null != label)
			return !label.startsWith("Auth");
		return false;
	}
	
	protected boolean isAuthKey(Asn1BitString keyUsage, String label, boolean isVerify) {
		// All four usage bits 1, 2, 3 and 5 must be set and a label must be present; the label
		// prefix then decides.
		if (keyUsage.isBitSet(1) 
			&& keyUsage.isBitSet(2)
			&& keyUsage.isBitSet(3)
			&& keyUsage.isBitSet(5)
			&& null != label)
			return label.startsWith("Auth");
		return false;
	}
	
	protected boolean isDecryptKey(Asn1BitString keyUsage, String label, boolean isVerify) {
		return false;
	}
	
	public boolean isValid() {
		return true;
	}
	
	public String getHashAlgorithm() {
		return "RIPEMD160"; 
	}
	
	protected byte[] signRaw(byte[] sha1Digest, byte[] timestampedSha2, boolean putHeader, FilePath filePath, int selectKeyId) throws CardStatusException, SecPkiException {
		if (sha1Digest.length > 249)
			throw new SecPkiException("Hash is too long (" + sha1Digest.length + "). It must not be longer than 249 bytes.");
		if (null == authPinId)
			this.authenticated = false;
		// The security environment is set before the hash is sent, so the following PSO commands
		// act on key selectKeyId.
		setSecurityEnv(0xB6, putHeader, filePath, selectKeyId);

		final byte[] cmd1 = new byte[5 + sha1Digest.length];
		cmd1[0] = 0x00;
		cmd1[1] = 0x2A;
		cmd1[2] = (byte) 0x90;
		cmd1[3] = (byte) 0x81;
		cmd1[4] = (byte) sha1Digest.length;
		for (int i = 5; i < sha1Digest.length + 5; ++i)
			cmd1[i] = sha1Digest[i - 5];
		byte[] res1 = transmit(cmd1);
		// Only a 90 00 answer to writing the hash leads to the second command, whose zero Le asks
		// for the signature; the last two status bytes are then cut off the returned result.
		if (res1[res1.length - 2] == (byte) 0x90 && res1[res1.length - 1] == (byte) 0x00) {
			final byte[] cmd2 = new byte[5];
			cmd2[0] = 0x00;
			cmd2[1] = 0x2A;
			cmd2[2] = (byte) 0x9E;
			cmd2[3] = (byte) 0x9A;
			cmd2[4] = 0x00;
			byte[] res2 = transmit(cmd2);
			if (res2[res2.length - 2] != (byte) 0x90 || res2[res2.length - 1] != (byte) 0x00)
				throw new CardStatusException(res2[res2.length - 2], res2[res2.length - 1], "Cannot compute signature.");
			byte[] result = new byte[res2.length - 2];
			System.arraycopy(res2, 0, result, 0, res2.length - 2);
			return result;
		} 
		throw new CardStatusException(
                  res1[res1.length - 2], 
                  res1[res1.length - 1],
                  "Cannot write hash value (" + sha1Digest.length + " bytes) to smart card.");
	}

	/**
	 * Only p2 and selectKeyId shape the command. For p2 0xB6 and key 3 it reads 00 22 81 B6 06 84
	 * 01 03 80 01 22.
	 */
	protected void setSecurityEnv(int p2, boolean putHeader, FilePath filePath, int selectKeyId) throws CardStatusException, SecPkiException {
		final byte[] mseKey = new byte[11];
		mseKey[0] = 0x00;
		mseKey[1] = 0x22;
		if (p2 == 0xA4)
			mseKey[2] = 0x41;
		else 
			mseKey[2] = (byte) 0x81;
		mseKey[3] = (byte) p2;
		mseKey[4] = 0x06;
		mseKey[5] = (byte) 0x84;
		mseKey[6] = 0x01;
		mseKey[7] = (byte) selectKeyId;
		mseKey[8] = (byte) 0x80;
		mseKey[9] = 0x01;
		
		switch (p2) {
		case 0xA4:
			mseKey[10] = 0x00;
			break;
		case 0xB6:
			mseKey[10] = 0x22;
			break;
		default:
			mseKey[10] = 0x02;
		}
		byte[] result = transmit(mseKey);

		if (result[result.length - 2] != (byte) 0x90 || result[result.length - 1] != (byte) 0x00)
			throw new CardStatusException(result[result.length - 2], result[result.length - 1], "Cannot select KID (" + selectKeyId + ").");
	}
	
	protected boolean supportsExtendedApdu() {
		return true;
	}
	
	/**
	 * @return the card type name.
	 */
	public String getCardName() {
		return "S-TRUST Signaturkarte R3";
	}
}
