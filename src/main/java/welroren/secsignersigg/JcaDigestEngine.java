/*
 * Passes reset, update and digest straight to one MessageDigest and returns the fixed identifiers
 * given to the constructor, so a subclass only chooses the digest and its names. A MessageDigest
 * keeps state between update and digest and is not thread-safe, so an instance can run one
 * computation at a time.
 */
package welroren.secsignersigg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A DigestEngine backed by a java.security.MessageDigest; the subclasses give the algorithm's
 * identifiers.
 */
abstract class JcaDigestEngine extends DigestEngine
{
	private final MessageDigest md;
	private final String name;
	private final byte[] oid;
	private final byte[] signatureOid;
	private final String digestUri;
	private final String rsaUri;
	private final String ecdsaUri;
	private final Date releaseDate;

	/**
	 * @param releaseYear with releaseMonth (1-12): publication of the algorithm's standard
	 */
	protected JcaDigestEngine(MessageDigest md, String name, byte[] oid, byte[] signatureOid,
		String digestUri, String rsaUri, String ecdsaUri, int releaseYear, int releaseMonth)
	{
		this.md = md;
		this.name = name;
		this.oid = oid;
		this.signatureOid = signatureOid;
		this.digestUri = digestUri;
		this.rsaUri = rsaUri;
		this.ecdsaUri = ecdsaUri;
		// GregorianCalendar months count from 0, hence releaseMonth - 1; the date is midnight on
		// the first of that month in the default time zone. For example, month 8 gives the first
		// of August of releaseYear.
		this.releaseDate = new GregorianCalendar(releaseYear, releaseMonth - 1, 1).getTime();
	}

	/** @return the JDK digest of that name */
	protected static MessageDigest jca(String name)
	{
		try
		{
			return MessageDigest.getInstance(name);
		}
		catch (NoSuchAlgorithmException e)
		{
			// An unknown algorithm becomes an unchecked exception, so a subclass can call jca
			// inside its super call without a try block.
			throw new IllegalStateException(e.toString());
		}
	}

	@Override
	public void reset()
	{
		md.reset();
	}

	@Override
	public void update(byte[] data)
	{
		md.update(data);
	}

	@Override
	public void updateRange(byte[] data, int offset, int length)
	{
		md.update(data, offset, length);
	}

	@Override
	public byte[] digest()
	{
		// MessageDigest.digest also resets the digest, so the next update starts a new
		// computation.
		return md.digest();
	}

	@Override
	public ObjectId getAlgorithmIdentifier()
	{
		// Each call builds a new ObjectId from the stored bytes.
		return new ObjectId(oid);
	}

	@Override
	public ObjectId getSignatureIdentifier()
	{
		return new ObjectId(signatureOid);
	}

	@Override
	public String getAlgorithmName()
	{
		return name;
	}

	@Override
	public int getDigestLength()
	{
		return md.getDigestLength();
	}

	@Override
	public String getDigestMethodUri()
	{
		return digestUri;
	}

	@Override
	public String getRsaSha1Uri()
	{
		return rsaUri;
	}

	@Override
	public String getEcdsaSha1Uri()
	{
		return ecdsaUri;
	}

	@Override
	public Date getReleaseDate()
	{
		return releaseDate;
	}
}
