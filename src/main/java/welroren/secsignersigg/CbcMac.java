package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

/**
 * CBC-MAC (ISO/IEC 9797-1 MAC algorithm 1, zero IV) with padding method 2. finish() pads the
 * data written so far to a block boundary (e.g. a command header); readBytes pads the whole input
 * and returns the start of the MAC.
 */
class CbcMac extends ByteSink
{
	private final BlockCipher cipher;
	private final BlockCipher lastCipher;
	private final boolean isoPad;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public CbcMac(BlockCipher cipher)
	{
		this(cipher, cipher, true);
	}

	/**
	 * @param cipher chains all blocks but the last
	 * @param lastCipher enciphers the last block
	 * @param isoPad padding method 2 (80 00 ..), else method 1 (zeros)
	 */
	CbcMac(BlockCipher cipher, BlockCipher lastCipher, boolean isoPad)
	{
		this.cipher = cipher;
		this.lastCipher = lastCipher;
		this.isoPad = isoPad;
	}

	@Override
	public void writeByte(int b)
	{
		data.write(b);
	}

	@Override
	public void writeBytes(byte[] b)
	{
		data.write(b, 0, b.length);
	}

	@Override
	public void writeRange(byte[] b, int start, int length)
	{
		data.write(b, start, length);
	}

	@Override
	public void finish()
	{
		int bs = cipher.getBlockSize();
		// Each call pads again. With ISO padding, a second call on aligned data adds 80 and zeros
		// for a whole new block. With zero padding, aligned data gets nothing.
		if (isoPad)
			data.write(0x80);
		while (0 != data.size() % bs)
			data.write(0);
	}

	@Override
	public byte[] readBytes(int length)
	{
		finish();
		byte[] in = data.toByteArray();
		int bs = cipher.getBlockSize();
		// The zero block serves as the IV.
		byte[] h = new byte[bs];
		for (int off = 0; off < in.length; off += bs)
		{
			for (int i = 0; i < bs; i++)
				h[i] ^= in[off + i];
			// Only the final block goes through lastCipher. With a single block, lastCipher is the
			// only cipher used.
			h = (off + bs < in.length ? cipher : lastCipher).encrypt(h);
		}
		byte[] mac = new byte[length];
		// length must not exceed the block size, or arraycopy throws.
		System.arraycopy(h, 0, mac, 0, length);
		return mac;
	}
}
