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

		int bi; // Length of the run or of the literal sequence.
		// Worst case is all literals: one header byte per 128 data bytes, so 300 bytes need 303.
		byte output[] = new byte[bytes.length + ((bytes.length + 126) / 127)];
		byte temp[] = null; // Replace "output" with null, when done.
		int length = bytes.length;
		while (i < length) {
			// Runs are capped at 128 copies.
			for (bi = 1; (bi < 128) && (i + bi < length) && (bytes[i + bi] == bytes[i]); bi++);

			if (bi > 1) {
				// PackBits stores a repeat of n as the header 1-n, so a run of 5 equal bytes is
				// written as -4 followed by the byte.
				output[k++] = (byte) (1 - bi);
				output[k++] = bytes[i];
				i += bi;
			} else {
				// Literal bytes are collected until three equal bytes follow, at most 128, with
				// header count-1 stored at position j.
				j = k++;
				for (bi = 0; (bi < 128) && (i < length)
						&& !(i + 2 < length && bytes[i] == bytes[i + 1] && bytes[i] == bytes[i + 2]); bi++)
					output[k++] = bytes[i++];
				output[j] = (byte) (bi - 1);
			}
		}

		temp = new byte[k];
		System.arraycopy(output, 0, temp, 0, temp.length);
		output = null;

		return temp;

	}

}
