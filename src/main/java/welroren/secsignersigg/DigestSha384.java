/*
 * Computes SHA-384 digests, with digest, RSA and ECDSA XML-DSig URIs.
 */
package welroren.secsignersigg;

/**
 * SHA-384 message digest.
 */
class DigestSha384 extends JcaDigestEngine
{
	public DigestSha384()
	{
		super(jca("SHA-384"), "SHA-384", ObjectId.SHA384, ObjectId.SHA384_SIGNATURE,
			"http://www.w3.org/2001/04/xmldsig-more#sha384",
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha384",
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", 2002, 8);
	}

	@Override
	public DigestEngine newInstance()
	{
		// Returns a new engine rather than this one, so callers get their own digest state.
		return new DigestSha384();
	}
}
