package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

/**
 * Compressor for LZW-compressed TIFF images.
 */

 class LzwEncoder extends TiffWriter2{

	/**
	 * This prime is the open-addressing table size. With 4096 codes at most, the table never
	 * fills, so the probe loops end.
	 */
	private final int hashSize	= 9973;
	private final int hashStep = 2039;
	private final int maxTableSize = 4096;

	private final int byteBits = 8;
	/**
	 * 256 and 257 are reserved for clear and end-of-information, so new codes start at 258.
	 */
	private final int clearCode = 256;		
	private final int endCode = 257;		
    private int codeBits;
	private int maxCode;
	private int bitBuffer = 0;
	private int bitCount = 0;
    private short nextCode;

	private short[] hashTable;
    private short[] prefixCodes;
    private byte[] suffixBytes;

    private final int[] codeBitLimits = { 511, 1023, 2047, 4095 };

    public LzwEncoder() {
	}


	/**
	 * Emits the clear code first, and at the end the last pending prefix and the end code.
	 */
	public byte[] compress(byte[] pixels) {
        /* Initiate output buffer. */
		ByteArrayOutputStream imageOutput = new ByteArrayOutputStream();

	    short nextPrefix = -1;

        /* Clear/initialize table. */
		resetTable(true);

        /* Insert clear code */

		maxCode = (1 << codeBits) - 1;
		writeCode(imageOutput, clearCode);

        /* Handle each pixel. */
		for (byte pi : pixels) {
			short code;

            /* initialize prefix to pixel. */
			if (nextPrefix == -1)
				code = (short) (pi & 0x000000ff); 

			else {
                /* search for string match. */
				short hashPosition;
				int hashIndex;
				// Hash of the suffix byte and the prefix code. Linear probing with step hashStep,
				// which is coprime to hashSize, visits every slot.
				for (hashIndex = (((short) (pi << 8) ^ nextPrefix) & 65535) % hashSize;
						(hashPosition = hashTable[hashIndex]) != -1
								&& (prefixCodes[hashPosition] != nextPrefix || suffixBytes[hashPosition] != pi);
						hashIndex = (hashIndex + hashStep) % hashSize) {
				}
				code = hashTable[hashIndex];
            }

            /* string found: continue with its code. */
			if (code != -1)
				nextPrefix = code;
			else {
				// extend
				writeCode(imageOutput, nextPrefix);

                /* insert "nextPrefix" + "pi" in hash table. */
				int hashIndex;
				for (hashIndex = (((short) (pi << 8) ^ nextPrefix) & 65535) % hashSize; hashTable[hashIndex] != -1;
						hashIndex = (hashIndex + hashStep) % hashSize) {
				}

				hashTable[hashIndex] = nextCode;
				suffixBytes[nextCode] = pi;
				prefixCodes[nextCode] = nextPrefix;
				nextCode++;

                /* Check for valid code width. */
				if (nextCode > maxCode) {
					// max table reached
                    /* At 12 bits insert clearCode and reset the table. */ 
					if (codeBits == 12) {
						writeCode(imageOutput, clearCode);
						resetTable(false);
					} else
						codeBits++;

                    /* set maximum number of codes for current code extent. */
                    maxCode = (1 << codeBits) - 1;
					}

                /* Set prefix to pixel (pi) */
				nextPrefix = (short) (pi & 0xff);
			}

		}

		// write the pending prefix (the reader adds a table entry for it, which may widen the
		// code), then the end code, and flush the last bits
		if (nextPrefix != -1) {
			writeCode(imageOutput, nextPrefix);
			if (++nextCode > maxCode && codeBits < 12)
				codeBits++;
		}
		writeCode(imageOutput, endCode);
		if (bitCount > 0)
			imageOutput.write(bitBuffer >> 24);

		return imageOutput.toByteArray();
	}

	private final void resetTable(boolean allocate) {

        /* initialize table. */
		if (allocate)
			hashTable = new short[hashSize];

		for (int i = 0; i < hashSize; i++)
			hashTable[i] = -1;

		codeBits = 9;
		nextCode = 2 + 256;

        /* allocate prefix and suffix tables */
		if (allocate) {
			prefixCodes = new short[maxTableSize];
			suffixBytes = new byte[maxTableSize];
			}
        /* initialize prefix and suffix tables. */
		for (int i = 0; i < nextCode; i++) {
			prefixCodes[i] = -1;
			suffixBytes[i] = (byte) i;
		}
	}

	private final void writeCode(ByteArrayOutputStream buf, int code) {
		// The code is placed left-aligned below the bits still pending; output is most significant
		// bit first.
		bitBuffer |= code << (32 - codeBits - bitCount);
		bitCount += codeBits;
		while (bitCount >= byteBits) {
			buf.write(bitBuffer >> 24);
			bitBuffer <<= byteBits;
			bitCount -= byteBits;
		}
	}

}
