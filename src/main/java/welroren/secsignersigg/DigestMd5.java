/*
 * Computes MD5 digests, with XML-DSig URIs for the digest and RSA signature but none for ECDSA.
 */
package welroren.secsignersigg;

/**
 * MD5 message digest (RFC 1321).
 */
class DigestMd5 extends JcaDigestEngine
{
	public DigestMd5()
	{
		super(jca("MD5"), "MD5", ObjectId.MD5, ObjectId.MD5_SIGNATURE,
			"http://www.w3.org/2001/04/xmldsig-more#md5",
			"http://www.w3.org/2001/04/xmldsig-more#rsa-md5", null, 1992, 4);
	}

	@Override
	public DigestEngine newInstance()
	{
		return new DigestMd5();
	}
}
