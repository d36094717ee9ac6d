package welroren.secsignersigg;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A keyed block cipher that enciphers or deciphers one block at a time. By default it runs the
 * JDK cipher that setKey gives.
 */
abstract class BlockCipher
{
	private Cipher enc;
	private Cipher dec;

	/** @return the block size in bytes */
	public abstract int getBlockSize();

	/** @return the enciphered block */
	public byte[] encrypt(byte[] block)
	{
		return run(enc, block);
	}

	/** @return the deciphered block */
	public byte[] decrypt(byte[] block)
	{
		return run(dec, block);
	}

	/**
	 * Keys encrypt and decrypt with the JDK cipher algorithm/ECB/NoPadding.
	 */
	protected void setKey(String algorithm, byte[] key) throws InitException
	{
		enc = ecb(algorithm, key, Cipher.ENCRYPT_MODE);
		dec = ecb(algorithm, key, Cipher.DECRYPT_MODE);
	}

	private static Cipher ecb(String algorithm, byte[] key, int mode) throws InitException
	{
		try
		{
			// NoPadding needs the input to be a whole number of blocks. Any other length makes
			// doFinal throw, and run turns that into an IllegalArgumentException.
			Cipher c = Cipher.getInstance(algorithm + "/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, algorithm));
			return c;
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			// SecretKeySpec throws IllegalArgumentException for a null or empty key, so it is
			// caught here too. Only the message is kept.
			throw new InitException(algorithm + " key: " + e.getMessage());
		}
	}

	/** @return the result of c on whole blocks */
	private static byte[] run(Cipher c, byte[] blocks)
	{
		try
		{
			// doFinal resets the cipher to its keyed state, so the same instance serves every
			// later call.
			return c.doFinal(blocks);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException(e.toString());
		}
	}
}
