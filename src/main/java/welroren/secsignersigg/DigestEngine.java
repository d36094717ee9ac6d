package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * A message digest (hash) engine with the object identifiers and XML-DSig URIs of its algorithm.
 * digest() ends a computation; call reset() before the engine is used again.
 */
abstract class DigestEngine
{
	/**
	 * First day on which MD2 and MD5 are no longer suitable (collisions since 2004); the other
	 * algorithms have no end date. To be confirmed by the product owner.
	 */
	private static final Date MD_NOT_SUITABLE_FROM = new GregorianCalendar(2005, 0, 1).getTime();

	/** @return a new, reset engine of the same algorithm */
	public abstract DigestEngine newInstance();

	/** Starts a new computation. */
	public abstract void reset();

	/**
	 * Adds data to the running computation; the digest is produced only by digest().
	 */
	public abstract void update(byte[] data);

	public abstract void updateRange(byte[] data, int offset, int length);

	/** @return the digest of the data given since the last reset */
	public abstract byte[] digest();

	/** @return the OID of the hash algorithm */
	public abstract ObjectId getAlgorithmIdentifier();

	/** @return the OID that identifies the digest; by default the hash algorithm's OID */
	public ObjectId getDigestIdentifier()
	{
		return getAlgorithmIdentifier();
	}

	/** @return the OID of RSA signatures with this hash */
	public abstract ObjectId getSignatureIdentifier();

	/** @return an alternative OID of RSA signatures with this hash; by default the same */
	public ObjectId getSignatureIdentifierAlt()
	{
		return getSignatureIdentifier();
	}

	/** @return the display name, e.g. "SHA-256" */
	public abstract String getAlgorithmName();

	/** @return the digest length in bytes */
	public abstract int getDigestLength();

	/** @return the XML-DSig DigestMethod URI */
	public abstract String getDigestMethodUri();

	/** @return the XML-DSig SignatureMethod URI of RSA with this hash */
	public abstract String getRsaSha1Uri();

	/** @return the XML-DSig SignatureMethod URI of ECDSA with this hash */
	public abstract String getEcdsaSha1Uri();

	/** @return the start date of the algorithm's use */
	public abstract Date getReleaseDate();

	/**
	 * Adds the rest of a stream to the digest; the stream is not closed.
	 */
	public void update(InputStream in) throws IOException
	{
		// The stream is read in 8192-byte blocks until read() reports no more data.
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			updateRange(buf, 0, n);
	}

	/**
	 * @return the digest of data alone (the engine is reset first)
	 */
	public byte[] hash(byte[] data)
	{
		// Any data added before this call is discarded, so the result covers data only.
		reset();
		update(data);
		return digest();
	}

	/**
	 * Checks that the hash algorithm is suitable at a date. keyBits, paramBits and detailed
	 * concern signature algorithms (same call as SignatureVerifier) and are not used here.
	 *
	 * @param at the date to check; null for now
	 * @param messages receives ValidationMessage 6027 when the algorithm is not suitable; may be null
	 * @throws ValidationException if the algorithm is not suitable at that date
	 */
	public void validate(Date at, int keyBits, int paramBits, boolean detailed, Vector messages)
		throws ValidationException
	{
		// Only MD2 and MD5 can fail here; every other algorithm passes at any date.
		String name = getAlgorithmName();
		// Month 0 in the cutoff is January, so the check fails from 1 January 2005.
		Date date = null == at ? new Date() : at;
		// The cutoff day itself already fails: a date equal to MD_NOT_SUITABLE_FROM is not before
		// it.
		if (("MD2".equals(name) || "MD5".equals(name)) && !date.before(MD_NOT_SUITABLE_FROM))
		{
			// The message is recorded before the throw, so a caller that collects messages gets
			// both.
			if (null != messages)
				messages.addElement(new ValidationMessage(6027, name));
			throw new ValidationException("Hash algorithm " + name + " is not suitable from "
				+ MD_NOT_SUITABLE_FROM);
		}
	}
}
