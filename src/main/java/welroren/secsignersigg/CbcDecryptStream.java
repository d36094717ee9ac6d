package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * CBC decryption over a BlockCipher. The first block written is the IV. The last plaintext block
 * is held back: flush() writes it as it is, close() removes its padding and closes the output.
 * The CBC chain goes on across writes and flushes.
 */
class CbcDecryptStream extends OutputStream
{
	private final OutputStream out;
	private final BlockCipher cipher;
	private final boolean noPadding;
	private final boolean isoPadding;
	private byte[] chain;
	private final byte[] block;
	private int fill;
	private byte[] pending;

	/**
	 * @param noPadding true: close() removes no padding
	 * @param isoPadding true: ISO/IEC 9797-1 method 2 (80 00 ..), else PKCS#5
	 */
	public CbcDecryptStream(OutputStream out, BlockCipher cipher, boolean noPadding,
		boolean isoPadding)
	{
		this.out = out;
		this.cipher = cipher;
		this.noPadding = noPadding;
		this.isoPadding = isoPadding;
		this.block = new byte[cipher.getBlockSize()];
	}

	@Override
	public void write(int b) throws IOException
	{
		block[fill++] = (byte) b;
		if (fill < block.length)
			return;
		fill = 0;
		byte[] c = block.clone();
		// The first whole block has no chain yet. It is the IV: it is kept as the chain but is
		// neither decrypted nor written.
		if (null != chain)
		{
			byte[] p = cipher.decrypt(c);
			for (int i = 0; i < p.length; i++)
				p[i] ^= chain[i];
			// A plaintext block is written only when the next block arrives, so the last one stays
			// pending for close() to unpad.
			if (null != pending)
				out.write(pending);
			pending = p;
		}
		chain = c;
	}

	@Override
	public void flush() throws IOException
	{
		// If flush() runs after the last block, that block goes out with its padding, and close()
		// then strips nothing.
		if (null != pending)
			out.write(pending);
		pending = null;
		out.flush();
	}

	/**
	 * @throws IOException if the data is not whole blocks or the padding is wrong
	 */
	@Override
	public void close() throws IOException
	{
		// Leftover bytes mean the ciphertext was cut off.
		if (0 != fill)
			throw new IOException("CBC: data is not a whole number of blocks");
		if (null != pending)
		{
			int len = pending.length;
			if (!noPadding && isoPadding)
			{
				// ISO padding: the loop steps back over trailing zeros to the 0x80, and len ends
				// at its index. Example: 41 80 00 .. 00 keeps 1 byte. If the block is all zeros,
				// len reaches 0 and pending[0] is checked.
				do
					len--;
				while (len > 0 && 0 == pending[len]);
				if ((byte) 0x80 != pending[len])
					throw new IOException("CBC: bad ISO padding");
			}
			else if (!noPadding)
			{
				// PKCS#5 padding: n must be in 1..block length and the last n bytes must all equal
				// n. Example: a 16-byte block ending in 03 03 03 keeps 13 bytes.
				int n = pending[len - 1] & 0xFF;
				if (n < 1 || n > len)
					throw new IOException("CBC: bad padding");
				for (int i = len - n; i < len; i++)
					if ((pending[i] & 0xFF) != n)
						throw new IOException("CBC: bad padding");
				len -= n;
			}
			out.write(pending, 0, len);
			pending = null;
		}
		out.close();
	}
}
