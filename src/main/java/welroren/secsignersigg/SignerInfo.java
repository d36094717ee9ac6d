package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

/**
 * Holds one signer's SignerInfo: version, issuer and serial, digest algorithm, optional tag-0
 * signed attributes, signature algorithm, signature, and optional tag-1 unsigned attributes.
 * Values taken from the signed attributes are cached in the fields below.
 */
class SignerInfo extends Asn1Object implements Asn1Printable
{
	/** The elements that make up a SignerInfo object. */
	private Asn1Sequence sequence;

	private int version;
	private IssuerAndSerialNumber issuerAndSerial;
	private AlgorithmIdentifier digestAlgorithm;
	private SignerInfos authenticatedAttributes;
	private AlgorithmIdentifier digestEncryptionAlgorithm;
	private Asn1OctetString encryptedDigest;
	/** Index in the sequence of the encrypted digest position (mandatory). */
	private int insertIndex;
	private SignerInfos unauthenticatedAttributes;

	private ObjectId contentType;

	private byte[] messageDigest;

	private Date signingTime;

	private String description;

	// Sender mailbox name and address
	private String senderName;
	private String senderAddress;


	/**
	 * Hashes of the signing certificate from the signed attributes.
	 */
	private byte signingCertHashes[][];

	/**
	 * Hash algorithms belonging to signingCertHashes.
	 */
	private ObjectId hashAlgorithms[];

	/**
	 * Certificate chain from the signed attributes.
	 */
	private AttributeCertificate certChain[];

	/** Identifier of the encryption certificate, if given. */
	private IssuerAndSerialNumber encryptionCertId;

	/**
	 * If true, the getters re-parse the fields before returning them.
	 */
	private boolean lazy;

	/** Raw signature bytes */
	private byte[] rawSignature;

	/** Constructor for creating a SignerInfo. */
	protected SignerInfo(int version,
	                  IssuerAndSerialNumber issuerAndSerial,
	                  AlgorithmIdentifier digestAlgorithm,
	                  SignerInfos authenticatedAttributes,
	                  AlgorithmIdentifier digestEncryptionAlgorithm,
	                  Asn1OctetString encryptedDigest,
	                  SignerInfos unauthenticatedAttributes)
		throws ParseException
	{
		sequence = new Asn1Sequence(true);

		this.version = version;
		this.issuerAndSerial = issuerAndSerial;
		this.digestAlgorithm = digestAlgorithm;
		this.authenticatedAttributes = authenticatedAttributes;
		this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
		this.encryptedDigest = encryptedDigest;
		this.unauthenticatedAttributes = unauthenticatedAttributes;

		sequence.add(new DerInteger(new BigInteger(""+this.version)));
		sequence.add(this.issuerAndSerial);
		sequence.add(this.digestAlgorithm);
		if (this.authenticatedAttributes != null)
			sequence.add(new TaggedObject(this.authenticatedAttributes,
			                              0, true));
		sequence.add(this.digestEncryptionAlgorithm);
		sequence.add(this.encryptedDigest);
		// Remembers where the signature sits so that setEncryptedDigest can replace it in place
		// after the signature is computed.
		insertIndex = size()-1;
		if (this.unauthenticatedAttributes != null)
			sequence.add(new TaggedObject(this.unauthenticatedAttributes,
			                              1, true));

		lazy = false;
		// Derived attribute values are read at once, so the getters never see a stale state in a
		// newly built object.
		parseAttributes();
	}

	/** Constructor for parsing signer infos. */
	protected SignerInfo(Asn1Sequence sequence)
		throws ParseException
	{
		this.sequence = sequence;

		parseFields();
	}

	/**
	 * Sets the raw signature bytes.
	 */
	protected void setRawSignature(byte rawSignature[])
	{
		this.rawSignature = rawSignature;
	}

	/**
	 * Returns the raw signature bytes.
	 */
	public byte[] getRawSignature()
	{
		return rawSignature;
	}

