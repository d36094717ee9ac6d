package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

class LiabilityChecker extends ContentInfo implements SignatureContainer
{
	private SignedData signedData = null;

	/**
	 * Creates a new <CODE>LiabilityChecker</CODE>.
	 * 
	 * @param content
	 *            the content to be signed. Set to <CODE>null</CODE> if you
	 *            intend to sign digest values without access to the content.
	 * @param contentType
	 *            content type, <CODE>null</CODE> for plain data.
	 * @throws ParseException 
	 */
	public LiabilityChecker(final byte[] content, final ObjectId contentType) throws ParseException, IOException
	{
		// Outer content type is always signed data. The content slot is filled by adding the
		// tagged SignedData below, before parseSignedData reads it back.
		super(new ObjectId(ObjectId.SIGNED_DATA), null);

		ObjectId usedType = contentType;
		// A null content type defaults to plain data.
		if (null == usedType) {
			usedType = new ObjectId(ObjectId.DATA);
		}
		// A null content yields a content info without content, which is used when only digests
		// are signed.
		ContentInfo contentInfo = new ContentInfo(usedType,
				content != null ? new Asn1OctetString(content) : null);
		AlgorithmSequence algorithms = new AlgorithmSequence();
		// Version 1 with an empty digest algorithm list; algorithms are registered later as
		// signers are created.
		SignedData newSignedData = new SignedData(1, algorithms, contentInfo, null);
		super.sequence.add(new TaggedObject(newSignedData, 0, false));
		parseSignedData();
	}

	/**
	 * Creates a <CODE>SignatureContainer</CODE> by reading a stream.
	 * 
	 * @param stream
	 *            The stream containing the object.
	 * @throws ParseException 
	 * @throws IOException 
	 */
	public LiabilityChecker(final InputStream stream) throws IOException, ParseException
	{
		super(stream);
		parseSignedData();
	}

	/**
	 * Creates a <CODE>SignatureContainer</CODE> by reading an array of bytes.
	 * 
	 * @param bytes
	 *            The array of bytes containing the object.
	 * @throws ParseException 
	 * @throws IOException 
	 */
	public LiabilityChecker(final byte[] bytes) throws IOException, ParseException
	{
		this(new ByteArrayInputStream(bytes));
	}

	/**
	 * Add s certificate to distribute with the signature information.
	 * 
	 * @param cert
	 * @throws ParseException
	 */
	public void addCertificate(final AbstractCertificate cert) throws ParseException
	{
		if (null != cert) {
			signedData.addCertificate(cert);
		}
	}

	/**
	 * Adds a signer certificate.
	 * 
	 * @param cert
	 * @throws ParseException
	 */
	public void addEntry(final Certificate cert) throws ParseException
	{
		signedData.addSignerCertificate(cert);
	}

	/**
	 * Gets the i*th* signer certificate.
	 *
	 * @param n
	 *            the signer number.
	 * @return subject certificate.
	 * @throws ParseException
	 */
	public Certificate getEntry(final int n) throws ParseException
	{
		return signedData.getSignerCertificate(n);
	}

	/**
	 * Gets the digest engine of a signer.
	 * 
	 * @return digest engine.
	 * @throws ParseException 
	 */
	public DigestEngine getDigest(final int n) throws ParseException
	{
		return getSignerInfo(n).getDigestEngine();
	}

	/**
	 * Gets the validity information for one signature.
	 * 
	 * @return validity date.
	 * @throws ParseException 
	 */
	public DateRange getValidity(final int signerNumber) throws ParseException
	{
		return signedData.getSignatureDates(signerNumber);
	}

	/**
	 * Gets <CODE>Signer Info</CODE>.
	 * 
	 * @return Signer Info.
	 * @throws ParseException 
	 */
	public SignerInfo getSignerInfo(final int n) throws ParseException
	{
		return signedData.getSignerInfos().get(n);
	}

	/**
	 * Gets the <CODE>SignerInfo</CODE> count.
	 * 
	 * @return number of signer infos.
	 * @throws ParseException
	 */
	public int getCount() throws ParseException
	{
		return signedData.getSignerInfoCount();
	}

	public Date getDate(final int n) throws ParseException
	{
		return signedData.getSignerInfos().get(n).getSigningTime();
	}

