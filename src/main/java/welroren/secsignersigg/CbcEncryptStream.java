package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * CBC encryption over a BlockCipher. Each whole block is written to the output at once (the IV
 * is not); close() pads the last block and closes the output.
 */
class CbcEncryptStream extends OutputStream
{
	private final OutputStream out;
	private final BlockCipher cipher;
	private final boolean noPadding;
	private final boolean isoPadding;
	private byte[] chain;
	private final byte[] block;
	private int fill;

	/**
	 * @param noPadding true: close() adds no padding (the data must be whole blocks)
	 * @param isoPadding true: ISO/IEC 9797-1 method 2 (80 00 ..), else PKCS#5
	 */
	public CbcEncryptStream(OutputStream out, BlockCipher cipher, byte[] iv, boolean noPadding,
		boolean isoPadding)
	{
		this.out = out;
		this.cipher = cipher;
		this.noPadding = noPadding;
		this.isoPadding = isoPadding;
		// The IV is copied and never written. CbcDecryptStream expects the IV as its first block,
		// so it must be placed ahead of this output.
		this.chain = iv.clone();
		this.block = new byte[cipher.getBlockSize()];
	}

	@Override
	public void write(int b) throws IOException
	{
		block[fill++] = (byte) b;
		if (fill == block.length)
		{
			for (int i = 0; i < block.length; i++)
				block[i] ^= chain[i];
			// The ciphertext block becomes the chain value for the next block.
			chain = cipher.encrypt(block);
			out.write(chain);
			fill = 0;
		}
	}

	@Override
	public void close() throws IOException
	{
		if (!noPadding)
		{
			// n is always in 1..block length, so data that fills whole blocks gets a full padding
			// block. Example: block 16, fill 13 gives PKCS#5 padding 03 03 03, or ISO padding 80
			// 00 00.
			int n = block.length - fill;
			write(isoPadding ? 0x80 : n);
			// The loop ends when write() wraps fill to 0, that is, when the padded block has been
			// encrypted.
			while (fill != 0)
				write(isoPadding ? 0 : n);
		}
		else if (fill != 0)
			throw new IOException("CBC: data is not a whole number of blocks");
		out.close();
	}
}
