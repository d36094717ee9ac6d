/*
 * Adds key-transport recipients to the symmetric part; each recipient entry carries an identifier
 * and the content key encrypted with that recipient's RSA public key. The generating constructor
 * builds the version, the recipient list and the encrypted-content sequence in that order. It
 * RSA-encrypts the master key per certificate and then encrypts the data with the inherited
 * encrypt. The parsing constructor lets the base parse read the last element, then walks the
 * recipient list into four arrays indexed alike, which the getters expose by index.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

class KeyTransEnvelopedData extends EnvelopedContent {

    /**
     * All four arrays have one slot per recipient, in the same order. A parsed entry fills either
     * issuer and serial or the key id, and leaves the others null.
     */
    private X500Name[] recipientIssuers;
    private BigInteger[] recipientSerials;
    private byte[][] recipientKeyIds;
    private byte[][] encryptedKeys;

    /* generating constructor */
    public KeyTransEnvelopedData(int cipherKind, 
				 Certificate[] recipientCerts,
				 ObjectId contentType,
				 byte[] data, 
				 byte[] masterKey,
				 byte[] iv) 
	throws ParseException {

	// The implicit super() runs the empty base constructor, so every base field used later is set
	// here by hand.
	super.sequence = new Asn1Sequence(true);


	/* the given InitVector */
	super.contentEncryptionAlgorithm = contentType;
	super.iv = iv;

	/* version */
	super.sequence.add(new DerInteger(BigInteger.valueOf(0L)));

	Asn1Sequence recInfos = new Asn1Sequence(false);
	super.sequence.add(recInfos);

	recipientIssuers = new X500Name[recipientCerts.length];
	recipientSerials = new BigInteger[recipientCerts.length];
	this.recipientKeyIds = new byte[recipientCerts.length][];
	encryptedKeys = new byte[recipientCerts.length][];
	
	for (int i = 0; i < recipientCerts.length; i++) {
	    recipientIssuers[i] = recipientCerts[i].getIssuer();
	    recipientSerials[i] = recipientCerts[i].getSerialNumber();
	    recipientKeyIds[i] = recipientCerts[i].getSubjectKeyId();

	    Asn1Sequence recInfo = new Asn1Sequence(true);
	    recInfos.add(recInfo);

	    /* RecipientInfo version = CMSVersion == 0 */
	    recInfo.add(new DerInteger(BigInteger.valueOf(0L)));

	    Asn1Sequence rid = new Asn1Sequence(true);
	    recInfo.add(rid);

	    /* key id from issuer data or subject key id */
	    if (null != recipientIssuers[i]) {
		rid.add(recipientIssuers[i]);
		rid.add(new DerInteger(recipientSerials[i]));
	    } else if (null != recipientKeyIds[i]) {
		Asn1OctetString rk = 
		    new Asn1OctetString(recipientKeyIds[i]);
		rid.add(new TaggedObject(rk, 0, true));
	    } else {
		throw new ParseException("No recipientIdentfier" +
					 " data given.", 0);		
	    }

	    AlgorithmIdentifier keyEnc = 
		new AlgorithmIdentifier(new ObjectId(ObjectId.RSA_ENCRYPTION),
					new DerNull());
	    recInfo.add(keyEnc);

	    /* prepare RSA encryption of master key */
	    byte[] nMod = recipientCerts[i].getModulus();
	    byte[] eExp = recipientCerts[i].getPublicExponent();
	    int bLen = recipientCerts[i].getModulusLength();
	    // A modulus length of 0 marks a certificate whose key cannot be used here.
	    if (0 == bLen) {
		throw new ParseException("Certificate format for "
					 + recipientCerts[i].getDescription()
					 + " is not supported for encryption."
					 ,0);
	    }
	    byte[] pddData = null;
	    try {
		// The master key is padded to the full modulus length with block type 2 before the raw RSA
		// step.
		pddData = 
		    CryptoUtil.padPkcs1(masterKey, bLen, (byte)2);
	    } catch (Exception ex) {
		throw new ParseException(ex.toString(), 0);
	    }


	    /* encrypt master key material */
	    BigInteger mod = new BigInteger(1, nMod);
	    BigInteger exp = new BigInteger(1, eExp);
	    BigInteger inData = new BigInteger(1, pddData);
	    BigInteger outData = inData.modPow(exp, mod);
	    encryptedKeys[i] = outData.toByteArray();
	    // toByteArray can return one extra leading sign byte, or fewer bytes when the result has
	    // leading zeros, so the output is forced to exactly bLen bytes. For example, with bLen
	    // 256, a result whose top bit is set comes back as 257 bytes and the first byte is
	    // dropped. A 254-byte result gets two zero bytes in front.
	    int outLen = encryptedKeys[i].length;
	    if (outLen > bLen) {
		// drop surplus leading bytes
		byte[] mEncr = new byte[bLen];
		System.arraycopy(encryptedKeys[i], outLen-bLen,
				 mEncr, 0, bLen);
		encryptedKeys[i] = mEncr;
	    } else if (outLen < bLen) { 
		// length enhance with zeros
		byte[] mEncr = new byte[bLen];
		System.arraycopy(encryptedKeys[i], 0,
				 mEncr, bLen-outLen, outLen);
		encryptedKeys[i] = mEncr;
	    }
	    recInfo.add(new Asn1OctetString(encryptedKeys[i]));
	}

	/* now the encrypted content data */
	Asn1Sequence encrCont = new Asn1Sequence(true);
	super.sequence.add(encrCont);

	byte[] algOid = null;
	// Only 3DES and the three AES kinds can be generated. Any other kind throws after the
	// recipient entries are already built, using the kind as the error offset.
	if (cipherKind == 0) {
	    algOid = ObjectId.DES_EDE3_CBC;
	} else if (cipherKind == 3) {
	    algOid = ObjectId.AES128_CBC;
	} else if (cipherKind == 4) {
	    algOid = ObjectId.AES192_CBC;
	} else if (cipherKind == 5) {
	    algOid = ObjectId.AES256_CBC;
	} else {
	    throw new ParseException("unsupported cipher ID " + cipherKind,
				     cipherKind);
	}

	/* contentType */
	encrCont.add(contentType);

	/* encrContAlg */
	encrCont.add(new AlgorithmIdentifier(new ObjectId(algOid), 
					     new Asn1OctetString(iv)));

	/* encryption of data */
	try {
	    // The ciphertext is produced from masterKey with the iv set above. encrypt throws
	    // InitException if the key length does not fit the kind.
	    super.encryptedContent = encrypt(cipherKind, masterKey, data);
	} catch (InitException ex) {
	    Log.exception(ex);
	    throw new ParseException("encrypt content: " + ex.toString(), 0);
	}

	/* encrCont = [0] IMPLICIT OCTET STRING */
	encrCont.add(new TaggedObject(new Asn1OctetString(encryptedContent), 
				      0, true));
    }



    /* parsing constructor */
    public KeyTransEnvelopedData(Asn1Sequence sequence)
	throws ParseException {
	super.sequence = sequence;
	parse();
    }


    @Override
    protected void parse() throws ParseException {
	// Index 0 is the version, and a tagged element at index 1 is skipped, so the recipient list is
	// at index 1 or 2. Each entry must be an untagged sequence with version 0 for issuer and
	// serial, or version 2 for a [0] key id. It must also name RSA as the key algorithm and hold
	// the encrypted key as element 3, whose body bytes are kept.
	super.parse();

	int i = 1;
	Object obj = super.sequence.get(i);
	if (obj instanceof TaggedObject) i++;
	Asn1Sequence recInfos = (Asn1Sequence)super.sequence.get(i++);

	recipientIssuers = new X500Name[recInfos.size()];
	recipientSerials = new BigInteger[recInfos.size()];
	recipientKeyIds = new byte[recInfos.size()][];
	encryptedKeys = new byte[recInfos.size()][];
	
	for (i = 0; i < recInfos.size(); i++) {
	    obj = recInfos.get(i);
	    if (obj instanceof TaggedObject) { // other
		throw new ParseException("only keyTrans supported", 0);	
	    }
	    Asn1Sequence recInfo = (Asn1Sequence)obj;
		
	    /* RecipientInfo version = CMSVersion == 0 | 2 */
	    obj = recInfo.get(0);
	    int version = (obj instanceof DerInteger)
		? ((DerInteger)obj).toBigInteger().intValue()
		: -1;
	    if ((version != 0)
		&& (version != 2)) {
		throw new ParseException("version for KeyTransRecipientInfo"
					 + " must be 0 or 2", 0);
	    }

	    /* issuerAndSerialNumber or subjectKeyId */
	    obj = recInfo.get(1);
	    if (obj instanceof TaggedObject) {
		if (version != 2) {
		    throw new ParseException("version for KeyTransRecipientInfo"
					     + " must be 2 if the"
					     + " RecipientIdentifier is a"
					     + " subjectKeyIdentifier",0);
		}

		TaggedObject taggedObject = (TaggedObject)obj;
		if (taggedObject.getTagNo() != 0) {
		    throw new ParseException
			("RecipientIdentifier must be issuerAndSN"
			 + " or SubjectKeyIdentfier",0);
		}
		
		// 4 = OCTET STRING tag
		Asn1OctetString keyId = 
		    (Asn1OctetString)taggedObject.getImplicit
		    (4);

		try {
		    recipientKeyIds[i] = keyId.getOctets();
		} catch (Exception ex) {
		    throw new ParseException("could not ", 0);
		}
	    } else {
		if (version != 0) {
		    throw new ParseException("version for KeyTransRecipientInfo"
					     + " must be 0 if IssuerAndSerialNumber"
					     + " are given for the RecipientIdentifier"
					     ,0);
		}

		Asn1Sequence raSeq = (Asn1Sequence)obj;
		recipientIssuers[i] = 
		    new X500Name((Asn1Sequence)raSeq.get(0));
		recipientSerials[i] = 
		    ((DerInteger)raSeq.get(1)).toBigInteger();
	    }

	    /* key encrAlgorithm */
	    AlgorithmIdentifier encrAlder = 
		new AlgorithmIdentifier((Asn1Sequence)recInfo.get(2));
	    ObjectId dir = encrAlder.getAlgorithm();
	    if (!dir.equals(new ObjectId(ObjectId.RSA_ENCRYPTION))) { 
		throw new ParseException(dir.toString() 
					 + " not supported", 0);
	    }

	    try {
		encryptedKeys[i] = recInfo.get(3).getBodyBytes();
	    } catch (Exception ex) {
		throw new ParseException("encrKey " + ex.toString(), 0);
	    }
	}
    }


    /**
     * Counts recipients by the issuer array, which has a slot for every recipient even when that
     * issuer is null.
     */
    public int getRecipientCount() {
	return recipientIssuers.length;
    }

    public X500Name getRecipientIssuer(int i) {
	return recipientIssuers[i];
    }

    public BigInteger getRecipientSerial(int i) {
	return recipientSerials[i];
    }

    public byte[] getRecipientKeyId(int i) {
	return recipientKeyIds[i];
    }

    public byte[] getEncryptedKey(int i) {
	return encryptedKeys[i];
    }
}