	/** Parses or re-parses each field from a DERObject. */
	private final void parseFields() throws ParseException
	{
		int index = 0;

		// Version
		version = ((DerInteger)sequence.get(index)).toBigInteger().intValue();
		index++;

		// (IssuerAndSerialNumber)
		issuerAndSerial = new IssuerAndSerialNumber((Asn1Sequence)
			sequence.get(index));
		index++;

		// (DigestAlgorithmIdentifier)
		digestAlgorithm = new AlgorithmIdentifier((Asn1Sequence)
			sequence.get(index));
		index++;

		// (authenticatedAttributes)?
		Asn1Object obj = sequence.get(index);
		// A tagged object at index 3 can only be the signed attributes, because the signature
		// algorithm is never tagged.
		if (obj instanceof TaggedObject)
		{
			authenticatedAttributes = new SignerInfos((Asn1Sequence)
				((TaggedObject)obj).getImplicit(17));
			index++;
			obj = sequence.get(index);
		}

		// (DigestEncryptionAlgorithmIdentifier)
		digestEncryptionAlgorithm = new AlgorithmIdentifier((Asn1Sequence)
			sequence.get(index));
		index++;

		// (encryptedDigest)
		insertIndex = index;
		encryptedDigest = (Asn1OctetString)sequence.get(index);
		index++;

		// (unauthenticatedAttributes)?
		if (index < sequence.size())
		{
			obj = sequence.get(index);
			unauthenticatedAttributes = new SignerInfos((Asn1Sequence)
				((TaggedObject)obj).getImplicit(17));
		}

		lazy = false;
		parseAttributes();
	}

	/** Extracts relevant certificates, cert hashes and other values,
	 * to be retrieved by other methods.
	 */
	private final void parseAttributes() throws ParseException
	{
		// Values are reset so a re-parse does not keep values from attributes that are gone.
		// encryptionCertId and the sender fields are not reset.
		contentType = null;
		messageDigest = null;
		signingTime = null;
		description = null;
		signingCertHashes = null;
		hashAlgorithms = null;
		Vector certVector = new Vector();

		if (authenticatedAttributes != null)
		{
			for (int i=0; i<authenticatedAttributes.size(); i++)
			{
				AttributeEntry attribute = authenticatedAttributes.get(i);
				if (attribute.getOid().matches(ObjectId.CONTENT_TYPE))
				{
					contentType = (ObjectId)((Asn1Sequence)
						attribute.getValueSet()).get(0);
				}
				else if (attribute.getOid().matches(ObjectId.MESSAGE_DIGEST))
				{
					try
					{
						// Holds the octets of the octet string, and this is what verifySigner
						// compares against the computed digest.
						messageDigest = ((Asn1OctetString)((Asn1Sequence)
							attribute.getValueSet()).get(0)).getOctets();
					}
					catch (IOException e)
					{
						throw new ParseException("SignerInfo: cannot "+
							"parse message digest!", 0);
					}
				}
				else if (attribute.getOid().matches(ObjectId.SIGNING_TIME))
				{
					signingTime = ((AsnTime) ((Asn1Sequence)
						attribute.getValueSet()).get(0)).getTime();
				}
				else if (attribute.getOid().matches(ObjectId.DESCRIPTION))
				{
					description = ((Asn1Sequence)attribute.
						getValueSet()).get(0).toString();
				}
				else if (attribute.getOid().matches(ObjectId.SKIPPED_ATTRIBUTE_1)
				    || attribute.getOid().matches(ObjectId.SKIPPED_ATTRIBUTE_2))
				{
					// Signing certificate hashes and their hash algorithms
					SigningCertificateV2 attrCert = (SigningCertificateV2)
						attribute.getValue();
					// When both attribute forms are present, the later one in the set wins.
					signingCertHashes = attrCert.getCertHashes();
					hashAlgorithms = attrCert.getHashAlgorithms();
				}
				else if (attribute.getOid().matches(ObjectId.CERTIFICATE_CHAIN))
				{
					// collect the certificate chain
					Asn1Sequence certSet = (Asn1Sequence)attribute.getValue();
					for (int j=0; j<certSet.size(); j++)
					{
						AttributeCertificate cert = (AttributeCertificate)certSet.get(j);
						certVector.addElement(cert);
					}
				}
				else if (attribute.getOid().matches(ObjectId.ENCRYPTION_CERT))
				{
					TaggedObject taggedObject = (TaggedObject)
						((Asn1Sequence)attribute.getValueSet()).get(0);
					switch (taggedObject.getTagNo())
					{
						case 0:
						{
							Asn1Object object =
								taggedObject.getImplicit(16);
							if (object instanceof Asn1Sequence)
							{
								encryptionCertId = new IssuerAndSerialNumber(
									(Asn1Sequence)object);
							}
							else
							{
								encryptionCertId = (IssuerAndSerialNumber)object;

							}
							break;
						}
						default:
						{
							Log.info("SMIME encrCert: "+taggedObject);
							break;
						}
					}
				}
				else if (attribute.getOid().matches(ObjectId.SENDER_MAILBOX))
				{
					Mailbox senderMailBox = (Mailbox)attribute.getValue();
					senderName = senderMailBox.getName();
					senderAddress = senderMailBox.getAddress();
				}
			}
		}

		// Move certificates to the Vector
		certChain = new AttributeCertificate[certVector.size()];
		for (int i=0; i<certVector.size(); i++)
			certChain[i] = (AttributeCertificate)certVector.elementAt(i);
	}

