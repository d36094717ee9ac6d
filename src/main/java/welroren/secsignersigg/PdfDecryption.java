/*
 * Decrypts objects of a PDF whose encryption dictionary uses a Standard filter, keeping all state
 * in static fields shared by every caller. initialize reads the dictionary and derives the file
 * key from a password and the O, P and ID values. It then checks that key against U, first
 * treating the starting password as owner password and then as user password, and fails if neither
 * matches. decryptData then mixes each object's number and generation into that key and runs
 * Rc4Cipher, or AesKey with CbcDecryptStream for an AESV2 crypt method. Because the state is
 * static, one document is handled at a time, and initialize must run before objects are decrypted.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;

class PdfDecryption {

    private static int revision;
    /**
     * Candidate password bytes; reset empties it, and tryPassword replaces it with the value
     * derived from O when that value matches U.
     */
    private static byte[] password = new byte[0];
    /**
     * decryptData copies its first keyLength bytes from here; the password checks overwrite it
     * with base, round and file keys, so the value the last checkUserKey call leaves is the one
     * used for objects.
     */
    private static byte[] encryptionKey;
    /**
     * Key size in bytes: the Length entry divided by 8, so 5 when Length is absent and 16 for
     * Length 128.
     */
    private static int keyLength;

    /**
     * Filler that padPassword appends to bring passwords to 32 bytes; checkUserKey also builds its
     * expected U value from it.
     */
    private final static byte passwordPadding[] = {
            (byte) 0x28, (byte) 0xbf, (byte) 0x4e, (byte) 0x5e, (byte) 0x4e, (byte) 0x75, (byte) 0x8a, (byte) 0x41,
            (byte) 0x64, (byte) 0x00, (byte) 0x4e, (byte) 0x56, (byte) 0xff, (byte) 0xfa, (byte) 0x01, (byte) 0x08,
            (byte) 0x2e, (byte) 0x2e, (byte) 0x00, (byte) 0xb6, (byte) 0xd0, (byte) 0x68, (byte) 0x3e, (byte) 0x80,
            (byte) 0x2f, (byte) 0x0c, (byte) 0xa9, (byte) 0xfe, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7a
    };

    /**
     * While false, decryptData returns its input unchanged.
     */
    private static boolean encryptionEnabled = false;
    private static byte[] ownerKey;
    private static byte[] userKey;
    private static int permissions;
    /**
     * Hex form of the document ID, cut at the first space and parsed two characters per byte, so
     * it needs an even number of hex digits.
     */
    private static String documentId;
    private static int encryptionVersion;
    /**
     * Crypt filters of a version 4 dictionary; the CFM of streamFilter decides the cipher for both
     * streams and strings.
     */
    private static PdfDictionary cryptFilters;
    private static PdfDictionary streamFilter;
    private static PdfDictionary stringFilter;
    /**
     * Read from EncryptMetadata only for version 4; when false, computeEncryptionKey adds four
     * 0xFF bytes for revisions 3 and up.
     */
    private static boolean encryptMetadata = true;

    /**
     * Turns decryption on and clears the per-document key values so none from an earlier
     * initialize feed into key derivation; documentId and the crypt filters are assigned by
     * initialize itself.
     */
    private static final void reset() {
        // turn on encryption
        encryptionEnabled = true;
        // set default values
        encryptionKey = null;
        password = new byte[0];
        keyLength = 5;
        ownerKey = null;
        userKey = null;
        permissions = -1;
        revision = -1;
        encryptionVersion = -1;

    }

    public static final void initialize(PdfSignatureWriter writer, PdfDictionary encrDict) throws ParseException {
        if (encrDict == null) {
            encryptionEnabled = false;
            return;
        }

        // reset must come before verifyUserPassword: the key checks call decryptData, which would
        // pass data through untouched while encryption is off.
        reset();

        documentId = writer.getDocumentId();

        // Only the part before the first space is kept, as the hex parsing in computeEncryptionKey
        // and checkUserKey expects.
        int index = documentId.indexOf(" ");
        if (index != -1) {
            documentId = documentId.substring(0, index);
        }

        // check, if we can handle it
        String encryptionMethod = ((PdfName) encrDict.get("Filter")).getName();
        boolean supported = false;
        // Any Filter name that contains Standard counts as supported.
        if (encryptionMethod.indexOf("Standard") >= 0) {
            supported = true;
        }

        // check V
        encryptionVersion = 1;
        PdfNumber ver = (PdfNumber) encrDict.get("V");
        if (ver != null) encryptionVersion = ver.intValue();

        // check keyLength
        PdfNumber len = (PdfNumber) encrDict.get("Length");
        keyLength = 5;
        // Example: Length 128 gives 16 key bytes, Length 40 gives 5.
        if (len != null) keyLength = len.intValue() / 8;

        // V values above 2 other than 4, or any filter without Standard, are rejected after the
        // dictionary is logged.
        if ((encryptionVersion > 2) && (encryptionVersion != 4) || (!supported)) {
            Log.debug(encrDict.toString());
            throw new ParseException("Unsupported PDF Encryption method '" + encryptionMethod + "' with version V " + encryptionVersion, 0);
        }

        if (encryptionVersion == 4) {
            cryptFilters = (PdfDictionary) encrDict.getResolved("CF");
            Log.debug("Using CryptFilter: " + cryptFilters.toString());
            // StmF and StrF name entries of CF; equal names share one dictionary.
            PdfName stand = (PdfName) encrDict.get("StmF");
            PdfName stanf = (PdfName) encrDict.get("StrF");
            if (stand.equals(stanf)) {
                streamFilter = stringFilter = (PdfDictionary) cryptFilters.getResolved(stanf.getName());
            } else {
                stringFilter = (PdfDictionary) cryptFilters.getResolved(stanf.getName());
                streamFilter = (PdfDictionary) cryptFilters.getResolved(stand.getName());
            }
            PdfBoolean emd = ((PdfBoolean) encrDict.getResolved("EncryptMetadata"));
            if (emd != null) encryptMetadata = emd.value;
        }

        // This cfm only feeds the log line; decryptData reads CFM from streamFilter again on every
        // call, and any value other than AESV2 is logged as RC4.
        String cfm = "V2";
        if (encryptionVersion == 4) {
            cfm = ((PdfName) streamFilter.get("CFM")).getName();
            if (cfm == null) cfm = "V2";
        }
        Log.debug("Using encryption algorithm " + (cfm.equals("V2") ? "RC4" : (cfm.equals("AESV2") ? "AES" : "RC4")) + " '" + cfm + "'.");
        // set revision
        revision = ((PdfNumber) encrDict.get("R")).intValue();

        // get permissions
        permissions = ((PdfNumber) encrDict.get("P")).intValue();
        Log.debug("Permissions for document: " + Integer.toBinaryString(permissions));

        // get ownerKey
        PdfObject o;
        // O and U may be literal or hex strings; the decoded bytes are what computeEncryptionKey
        // hashes and checkUserKey compares.
        if (!((o = encrDict.get("O")) instanceof PdfString))
            if (!(o instanceof HexString))
                throw new ParseException("Unknown object for O: " + o.getClass().getName(), 0);
            else
                ownerKey = ((HexString) o).getDecodedBytes();
        else
            ownerKey = ((PdfString) o).getBytes();

        // get userKey
        if (!((o = encrDict.get("U")) instanceof PdfString))
            if (!(o instanceof HexString))
                throw new ParseException("Unknown object for O: " + o.getClass().getName(), 0);
            else
                userKey = ((HexString) o).getDecodedBytes();
        else
            userKey = ((PdfString) o).getBytes();

        // ParseExceptions from the password checks pass through as they are; any other exception
        // is wrapped as a ParseException with error offset 1.
        try {
            verifyUserPassword();
        } catch (ParseException e) {
            throw e;
        } catch (Exception e) {
            throw new ParseException("error during password verification: " + e.getMessage(), 1);
        }

    }

    /**
     * Object and generation numbers of -1 or less skip the per-object step; the password checks
     * rely on that to run Rc4Cipher directly with the current encryptionKey.
     */
    public final static byte[] decryptData(byte[] data, int objectnumber, int generationnumber) throws ParseException {
        if (!encryptionEnabled || data == null) return data;

        byte[] key = new byte[keyLength];
        // add padding for the moment
        boolean extendedKey = ((objectnumber > -1) && (generationnumber > -1));
        // The five extra bytes hold the low three bytes of the object number and the low two of
        // the generation, little-endian; object 0x012345, generation 0 appends 45 23 01 00 00.
        if (extendedKey) key = new byte[keyLength + 5];
        // copy key
        System.arraycopy(encryptionKey, 0, key, 0, keyLength);

        String cfm = "V2";
        if (encryptionVersion == 4) {
            cfm = ((PdfName) streamFilter.get("CFM")).getName();
        }

        byte[] result = null;
        try {
            if (extendedKey) {
                key[keyLength + 0] = (byte) (objectnumber & 0xFF);
                key[keyLength + 1] = (byte) ((objectnumber >> 8) & 0xFF);
                key[keyLength + 2] = (byte) ((objectnumber >> 16) & 0xFF);
                key[keyLength + 3] = (byte) (generationnumber & 0xFF);
                key[keyLength + 4] = (byte) ((generationnumber >> 8) & 0xFF);
            }
            // The cipher key is capped at 16 bytes: a 5-byte file key gives a 10-byte extended key
            // and a 10-byte cipher key, while a 16-byte file key gives 21 bytes hashed down to 16.
            byte digest[] = new byte[(key.length < 16) ? key.length : 16];
            if (extendedKey) {
                DigestMd5 md5 = new DigestMd5();
                md5.update(key);
                // AES keys are salted with "sAlT"
                if (cfm.equals("AESV2")) md5.update(new byte[]{0x73, 0x41, 0x6C, 0x54});
                System.arraycopy(md5.digest(), 0, digest, 0, digest.length);
            } else {
                // Without object numbers the first min(keyLength, 16) bytes of encryptionKey are
                // used unchanged.
                System.arraycopy(key, 0, digest, 0, digest.length);
            }
            // the key computations (no object number) always use RC4
            if ((encryptionVersion == 2) || (cfm.equals("V2")) || !extendedKey) {
                result = new Rc4Cipher(digest).crypt(data);
                data = null;
            } else if (encryptionVersion == 4) {
                PdfNumber lenNum = (PdfNumber) streamFilter.get("Length");
                // The filter's Length only sizes the output buffer; its absolute value is used,
                // falling back to the input length.
                int len = (lenNum != null) ? java.lang.Math.abs(lenNum.intValue()) : data.length;
                if (cfm.equals("AESV2")) {
                    AesKey aes = new AesKey(digest);
                    ByteArrayOutputStream os = new ByteArrayOutputStream(len);
                    CbcDecryptStream cs = new CbcDecryptStream(os, aes, false, false);
                    cs.write(data);
                    cs.close();
                    result = os.toByteArray();
                    os = null;
                    cs = null;
                    data = null;
                } else if (cfm.equals("V2")) {
                    result = new Rc4Cipher(digest).crypt(data);
                    data = null;
                }
            }
        } catch (Exception e) {
            // Any failure inside, including from the cipher classes, becomes a ParseException with
            // error offset -1.
            throw new ParseException("error while decrypting content: " + e.getMessage(), -1);
        }
        return result;
    }

    /**
     * Strings take the same path as stream data, so they use the cipher named by the stream
     * filter's CFM.
     */
    public final static byte[] decryptString(byte[] str, int objectnumber, int generationnumber) throws ParseException {
        return decryptData(str, objectnumber, generationnumber);
    }

    /**
     * Two attempts in order: the current password as owner password through tryPassword, then as
     * user password through checkUserKey; either success leaves encryptionKey set to the file key.
     */
    private final static void verifyUserPassword() throws ParseException {

        // check if the empty owner password opens the document
        if (!tryPassword()) {
            if (checkUserKey()) {
                return;
            }
            // need user input
            throw new ParseException("user input for password encryption is not supported", 1);
        }
    }


    /**
     * Uses the base key of the current password to decrypt O, takes the result as the user
     * password and checks it against U; on failure the saved password and its base key are
     * restored.
     */
    private final static boolean tryPassword() throws ParseException {
        boolean result = false;
        byte key[] = new byte[keyLength];
        byte okey[] = ownerKey.clone();
        byte[] save = password;
        // wir erzeugen den Verschlüsselungsschlüssel
        computeBaseKey();
        // The copy is needed because the revision 3 loop below replaces encryptionKey with each
        // round key.
        byte tkey[] = encryptionKey.clone();

        if (revision == 2) {
            // Revision 2: a single Rc4Cipher pass over O with the base key.
            key = decryptData(okey, -1, -1);
        } else if (revision >= 3) {
            key = okey;
            byte roundKey[] = new byte[keyLength];
            // Twenty passes from round 19 down to 0, each key byte XORed with the round number; in
            // round 19 (0x13) a key byte 0x10 becomes 0x03.
            for (int i = 19; i >= 0; i--) {
                for (int b = 0; b < roundKey.length; b++) {
                    roundKey[b] = (byte) (tkey[b] ^ i);
                }
                // roundKey is one array reused every round; decryptData copies it into its own key
                // buffer at the start, so the next round's changes do not affect a finished pass.
                encryptionKey = roundKey;
                key = decryptData(key, -1, -1);
            }
        }
        // checkUserKey derives the file key from this candidate password via computeEncryptionKey.
        password = key;
        computeBaseKey();
        result = checkUserKey();
        if (result == false) {
            // restore the old password
            password = save;
            computeBaseKey();
        }

        return result;
    }


    /**
     * Derives the file key from password, O, P and ID, computes the U value that key should
     * produce and compares it with the stored U: all 32 bytes for revision 2, the first 16 for
     * revision 3 and up, and the raw padding for any other revision.
     */
    private final static boolean checkUserKey() throws ParseException {
        boolean result = false;

        byte[] key = new byte[32];
        int compareLength;

        for (int i = 0; i < 32; i++)
            key[i] = passwordPadding[i];

        byte[] userk = key.clone();

        if (revision == 2) {
            // Revision 2: the expected U is the padding encrypted by Rc4Cipher with the file key.
            encryptionKey = computeEncryptionKey(ownerKey, permissions, documentId);
            userk = decryptData(userk, -1, -1);
            compareLength = 32;
        } else if (revision >= 3) {
            // Revision 3 and up: hash the padding plus the ID bytes, encrypt the digest with the
            // file key, then 19 more passes with key bytes XORed with 1 to 19.
            compareLength = 16;
            encryptionKey = computeEncryptionKey(ownerKey, permissions, documentId);
            // Kept so encryptionKey can be restored after the round keys replace it; the restored
            // file key is what decryptData uses afterwards.
            byte[] tempkey = encryptionKey.clone();
            DigestMd5 md5 = new DigestMd5();
            md5.update(userk);

            // Same parsing as in computeEncryptionKey: two hex digits per byte, so ID 0A1B gives
            // bytes 0x0A and 0x1B.
            byte[] id = new byte[documentId.length() / 2];
            String idstr;
            for (int k = 0; k < documentId.length(); k += 2) {
                idstr = documentId.substring(k, k + 2);
                id[k / 2] = (byte) Integer.parseInt(idstr, 16);
            }
            md5.update(id);
            id = md5.digest();
            byte[] roundKey = new byte[keyLength];
            id = decryptData(id, -1, -1);
            for (int i = 1; i <= 19; i++) {
                for (int b = 0; b < roundKey.length; b++) {
                    roundKey[b] = (byte) (tempkey[b] ^ i);
                }
                encryptionKey = roundKey;
                id = decryptData(id, -1, -1);
            }
            encryptionKey = tempkey;
            // Only the first 16 bytes are compared for these revisions, so the padding copied into
            // the second half does not affect the result.
            userk = new byte[32];
            System.arraycopy(id, 0, userk, 0, 16);
            System.arraycopy(key, 0, userk, 16, 16);
        } else compareLength = 32;

        result = true;
        for (int i = 0; i < compareLength; i++) {
            // chech one by one
            if (userKey[i] != userk[i]) {
                result = false;
                // Moving i past the end stops the comparison at the first mismatch.
                i = userKey.length;
            }
        }
        return result;
    }

    /**
     * Returns 32 bytes: up to 32 password bytes followed by as many leading padding bytes as fit,
     * so a 3-byte password is followed by the first 29 padding bytes. Both callers pass the
     * password field, the array the bytes are copied from.
     */
    private final static byte[] padPassword(byte[] userPassword) {
        byte[] pswd;
        pswd = new byte[32];
        int pwlen = userPassword.length;
        if (pwlen > 32) {
            pwlen = 32;
        }
        System.arraycopy(password, 0, pswd, 0, pwlen);
        for (int j = pwlen; j < 32; j++) {
            pswd[j] = passwordPadding[j - pwlen];
        }
        return pswd;
    }

    /* compute the key for encryption */
    private final static byte[] computeEncryptionKey(byte[] owner, int permission, String ID) throws ParseException {
        DigestMd5 rmd = null;
        byte[] rmdKey = null;
        byte[] pswd = padPassword(password);

        try {
            rmd = new DigestMd5();
            // add the padding to password and add it to digest
            rmd.update(pswd);
            // add owner key to digest
            rmd.update(owner);

            // add permissions to digest
            byte[] ext = new byte[4];
            // Example: P = -4 (0xFFFFFFFC) is fed in as FC FF FF FF.
            ext[0] = (byte) (permission & 0xFF);
            ext[1] = (byte) ((permission >> 8) & 0xFF);
            ext[2] = (byte) ((permission >> 16) & 0xFF);
            ext[3] = (byte) ((permission >> 24) & 0xFF);
            rmd.update(ext);

            // add the document ID
            byte[] id = new byte[ID.length() / 2];
            String idstr;
            // An ID of odd length makes the last substring call throw, and a non-hex pair makes
            // parseInt throw; the catch below reports either as a ParseException with error offset
            // -12.
            for (int k = 0; k < ID.length(); k += 2) {
                idstr = ID.substring(k, k + 2);
                int num = Integer.parseInt(idstr, 16);
                id[k / 2] = (byte) num;
            }
            rmd.update(id);

            if (revision >= 3) {
                if ((encryptionVersion == 4) && (!encryptMetadata)) {
                    rmd.update(new byte[]{(byte) 255, (byte) 255, (byte) 255, (byte) 255});
                }
            }

            // and compute the result
            rmdKey = rmd.digest();

            rmd = null;

            if (revision >= 3) {
                for (int i = 0; i < 50; i++) {
                    rmd = new DigestMd5();
                    // first compute the digest of the first keyLength bytes of the
                    // key produced in the previous step
                    rmdKey = rmd.hash(ByteUtil.prefix(rmdKey, keyLength));
                    rmd = null;
                }
            }
        } catch (Exception e) {
            throw new ParseException("ID couldnt be merged into key: " + e.getMessage(), -12);
        }

        byte[] retval = new byte[keyLength];
        System.arraycopy(rmdKey, 0, retval, 0, keyLength);

        return retval;
    }

    /**
     * Base key that tryPassword uses to decrypt O: the DigestMd5 hash of the padded password,
     * rehashed 50 more times only when revision is exactly 3. Unlike computeEncryptionKey, each
     * round rehashes the whole digest, not just its first keyLength bytes.
     */
    private final static void computeBaseKey() throws ParseException {
        // create a new digesting object
        DigestMd5 md = null;

        // create the correct padded pswd

        byte[] pswd = padPassword(password);

        // the base key is the digest of the padded password
        try {

            md = new DigestMd5();
            encryptionKey = md.hash(pswd);
            if (revision == 3)
                for (int i = 0; i < 50; i++) {
                    md = new DigestMd5();
                    encryptionKey = md.hash(encryptionKey);
                }
        } catch (Exception e) {
            throw new ParseException("error during encryption key gerenation: " + e.getMessage(), 1);
        }

    }
}
