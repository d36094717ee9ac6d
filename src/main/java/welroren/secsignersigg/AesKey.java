package welroren.secsignersigg;

/**
 * AES with a 16, 24 or 32-byte key (JDK "AES"), both directions.
 */
class AesKey extends BlockCipher
{
	public AesKey(byte[] key) throws InitException
	{
		setKey("AES", key);
	}

	@Override
	public int getBlockSize()
	{
		// 16 for every key length: the AES key size changes the number of rounds, not the block.
		return 16;
	}
}
