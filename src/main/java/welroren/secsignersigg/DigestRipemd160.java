/*
 * Computes RIPEMD-160 digests with all three XML-DSig URIs.
 */
package welroren.secsignersigg;

/**
 * RIPEMD-160 message digest (Bouncy Castle; the JDK has none).
 */
class DigestRipemd160 extends JcaDigestEngine
{
	public DigestRipemd160()
	{
		// Built from the Bouncy Castle class itself rather than looked up by name, so no
		// registered provider is needed.
		super(new org.bouncycastle.jcajce.provider.digest.RIPEMD160.Digest(), "RIPEMD-160",
			ObjectId.RIPEMD160, ObjectId.RIPEMD160_SIGNATURE,
			"http://www.w3.org/2001/04/xmlenc#ripemd160",
			"http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160",
			"http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160", 1996, 4);
	}

	@Override
	public DigestEngine newInstance()
	{
		return new DigestRipemd160();
	}
}
