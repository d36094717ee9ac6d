package welroren.secsignersigg;

import javax.crypto.Cipher;

/**
 * Single DES with an 8-byte key (JDK "DES"). encrypt and decrypt work in both directions;
 * processBlock works in the direction of the last init call.
 */
class DesEngine extends BlockCipher
{
	private Cipher enc;
	private Cipher dec;
	private boolean encrypting;

	public DesEngine()
	{
	}

	public void initEncrypt(byte[] key) throws InitException
	{
		init(key);
		encrypting = true;
	}

	public void initDecrypt(byte[] key) throws InitException
	{
		init(key);
		encrypting = false;
	}

	private void init(byte[] key) throws InitException
	{
		enc = ecb("DES", key, Cipher.ENCRYPT_MODE);
		dec = ecb("DES", key, Cipher.DECRYPT_MODE);
	}

	/**
	 * Enciphers or deciphers (see init) len bytes, a multiple of 8, of in from inOff (ECB).
	 * @return the number of bytes written to out
	 */
	public int processBlock(byte[] in, int inOff, int len, byte[] out, int outOff)
	{
		byte[] block = new byte[len];
		System.arraycopy(in, inOff, block, 0, len);
		byte[] res = run(encrypting ? enc : dec, block);
		System.arraycopy(res, 0, out, outOff, res.length);
		return res.length;
	}

	@Override
	public int getBlockSize()
	{
		return 8;
	}

	@Override
	public byte[] encrypt(byte[] block)
	{
		return run(enc, block);
	}

	@Override
	public byte[] decrypt(byte[] block)
	{
		return run(dec, block);
	}
}
