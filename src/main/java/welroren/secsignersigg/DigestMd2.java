/*
 * Computes MD2 digests; no XML-DSig digest or signature method URIs are given for it.
 */
package welroren.secsignersigg;

/**
 * MD2 message digest (RFC 1319).
 */
class DigestMd2 extends JcaDigestEngine
{
	public DigestMd2()
	{
		super(jca("MD2"), "MD2", ObjectId.MD2, ObjectId.MD2_SIGNATURE,
			null, null, null, 1992, 4);
	}

	@Override
	public DigestEngine newInstance()
	{
		return new DigestMd2();
	}
}