	public String getName3(final int n) throws ParseException
	{
		return signedData.getSignerInfos().get(n).getDescription();
	}

	public byte[] getMessageDigest(final int signerNumber) throws ParseException
	{
		return signedData.getSignerInfos().get(signerNumber).getMessageDigest();
	}

	/**
	 * Gets a readable name if we can find something.
	 * 
	 * @param n
	 *            The signer number to work with.
	 * @return string array with the summary information.
	 */
	public String[] getNames(final int n)
	{
		String[] result = null;

		// Any failure is logged and yields null instead of propagating.
		try {
			Certificate cert = getEntry(n);
			result = collectNames(cert, enumerateEntries(cert, n));
		} catch (Exception ex) {
			Log.exception(ex);
		}
		return result;
	}

	public static String[] collectNames(final Certificate cert, final Enumeration enumeration)
	{
		// Texts of the base certificate come first, followed in order by those of each attribute
		// certificate; null parts are skipped.
		String[] result = certificateTexts(cert);

		if (null != enumeration) {
			while (enumeration.hasMoreElements()) {
				AttributeCertificate curAttributeCertificate = (AttributeCertificate) enumeration
						.nextElement();
				String[] collectedCerts = certificateTexts(curAttributeCertificate);
				if (null != collectedCerts) {
					if (null == result) {
						result = collectedCerts;
					} else {
						result = ByteUtil.concat(result, collectedCerts);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Collects the texts of selected certificate attributes.
	 * 
	 * @param cert
	 *            Certificate to examine.
	 * @return certificate text array, or <CODE>null</CODE> if nothing applies.
	 */
	public static String[] certificateTexts(final AbstractCertificate cert)
	{
		String[] base = null;
		boolean valid = false;

		Vector collectVector = new Vector();

		try {
			Extension[] ext = cert.getAttributesByOid(new ObjectId(ObjectId.FLAG_OID));
			if (null != ext) {
				for (int i = 0; i < ext.length; i++) {
					// The boolean flag extensions are ORed, so a single true flag makes the result
					// non-null even when no texts are collected.
					valid |= ((BooleanExtension) ext[i]).getValue();
				}
			}
			ext = cert.getAttributesByOid(new ObjectId(ObjectId.CERTIFICATE_REVOKED_OID));
			if (null != ext) {
				for (int i = 0; i < ext.length; i++) {
					collectVector.add(ext[i].toString());
				}
			}
			ext = cert.getAttributesByOid(new ObjectId(ObjectId.EVIDENCE_RECORD_OID));
			if (null != ext) {
				for (int i = 0; i < ext.length; i++) {
					EvidenceRecord evidence = ((EvidenceExtension) ext[i]).getRecord();
					if (null != evidence) {
						collectVector.add(evidence.toString());
					}
				}
			}
			ext = cert.getAttributesByOid(new ObjectId(ObjectId.WRONG_PARAMETERS_OID));
			if (null != ext) {
				for (int i = 0; i < ext.length; i++) {
					collectVector.add(ext[i].toString());
				}
			}
		} catch (Exception ex) {
			// A lookup or cast failure stops further collection, but texts gathered before it are
			// still returned.
			Log.exception(ex);
		}
		// Any collected text also makes the result valid. A null is returned only when there are
		// no texts and no true flag.
		if (!collectVector.isEmpty()) {
			valid = true;
		}
		if (valid) {
			base = (String[]) collectVector.toArray(new String[collectVector.size()]);
		}
		return base;
	}

	/**
	 * Gets all certificates carried in the signed data.
	 *
	 * @return certificates.
	 * @throws ParseException 
	 */
	public Certificate[] getCertificates() throws ParseException
	{
		LinkedList list = new LinkedList();
		CertificateSet certSet = signedData.getCertificates();
		if (null != certSet) {
			int nof = certSet.size();
			for (int i = 0; i < nof; i++) {
				AbstractCertificate eee = certSet.get(i);
				// Attribute certificates in the set are excluded here; only plain certificates are
				// returned.
				if (eee instanceof Certificate) {
					list.add(eee);
				}
			}
		}
		return (Certificate[]) list.toArray(new Certificate[list.size()]);
	}

	/**
	 * Enumerates all attribute certificates of a base certificate.
	 *
	 * @param cert
	 *            Base certificate that we examine.
	 * @return iterator where to get the certificate list.
	 * @throws ParseException 
	 */
	public Enumeration enumerateEntries(final Certificate cert, final int n) throws ParseException
	{
		Vector vector = new Vector();
		CertificateSet certs = signedData.getCertificates();
		if (null != certs) {
			int nof = certs.size();
			for (int i = 0; i < nof; i++) {
				AbstractCertificate eee = certs.get(i);
				if (eee instanceof AttributeCertificate) {
					AttributeCertificate attr = (AttributeCertificate) eee;
					// Attribute certificates are matched to the base by serial number only. The
					// chain for signer n is then appended unconditionally, so entries may repeat.
					if (attr.getBaseSerialNumber().equals(cert.getSerialNumber())) {
						vector.addElement(attr);
					}
				}
			}
		}
		AttributeCertificate[] attributes = signedData.getCertChain(n);
		for (int i = 0; i < attributes.length; i++) {
			vector.addElement(attributes[i]);
		}
		return vector.elements();
	}

	/**
	 * Gets the document bytes.
	 * 
	 * @return content bytes of the original object.
	 */
	public byte[] toBytes() throws IOException
	{
		return signedData.getContentInfo().getContentBytes();
	}

	/**
	 * Gets the document bytes.
	 * 
	 * @return content bytes of the original object.
	 */
	public byte[] getData(int n) throws IOException
	{
		// The signer number is ignored; every signer shares the same embedded content.
		return toBytes();
	}

	public byte[] getBytes(int n) throws IOException
	{
		return getData(n);
	}

	/**
	 * Tells whether the wrapped content info carries content.
	 * 
	 * @return <CODE>true</CODE> if content is present.
	 */
	public boolean isValid()
	{
		return null != signedData.getContentInfo().getContent2();
	}

	public void validate() throws ParseException
	{
		checkDigestAlgorithm(ObjectId.DATA);
	}

	/**
	 * Checks if we have the correct type of data.
	 * 
	 * @param defaultDigest
	 *            expected content type OID.
	 * @throws ParseException 
	 */
	protected void checkDigestAlgorithm(final byte[] defaultDigest) throws ParseException
	{
		ObjectId digestAlgorithm = signedData.getContentInfo().getContentType();
		// The content type, despite the variable name, must match the given OID, otherwise parsing
		// fails.
		if (!digestAlgorithm.matches(defaultDigest)) {
			throw new ParseException(
					VerificationMessages.getMessage(90000112)
							+ digestAlgorithm, 0);
		}
	}

	public SignerInfo createSignerInfo(final byte[] digest, final DigestEngine engine,
			final boolean usePSS,
			final Certificate cert, final Date date, final AttributeCertificate[] attrCertificate,
			final String mimeType,
			final String contentType) throws IOException, ParseException
	{
		return createSignerInfo(digest, engine, usePSS, cert, true, date, attrCertificate, (String) null, false,
				null, mimeType, contentType);
	}

	/**
	 * Creates the signer info to sign.
	 * 
	 * @param digest
	 *            Digest of the data if the digest is calculated already.
	 * @param engine
	 *            Digest engine to use.
	 * @param usePSS
	 *            if RSA-PSS is used as signature algorithm.
	 * @param cert
	 *            Subject certificate.
	 * @param sendCertificate
	 *            If the signer certificate must be sent.
	 * @param signingTime
	 *            Date to sign at; without it no signed attributes are created.
	 * @param attrCertificates
	 *            List of user attributes.
	 * @param signatureFileName
	 *            name of the signature file.
	 * @param useTimestamps
	 *            if the policy attribute is added.
	 * @param basicOCSPCertificate
	 *            OCSP certificate to reference, possibly <code>null</code>.
	 * @param mimeType
	 *            mime type, possibly <code>null</code>.
	 * @param contentType
	 *            content type, possibly <code>null</code>.
	 * @return Signer information.
	 * @throws IOException
	 * @throws ParseException
	 */
	public SignerInfo createSignerInfo(final byte[] digest, final DigestEngine engine,
			final boolean usePSS,
			final Certificate cert,
			final boolean sendCertificate,
			final Date signingTime,
			final AttributeCertificate[] attrCertificates,
			final String signatureFileName,
			final boolean useTimestamps,
			final Certificate basicOCSPCertificate,
			final String mimeType,
			final String contentType) throws IOException, ParseException
	{
		SignerInfo signerInfo = null;
		if (null == cert) {
			throw new IOException("Subject missing.");
		}
		/*
		 * Calculate digest to sign.
		 */
		byte[] message = digest;
		byte[] documentBytes = toBytes();
		// A precomputed digest and embedded content are mutually exclusive. Otherwise the message
		// digest could disagree with the carried content.
		if (digest != null) {
			if (documentBytes != null) {
				throw new ParseException("Do not set messageHash if digested data are set.", 0);
			}
		} else {
			// With no digest given, the digest is taken over the embedded content bytes, which may
			// be null for detached signing.
			message = SignedData.processDigest(engine, documentBytes, (DocumentStream) null);
		}
		if (sendCertificate) {
			signedData.addCertificate(cert);
		}
		/*
		 * Now create the infos.
		 */
		IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(cert.getIssuer(),
				cert.getSerialNumber());

		AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(engine.getAlgorithmIdentifier(), new DerNull());

		/*
		 * Register the digest algorithm once.
		 */
		AlgorithmSequence digestSeq = signedData.getDigestAlgorithms();
		// Scans the existing digest algorithm list so the same algorithm identifier is registered
		// only once, however many signers use it.
		int count2 = digestSeq.size();
		boolean algorithmExists = false;
		for (int ii = 0; ii < count2; ii++) {
			if (digestSeq.getAlgorithm(ii).equals(digestAlgorithm)) {
				algorithmExists = true;
				break;
			}
		}
		if (!algorithmExists) {
			digestSeq.addAlgorithm(digestAlgorithm);
		}
		SignerInfos signedAttributes = null;
		byte[] messageToSign = null;
		// Signed attributes are built only when a signing time is given. Without one,
		// signedAttributes stays null and the content itself is what gets signed.
		if (null != signingTime) {
			signedAttributes = new SignerInfos();
			/* Content type attribute. */
			Asn1Sequence contentAttributeValues = new Asn1Sequence(false);
			contentAttributeValues.add(signedData.getContentInfo().getContentType());
			ObjectId contentAttributeOid = new ObjectId(ObjectId.CONTENT_TYPE_OID);
			AttributeEntry contentAttribute = new AttributeEntry(contentAttributeOid, contentAttributeValues);
			signedAttributes.add(contentAttribute);

			/* Message digest attribute. */
			Asn1Sequence signedAttributeValues = new Asn1Sequence(false);
			// Carries the digest computed or supplied above, so it must match the content digest
			// that verifiers recompute.
			Asn1OctetString octetString = new Asn1OctetString(message);
			signedAttributeValues.add(octetString);
			ObjectId messageDigestOid = new ObjectId(ObjectId.MESSAGE_DIGEST_OID);
			AttributeEntry messageDigetstAttribute = new AttributeEntry(messageDigestOid,
					signedAttributeValues);
			signedAttributes.add(messageDigetstAttribute);

			/* Signing time attribute. */
			Asn1Sequence signingTimeValues = new Asn1Sequence(false);
			AsnTime asnTime = new AsnTime(signingTime, false);
			signingTimeValues.add(asnTime);
			AttributeEntry signingTimeAttribute = new AttributeEntry(new ObjectId(ObjectId.SIGNING_TIME_OID),
					signingTimeValues);
			signedAttributes.add(signingTimeAttribute);

			/* Attribute holding the signer certificate. */
			SigningCertificateV2 signerDocument = new SigningCertificateV2(new AbstractCertificate[] {
				cert
			});
			AttributeEntry signerDocumentAttribute = new AttributeEntry(new ObjectId(ObjectId.SIGNER_DOCUMENT_OID),
					signerDocument);
			signedAttributes.add(signerDocumentAttribute);
			if (null != attrCertificates) {
				if (attrCertificates.length > 0) {
					/*
					 * Attribute certificates of the signer.
					 */
					Asn1Sequence certSeqs = new Asn1Sequence(false);
					for (int ii = 0; ii < attrCertificates.length; ii++) {
						certSeqs.add(attrCertificates[ii]);
					}
					signedAttributes.add(new AttributeEntry(new ObjectId(ObjectId.ATTRIBUTE_CERT_OID), certSeqs));
				}
			}
			if (useTimestamps) {
				Asn1Sequence policyValues = new Asn1Sequence(false);

				Asn1Sequence policiesValue = new Asn1Sequence(true);
				policyValues.add(policiesValue);
				Asn1Sequence overall = new Asn1Sequence(true);
				overall.add(new ObjectId(ObjectId.OVERALL_RESULT_OID));
				policiesValue.add(overall);

				Asn1Sequence policyOIDSequence = new Asn1Sequence(true);
				policyOIDSequence.add(new ObjectId(ObjectId.NO_OCSP_TYPE_OID));
				policiesValue.add(policyOIDSequence);

				signedAttributes.add(
						new AttributeEntry(new ObjectId(ObjectId.OCSP_NOT_AUTHORIZED_OID), policyValues));
			}
			/* Reference to the OCSP certificate, which is also added to the certificates. */
			if (null != basicOCSPCertificate) {
				Asn1Sequence ocspCertValues = new Asn1Sequence(false);
				IssuerAndSerialNumber serialNumber = new IssuerAndSerialNumber(basicOCSPCertificate
						.getIssuer(), basicOCSPCertificate.getSerialNumber());
				ocspCertValues.add(new TaggedObject(serialNumber, 0, true));
				signedAttributes.add(
						new AttributeEntry(new ObjectId(ObjectId.STATUS_REQUEST_TIME_OID), ocspCertValues));
				// The OCSP certificate is referenced by issuer and serial above, and is added to
				// the certificate set so a verifier can resolve that reference.
				signedData.addCertificate(basicOCSPCertificate);
			}
			if (null != signatureFileName) {
				/* Signature file name. */
				Asn1Sequence signatureValues = new Asn1Sequence(false);
				signatureValues.add(new Utf8String(signatureFileName));
				signedAttributes.add(new AttributeEntry(new ObjectId(ObjectId.SIGNATURE_FILE_NAME_OID),
						signatureValues));
			}
			// Both values are required; if only one of them is given, no attribute is added.
			if ((null != mimeType) && (null != contentType)) {
				SenderDetails senderDetails = new SenderDetails(mimeType, contentType);
				signedAttributes.add(
						new AttributeEntry(new ObjectId(ObjectId.HASH_TREE_TIMESTAMP_OID), senderDetails));
			}
			// The signature covers exactly these encoded attribute bytes, so any attribute added
			// after this line would not be signed.
			messageToSign = signedAttributes.getEncoded();
		} else {
			messageToSign = documentBytes;
		}
		byte[] signatureAlgorithmID = null;

		AlgorithmIdentifier digestEncryptionAlgorithm = null;
		// A certificate with PSS parameters takes its signature identifier from the engine.
		// Otherwise only SHA-1 gets its own identifier (sha1WithRSAEncryption), and every other
		// engine falls through to rsaEncryption, which RFC 3370 allows with any digest.
		if (cert.getPssParams() != null) {
			signatureAlgorithmID = engine.getSignatureIdentifier().getOid();
		} else {
			if (engine instanceof Sha1Digest) {
				signatureAlgorithmID = ObjectId.SHA1_OID;
			} else if (engine instanceof DigestSha224) {
				signatureAlgorithmID = ObjectId.RSA_ENCRYPTION;
			}
			else {
				signatureAlgorithmID = ObjectId.RSA_ENCRYPTION;
			}
		}
		// usePSS overrides the identifier chosen above and builds RSA-PSS parameters from the
		// engine's digest algorithm and length.
		if (usePSS) {
			int digestLength = engine.getDigestLength();
			digestEncryptionAlgorithm
			= new AlgorithmIdentifier(new ObjectId(ObjectId.RSA_PSS_OID), new RsaPssParams(engine.getAlgorithmIdentifier(),
					digestLength));
		} else {
			digestEncryptionAlgorithm = new AlgorithmIdentifier(new ObjectId(signatureAlgorithmID), new DerNull());
		}
		signerInfo = new SignerInfo(1, issuerAndSerialNumber, digestAlgorithm, signedAttributes,
				digestEncryptionAlgorithm, new Asn1OctetString(new byte[0]), null);
		// The raw signature slot holds the digest of messageToSign. When signing time is set that
		// is the encoded signed attributes, otherwise it is the document bytes themselves.
		signerInfo.setRawSignature(SignedData.processDigest(engine, messageToSign, (DocumentStream) null));
		return signerInfo;
	}

	/**
	 * Attaches a signature that was created out of the information available with the current document.
	 * 
	 * @param messageDigest
	 *            signature information processed on.
	 * @param signature
	 *            detached signature value.
	 * @throws ParseException
	 */
	public void attachSignature(final SignerInfo messageDigest, final byte[] signature) throws ParseException
	{
		// The value is converted to DER before it is stored, because elliptic algorithms expect a
		// SEQUENCE of two INTEGERs rather than raw concatenated halves.
		byte[] sigValue = encodeSignatureValue(messageDigest, signature);
		/*
		 * Attach real signature.
		 */
		messageDigest.setEncryptedDigest(new Asn1OctetString(sigValue));
		/*
		 * Append the signer info and store the updated signed data.
		 */
		signedData.getSignerInfos().add(messageDigest);
		// The updated signed data is inserted again as explicit tag 0 at position 1 after the
		// signer info has been appended, so the encoding reflects the new signer.
		super.sequence.set(new TaggedObject(signedData, 0, false), 1);
	}

	/**
	 * Encodes the signature value as DER rules.
	 * 
	 * @param messageDigest
	 *            signature information processed on.
	 * @param signature
	 *            detached signature value.
	 * @return ECDSA signature value, or original if it cannot.
	 * @throws ParseException
	 */
	public static byte[] encodeSignatureValue(final SignerInfo messageDigest, final byte[] signature)
			throws ParseException
	{
		byte[] sigBuf = signature;
		ObjectId algOid = messageDigest.getDigestEncryptionAlgorithm().getAlgorithm();
		/*
		 * Elliptic keys start with an OID for the elliptic algorithm
		 */
		if (algOid.matches(ObjectId.ECDSA_CERT_CLASS_OID) || algOid.matches(ObjectId.REGULATION_OID)
				|| algOid.matches(ObjectId.CERT_LIMITATION_OID)
				|| algOid.matches(ObjectId.CERT_LIMITATION_TEXT_OID)
				|| algOid.matches(ObjectId.PARTIALLY_SIGNED_OID)) {
			// Splits the raw signature into two equal halves and wraps each as an unsigned DER
			// INTEGER inside a SEQUENCE. For example, a 64-byte value becomes r from bytes 0..31
			// and s from bytes 32..63. With an odd length the last byte is dropped.
			int totalLength = signature.length;
			int elementLength = totalLength / 2;
			byte[] first = new byte[elementLength];
			System.arraycopy(signature, 0, first, 0, elementLength);
			byte[] second = new byte[elementLength];
			System.arraycopy(signature, elementLength, second, 0, elementLength);
			Asn1Sequence sequence = new Asn1Sequence(true);
			// The signum of 1 makes a leading byte with its high bit set count as positive, so no
			// negative integer is encoded.
			sequence.add(new DerInteger(new BigInteger(1, first)));
			sequence.add(new DerInteger(new BigInteger(1, second)));
			sigBuf = sequence.getEncoded();
		}
		return sigBuf;
	}

	/**
	 * Verifies the digest of <CODE>signerNumber</CODE> signer.
	 * 
	 * @param signerNumber
	 *            signer to check.
	 * @param digest
	 *            digest prefetched or empty.
	 * @param stream
	 *            Stream to read.
	 * @param signatureValue
	 *            Signature value prefetched or empty.
	 * @param timeToVerifyWith
	 *            time to verify with.
	 * @param twoTimestamps
	 *            setting.
	 * @param evidences
	 *            collected evidences.
	 * @return signer verified.
	 * @throws IOException
	 * @throws ParseException
	 * @throws ValidationException
	 */
	public boolean verifyWithProcessor(final int signerNumber, final byte[] digest,
			final DocumentStream stream, final byte[] signatureValue,
			final Date timeToVerifyWith, final boolean twoTimestamps, final Vector evidences)
					throws IOException, ParseException, ValidationException
	{
		return signedData.verifyWithProcessor(signerNumber, digest, stream, signatureValue, timeToVerifyWith,
				twoTimestamps, evidences);
	}

	/**
	 * Verifies the digest of <CODE>signerNumber</CODE> signer.
	 * 
	 * @param signerNumber
	 *            signer to check.
	 * @param digest
	 *            digest prefetched or empty.
	 * @param timeToVerifyWith
	 *            time to verify with.
	 * @param twoTimestamps
	 *            setting.
	 * @param evidences
	 *            collected evidences.
	 * @return signer verified.
	 * @throws IOException
	 * @throws ParseException
	 * @throws ValidationException
	 */
	public boolean verifySigner(final int signerNumber, final byte[] digest, final Date timeToVerifyWith,
			final boolean twoTimestamps, final Vector evidences) throws IOException, ParseException,
					ValidationException
	{
		return signedData.verifySigner(signerNumber, digest, timeToVerifyWith, twoTimestamps, false, evidences);
	}

	/**
	 * Verifies the signature of <CODE>signerNumber</CODE> signer.
	 * 
	 * @param signerNumber
	 *            signer to check.
	 * @param timeToVerifyWith
	 *            time to verify with.
	 * @param twoTimestamps
	 *            setting.
	 * @param entropies
	 *            entropy usage.
	 * @param evidences
	 *            collected evidences.
	 * @return signer verified.
	 * @throws IOException
	 * @throws ParseException
	 * @throws ValidationException
	 */
	public boolean verifyAt(final int signerNumber, final Date timeToVerifyWith, final boolean twoTimestamps,
			final boolean entropies, final Vector evidences) throws IOException, ParseException,
					ValidationException
	{
		return signedData.verify(signerNumber, timeToVerifyWith, twoTimestamps, entropies, evidences);
	}

	/**
	 * Gets the wrapped signed data information.
	 * 
	 * @throws ParseException
	 * @throws IOException
	 */
	protected void parseSignedData() throws IOException, ParseException
	{
		// Must run after the sequence is populated, in both the building and the reading
		// constructors, because signedData is only set here; every other method depends on it.
		parse();
		if (!getContentType().matches(ObjectId.SIGNED_DATA)) {
			throw new ParseException("Content type of Signed Data must be signed data.", 0);
		}
		// The cast is valid only because the content type was checked just above.
		signedData = (SignedData) getTypedContent();
	}

	public byte[] getSignedBytes(int n) throws ParseException, IOException
	{
		// Returns the whole encoded container regardless of n.
		return getEncoded();
	}

	/** @return the signature value of signer n */
	public byte[] getSignature(final int n) throws ParseException, IOException
	{
		return getSignerInfo(n).getEncryptedDigest().getOctets();
	}

	/** @return the embedded content, or null for a detached signature */
	public byte[] getContent() throws IOException
	{
		return toBytes();
	}

	public Certificate[] getEntries() throws ParseException
	{
		return getCertificates();
	}

	public SignedData getSignedData()
	{
		return signedData;
	}

	/**
	 * @return the DER SEQUENCE of the certificate of signer n followed by its issuers, as far as
	 *         the carried certificates reach
	 */
	public byte[] getCertificateChain(final int n) throws ParseException
	{
		Asn1Sequence chain = new Asn1Sequence(true);
		Certificate[] all = getCertificates();
		for (Certificate cert = getEntry(n); null != cert && chain.size() <= all.length;) {
			chain.add(cert);
			Certificate next = null;
			if (!cert.getIssuer().equals(cert.getSubject()))
				for (int i = 0; i < all.length && null == next; i++)
					if (all[i].getSubject().equals(cert.getIssuer()))
						next = all[i];
			cert = next;
		}
		return chain.getEncoded();
	}

	/** @return the signed file name attribute of signer n, or null */
	public String getSignedFileName(final int n) throws ParseException
	{
		SignerInfos attributes = getSignerInfo(n).getAuthenticatedAttributes();
		for (int i = 0; null != attributes && i < attributes.size(); i++)
			if (attributes.get(i).getOid().matches(ObjectId.SIGNATURE_FILE_NAME_OID))
				return attributes.get(i).getValue().format("", false);
		return null;
	}
}
