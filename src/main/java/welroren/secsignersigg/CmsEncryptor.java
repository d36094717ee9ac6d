package welroren.secsignersigg;

import java.util.Random;

/**
 * Encrypts data for recipients as CMS EnvelopedData (RFC 5652) in a ContentInfo: a random content
 * key, transported to each recipient with RSA (PKCS #1 v1.5).
 */
final class CmsEncryptor {

    private CmsEncryptor() {
    }

    /**
     * @param recipientCertsDer the DER certificates of the recipients (RSA keys)
     * @param rnd the source of the content key and IV
     * @param cipherKind 0 3DES, 3/4/5 AES-128/192/256 (CBC)
     * @return the DER ContentInfo of type envelopedData
     */
    static byte[] encrypt(byte[] data, byte[][] recipientCertsDer, Random rnd, int cipherKind)
            throws EngineException {
        int keyLen;
        switch (cipherKind) {
        // The 3DES key is 24 bytes; AES keys are 16, 24 or 32 bytes.
        case 0: keyLen = 24; break;
        case 3: keyLen = 16; break;
        case 4: keyLen = 24; break;
        case 5: keyLen = 32; break;
        default: throw new EngineException("Encryption algorithm " + cipherKind + " not supported");
        }
        try {
            // Every certificate is parsed before any key is drawn, so one bad certificate fails
            // the whole call.
            Certificate[] certs = new Certificate[recipientCertsDer.length];
            for (int i = 0; i < certs.length; i++)
                certs[i] = new Certificate(recipientCertsDer[i]);
            byte[] key = new byte[keyLen];
            rnd.nextBytes(key);
            // The IV is one cipher block: 8 bytes for 3DES, 16 for AES.
            byte[] iv = new byte[0 == cipherKind ? 8 : 16];
            rnd.nextBytes(iv);
            KeyTransEnvelopedData enveloped =
                new KeyTransEnvelopedData(cipherKind, certs, new ObjectId(ObjectId.DATA), data, key, iv);
            return new ContentInfo(new ObjectId(ObjectId.ENVELOPED_DATA), enveloped).getEncoded();
        } catch (Exception e) {
            Log.exception(e);
            throw new EngineException("Encryption failed: " + e.getMessage());
        }
    }
}
