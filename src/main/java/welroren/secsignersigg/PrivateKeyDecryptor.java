package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** PKCS#8 private key decoder and decrypter.
 */
class PrivateKeyDecryptor {

  public PrivateKeyDecryptor() {}

  /** Reads an encrypted PrivateKeyInfo (PKCS#8) from a DER stream and decrypts it.
   * @param is  DER stream.
   * @param privPW  private key encryption password.
   * @return  plain decoded PrivateKeyInfo.
   */
  public static Asn1Sequence decryptKeyInfo(
        InputStream is, String privPW)
         throws java.text.ParseException, IOException, InitException {
    Asn1Object asnObj = Asn1Parser.readObject(is);
    // try to parse keyinfo in Asn1 format
    if (!(asnObj instanceof Asn1Sequence)) {
      throw new java.text.ParseException(
        "Invalid encrPrivKeyInfo class: " + asnObj.getClass().getName(), 0);
    }
    // The password is turned into UTF-8 bytes. The same text in another charset would derive a
    // different key.
    return decryptKeyInfo((Asn1Sequence) asnObj, privPW.getBytes("UTF-8"));
  }

  /** Decrypts an encrypted PrivateKeyInfo (PKCS#8) with the password.
   */
  public static Asn1Sequence decryptKeyInfo(
        Asn1Sequence encrPrivKeyInfo, byte[] privPW)
         throws java.text.ParseException, IOException, InitException {
    // Expects an EncryptedPrivateKeyInfo: element 0 is the AlgorithmIdentifier and element 1 is
    // the OCTET STRING with the encrypted key.
    Asn1Object asnObj;
    boolean DES  = false;
    boolean _3DES = false;
    boolean AES  = false;
    // encrypted private key
    // but in which encryption?
    AlgorithmIdentifier algId =
      new AlgorithmIdentifier((Asn1Sequence)encrPrivKeyInfo.get(0));
    ObjectId algOID = algId.getAlgorithm();
    // Exactly one of the three flags is set. An unknown OID is rejected before any key derivation.
    if (algOID.matches(ObjectId.PBE_DES)) {
      DES = true;
    }
    else if (algOID.matches(ObjectId.PBE_3DES)) { _3DES = true; }
    else if (algOID.matches(ObjectId.PBE_AES)) { AES = true; }
    else {
       throw new java.text.ParseException("unsupported algorithm: "
                               + algOID.toString(), 0);
    }
    // The (DER) encoded salt is stored in PrivateKeyInfo 
    Asn1Sequence aseq = (Asn1Sequence)algId.getParameters();
    // the password salt
    byte[] salt = null;
    try {
      // The salt is the body of the first parameter element. Any failure reading it is reported as
      // a ParseException.
      salt = aseq.get(0).getBodyBytes();
    }
    catch(Exception ex) {
      throw new java.text.ParseException("salt:" + ex.toString(), 0);
    }
    int iterations = ((DerInteger)aseq.get(1))
                        .toBigInteger().intValue();
    DesEngine des = null;
    TripleDesCipher _3des = null;
    BlockCipher cipher = null;
    byte [] keyBytes = null;
    byte [] iv = null;
    if (_3DES) {
      _3des = new TripleDesCipher();
      cipher = _3des;
      // Key and IV come from the same password and salt but with different ID bytes, so they
      // differ. 24 key bytes make up three 8-byte DES keys.
      iv = PkcsKeyReader.deriveKey(privPW, (byte)2, salt, iterations,
                 true, _3des.getBlockSize());
      keyBytes = PkcsKeyReader.deriveKey(privPW, (byte)1, salt, iterations,
                                true, 24);
    } else if (AES) {
      // Derive the key and the iv:
      byte[] keyAndIv = PrivateKeyDecryptor.deriveKeyBytes(privPW,
       salt, iterations);
      // extract the key:
      keyBytes = new byte[16];
      // The first 16 derived bytes are the key and the next 16 the IV. The digest used in
      // deriveKeyBytes must therefore give at least 32 bytes, or arraycopy throws.
      System.arraycopy(keyAndIv, 0, keyBytes, 0, 16);
      // extract the iv:
      iv = new byte[16];
      System.arraycopy(keyAndIv, 16, iv, 0, 16);
      // Use a real AES-Key for the cbc:
      cipher = new AesKey(keyBytes);
    } else {
      // default is DES
      des = new DesEngine();
      cipher = des;
      // The MD5 result is 16 bytes: bytes 0..7 become the DES key and bytes 8..15 the IV.
      byte[] derived = PrivateKeyDecryptor.deriveKeyBytes(new DigestMd5(), privPW, salt, iterations);
      keyBytes = new byte[8];
      System.arraycopy(derived, 0, keyBytes, 0, 8);
      iv = new byte[8];
      System.arraycopy(derived, 8, iv, 0, 8);
    }
    byte[] encryptedKey = ((Asn1OctetString)encrPrivKeyInfo.get(1)).getOctets();
    // Only the DES engines are initialized here; the AES cipher already got its key in its
    // constructor.
    try {
      if (_3DES) {
	_3des.initDecrypt(keyBytes);
      }
      else if(DES) {
	des.initDecrypt(keyBytes);
      }
    }
    catch (Exception ex) { throw new IOException("key error"); }
    // create a decrypt operation
    CbcDecryptStream cbcD = null;
    ByteArrayOutputStream baos;
    try {
      baos = new ByteArrayOutputStream();
      cbcD = new CbcDecryptStream(baos, cipher, false, false);

      // The IV is written to the stream before the ciphertext.
      cbcD.write(iv); // initial vector
      cbcD.write(encryptedKey);
      cbcD.close();
      // Any failure while decrypting or parsing becomes the same InitException, so a wrong
      // password and malformed data look alike to callers.
      asnObj = Asn1Parser.parse(baos.toByteArray());
    }
    catch(Exception ex) {
      // Exception will arise if the wrong password was provided or
      //       if unknown algorithm
      throw new InitException("Wrong password for PKCS#8 private key" +
                                    " supplied or invalid key format.");
    }

    if (!(asnObj instanceof Asn1Sequence)) {
      throw new java.text.ParseException(
	"Invalid privKeyInfo class: " + asnObj.getClass().getName(), 0);
    }
    // Now the plain format asnObj is the decrypted PrivateKeyInfo
    return (Asn1Sequence)asnObj;	             
  }   // decryptKeyInfo(Asn1Sequence, byte[])

