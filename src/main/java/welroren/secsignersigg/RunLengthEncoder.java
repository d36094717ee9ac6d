package welroren.secsignersigg;

/**
 * Compressor for PackBits-compressed TIFF images.
 */
 class RunLengthEncoder extends TiffWriter2 {

	
	public RunLengthEncoder() {
	}


	/**
	 * Generate a run-length encoded byte array, using the default packBits algorithm.
	 * 
	 * @param bytes
	 *            the byte array to be encoded
	 * @return byte[] containing the encoded array
	 */
	public byte[] encode(byte[] bytes) {
		if (bytes == null)
			return null;

		int i = 0;
		int j = 0;
		int k = 0;

		byte bi; // Used during byte buffer sequence search.
		byte bchar; // Used during byte buffer sequence search.
		// Worst case is all literals: one header byte per 127 data bytes, so 300 bytes need 303.
		byte output[] = new byte[bytes.length + ((bytes.length + 126) / 127)];
		byte temp[] = null; // Replace "output" with null, when done.
		int length = bytes.length;
		while (i < length) {
			bi = 1;
			bchar = bytes[i];

			// Reading bytes[i+1] can run past the end when i is the last index. Runs are capped at
			// 127 copies.
			for (; (bi < 127) && (i < length) && (bytes[i] == bytes[i + 1]); bi++, i++);

			if (bi > 1) {
				// PackBits stores a repeat of n as the header 1-n, so a run of 5 equal bytes is
				// written as -4 followed by the byte.
				output[k++] = (byte) (-(bi - 1));
				output[k++] = bchar;
				i++;
			}

			bi = 0;
			j = k;

			// Literal bytes are collected until two equal bytes follow, at most 128, with header
			// count-1 stored at position j.
			while ((bi < 128) && ((i < length && bytes[i] != bytes[i + 1])
					|| (i < length - 1 && bytes[i] != bytes[i + 2]))) {
				bi++;
				k++;
				output[k] = bytes[i++];
			}

			if (bi > 0) {
				output[j] = (byte) (bi - 1);
				k++;
			}

			// Any single byte left over is appended to the open literal, or written as a new
			// one-byte literal.
			if (i == length) {
				if (bi > 0 && bi < 128) {
					output[j]++;
					output[k++] = bytes[i++];
				} else {
					output[k++] = (byte) 0;
					output[k++] = bytes[i++];
				}
			}

		}

		temp = new byte[k];
		System.arraycopy(output, 0, temp, 0, temp.length);
		output = null;

		return temp;

	}

}