	/**
	 * Returns the value of the <I>version</I> field.
	 *
	 * @exception ParseException when the Document cannot be parsed properly
	 */
	private final int getVersion() throws ParseException
	{
		// lazy is false after every constructor, so these re-parse branches do not run here.
		if (lazy)
			parseFields();
		return version;
	}

	/**
	 * Returns the value of the <I>issuerAndSerial</I> field.
	 *
	 * @exception ParseException when the Document cannot be parsed properly
	 */
	public IssuerAndSerialNumber getIssuerAndSerial()
		throws ParseException
	{
		if (lazy)
			parseFields();
		return issuerAndSerial;
	}

	/**
	 * Returns the value of the <I>digestAlgorithm</I> field.
	 *
	 * @exception ParseException when the Document cannot be parsed properly
	 */
	public AlgorithmIdentifier getDigestAlgorithm()
		throws ParseException
	{
		if (lazy)
			parseFields();
		return digestAlgorithm;
	}

	/**
	 * Returns the authenticatedAttributes.
	 *
	 * @return SignerInfos or null
	 * @exception ParseException when the Document cannot be parsed properly
	 */
	protected SignerInfos getAuthenticatedAttributes()
		throws ParseException
	{
		if (lazy)
			parseFields();
		return authenticatedAttributes;
	}

	/**
	 * Returns the value of the <I>encryptedDigest</I> field.
	 *
	 * @exception ParseException when the Document cannot be parsed properly
	 */
	public Asn1OctetString getEncryptedDigest()
		throws ParseException
	{
		if (lazy)
			parseFields();
		return encryptedDigest;
	}

	/**
	 * Updates the encrypted digest.
	 *
	 * @exception ParseException when the Document cannot be parsed properly
	 */
	protected void setEncryptedDigest(Asn1OctetString digest)
		throws ParseException
	{
		if (lazy)
			parseFields();
		this.encryptedDigest = digest;
		// Replaces the element at the remembered index, so the encoding gets the new signature
		// without rebuilding the sequence.
		sequence.set(this.encryptedDigest, insertIndex);
	}

	/**
	 * Returns the value of the <I>digestEncryptionAlgorithm</I> field.
	 *
	 * @exception ParseException when the Document cannot be parsed properly
	 */
	public AlgorithmIdentifier getDigestEncryptionAlgorithm() throws ParseException
	{
		if (lazy)
			parseFields();
		return digestEncryptionAlgorithm;
	}

	/**
	 * Returns the value of the <I>unauthenticatedAttributes</I> field.
	 *
	 * @exception ParseException when the Document cannot be parsed properly
	 */
	private final SignerInfos getUnauthenticatedAttributes() throws ParseException
	{
		if (lazy)
			parseFields();
		return unauthenticatedAttributes;
	}

	/**
	 * Returns field <I>messageDigest</I>.
	 *
	 * @exception ParseException when the Document cannot be parsed properly
	 */
	public byte[] getMessageDigest() throws ParseException
	{
		if (lazy)
			parseFields();
		return messageDigest;
	}


