/*
 * Chooses the SignatureContainer implementation for a signature by testing its bytes in a fixed
 * order, so the first test that passes decides the type.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 * Creates the matching SignatureContainer for the given signature bytes.
 */
class SignatureContainerFactory
{
	public static final SignatureContainer create(byte[] sig, String docName, boolean isBinary) throws ParseException, IOException
	{
		// When isBinary is true, StringUtil.isXml is never called.
		if (isBinary || StringUtil.isXml(sig, docName))
			return new BinarySignatureContainer(sig);
		if (StringUtil.isPdf(sig))
			return new DerSignatureContainer(sig);
		// Bytes that fail both checks fall through to LiabilityChecker.
		return new LiabilityChecker(sig);
	}
}
