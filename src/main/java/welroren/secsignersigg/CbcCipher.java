package welroren.secsignersigg;

/**
 * HMAC (RFC 2104) over a DigestEngine.
 */
class CbcCipher
{
	private final DigestEngine digest;
	/** The hash's block size: 128 bytes for SHA-384 and SHA-512, else 64. */
	private final int blockSize;

	public CbcCipher(DigestEngine digest)
	{
		this.digest = digest;
		// A digest longer than 32 bytes selects 128: SHA-384 (48) and SHA-512 (64) give 128, while
		// SHA-256 (32) and SHA-224 (28) give 64.
		this.blockSize = digest.getDigestLength() > 32 ? 128 : 64;
	}

	/** @return HMAC of data under key */
	public byte[] compute(byte[] data, byte[] key)
	{
		// Keys longer than a block are hashed first; shorter ones are padded with zeros by the
		// loop below.
		if (key.length > blockSize)
			key = digest.hash(key);
		byte[] pad = new byte[blockSize];
		for (int i = 0; i < blockSize; i++)
			pad[i] = (byte) ((i < key.length ? key[i] : 0) ^ 0x36);
		// The same engine serves both passes, so it is reset before each.
		digest.reset();
		digest.update(pad);
		digest.update(data);
		byte[] inner = digest.digest();
		for (int i = 0; i < blockSize; i++)
			pad[i] ^= 0x36 ^ 0x5C;
		digest.reset();
		digest.update(pad);
		digest.update(inner);
		return digest.digest();
	}

	/** @return the MAC length in bytes */
	public int getMacLength()
	{
		return digest.getDigestLength();
	}
}
