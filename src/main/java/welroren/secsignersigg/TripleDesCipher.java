package welroren.secsignersigg;

/**
 * Triple DES (encrypt-decrypt-encrypt) built from three DesEngine instances.
 */
class TripleDesCipher extends BlockCipher
{
	/**
	 * First of three DesEngines for TripleDesCipher.
	 */
	private DesEngine k1Cipher;

	/**
	 * Second of three DesEngines for TripleDesCipher.
	 */
	private DesEngine k2Cipher;

	/**
	 * third of three DesEngines for TripleDesCipher.
	 */
	private DesEngine k3Cipher;

	/**
	 * encrypt (1) or decrypt (2) operation for this instance, 0 if not initialized.
	 */
	private short mode = 0;

	/**
	 * The constructor merely initializes the <code>k1Cipher</code>,
	 * <code>k2Cipher</code>, and <code>k3Cipher</code> variables.
	 */
	public TripleDesCipher()
	{
		this.k1Cipher = new DesEngine();
		this.k2Cipher = new DesEngine();
		this.k3Cipher = new DesEngine();
	}

	/**
	 * Initialize for encryption. Each of the three 8-byte keys taken
	 * from <code>key</code> is passed to one of the DesEngines.
	 * 
	 * @param key 24-byte key holding three 8-byte DES keys, or 16 bytes for two keys (key 3 = key 1).
	 * 
	 *@throws InitException if the key is <code>null</code> or does not have a length of 24 or 16.        
	 */
	public void initEncrypt(byte[] key) throws InitException
	{
		// Each call checks for null and length again, so a bad key throws before any engine is
		// set up.
		byte[] tripleDesKey = this.extractKey(key, 0);
		byte[] tripleDesKey2 = this.extractKey(key, 1);
		byte[] tripleDesKey3 = this.extractKey(key, 2);
		this.k1Cipher.initEncrypt(tripleDesKey);
		// The middle stage is set up the opposite way (encrypt-decrypt-encrypt), so equal three
		// keys behave like single DES.
		this.k2Cipher.initDecrypt(tripleDesKey2);
		this.k3Cipher.initEncrypt(tripleDesKey3);
		this.mode = 1;
	}

	/**
	 * Initialize for decryption. Each of the three 8-byte keys taken
	 * from <code>key</code> is passed to one of the DesEngines, in reverse order.
	 * 
	 * @param key 24-byte key holding three 8-byte DES keys, or 16 bytes for two keys (key 3 = key 1).
	 * 
	 *@throws InitException if the key is <code>null</code> or does not have a length of 24 or 16.        
	 */
	public void initDecrypt(byte[] key) throws InitException
	{
		byte[] tripleDesKey = this.extractKey(key, 0);
		byte[] tripleDesKey2 = this.extractKey(key, 1);
		byte[] tripleDesKey3 = this.extractKey(key, 2);
		// Decryption runs the keys in reverse: key 3 first and key 1 last, each stage doing the
		// inverse operation.
		this.k1Cipher.initDecrypt(tripleDesKey3);
		this.k2Cipher.initEncrypt(tripleDesKey2);
		this.k3Cipher.initDecrypt(tripleDesKey);
		this.mode = 2;
	}

	/**
	 * Runs the whole input through the three DesEngines in turn and writes
	 * the result to <code>out</code> at <code>outOffset</code>.
	 */
	protected int processBlock(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
	{		
		// Temporary buffers are sized to the whole input array; inOffset and inLength are not
		// used, so the entire array is processed.
		byte[] temp = new byte[in.length];
		
		this.k1Cipher.processBlock(in, 0, in.length,
			temp, 0);
		
		byte[] temp2 = new byte[in.length];
		
		 k2Cipher.processBlock(temp, 0, temp.length,
			temp2, 0);
		
		return k3Cipher.processBlock(temp2, 0, temp2.length,
			out, outOffset);
	}

	/**
	 * Extracts the <code>keyNum</code>-th 8-byte DES key from the 24-byte
	 * <code>tripDesKey</code>.
	 * 
	 * @param tripDesKey 24-byte array containing three DES keys.
	 * @return 8-byte DES key number <code>keyNum</code>.
	 * 
	 * @throws InitException if the key is null or the number of elements is not 24 or 16.
	 */
	private final byte[] extractKey(byte[] tripDesKey, int keyNum)
			throws InitException
	{
		if (tripDesKey == null)
		{
			throw new InitException("TripDes: Null user key");
		}
		if (tripDesKey.length != 24 && tripDesKey.length != 16)
		{
			throw new InitException("TripDes: Invalid user key length");
		}
		byte[] key = new byte[8];
		// Key number 0, 1 or 2 selects bytes 0-7, 8-15 or 16-23; a 16-byte (two-key) key gives
		// bytes 0-7 again for key number 2.
		System.arraycopy(tripDesKey, 8 * keyNum % tripDesKey.length, key, 0, 8);

		return key;
	}
	
	@Override
	public int getBlockSize() {return 8;}
	@Override
	public  byte[] encrypt(byte[] shorts)
	{
		// Only the opposite mode is rejected; an uninitialised instance (mode 0) is not stopped
		// here.
		if (this.mode == 2)
			throw new RuntimeException("3DES in decrypt mode");
		// The output is fixed at 8 bytes, so input must be a single block.
		byte[] b = new byte[8];
		processBlock(shorts, 0, shorts.length, b, 0);
		return b;
	}
	@Override
	public byte[] decrypt(byte[] shorts)
	{
		if (this.mode == 1)
			throw new RuntimeException("3DES in encrypt mode");
		byte[] b = new byte[8];
		processBlock(shorts, 0, shorts.length, b, 0);
		return b;
	}

}
