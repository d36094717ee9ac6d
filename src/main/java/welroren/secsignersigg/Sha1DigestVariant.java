package welroren.secsignersigg;

/**
 * SHA-1 digest with a different digest identifier.
 */
final class Sha1DigestVariant extends Sha1Digest
{

	/**
	 * Only needed constructor.
	 * 
	 */
	public Sha1DigestVariant()
	{
		super();
	}
	
	/* Inherits all methods from Sha1Digest, but newInstance and
	 * getDigestIdentifier are different.
	 */

	@Override
	public DigestEngine newInstance()
	{
		// Overridden so that copies keep this class's digest identifier instead of falling back to
		// the parent's.
		return new Sha1DigestVariant();
	}


	/**
	 * Returns a different digest identifier.
	 */
	@Override
	public ObjectId getDigestIdentifier()
	{
		// This is the only value that differs from Sha1Digest; hashing is the same.
		return new ObjectId(ObjectId.SHA1_DIGEST_ALT);
	}
}
