package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds a SignedData structure as an ASN.1 sequence of version, digest algorithms, content info,
 * the optional tagged certificates and CRLs, and the signer infos. Signer certificates are looked
 * up through certsBySigner, keyed by IssuerAndSerialNumber.
 */
class SignedData extends Asn1Object implements Asn1Printable
{
	/** The elements that make up a SignedData object. */
	private Asn1Sequence sequence;

	/** Version of the SignedData syntax. */
	private int version;
	/**
	 * List of the hash algorithms used for computing the digest.
	 */
	private AlgorithmSequence digestAlgorithms;
	/**
	 * Content being signed.
	 */
	private ContentInfo contentInfo;

	/** Encoding flag passed on to the content info. */
	private boolean berEncoded;

	/**
	 * Hashtable holding IssuerAndSerialNumbers as key and their
	 * corresponding certificates as values.
	 */
	private Hashtable certsBySigner = new Hashtable();

	/**
	 * Optional set of certificates which may be needed to evaluate the
	 * signature.
	 */
	private CertificateSet certificates;
	/**
	 * Optional list of CRLs.
	 */
	private Asn1Sequence crls;
	/**
	 * Each element of this list represents the signature of the content
	 * of this SignedData object by a particular signer.
	 */
	private ElementList signerInfos;

	/**
	 * Creates a new SignedData instance.
	 *
	 * @param version    version number
	 * @param digestAlgs object identifiers of the digest algorithms
	 * @param contentInfo content info to sign
	 * @param crls       optional set of CRLs
	 *
	 * @exception ParseException when the Document cannot be parsed properly
	 */
	protected SignedData(int version, AlgorithmSequence digestAlgs,
	                     ContentInfo contentInfo, Asn1Sequence crls)
		throws ParseException
	{
		// The sequence order set here is the order parseFields reads back: index 0 version, 1
		// digest algorithms, 2 content info, then optional tagged fields, then signer infos.
		sequence = new Asn1Sequence(true);

		this.version = version;
		this.digestAlgorithms = digestAlgs;
		this.contentInfo = contentInfo;
		// The content info decides the encoding flag, so this object and its content always use
		// the same encoding.
		berEncoded = contentInfo.getBerEncoded();
		this.crls = crls;
		signerInfos = new ElementList();

		// The version goes through its decimal string into a BigInteger, so a version of 1 is
		// encoded as the integer 1.
		sequence.add(new DerInteger(new BigInteger(""+this.version)));
		sequence.add(this.digestAlgorithms);
		sequence.add(this.contentInfo);
		// CRLs are written under tag 1 here, matching parseFields, which reads CRLs only from tag 1
		// and treats tag 0 as certificates.
		if (this.crls != null)
			sequence.add(new TaggedObject(this.crls, 1, true));
		// The signer infos list starts empty and is added by reference, so signers added to it
		// later also appear in the encoding.
		sequence.add(signerInfos);
	}

	/** Constructor for parsing a Document. */
	protected SignedData(Asn1Sequence sequence, boolean berEncoded)
		throws ParseException
	{
		// Nothing is assigned before this call, so every field comes from the parsed sequence.
		parseSequence(sequence, berEncoded);
	}

	/**
	 * Does the real parsing, shared by different constructors.
	 *
	 * @exception ParseException when the Document cannot be parsed properly
	 */
	private final void parseSequence(Asn1Sequence sequence, boolean berEncoded)
		throws ParseException
	{
		this.sequence = sequence;
		this.berEncoded = berEncoded;

		parseFields();
	}

