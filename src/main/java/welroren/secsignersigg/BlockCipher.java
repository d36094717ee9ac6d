package welroren.secsignersigg;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A keyed block cipher that enciphers or deciphers one block at a time.
 */
abstract class BlockCipher
{
	/** @return the block size in bytes */
	public abstract int getBlockSize();

	/** @return the enciphered block */
	public abstract byte[] encrypt(byte[] block);

	/** @return the deciphered block */
	public abstract byte[] decrypt(byte[] block);

	/**
	 * @return a JDK cipher algorithm/ECB/NoPadding with the key, for mode Cipher.ENCRYPT_MODE or
	 *         DECRYPT_MODE
	 */
	protected static Cipher ecb(String algorithm, byte[] key, int mode) throws InitException
	{
		try
		{
			Cipher c = Cipher.getInstance(algorithm + "/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, algorithm));
			return c;
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			throw new InitException(algorithm + " key: " + e.getMessage());
		}
	}

	/** @return the result of c on whole blocks */
	protected static byte[] run(Cipher c, byte[] blocks)
	{
		try
		{
			return c.doFinal(blocks);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException(e.toString());
		}
	}
}
