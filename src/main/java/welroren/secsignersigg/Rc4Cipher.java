package welroren.secsignersigg;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RC4 stream cipher (JDK "ARCFOUR"), keys of 5 to 128 bytes.
 */
class Rc4Cipher
{
	private final Cipher rc4;

	public Rc4Cipher(byte[] key) throws InitException
	{
		try
		{
			rc4 = Cipher.getInstance("ARCFOUR");
			// ENCRYPT_MODE also serves for decryption, because RC4 XORs with the key stream either
			// way.
			rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		}
		catch (GeneralSecurityException e)
		{
			throw new InitException("RC4 key: " + e.getMessage());
		}
	}

	/**
	 * Enciphers or deciphers (the same for RC4) data, continuing the key stream.
	 */
	public byte[] crypt(byte[] data)
	{
		// The key stream carries across calls, so pieces must be passed in stream order and each
		// only once.
		byte[] res = rc4.update(data);
		// update may return null for empty input, and callers then get an empty array instead.
		return null == res ? new byte[0] : res;
	}
}
