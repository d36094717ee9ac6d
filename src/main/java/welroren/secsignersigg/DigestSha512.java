/*
 * Computes SHA-512 digests; its digest URI is in the XML Encryption namespace, its signature URIs
 * in the xmldsig-more one.
 */
package welroren.secsignersigg;

/**
 * SHA-512 message digest.
 */
class DigestSha512 extends JcaDigestEngine
{
	public DigestSha512()
	{
		super(jca("SHA-512"), "SHA-512", ObjectId.SHA512, ObjectId.SHA512_SIGNATURE,
			"http://www.w3.org/2001/04/xmlenc#sha512",
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", 2002, 8);
	}

	@Override
	public DigestEngine newInstance()
	{
		return new DigestSha512();
	}
}
