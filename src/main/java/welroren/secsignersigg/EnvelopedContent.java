/*
 * Reads and applies the symmetric-encryption part of an enveloped ASN.1 structure. parse takes the
 * last element of the sequence, stores the algorithm parameters (IV, RC2 effective bits, or salt
 * and iteration count) in fields, and extracts the encrypted bytes. decrypt then uses those fields
 * with a caller's key. encrypt is the reverse step for subclasses that build the structure, and it
 * returns the ciphertext for them to store. cipherKind is the shared switch that ties the parsed
 * algorithm to the cipher setup in both directions.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

class EnvelopedContent extends Asn1Object implements Asn1Printable {
    protected Asn1Sequence sequence;
    protected byte[] encryptedContent;
    protected ObjectId contentEncryptionAlgorithm;

    /**
     * Set by parse for the CBC ciphers or by a subclass before encrypt; in the PBE case, encrypt
     * and decrypt overwrite it with a value derived from the password.
     */
    protected byte[] iv;

    /**
     * Effective key bits for RC2 when the parameters carry them. It stays null for a bare-IV RC2
     * parameter and is set to 160 for PBE.
     */
    private Integer rc2Bits = null;
    
    private int saltIterations = 0;
    private byte[] salt = null;
    // 0 = 3DES, 1 = RC2, 2 = PBE, 3/4/5 = AES-128/192/256
    private int cipherKind = 0;
    

    /* parsing constructor */
    public EnvelopedContent(Asn1Sequence sequence)
	throws ParseException {
	this.sequence = sequence;
	parse();
    }

    /* constructor for classes that derive from this class */
    protected EnvelopedContent() { }

    

    /**
     * Only the last element of the sequence is read, so any elements before it are ignored here.
     * Within that element, element 0 is stored as contentEncryptionAlgorithm, element 1 is the
     * algorithm identifier, and element 2 is the [0] implicitly tagged ciphertext. An algorithm
     * outside the six handled ones throws ParseException naming it.
     */
    protected void parse() throws ParseException {

	// die letzte EncryptedContentInfo
	Asn1Sequence encrSeq = (Asn1Sequence)sequence.get(sequence.size()-1);

	contentEncryptionAlgorithm = (ObjectId)encrSeq.get(0);

	AlgorithmIdentifier encrAlder = 
	    new AlgorithmIdentifier((Asn1Sequence)encrSeq.get(1));

	ObjectId dir = encrAlder.getAlgorithm();

	// 3DES?
	if (dir.equals(new ObjectId(ObjectId.DES_EDE3_CBC))) {
	    cipherKind = 0;
	    // IV
	    try {
		iv = encrAlder.getParameters().getBodyBytes();
	    } catch (Exception ex) {
		throw new ParseException("3DES IV:" + ex.toString(), 0);
	    }
	} else if (dir.equals(new ObjectId(ObjectId.AES128_CBC))) {
	    cipherKind = 3;
	    try {
		iv = encrAlder.getParameters().getBodyBytes();
	    } catch (Exception ex) {
		throw new ParseException("AES 128 IV:" + ex.toString(), 0);
	    }
	} else if (dir.equals(new ObjectId(ObjectId.AES192_CBC))) {
	    cipherKind = 4;
	    try {
		iv = encrAlder.getParameters().getBodyBytes();
	    } catch (Exception ex) {
		throw new ParseException("AES 192 IV:" + ex.toString(), 0);
	    }
	} else if (dir.equals(new ObjectId(ObjectId.AES256_CBC))) {
	    cipherKind = 5;
	    try {
		iv = encrAlder.getParameters().getBodyBytes();
	    } catch (Exception ex) {
		throw new ParseException("AES 256 IV:" + ex.toString(), 0);
	    }
	} else if (dir.equals(new ObjectId(ObjectId.RC2_CBC))) {
	    cipherKind = 1;
	    Asn1Object rc2Pars = encrAlder.getParameters();
	    Asn1Object rc2Iv = null;
	    // RC2 parameters are either a sequence of effective bits followed by the IV, or just the
	    // IV.
	    if (rc2Pars instanceof Asn1Sequence) {
		Asn1Sequence rc2Seq = (Asn1Sequence)rc2Pars;
		rc2Bits = new Integer((int)((DerInteger)rc2Seq.get(0))
				      .toBigInteger().intValue());
		rc2Iv = rc2Seq.get(1);
	    } else {
		rc2Iv = rc2Pars;
	    }
	    try {
		iv = rc2Iv.getBodyBytes();
	    } catch (Exception ex) {
		throw new ParseException("RC2 IV:" + ex.toString(), 0);
	    }
	} else if (dir.equals(new ObjectId(ObjectId.PBE_SHA1))) {
	    // password based: salt and iteration count
	    cipherKind = 2;

	    // PBE parameters are a sequence of salt and then iteration count. No IV is read here;
	    // encrypt and decrypt derive it from the password.
	    Asn1Sequence pbeSeq = (Asn1Sequence)encrAlder.getParameters();
	    try {
		salt = pbeSeq.get(0).getBodyBytes();
	    } catch (Exception ex) {
		throw new ParseException("salt:" + ex.toString(), 0);
	    }
	    saltIterations = 
		((DerInteger)pbeSeq.get(1)).toBigInteger().intValue();

	    rc2Bits = new Integer(160);

	} else { 
	    throw new ParseException(dir.toString() + " not supported", 0);
	}


	// encrCont
	TaggedObject taggedObj = (TaggedObject)encrSeq.get(2);
	try {
	    // 4 = OCTET STRING tag
	    encryptedContent = 
		((Asn1OctetString)taggedObj.getImplicit(4))
		.getOctets();
	} catch (IOException ex) {
	    throw new ParseException("encrContent: "+ex.toString(),0);
	}
    }


    /**
     * Sets up the cipher for cipherKind, makes the key exactly keyLen bytes, and CBC-encrypts data
     * with iv. Every kind other than 0, 3, 4 and 5 goes through Rc2Params with rc2Bits. For kind
     * 2, both the IV (block-size bytes, id 2) and the key (keyLen bytes, id 1) are derived from
     * keyBytes with salt and iteration count. Otherwise a key longer than keyLen goes through
     * CryptoUtil.trimKey, and any length that still differs throws InitException. For example, a
     * 16-byte key for kind 3 is used as is, while a 15-byte key fails with "!keyLen: 15,3,16".
     */
    protected byte[] encrypt(int cipherKind, byte[] keyBytes, byte[] data) 
	throws ParseException, InitException {
	BlockCipher encrCipher = null;
	Rc2Params rc2Par = null;
	TripleDesCipher tdsCi = null;
	int keyLen = 0;
	if (cipherKind == 0) {
	    tdsCi = new TripleDesCipher();
	    encrCipher = tdsCi;
	    keyLen = 24;
	} else if (cipherKind == 3) {
	    keyLen = 16;
	} else  if (cipherKind == 4) {
	    keyLen = 24;
	} else  if (cipherKind == 5) {
	    keyLen = 32;
	} else {
	    rc2Par = new Rc2Params(rc2Bits);
	    keyLen = rc2Par.getKeyLength();
	    encrCipher = rc2Par;
	}

	byte[] trimKey = null;
	if (cipherKind == 2) {
	    iv = PkcsKeyReader
		.deriveKey(keyBytes, (byte)2, salt, saltIterations, 
			   true, encrCipher.getBlockSize());
	    trimKey = PkcsKeyReader.deriveKey(keyBytes, (byte)1, salt, 
					      saltIterations, true, keyLen);
	} else {
	    if (keyBytes.length > keyLen) {
		trimKey = CryptoUtil.trimKey(keyBytes);
	    } else {
		trimKey = keyBytes;
	    }
	    if (keyLen != trimKey.length) {
		throw new InitException("!keyLen: " + trimKey.length
					+","+cipherKind+","+keyLen);
	    } 
	}

	/* set key */
	if (cipherKind == 0) {
	    tdsCi.initEncrypt(trimKey);
	} else if (cipherKind == 3
		   || cipherKind == 4
		   || cipherKind == 5) {
	    // The AES cipher object is only created once the key is known, so encrCipher is null for
	    // kinds 3 to 5 until this point.
	    encrCipher = new AesKey(trimKey);
	} else {
	    rc2Par.initEncrypt(trimKey);
	}

	/* encrypt the plain content */
	ByteArrayOutputStream cBytes = new ByteArrayOutputStream();
	// The output bytes are taken only after close, so anything the stream still holds reaches
	// cBytes first.
	try {
	    CbcEncryptStream sEn = 
		new CbcEncryptStream(cBytes, encrCipher,
				     iv, false, false);
	    sEn.write(data);
	    sEn.close();
	} catch (Exception ex) {
	    Log.exception(ex);
	    throw new InitException("encrypt content: " + ex.toString());
	}
	
	return cBytes.toByteArray();
    }



    /**
     * Decrypt the content with the provided key bytes.
     * @param	keyBytes: the cryptographic key bytes
     * @throws  InitException
     * @throws  java.text.ParseException
     */
    public byte[] decrypt(byte[] keyBytes) throws InitException, 
						  ParseException {

	/* set up cipher */
	BlockCipher decrCipher = null;
	// Key and cipher setup mirror encrypt step for step, including overwriting iv in the PBE case,
	// so the two must be changed together.
	TripleDesCipher tdsCi = null;
	Rc2Params rc2Par = null;
	int keyLen = 0;
	if (cipherKind == 0) {
	    tdsCi = new TripleDesCipher();
	    decrCipher = tdsCi;
	    keyLen = 24;
	} else if (cipherKind == 3) {
	    keyLen = 16;
	} else  if (cipherKind == 4) {
	    keyLen = 24;
	} else  if (cipherKind == 5) {
	    keyLen = 32;
	} else {
	    rc2Par = new Rc2Params(rc2Bits);
	    keyLen = rc2Par.getKeyLength();
	    decrCipher = rc2Par;
	}

	byte[] trimKey = null;
	if (cipherKind == 2) {
	    iv = PkcsKeyReader
		.deriveKey(keyBytes, (byte)2, salt, saltIterations, 
			   true, decrCipher.getBlockSize());
	    trimKey = PkcsKeyReader.deriveKey(keyBytes, (byte)1, salt, 
					      saltIterations, true, keyLen);
	} else {
	    if (keyBytes.length > keyLen) {
		trimKey = CryptoUtil.trimKey(keyBytes);
	    } else {
		trimKey = keyBytes;
	    }
	    if (keyLen != trimKey.length) {
		throw new InitException("!keyLen: " + trimKey.length
					+","+cipherKind+","+keyLen);
	    } 
	}

	/* set key */
	if (cipherKind == 0) {
	    tdsCi.initDecrypt(trimKey);
	} else if (cipherKind == 3
		   || cipherKind == 4
		   || cipherKind == 5) {
	    decrCipher = new AesKey(trimKey);
	} else {
	    rc2Par.initDecrypt(trimKey);
	}

	/* decrypt the ciphertext */
	ByteArrayOutputStream pBytes = new ByteArrayOutputStream();
	// The stream takes no IV argument; the IV is written as its first bytes, ahead of the
	// ciphertext. Any failure is logged and rethrown as InitException.
	CbcDecryptStream dStr = 
	    new CbcDecryptStream(pBytes, decrCipher,
				 false, false); 
	try {
	    dStr.write(iv);
	    dStr.write(encryptedContent);
	    dStr.close();
	} catch (Exception ex) {
	    Log.exception(ex);
	    throw new InitException("decrypt content: " + ex.getMessage());
	}

	return pBytes.toByteArray();
    }   


    /**
     * Returns element 0 of the encrypted-content sequence as stored by parse.
     */
    public ObjectId getContentType()
	throws ParseException {
	return contentEncryptionAlgorithm;
    }


    @Override
    public byte[] getEncoded() throws IOException {
	return sequence.getEncoded();
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
	sequence.encodeTo(out);
    }

    @Override
    public long getBodyLength() {
	return sequence.getBodyLength();
    }

    @Override
    public long getTotalLength() {
	return sequence.getTotalLength();
    }

    @Override
    public String format(String indent, boolean isFirst) 
	throws ParseException {
	return sequence.format(indent, isFirst);
    }
}