	/** Parses or re-parses each field from a DERObject. */
	protected void parseFields() throws ParseException
	{
		int i;

		// Fields 0 to 2 are mandatory; a shorter sequence or a wrong element type ends in an
		// exception from get or from the cast.
		version = ((DerInteger)sequence.get(0)).toBigInteger().intValue();
		digestAlgorithms =
			new AlgorithmSequence((Asn1Sequence)sequence.get(1));
		contentInfo =
			new ContentInfo((Asn1Sequence)sequence.get(2), berEncoded);

		// Elements from index 3 on are optional tagged fields or the signer infos. Every untagged
		// element replaces signerInfos, so the last one wins.
		for (i=3; i<size(); i++)
		{
			Asn1Object obj = sequence.get(i);
			if (obj instanceof TaggedObject) // TaggedObject - first optional
			{
				TaggedObject taggedObject = (TaggedObject)obj;
				// The tagged content is read as implicit type 16 (SEQUENCE) for both tag 0 and tag
				// 1.
				Asn1Object object =
					taggedObject.getImplicit(16);
				switch (taggedObject.getTagNo())
				{
					case 0:
					{
						// A CertificateSet already present in the tag is reused, so re-parsing
						// does not wrap it a second time.
						if (object instanceof CertificateSet)
						{
							certificates = (CertificateSet)object;
						}
						else
						{
							certificates = new CertificateSet((Asn1Sequence)object);
							// The tagged object now holds the typed set, so the encoding and the
							// certificates field stay the same instance.
							taggedObject.setContent(certificates);
						}
						break;
					}
					case 1:
					{
						Asn1Sequence seq = (Asn1Sequence)object;
						// Entries that are already CrlEntry objects are kept; raw sequences are
						// wrapped. The rebuilt list is put back into the tag.
						crls = new Asn1Sequence(true);
						for (int j=0; j<seq.size(); j++)
						{
							Asn1Object crlObj = seq.get(j);
							if (!(crlObj instanceof CrlEntry))
								crlObj = new CrlEntry((Asn1Sequence)crlObj);
							crls.add(crlObj);
						}
						taggedObject.setContent(crls);
						break;
					}
					// Any tag other than 0 or 1 makes the whole SignedData unparseable.
					default:
						throw new ParseException("DER decoder cannot "+
							"parse SignedDataObject", 0);
				}
			}
			else // SignerInfos - second or first optional
			{
				signerInfos = new ElementList((Asn1Sequence)obj);
			}
		}

		// The map can only be built after signerInfos and certificates are set.
		buildSignerCertMap();
	}

	/** Builds the map of signer IssuerAndSerialNumber to Certificate. */
	private final void buildSignerCertMap() throws ParseException
	{
		// Rebuilt from scratch, so certificates added earlier through addSignerCertificate are
		// lost when the fields are re-parsed.
		certsBySigner = new Hashtable();

		// Search for a signing certificate attribute
		for (int i=0; i<getSignerInfos().size(); i++)
		{
			SignerInfo signerInfo = signerInfos.get(i);
			// for each signer with authenticated attributes, look for
			// a signing certificate attribute
			SignerInfos authenticatedAttributes =
				signerInfo.getAuthenticatedAttributes();
			if (authenticatedAttributes != null)
			{
				IssuerAndSerialNumber issuerAndSerial =
					signerInfo.getIssuerAndSerial();
				for (int j=0; j<authenticatedAttributes.size(); j++)
				{
					AttributeEntry attribute =
						authenticatedAttributes.get(j);
					if (attribute.getOid().matches(ObjectId.SIGNING_CERTIFICATE))
					{
						CertificateSet certs =
							(CertificateSet)attribute.getValue();
						// map the signer to the first Certificate in the set
						boolean used = false;
						// Only the first entry that is a Certificate is mapped. Later entries, and
						// entries of other certificate types, are skipped.
						for (int k=0; k<certs.size(); k++)
						{
							AbstractCertificate cert = certs.get(k);
							if (!used && (cert instanceof Certificate))
							{
								// map issuerAndSerial to certificate
								certsBySigner.put(issuerAndSerial, cert);
								used = true;
							}
						}
						// Stop after the first signer with a signing
						// certificate attribute
						i = getSignerInfos().size();
						break;
					}
				}
			}
		}

		// If CertSet present, push certificates by their SignerInfo refs and
		// leave "certificates" as is.
		if (certificates != null)
		{
			// the SignerInfos refer to their signer certs by IssuerAndSerial
			for (int i=0; i<getSignerInfos().size(); i++)
			{
				IssuerAndSerialNumber issuerAndSerial =
					signerInfos.get(i).getIssuerAndSerial();
				for (int j=0; j<certificates.size(); j++)
				{
					AbstractCertificate cert = certificates.get(j);
					// Only the issuer-and-serial matches decide. When several certificates match,
					// the last one in the set is kept.
					if ((cert instanceof Certificate) &&
					    issuerAndSerial.matches(
							new IssuerAndSerialNumber(
								cert.getIssuer(),
								cert.getSerialNumber()),
							true))
					{
						// map issuerAndSerial to certificate
						certsBySigner.put(issuerAndSerial, cert);
	 				}
				}
			}
		}
	}

