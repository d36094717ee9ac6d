package welroren.secsignersigg;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;

/**
 * PKCS#1 v1.5 padding and DigestInfo encoding. Lengths are in bytes.
 */
final class CryptoUtil
{
	/**
	 * Used only for the non-zero bytes of type 2 padding.
	 */
	private static final SecureRandom random = new SecureRandom();

	private CryptoUtil()
	{
	}

	/**
	 * @return the block 00 || blockType || PS || 00 || data of length modLen; PS is FF bytes for
	 *         block type 1 and random non-zero bytes for block type 2
	 * @throws SecPkiException if data is longer than modLen - 11
	 */
	static byte[] padPkcs1(byte[] data, int modLen, byte blockType) throws SecPkiException
	{
		int psLen = modLen - 3 - data.length;
		// At least 8 padding bytes are required, so data is at most modLen - 11 bytes, e.g. 245
		// bytes for a 256-byte modulus.
		if (psLen < 8)
			throw new SecPkiException("PKCS#1: " + data.length + " bytes do not fit a "
				+ modLen + "-byte modulus");
		// The leading 00 and the separator 00 after PS stay zero from array creation.
		byte[] block = new byte[modLen];
		block[1] = blockType;
		for (int i = 2; i < 2 + psLen; i++)
		{
			if (2 == blockType)
			{
				// Type 2 padding bytes must be non-zero, since a zero would end the padding early
				// in unpad.
				do
					block[i] = (byte) random.nextInt(256);
				while (0 == block[i]);
			}
			else
				block[i] = (byte) 0xFF;
		}
		System.arraycopy(data, 0, block, 3 + psLen, data.length);
		return block;
	}

	/**
	 * @return the data of a PKCS#1 block of type 1 or 2; the leading 00 may be missing, as in the
	 *         result of BigInteger.toByteArray()
	 */
	private static byte[] unpad(byte[] block) throws ParseException
	{
		// The leading 00 is optional.
		int i = block.length > 0 && 0 == block[0] ? 1 : 0;
		int type = i < block.length ? block[i++] : -1;
		if (1 != type && 2 != type)
			throw new ParseException("PKCS#1: block type " + type, i);
		int start = i;
		// The padding runs to the first zero byte; type 1 allows only FF bytes in it.
		while (i < block.length && 0 != block[i])
		{
			if (1 == type && (byte) 0xFF != block[i])
				throw new ParseException("PKCS#1: bad padding byte", i);
			i++;
		}
		// A missing separator or fewer than 8 padding bytes is rejected.
		if (i == block.length || i - start < 8)
			throw new ParseException("PKCS#1: bad padding", i);
		// The data is empty when the separator is the last byte.
		byte[] data = new byte[block.length - i - 1];
		System.arraycopy(block, i + 1, data, 0, data.length);
		return data;
	}

	/**
	 * @return the digest in a PKCS#1 block (type 1) holding a DigestInfo of hash algorithm hashOid
	 */
	static byte[] unpadPkcs1(byte[] block, ObjectId hashOid) throws ParseException
	{
		return decodeDigestInfo(block, true, hashOid).getDigest();
	}

	/**
	 * @param padded whether block is a PKCS#1 block around the DigestInfo
	 * @param expected the hash algorithm required, or null for any
	 */
	static AlgorithmDigest decodeDigestInfo(byte[] block, boolean padded, ObjectId expected)
		throws ParseException
	{
		byte[] der = padded ? unpad(block) : block;
		try
		{
			Asn1Sequence seq = (Asn1Sequence) Asn1Parser.parse(der);
			ObjectId alg = new AlgorithmIdentifier((Asn1Sequence) seq.get(0)).getAlgorithm();
			if (null != expected && !alg.equals(expected))
				throw new ParseException("DigestInfo of " + alg.toDottedString() + ", expected "
					+ expected.toDottedString(), 0);
			return new AlgorithmDigest(((Asn1OctetString) seq.get(1)).getOctets(), alg);
		}
		catch (IOException | RuntimeException e)
		{
			// Structural errors such as a wrong element type or a missing element also become a
			// ParseException.
			throw new ParseException("No DigestInfo: " + e, 0);
		}
	}

	/**
	 * @return the hash algorithm of a DER DigestInfo
	 */
	static ObjectId decodeDigest(byte[] digestInfo, DigestInfoParameters params) throws ParseException
	{
		return decodeDigestInfo(digestInfo, false, null).getAlgorithm();
	}

	/**
	 * @return the hash in a decrypted TLS CertificateVerify signature: a DigestInfo for TLS 1.2,
	 *         else the padded data (MD5 and SHA-1 hash)
	 */
	static byte[] decodeSignatureBlock(byte[] block, boolean tls12, ObjectId expected)
		throws ParseException
	{
		return tls12 ? decodeDigestInfo(block, true, expected).getDigest() : unpad(block);
	}

	/**
	 * @return the DER DigestInfo of a digest; the algorithm follows from its length (16 MD5, 20
	 *         SHA-1, 28/32/48/64 SHA-224/256/384/512)
	 */
	static byte[] encodeDigestInfo(byte[] digest)
	{
		byte[] oid;
		// The algorithm is chosen by length alone, e.g. any 32 bytes is taken as SHA-256.
		switch (digest.length)
		{
		case 16: oid = ObjectId.MD5; break;
		case 20: oid = ObjectId.SHA1; break;
		case 28: oid = ObjectId.SHA224; break;
		case 32: oid = ObjectId.SHA256; break;
		case 48: oid = ObjectId.SHA384; break;
		case 64: oid = ObjectId.SHA512; break;
		default: throw new IllegalArgumentException("No hash has " + digest.length + " bytes");
		}
		return digestInfo(new ObjectId(oid), digest);
	}

	/**
	 * @return the DER DigestInfo of digest, a hash made with engine (the card signing paths pass the
	 *         hash of the signed attributes or of the canonical SignedInfo; RsaSignatureVerifier the
	 *         hash it checks)
	 */
	static byte[] encodeDigest(byte[] digest, DigestEngine engine)
	{
		return digestInfo(engine.getAlgorithmIdentifier(), digest);
	}

	private static byte[] digestInfo(ObjectId alg, byte[] digest)
	{
		Asn1Sequence algId = new Asn1Sequence(true);
		algId.add(alg);
		// The AlgorithmIdentifier carries NULL parameters.
		algId.add(new DerNull());
		Asn1Sequence seq = new Asn1Sequence(true);
		seq.add(algId);
		seq.add(new Asn1OctetString(digest));
		return seq.getEncoded();
	}

	/**
	 * @return the content key in a deciphered key: the data of a PKCS#1 block, else the bytes
	 *         after any leading zero bytes
	 */
	static byte[] trimKey(byte[] key)
	{
		try
		{
			return unpad(key);
		}
		catch (ParseException e)
		{
			// If the block is not PKCS#1, the leading zero bytes are dropped, but the last byte
			// always stays.
			int i = 0;
			while (i < key.length - 1 && 0 == key[i])
				i++;
			byte[] res = new byte[key.length - i];
			System.arraycopy(key, i, res, 0, res.length);
			return res;
		}
	}
}
