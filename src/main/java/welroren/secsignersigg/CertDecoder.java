/*
 * Supplies a SHA-256 digest engine backed by the JCA, with its object identifiers and XML
 * signature URIs; newInstance returns a new, separate engine.
 */
package welroren.secsignersigg;

/**
 * SHA-256 message digest.
 */
class CertDecoder extends JcaDigestEngine
{
	public CertDecoder()
	{
		super(jca("SHA-256"), "SHA-256", ObjectId.SHA256, ObjectId.SHA256_SIGNATURE,
			"http://www.w3.org/2001/04/xmlenc#sha256",
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", 2002, 8);
	}

	@Override
	public DigestEngine newInstance()
	{
		return new CertDecoder();
	}
}