  /**
   * Derives key and iv bytes from the password and the salt
   * by iterated hashing.
   * @param password The passphrase for the external secuity mechanism.
   * @param salt A cryptographic salt.
   * @param iterations An iteration count.
   * @return byte[] holding the result of the key derivation.
   */
  public static byte[] deriveKeyBytes(byte[] password, byte[] salt, 
                         int iterations) {
        return deriveKeyBytes(new CertDecoder(), password, salt, iterations);
  }

  /**
   * Derives key and iv bytes by iterated hashing with the given hash (PBKDF1, PKCS#5 v1.5).
   */
  public static byte[] deriveKeyBytes(DigestEngine d, byte[] password, byte[] salt,
                         int iterations) {
        // The first digest is taken over password and salt, and each later round hashes the
        // previous digest. With 3 iterations the result is H(H(H(password || salt))). An iteration
        // count of 1 or less gives a single hash, and a null salt hashes the password alone. The
        // output is as long as the digest. The engine is not reset before the first update, so it
        // must come in fresh.
        byte firstDigest[]; // to store the result of each iteration
	// first iteration (by definition) with pwd and salt, does not have
	// an "old" digest:
	d.update(password);
	if (salt != null) {
	  d.update(salt);
	}
	firstDigest = d.digest();
	// The iterations reduce to:
	for (int i = 1; i < iterations; i++) {
	  d.reset();
	  d.update(firstDigest);
	  firstDigest = d.digest();
        }
	return firstDigest;
  }
  
  /**
   * Element 1 is the AlgorithmIdentifier and element 2 the key data. A PBES2 algorithm gives an
   * EncryptedKeyInfo; any other algorithm reads the octets as a raw key.
   */
  public static KeyInfo parseKeyInfo(Asn1Sequence seq) throws IOException, java.text.ParseException {
    Asn1OctetString pKeyData = (Asn1OctetString)seq.get(2);
    Asn1Sequence algIdtmp = (Asn1Sequence)seq.get(1);
    AlgorithmIdentifier algId = new AlgorithmIdentifier (algIdtmp);
    if (algId.getAlgorithm().matches(ObjectId.PBES2)) {
      PbeParams pbeParams = PbeParams.getInstance(algId.getParameters());

      EncryptedKeyInfo res = new EncryptedKeyInfo(pbeParams,
          (Asn1Sequence)Asn1Parser.parse(pKeyData.getOctets()));
      return res;
    }
    else {
      ByteArrayInputStream bi = new ByteArrayInputStream(pKeyData.getOctets());
      RawKeyReader r = new RawKeyReader(bi);
      RawKeyInfo res2 = new RawKeyInfo(r.getPart1(), r.getPart2(), r.getPart3(), r.getPart4());
      return res2;
    }
  }
}