	/** Returns the value of the <I>digestAlgorithms</I> field. */
	protected AlgorithmSequence getDigestAlgorithms()
	{
		return digestAlgorithms;
	}

	/** Returns the value of the <I>contentInfo</I> field. */
	public ContentInfo getContentInfo()
	{
		return contentInfo;
	}

	/**
	 * Returns the value of the <I>certificates</I> field, if any.
	 */
	public CertificateSet getCertificates()
	{
		return certificates;
	}

	/**
	 * Creates the certificate set when it is first needed and inserts it at index 3, right after
	 * the content info, where parseFields expects the optional fields.
	 */
	protected void addCertificate(AbstractCertificate certificate)
		throws ParseException
	{
		if (null == certificates)
		{
			certificates = new CertificateSet();
			// The set is inserted by reference, so certificates added afterwards are encoded too.
			sequence.add(new TaggedObject(certificates, 0, true), 3);
		}
		certificates.add(certificate);
	}

	/**
	 * Maps the signer identified by the certificate's issuer and serial
	 * number to the certificate.
	 *
	 * @param certificate certificate to add
	 */
	protected void addSignerCertificate(Certificate certificate)
		throws ParseException
	{
		IssuerAndSerialNumber issuerAndSerial =
			new IssuerAndSerialNumber(certificate.getIssuer(),
				certificate.getSerialNumber());
		// map issuerAndSerial to certificate
		certsBySigner.put(issuerAndSerial, certificate);
	}

	/** Returns the sequence of SignerInfo objects. */
	public ElementList getSignerInfos()
	{
		return signerInfos;
	}

	/**
	 * Returns the Certificate corresponding to the IssuerAndSerialNumber
	 * parameter, if one is known.
	 */
	protected Certificate findCertificate(IssuerAndSerialNumber issuerAndSerial)
	{
		// Returns null when the signer is unknown. The key lookup relies on equals and hashCode of
		// IssuerAndSerialNumber.
		return (Certificate)certsBySigner.get(issuerAndSerial);
	}

	/** Returns the certificate of the signer with the given index
	 *  (counted from 0), or null if it is not known.
	 */
	public Certificate getSignerCertificate(int signer)
		throws ParseException
	{
		// An index outside 0 to signer count minus 1 fails in the list lookup.
		return (Certificate)certsBySigner.get(
			getSignerInfos().get(signer).getIssuerAndSerial());
	}

	/** Returns the certificate chain attribute of the given signer. */
	protected AttributeCertificate[] getCertChain(int signer)
		throws ParseException
	{
		return getSignerInfos().get(signer).getCertChain();
	}

	/** Returns the number of signer infos. */
	protected int getSignerInfoCount() throws ParseException
	{
		return signerInfos.size();
	}

	/** Returns the number of elements of the Asn1Sequence representing
	 *  this signed data.
	 */
	protected int size() throws ParseException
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
	 * Number of bytes of the encoded representation, without the tag
	 * and length fields.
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
	 *
	 * @exception ParseException when there is an Asn1 structure
	 *                           parsing error
	 */
	@Override
	public String format(String prefix, boolean newPrefix)
		throws ParseException
	{
		return format(prefix, newPrefix, true);
	}

