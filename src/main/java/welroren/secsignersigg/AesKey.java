package welroren.secsignersigg;

import javax.crypto.Cipher;

/**
 * AES with a 16, 24 or 32-byte key (JDK "AES"), both directions.
 */
class AesKey extends BlockCipher
{
	private final Cipher enc;
	private final Cipher dec;

	public AesKey(byte[] key) throws InitException
	{
		enc = ecb("AES", key, Cipher.ENCRYPT_MODE);
		dec = ecb("AES", key, Cipher.DECRYPT_MODE);
	}

	@Override
	public int getBlockSize()
	{
		return 16;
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
