package welroren.secsignersigg;

/**
 * Secure-messaging MAC: ISO/IEC 9797-1 MAC algorithm 3 ("retail MAC") over the send sequence
 * counter and the data: single DES with the first key over all blocks but the last, the full
 * (two-key triple DES) cipher over the last one.
 */
class CmacMac extends CbcMac
{
	/**
	 * @param des DES keyed with the first 8 bytes of the MAC key
	 * @param finalCipher the cipher with the whole MAC key
	 * @param ssc the send sequence counter, one block; it starts the MAC input
	 * @param isoPad padding method 2 (80 00 ..), else method 1 (zeros)
	 * @throws InitException if ssc is not one block
	 */
	public CmacMac(DesEngine des, BlockCipher finalCipher, byte[] ssc, boolean isoPad)
		throws InitException
	{
		super(des, finalCipher, isoPad);
		// The SSC must be exactly one DES block of 8 bytes.
		if (ssc.length != des.getBlockSize())
			throw new InitException("SSC must be one block: " + ssc.length);
		// Written first, so the MAC input is SSC || data.
		writeBytes(ssc);
	}
}
