/*
 * Adapts the PKCS#15 token to Swedish ID cards. Authentication keys are found by usage bit 2 and
 * label, and no key is reported for decryption. Key selection names the private key file by its
 * file identifier rather than by a key number.
 */
package welroren.secsignersigg;

/**
 * Handling of Swedish ID cards.
 */
class SwedishIdCard extends Pkcs15Token {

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
	public SwedishIdCard(SmartCardSession connection) throws CardStatusException, SecPkiException {
		super(connection, (byte) 0x00, (byte) 0x0C);
	}
	
	protected boolean isAuthKey(Asn1BitString keyUsage, String label, boolean isSign) {
		// With no label, usage bit 2 alone decides; with a label, the label must also start with
		// "legitimering".
		boolean isAuth = keyUsage.isBitSet(2);
		if (null != label)
			isAuth &= label.startsWith("legitimering");
		return isAuth;
	}
	
	protected boolean isDecryptKey(Asn1BitString keyUsage, String label, boolean isSign) {
		return false;
	}
	
	public boolean isValid() {
		return true;
	}
	
	protected void setSecurityEnv(int p2, boolean isSign, FilePath keyPath, int keyFileId) throws CardStatusException, SecPkiException {
		int[] ids = keyPath.getPath();
		// The last entry of the key path is the key file's identifier, sent big-endian after tag
		// 0x81; a FID of 0x4B01 gives the bytes 4B 01.
		int fid = ids[ids.length - 1];
		final byte[] mseKey = { 0x00, 0x22, 0x41, (byte) p2, 0x07, (byte) 0x80, 0x01, 0x02, (byte) 0x81, 0x02,
            (byte) (0xFF & (fid >> 8)), (byte) (0xFF & fid) };
      byte[] result = transmit(mseKey);

      if (result[result.length - 2] != (byte) 0x90 || result[result.length - 1] != (byte) 0x00)
         throw new CardStatusException(result[result.length - 2], result[result.length - 1], "Cannot select private key FID (" + fid + ").");
	}
	
	public byte[] encryptData(byte[] sha1Digest) throws CardStatusException, SecPkiException {
		// Uses the authentication key path whenever authPinId is set, else the signature key path,
		// with key number 0 if neither PIN id is set.
		return computeSignatureApdu(sha1Digest, false, null == authPinId ? signKeyPath : authKeyPath, (null == authPinId ? (null == signPinId ? 0 : (int) signPinId.byteValue()) : (int) authPinId.byteValue()));
	}

	protected boolean supportsExtendedApdu() {
		return true;
	}
	
	protected boolean usesEncryptedHash() {
		return true;
	}
	
	/**
	 * @return the card type name.
	 */
	public String getCardName() {
		return "Svenska nationellt ID-kort";
	}
	
}
