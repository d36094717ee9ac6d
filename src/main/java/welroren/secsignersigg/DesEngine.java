package welroren.secsignersigg;

/**
 * Single DES with an 8-byte key (JDK "DES"). encrypt and decrypt work in both directions;
 * processBlock works in the direction of the last init call.
 */
class DesEngine extends BlockCipher
{
	private boolean encrypting;

	public DesEngine()
	{
	}

	public void initEncrypt(byte[] key) throws InitException
	{
		setKey("DES", key);
		// The direction is set after setKey, so a rejected key leaves the direction of the
		// previous init.
		encrypting = true;
	}

	public void initDecrypt(byte[] key) throws InitException
	{
		setKey("DES", key);
		encrypting = false;
	}

	/**
	 * Enciphers or deciphers (see init) len bytes, a multiple of 8, of in from inOff (ECB).
	 * @return the number of bytes written to out
	 */
	public int processBlock(byte[] in, int inOff, int len, byte[] out, int outOff)
	{
		// in is copied first, so in and out may be the same array.
		byte[] block = new byte[len];
		System.arraycopy(in, inOff, block, 0, len);
		byte[] res = encrypting ? encrypt(block) : decrypt(block);
		System.arraycopy(res, 0, out, outOff, res.length);
		// This returns the length of the result, and out must have room for it from outOff.
		return res.length;
	}

	@Override
	public int getBlockSize()
	{
		return 8;
	}
}
