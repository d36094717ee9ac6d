package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;

import javax.crypto.Cipher;

import welroren.cryptolib.SoftKey;

/**
 * A software key used in place of a smart card: the private key of a password-protected key file
 * (PKCS#8, or else PKCS#12) and its certificate. It signs, authenticates and decrypts in
 * software; the password given to the constructor unlocks the key for every operation.
 */
class SoftCertCard extends AbstractCard implements CardVariant {

    private final PrivateKey key;
    private final byte[] certificate;

    /**
     * Decrypts the key.
     *
     * @param softKey the encrypted key file and its certificate
     * @param password the key file's password
     * @throws SecPkiException if the key cannot be decrypted or has no certificate
     */
    public SoftCertCard(SoftKey softKey, String password) throws SecPkiException {
        super(null);
        PrivateKey k = null;
        // A certificate supplied with the key file takes precedence over one found in a PKCS#12
        // store.
        byte[] cert = softKey.getCertificateDER();
        try {
            // First read as an encrypted PKCS#8 key; any failure here falls through to PKCS#12
            // with the same password.
            Asn1Sequence keyInfo = PrivateKeyDecryptor.decryptKeyInfo(
                    new ByteArrayInputStream(softKey.getEncryptedKey()), password);
            k = toPrivateKey(keyInfo.getEncoded());
        } catch (Exception pkcs8Error) {
            try {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(new ByteArrayInputStream(softKey.getEncryptedKey()), password.toCharArray());
                // Takes the first key entry; the loop stops once k is set.
                for (Enumeration e = ks.aliases(); e.hasMoreElements() && null == k;) {
                    String alias = (String) e.nextElement();
                    if (ks.isKeyEntry(alias)) {
                        k = (PrivateKey) ks.getKey(alias, password.toCharArray());
                        // The store's certificate is used only when the key file came without one.
                        if (null == cert)
                            cert = ((X509Certificate) ks.getCertificate(alias)).getEncoded();
                    }
                }
            } catch (Exception pkcs12Error) {
                // Both errors are reported: the PKCS#8 one is only logged, the PKCS#12 one is
                // thrown with code 603.
                Log.info("Software key is no PKCS#8 key: " + pkcs8Error.getMessage());
                throw new SecPkiException(603, "Software key cannot be decrypted: " + pkcs12Error.getMessage());
            }
        }
        // A PKCS#12 store without any key entry gets here with k still null.
        if (null == k)
            throw new SecPkiException("Software key file holds no private key.");
        if (null == cert)
            throw new SecPkiException(613, "Software key has no certificate.");
        key = k;
        certificate = cert;
    }

    /**
     * The key algorithm is not read from the PKCS#8 data: RSA is tried first, then EC, and if EC
     * also fails its exception is thrown.
     */
    private static PrivateKey toPrivateKey(byte[] pkcs8) throws GeneralSecurityException {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (GeneralSecurityException e) {
            return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        }
    }

    /**
     * Applies the private key: an RSA key signs the given DigestInfo (or other data) with PKCS#1
     * v1.5 padding; an EC key signs the digest taken from the DigestInfo.
     */
    private byte[] sign(byte[] data) throws SecPkiException {
        try {
            Signature s;
            // NONEwithECDSA expects the bare digest, so the DigestInfo wrapper is removed first;
            // NONEwithRSA pads the whole input with PKCS#1 v1.5.
            if ("EC".equals(key.getAlgorithm())) {
                s = Signature.getInstance("NONEwithECDSA");
                data = CryptoUtil.decodeDigestInfo(data, false, null).getDigest();
            } else {
                s = Signature.getInstance("NONEwithRSA");
            }
            s.initSign(key);
            s.update(data);
            return s.sign();
        } catch (Exception e) {
            throw new SecPkiException(614, "Software key cannot sign: " + e.getMessage());
        }
    }

    /**
     * Authenticates: applies the private key to the data.
     */
    @Override
    public byte[] encryptData(byte[] data) throws CardStatusException, SecPkiException {
        return sign(data);
    }

    /**
     * Signs the DigestInfo hash; the PIN is not needed, as the key is unlocked.
     */
    @Override
    public byte[] computeSignature(byte[] data, byte[] hash, boolean flag, byte[] pin)
            throws CardStatusException, SecPkiException {
        // Only the hash is signed; data, flag and pin are not used.
        return sign(hash);
    }

    @Override
    public byte[] computeSignatureWith(byte[] data, byte[] hash, boolean flag, CardSecurityLevel level)
            throws CardStatusException, SecPkiException {
        return sign(hash);
    }

    public byte[] computeSignatureChecked(byte[] data, byte[] hash, boolean flag, boolean verifyPin,
            CardSecurityLevel level) throws CardStatusException, SecPkiException {
        return sign(hash);
    }

    /**
     * @return Integer.MAX_VALUE: the unlocked key signs without limit
     */
    public int getRemainingSignatures() {
        return Integer.MAX_VALUE;
    }

    /**
     * Nothing to select: the key stays unlocked.
     */
    public void reselectApplication() {
    }

    /**
     * Nothing to verify: the key was unlocked with its password.
     */
    public void verifySignPinWithCallback(CardSecurityLevel level) {
    }

    /**
     * Decrypts an RSA-encrypted (PKCS#1 v1.5) key.
     */
    @Override
    public byte[] decryptData(byte[] data) throws CardStatusException, SecPkiException {
        try {
            // Decryption works only with an RSA key; an EC key fails in init and is reported as
            // error 614.
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new SecPkiException(614, "Software key cannot decrypt: " + e.getMessage());
        }
    }

    @Override
    public byte[] readCertificate() {
        // A copy, so callers cannot change the stored certificate.
        return certificate.clone();
    }

    @Override
    public byte[] readPublicKey() {
        // The public key is given as the whole certificate, the same bytes as readCertificate().
        return certificate.clone();
    }

    @Override
    public void setPin(byte[] oldPin, byte[] newPin) throws SecPkiException {
        // A software key has no PIN to change and no card to initialize; this method and
        // initialize() always throw.
        throw new SecPkiException(getMessage(13000063));
    }

    @Override
    public void initialize() throws SecPkiException {
        throw new SecPkiException(getMessage(13000063));
    }

    /**
     * @return random bytes of the software's generator: there is no card to give them
     */
    @Override
    public byte[] readFile(int length) {
        byte[] b = new byte[length];
        // A new generator on each call; a negative length throws NegativeArraySizeException.
        new SecureRandom().nextBytes(b);
        return b;
    }

    /**
     * @return true: no secure channel is needed
     */
    @Override
    public boolean isReady2() {
        return true;
    }

    /**
     * @return true: the key is at hand while the unit holds it, as a card is while its reader is connected
     */
    @Override
    public boolean isCardLocked() {
        return true;
    }

    /**
     * @return null: there is no card reader
     */
    @Override
    public CardReader getCardInfo() {
        return null;
    }

    @Override
    public String getCardSerial() {
        return getCardName();
    }

    @Override
    public String getCardVersion() {
        return getCardName();
    }

    @Override
    public String getCardName() {
        return "Software key";
    }

    @Override
    public int getMinPinLength() {
        // With 0 to 255 any PIN length passes, as this class checks no PIN.
        return 0;
    }

    @Override
    public int getMaxPinLength() {
        return 255;
    }
}