	/**
	 * Returns field <I>signingTime</I>.
	 *
	 * @exception ParseException when the Document cannot be parsed properly
	 */
	protected Date getSigningTime() throws ParseException
	{
		if (lazy)
			parseFields();
		return signingTime;
	}


	/**
	 * Returns the sign description.
	 *
	 * @exception ParseException when the Document cannot be parsed properly
	 */
	protected String getDescription() throws ParseException
	{
		if (lazy)
			parseFields();
		return description;
	}

	/**
	 * Gets the field <I>signingCertHashes</I>.
	 *
	 * @exception ParseException when the Document cannot be parsed properly
	 */
	public byte[][] getSigningCertHashes() throws ParseException
	{
		if (lazy)
			parseFields();
		return signingCertHashes;
	}

	/**
	 * Gets the field <I>hashAlgorithms</I>.
	 *
	 * @exception ParseException when the Document cannot be parsed properly
	 */
	public ObjectId[] getHashAlgorithms() throws ParseException
	{
		if (lazy)
			parseFields();
		return hashAlgorithms;
	}

	/**
	 * Gets the certificate chain
	 * @exception ParseException when the Document cannot be parsed properly
	 */
	protected AttributeCertificate[] getCertChain() throws ParseException
	{
		if (lazy)
			parseFields();
		return certChain;
	}

	/** Returns a digest engine for the <I>digestAlgorithm</I>. */
	public DigestEngine getDigestEngine() throws ParseException
	{
		if (lazy)
			parseFields();
		// A new engine is made on each call, so callers never share digest state.
		return HashFactory.createByOid(digestAlgorithm.getAlgorithm());
	}

	/** Returns the number of elements of the Asn1Sequence representing
	 *  this signature.
	 */
	public int size() throws ParseException
	{
		return sequence.size();
	}

	/**
	 * Returns the encoding of this object.
	 */
	@Override
	public byte[] getEncoded() throws IOException
	{
		return sequence.getEncoded();
	}

	/** Writes an encoded representation of this object to the stream. */
	@Override
	public void encodeTo(OutputStream stream) throws IOException
	{
		sequence.encodeTo(stream);
	}

	/**
	 * Number of bytes of the encoded representation, without the tag and
	 * length fields.
	 */
	@Override
	public long getBodyLength()
	{
		return sequence.getBodyLength();
	}

	/**
	 * Total number of bytes of the encoded representation, including
	 * tag and length octets.
	 */
	@Override
	public long getTotalLength()
	{
		return sequence.getTotalLength();
	}

	/**
	 * Produces a text dump of the object, with proper indentings.
	 *
	 * @param prefix      white spaces to insert at each line
	 * @param newPrefix   if true prefix will be added to the first line
	 *
	 * @exception ParseException when there is an Asn1 structure
	 *                           parsing error
	 */
	@Override
	public String format(String prefix, boolean newPrefix)
		throws ParseException
	{
		String tab = prefix+"    ";
		String tab2 = prefix+"        ";
		StringBuffer sb = new StringBuffer();
		if (newPrefix)
			sb.append(prefix);
		sb.append("{\n");

		sb.append(tab+"version = "+getVersion()+"\n");
		sb.append(tab+"issuer and serial number =\n");
		sb.append(getIssuerAndSerial().format(tab, true)+"\n");
		sb.append(tab+"digest algorithm =\n");
		sb.append(getDigestAlgorithm().format(tab, true)+"\n");
		if (getAuthenticatedAttributes() != null)
		{
			sb.append(tab+"[authenticated attributes]\n");
			sb.append(getAuthenticatedAttributes().format(tab, true)+"\n");
		}
		sb.append(tab+"digest encryption algorithm =\n");
		sb.append(getDigestEncryptionAlgorithm().format(tab, true)+"\n");
		sb.append(tab+"encrypted digest =\n");
		sb.append(getEncryptedDigest().format(tab2, true)+"\n");
		if (getUnauthenticatedAttributes() != null)
		{
			sb.append(tab+"[unauthenticated attributes]\n");
			sb.append(getUnauthenticatedAttributes().format(tab2, true)+"\n");
		}

		sb.append(prefix);
		sb.append("}");
		return sb.toString();
	}
}
