package welroren.secsignersigg;

import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.params.RC2Parameters;

/**
 * The RC2 block cipher (RFC 2268) for a CMS RC2 parameter version. Bouncy Castle, as the JDK
 * takes no keys under 40 bits (the default of 32 effective bits).
 */
class Rc2Params extends BlockCipher
{
	private final int effectiveBits;
	private final RC2Engine engine = new RC2Engine();
	private boolean encrypting;

	/**
	 * @param version RC2 parameter version: 160, 120 or 58 for 40, 64 or 128 effective key bits, 256
	 *        or more for that many bits; null for 32 bits
	 */
	public Rc2Params(Integer version) throws InitException
	{
		// Versions 160, 120 and 58 stand for 40, 64 and 128 bits. From 256 up, the version is
		// itself the bit count, and any other value below 256 is refused.
		if (null == version)
			effectiveBits = 32;
		else if (160 == version.intValue())
			effectiveBits = 40;
		else if (120 == version.intValue())
			effectiveBits = 64;
		else if (58 == version.intValue())
			effectiveBits = 128;
		else if (version.intValue() >= 256)
			effectiveBits = version.intValue();
		else
			throw new InitException("Unsupported RC2 parameter version " + version);
	}

	/** @return the key length in bytes */
	public int getKeyLength()
	{
		// 40 bits gives 5 bytes and 128 gives 16. Other counts are truncated, so 300 bits gives 37
		// bytes.
		return effectiveBits / 8;
	}

	public void initEncrypt(byte[] key)
	{
		// The effective bit count is passed apart from the key, whose byte length may differ from
		// it.
		engine.init(true, new RC2Parameters(key, effectiveBits));
		encrypting = true;
	}

	public void initDecrypt(byte[] key)
	{
		engine.init(false, new RC2Parameters(key, effectiveBits));
		encrypting = false;
	}

	@Override
	public int getBlockSize()
	{
		return 8;
	}

	@Override
	public byte[] encrypt(byte[] block)
	{
		// The engine's direction is fixed by init, so a call in the other direction is refused
		// instead of silently running the wrong way.
		if (!encrypting)
			throw new IllegalStateException("RC2 in decrypt mode");
		return process(block);
	}

	@Override
	public byte[] decrypt(byte[] block)
	{
		if (encrypting)
			throw new IllegalStateException("RC2 in encrypt mode");
		return process(block);
	}

	private byte[] process(byte[] block)
	{
		// Exactly one 8-octet block from offset 0. Octets past the eighth are ignored.
		byte[] out = new byte[8];
		engine.processBlock(block, 0, out, 0);
		return out;
	}
}