	/**
	 * Produces a text dump of the object, with proper indentings.
	 *
	 * @param prefix      white spaces to insert at each line
	 * @param newPrefix   if true prefix will be added to the first line
	 * @param translate   passed on to the dump of the content info
	 *
	 * @exception ParseException when there is an Asn1 structure
	 *                           parsing error
	 */
	public String format(String prefix, boolean newPrefix, boolean translate)
		throws ParseException
	{
		String tab = prefix+"    ";
		StringBuffer sb = new StringBuffer();
		if (newPrefix)
			sb.append(prefix);
		sb.append("{\n");

		sb.append(tab+"version = "+version+"\n");
		sb.append(tab+"digest algorithm identifiers =\n");
		sb.append(getDigestAlgorithms().format(tab, true)+"\n");
		sb.append(tab+"content info =\n");
		// translate is used only for the content info dump.
		sb.append(getContentInfo().format(tab, true, translate)+"\n");
		if (getCertificates() != null)
		{
			sb.append(tab+"[extended certificates and certificates]\n");
			sb.append(getCertificates().format(tab, true)+"\n");
		}
		if (crls != null)
		{
			sb.append(tab+"[certificate revocation lists]\n");
			sb.append(crls.format(tab, true)+"\n");
		}
		sb.append(tab+"signer infos =\n");
		sb.append(getSignerInfos().format(tab, true)+"\n");

		sb.append(prefix);
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Verifies the signature of a given signer, digesting the given
	 * content or document stream first.
	 *
	 * @param signer    the index of the signer to verify (indexed from 0)
	 * @param content   the binary content of the document; may be null
	 * @param contentStream
	 *                  document stream used when content is null
	 * @param digest    digest used when both content and contentStream
	 *                  are null
	 * @param requiredDates
	 *                  point of time for the algorithm validation
	 * @param detailedValidation
	 *                  passed on to the algorithm validation
	 * @param messages  vector where verification messages
	 *                  are to be appended
	 *
	 * @exception IOException if any I/O problem occurs reading the signature
	 * @exception ParseException if any of the ASN.1 structures is invalid
	 * @exception ValidationException
	 *
	 * @return true if the signature is valid
	 */
	protected boolean verifyWithProcessor(int signer, byte content[],
	                                      DocumentStream contentStream,
	                                      byte digest[], Date requiredDates,
	                                      boolean detailedValidation,
	                                      Vector messages)
		throws IOException, ParseException, ValidationException
	{
		// Create the needed hash engine
		DigestEngine digestEngine =
			getSignerInfos().get(signer).getDigestEngine();
		byte detachedDigestBlock[] = null;
		// -(re)calculate the digest of the content
		if (null == content && null == contentStream)
		{
			detachedDigestBlock = digest;
		}
		else
		{
			// Uses the signer's own digest algorithm, so each signer's digest matches that
			// signer's algorithm.
			detachedDigestBlock = processDigest(digestEngine, content,
				contentStream);
		}

		return verifySigner(signer, detachedDigestBlock, requiredDates,
			detailedValidation, false, messages);
	}

	/**
	 * Verifies the signature of a given signer of the given document.
	 *
	 * @param signer    the index of the signer to verify (indexed from 0)
	 * @param requiredDates
	 *                  point of time for the algorithm validation
	 * @param detailedValidation
	 *                  passed on to the algorithm validation
	 * @param optionalContent
	 *                  if true, a missing content is accepted when
	 *                  authenticated attributes are present
	 * @param messages  vector where verification messages
	 *                  are to be appended
	 *
	 * @exception IOException if any I/O problem occurs reading the signature
	 * @exception ParseException if any of the ASN.1 structures is invalid
	 * @exception ValidationException
	 *
	 * @return true if the signature is valid
	 */
	public boolean verify(int signer, Date requiredDates,
	                      boolean detailedValidation,
	                      boolean optionalContent,
	                      Vector messages)
		throws IOException, ParseException, ValidationException
	{
		return verifySigner(signer, (byte[])null, requiredDates,
			detailedValidation, optionalContent, messages);
	}

	/**
	 * Verifies the signature of a given signer of the given document.
	 *
	 * @param signer    the index of the signer to verify (indexed from 0)
	 * @param detachedDigestBlock
	 *                  digest of the detached content, if available
	 * @param requiredDates
	 *                  point of time for the algorithm validation
	 * @param detailedValidation
	 *                  passed on to the algorithm validation
	 * @param optionalContent
	 *                  if true, a missing content is accepted when
	 *                  authenticated attributes are present
	 * @param messages  vector where verification messages
	 *                  are to be appended
	 *
	 * @exception IOException if any I/O problem occurs reading the signature
	 * @exception ParseException if any of the ASN.1 structures is invalid
	 * @exception ValidationException
	 *
	 * @return true if the signature is valid
	 */
	protected boolean verifySigner(int signer, byte detachedDigestBlock[],
	                               Date requiredDates,
	                               boolean detailedValidation,
	                               boolean optionalContent,
	                               Vector messages)
		throws IOException, ParseException, ValidationException
	{
		// Verification order: find the signer certificate, check the signing certificate hashes,
		// get the content digest, compare it with the message digest attribute, verify the
		// signature, then validate the algorithms.
		Certificate signerCert;

		SignerInfo signerInfos =
			getSignerInfos().get(signer);

		// First find the signer certificate
		signerCert = findCertificate(signerInfos.getIssuerAndSerial());
		// Without a certificate from the map there is no public key, so this throws instead of
		// returning false.
		if (null == signerCert)
		{
			throw new ParseException("Signer's cert missing, verify "+
				"impossible", 0);
		}

		// Check SignerInfo.signingCertificate hashes (if present)
		checkSigningCertHash(signerInfos, signerCert);

		// Distinguish two document types of the signatures: encapsulated
		// and detached

		// If the content is encapsulated, digest it; an externally
		// supplied digest is not allowed then
		byte fileDigestBlock[] = getContentInfo().getContentBytes();
		byte calculatedDigestBlock[];
		if (null == fileDigestBlock)
		{
			// Detached content: use the supplied digest
			calculatedDigestBlock = detachedDigestBlock;
		}
		else
		{
			// Digest the encapsulated content
			DigestEngine fileDigestEngine =
				signerInfos.getDigestEngine();
			calculatedDigestBlock =
				processDigest(fileDigestEngine, fileDigestBlock, null);

			// Data error handling
			if (null != detachedDigestBlock)
				throw new ParseException("Cannot supply external content"+
					" for verification if the Content field is not empty.", 0);
		}

		SignerInfos authenticatedAttributes = null;
		byte detectedDigestBlock[] = null;
		byte detectedDigestBlock512[] = null;

		authenticatedAttributes = signerInfos.getAuthenticatedAttributes();

		byte attrDigestBlock[];
		if (null == authenticatedAttributes)
		{
			// Without authenticated attributes
			// expect hash of encapsulated content being signed
			attrDigestBlock = calculatedDigestBlock;

			// Invalid case
			if (null == attrDigestBlock)
				throw new ParseException("Neither authenticated "+
					"attributes nor content is present. "+
					"Verify impossible.", 0);
		}
		else
		{
			// Content is required unless optionalContent is set
			if (null == calculatedDigestBlock && !optionalContent)
				throw new ParseException("No content is present. "+
					"Signature verification impossible.", 0);

			// The message digest attribute must match the content digest
			if (calculatedDigestBlock != null && !ByteUtil.areEqual(
			     signerInfos.getMessageDigest(), calculatedDigestBlock))
			{
				if (null != messages)
					messages.addElement(new ValidationMessage(6018));
				return false;
			}

			// Three forms of the signed attributes are digested: the full encoding, the content
			// encoding alone, and the encodeTo(false) output. Each is tried, because signers
			// encode the attribute set in different ways.
			byte authenticatedAttributesEncoded[] =
				authenticatedAttributes.getEncoded();
			byte sha1Block[] =
				processDigest(signerInfos.getDigestEngine(),
					authenticatedAttributesEncoded, null);
			attrDigestBlock = sha1Block;

			byte attrDigestBlock2[] =
				authenticatedAttributes.getBodyBytes();
			detectedDigestBlock =
				processDigest(signerInfos.getDigestEngine(),
					attrDigestBlock2, null);

			// Also digest the attributes as written by encodeTo(stream, false)
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			authenticatedAttributes.encodeTo(baos, false);
			byte attrDigestBlock3[] = baos.toByteArray();
			detectedDigestBlock512 =
				processDigest(signerInfos.getDigestEngine(),
					attrDigestBlock3, null);
		}

		boolean validSignature = false;
		// The octets of the octet string are what both the ECDSA and the RSA branches receive.
		byte digestEncryptedAttr[] =
			signerInfos.getEncryptedDigest().getOctets();

		// Establish signer scheme
		AlgorithmIdentifier digestEncryptionAlgor =
			signerInfos.getDigestEncryptionAlgorithm();
		ObjectId digestEncryptionAlg = digestEncryptionAlgor.getAlgorithm();

		if (null != messages)
			messages.addElement(new ValidationMessage(
				51, digestEncryptionAlg.toString()));

		boolean pssSignature = digestEncryptionAlg.matches(ObjectId.RSASSA_PSS);

		boolean conventionalSignature =
		(
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_1) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_2) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_3) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_4) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_5) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_6) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_7) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_8) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_9) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_10) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_11)
		);

		int nrLen = -1;
		// SignatureVerifier = RSA or ECDSA: define the signature verifier
		SignatureVerifier signatureVerifier;

		int expectedKeyLength = -1;

		int msll = 0; // salt length
		int resultid = 0;
		// X9.62 signatures are DER sequences of r and s, so they are parsed first. A parse failure
		// here is not wrapped by the catch below.
		if (digestEncryptionAlg.matches(ObjectId.ECDSA_X962_1) ||
		    digestEncryptionAlg.matches(ObjectId.ECDSA_X962_2) ||
		    digestEncryptionAlg.matches(ObjectId.ECDSA_X962_3) ||
 		    digestEncryptionAlg.matches(ObjectId.ECDSA_X962_4) ||
 		    digestEncryptionAlg.matches(ObjectId.ECDSA_X962_5))
		{
			// X9.62 encoded ECDSA signature
			Asn1Sequence seq = (Asn1Sequence)Asn1Parser.parse(digestEncryptedAttr);
			EcPublicKey eckey = signerCert.getEcKey();
			resultid = eckey.getKeySize();
			expectedKeyLength = eckey.getCurve().getOrder().bitLength();
			try
			{
				EcdsaVerifier eccVerifier =
					new EcdsaVerifier(eckey.getCurve());
				signatureVerifier = eccVerifier;

				// Verification tries each candidate digest in turn and stops at the first that
				// verifies. Without signed attributes only attrDigestBlock is set, and it holds
				// the content digest.
				boolean verified = detectedDigestBlock == null ? false :
					eccVerifier.verify(seq, detectedDigestBlock, eckey);
				if (!verified)
				{
					verified = eccVerifier.verify(seq,
						attrDigestBlock, eckey);
					if (null != detectedDigestBlock512 && !verified)
						verified = eccVerifier.verify(seq,
							detectedDigestBlock512, eckey);
				}
				validSignature = verified;
			}
			catch (Exception ex)
			{
				throw new ParseException("ECDSA X9.62 verify: "+ex.toString(), 0);
			}
		}
		else if (digestEncryptionAlg.matches(ObjectId.ECDSA_PLAIN_1) ||
		         digestEncryptionAlg.matches(ObjectId.ECDSA_PLAIN_2) ||
		         digestEncryptionAlg.matches(ObjectId.ECDSA_PLAIN_3) ||
		         digestEncryptionAlg.matches(ObjectId.ECDSA_PLAIN_4) ||
		         digestEncryptionAlg.matches(ObjectId.ECDSA_PLAIN_5) ||
		         digestEncryptionAlg.matches(ObjectId.ECDSA_PLAIN_6))
		{
			// plain-ECDSA: r and s concatenated
			EcPublicKey eckey = signerCert.getEcKey();
			resultid = eckey.getKeySize();
			expectedKeyLength = eckey.getCurve().getOrder().bitLength();

			// Plain signatures are r followed by s, each as long as the field in bytes. For a
			// 256-bit field, l is 32 and n is 64, so the total must be 64 bytes.
			int l = resultid / 8;
			int n = resultid / 4;
			if (n != digestEncryptedAttr.length)
			{
				throw new ParseException("Plain ECDSA signature has wrong "+
					"length "+Hex.encode(digestEncryptedAttr), 0);
			}
			byte rarr[] = new byte[l];
			System.arraycopy(digestEncryptedAttr, 0, rarr, 0, l);
			BigInteger rn = new BigInteger(1, rarr);
			byte sarr[] = new byte[l];
			System.arraycopy(digestEncryptedAttr, l, sarr, 0, l);
			BigInteger sn = new BigInteger(1, sarr);
			try
			{
				EcdsaVerifier eccVerifier =
					new EcdsaVerifier(eckey.getCurve());
				signatureVerifier = eccVerifier;

				boolean verified = detectedDigestBlock == null ? false :
					eccVerifier.verify(rn, sn, detectedDigestBlock, eckey);
				if (!verified)
				{
					verified = eccVerifier.verify(
						rn, sn, attrDigestBlock, eckey);
					if (null != detectedDigestBlock512 && !verified)
						verified = eccVerifier.verify(
							rn, sn, detectedDigestBlock512, eckey);
				}
				validSignature = verified;
			}
			catch (Exception ex)
			{
				throw new ParseException("ECDSA plain verify: "+ex.toString(), 0);
			}
		}
		else if (pssSignature || conventionalSignature)
		{
			signatureVerifier = new RsaSignatureVerifier();

			RSAPublicKeySpec rsaKeySpec = new RSAPublicKeySpec(
				new BigInteger(1, signerCert.getModulus()),
				new BigInteger(1, signerCert.getPublicExponent()));
			ObjectId digestOid = signerInfos.
				getDigestEngine().getAlgorithmIdentifier();
			// Check for RSA-PSS
			if (pssSignature)
			{
				RsaPssParams params = new RsaPssParams(
					(Asn1Sequence)digestEncryptionAlgor.getParameters(), digestOid);
				// msll stays 0 for PKCS#1 v1.5 and is only set from the PSS parameters.
				msll = params.getSaltLength();
				Log.debug("Validating a RSA PSS signature with hash alg="+
					digestOid+" and salt length="+msll+".");
			}
			// Key length in bits. A 256-byte modulus gives 2048. For RSA, resultid -1 means there
			// is no field size.
			nrLen = signerCert.getModulusLength() << 3;
			expectedKeyLength = nrLen;
			resultid = -1;

			boolean verified = detectedDigestBlock == null ? false :
				RsaSignatureVerifier.verify(digestEncryptedAttr,
					detectedDigestBlock, msll, digestOid, rsaKeySpec);
			if (!verified)
			{
				verified = RsaSignatureVerifier.verify(digestEncryptedAttr,
					attrDigestBlock, msll, digestOid, rsaKeySpec);
				if (null != detectedDigestBlock512 && !verified)
					verified = RsaSignatureVerifier.verify(digestEncryptedAttr,
						detectedDigestBlock512, msll, digestOid, rsaKeySpec);
			}
			validSignature = verified;
		}
		else
		{
			String algName = digestEncryptionAlgor.toString();
			throw new UnknownAlgorithmException(
				"Unsupported signature alg: "+algName, algName);
		}

		// The key length message is added even when the signature is invalid.
		if (null != messages)
			messages.addElement(new ValidationMessage(
				52,
				Integer.toString(expectedKeyLength)));

			if (null != messages)
				messages.addElement(new ValidationMessage(
					validSignature ? 53 : 6019));

		// Validate the message digest algorithm
		signerInfos.getDigestEngine().
			validate(requiredDates, -1, -1, detailedValidation, messages);

		// Validate the signature algorithm with key and field length
		signatureVerifier.validate(requiredDates, expectedKeyLength,
			resultid, detailedValidation, messages);

		return validSignature;
	}

	/**
	 * Passes when no hashes are present. Otherwise at least one listed hash has to match the
	 * encoded signer certificate.
	 */
	private final void checkSigningCertHash(SignerInfo signerInfos,
		Certificate signerCert) throws ParseException
	{
		// Compare the signing certificate hashes from the signed
		// attributes with the hash of the signer certificate
		byte encodedCert[] = signerCert.getEncoded();

		byte signerCertHashes[][] = signerInfos.getSigningCertHashes();
		boolean certHashMatched = false;
		if (null != signerCertHashes)
		{
			ObjectId signingHashAlgs[] = signerInfos.getHashAlgorithms();
			for (int i=0; i<signerCertHashes.length; i++)
			{
				// The hash algorithms are read by the same index, so a shorter algorithm array
				// than the hash array leads to an index error.
				ObjectId algOid =
					signingHashAlgs==null ? null : signingHashAlgs[i];
				if (null == algOid)
					throw new ParseException("SigningCertHash!=null but "+
						"algOid==null", 0);
				DigestEngine he = HashFactory.createByOid(algOid);
				he.update(encodedCert);
				byte encodedCertHash[] = he.digest();

				if (ByteUtil.areEqual(signerCertHashes[i], encodedCertHash))
				{
					certHashMatched = true;
					break;
				}
			}
			if (!certHashMatched)
				throw new ParseException("SigningCertHash wrong", 0);
		}
	}

	/**
	 * Calculates a digest of complex data. If the data is contained in a
	 * document stream then the result is cached, otherwise it is
	 * calculated every time when it is needed.
	 *
	 * @param digestEngine hash algorithm
	 * @param contentBytes document to hash
	 * @param contentStream as an alternative to contentBytes
	 */
	public static byte[] processDigest(DigestEngine digestEngine,
	                            byte[] contentBytes, DocumentStream contentStream)
		throws IOException
	{
		// Locking the stream lets concurrent callers get the cached digest instead of reading the
		// stream twice.
		if (null != contentStream)
		{
			// We got a document stream
			synchronized(contentStream) // simple lock to avoid calculating the digest twice
			{
				return doDigest(digestEngine, contentBytes, contentStream);
			}
		}
		else
		{
			// We got bytes directly
			return doDigest(digestEngine, contentBytes, contentStream);
		}
	}

	/**
	 * Calculates a digest of complex data from bytes or a document
	 * stream. If the data is contained in a document stream then
	 * the result is cached, otherwise it is calculated every time
	 * when it is needed.
	 *
	 * @param digestEngine hash algorithm
	 * @param contentBytes document to hash
	 * @param contentStream as an alternative to contentBytes
	 */
	private static byte[] doDigest(DigestEngine digestEngine,
	                       byte[] contentBytes, DocumentStream contentStream)
		throws IOException
	{
		// Bytes take priority over the stream; with both null this fails on the stream access.
		byte bytes[] = null;
		digestEngine.reset();
		if (contentBytes != null)
		{
			// Document bytes already supplied
			digestEngine.update(contentBytes);
		}
		else
		{
			// Calculate digest from file stream (if not already calculated)
			bytes = contentStream.getData();
			// A digest cached on the stream is returned whatever digestEngine is given, so a
			// stream shared between signers with different algorithms gives the first digest.
			if (null != bytes)
				return bytes;
			digestEngine.update(contentStream.getStream());
		}

		bytes = digestEngine.digest();
		// Only stream results are cached; byte input is hashed on every call.
		if (null != contentStream)
			contentStream.setData(bytes);
		return bytes;
	}

	/**
	* Returns the start date of the signer's digest algorithm and the
	* expiration date of the signature algorithm for the signer's key.
	*/
	public DateRange getSignatureDates(int signer) throws ParseException
	{
		Certificate signerCert;

		SignerInfo signerInfos =
			getSignerInfos().get(signer);
		// First find the signer certificate
		signerCert = findCertificate(signerInfos.getIssuerAndSerial());
		if (null == signerCert)
		{
			throw new ParseException("Signer's cert missing, get sig "+
				"expiration dates impossible", 0);
		}
		// Establish signer scheme
		ObjectId digestEncryptionAlg =
			signerInfos.getDigestEncryptionAlgorithm().getAlgorithm();
		// SignatureVerifier = RSA or ECDSA
		SignatureVerifier signatureVerifier;
		int expectedKeyLength = -1;
		int resultid = 0;
		if (digestEncryptionAlg.matches(ObjectId.ECDSA_X962_1) ||
				digestEncryptionAlg.matches(ObjectId.ECDSA_X962_2) ||
				digestEncryptionAlg.matches(ObjectId.ECDSA_X962_3) ||
				digestEncryptionAlg.matches(ObjectId.ECDSA_X962_4) ||
				digestEncryptionAlg.matches(ObjectId.ECDSA_X962_5) ||
				digestEncryptionAlg.matches(ObjectId.ECDSA_PLAIN_1) ||
				digestEncryptionAlg.matches(ObjectId.ECDSA_PLAIN_2) ||
				digestEncryptionAlg.matches(ObjectId.ECDSA_PLAIN_3) ||
				digestEncryptionAlg.matches(ObjectId.ECDSA_PLAIN_4) ||
				digestEncryptionAlg.matches(ObjectId.ECDSA_PLAIN_5) ||
				digestEncryptionAlg.matches(ObjectId.ECDSA_PLAIN_6))
		{
			EcPublicKey eckey = signerCert.getEcKey();
			resultid = eckey.getKeySize();
			expectedKeyLength = eckey.getCurve().getOrder().bitLength();
			try
			{
				EcdsaVerifier eccVerifier =
					new EcdsaVerifier(eckey.getCurve());
				signatureVerifier = eccVerifier;
			}
			catch (Exception ex)
			{
				throw new ParseException("ECDSA get expiration dates: "+
					ex.toString(), 0);
			}
		}
		else if (
			digestEncryptionAlg.matches(ObjectId.RSASSA_PSS) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_1) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_2) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_3) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_4) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_5) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_6) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_7) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_8) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_9) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_10) ||
			digestEncryptionAlg.matches(ObjectId.RSA_PKCS1_11))
		{
			signatureVerifier = new RsaSignatureVerifier();
			// Bits from bytes, as in verifySigner, so the expiration uses the same key length as
			// the validation.
			int nrLen = signerCert.getModulusLength() << 3;
			expectedKeyLength = nrLen;
			resultid = -1;
		}
		else
		{
			String algName = signerInfos.getDigestEncryptionAlgorithm().toString();
			throw new UnknownAlgorithmException(
				"Unsupported signature alg: "+algName, algName);
		}
		return new DateRange(
			signerInfos.getDigestEngine().getReleaseDate(),
			signatureVerifier.getExpiration(expectedKeyLength, resultid));
	}
}
