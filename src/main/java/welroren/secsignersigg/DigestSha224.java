/*
 * Computes SHA-224 digests, with digest, RSA and ECDSA XML-DSig URIs.
 */
package welroren.secsignersigg;

/**
 * SHA-224 message digest.
 */
class DigestSha224 extends JcaDigestEngine
{
	public DigestSha224()
	{
		super(jca("SHA-224"), "SHA-224", ObjectId.SHA224, ObjectId.SHA224_SIGNATURE,
			"http://www.w3.org/2001/04/xmldsig-more#sha224",
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha224",
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224", 2004, 2);
	}

	@Override
	public DigestEngine newInstance()
	{
		// A fresh engine whose state is separate from this one's.
		return new DigestSha224();
	}
}
