package welroren.secsignersigg;

import java.awt.Window;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JPanel;

import welroren.cryptolib.SoftKey;
import welroren.secpki.bo.SignDocumentListElement;
import welroren.smartcard.SmartCardRemovalListener;

/**
 * SecSigner API
 */
public class SecSigner {
    /**
     * Set to null by close(); any later call on this instance then throws NullPointerException.
     */
    private SecSignerFacade engine;

    /**
     * Constructs the SecSigner API used as applet
     *
     * @param containerApplet The applet that uses the new SecSigner
     * @throws SecSignerException
     */
    public SecSigner(JApplet containerApplet) throws SecSignerException {
        engine = new SecSignerFacade(containerApplet);
    }

    /**
     * Constructs the SecSigner API
     *
     * @param rootWindow The parent window
     * @param settings   The configuration details
     * @throws SecSignerException
     */
    public SecSigner(Window rootWindow, Properties settings) throws SecSignerException {
        this(rootWindow, settings, null);
    }

    /**
     * Constructs the SecSigner API
     *
     * @param rootWindow          The parent window
     * @param settings            The configuration details
     * @param encodingCertificate The certificate for encoding (may be null)
     * @throws SecSignerException
     */
    public SecSigner(Window rootWindow, Properties settings, String encodingCertificate) throws SecSignerException {
        // Passes no sign panel; the four-argument constructor is the one that builds the engine.
        this(rootWindow, (JPanel) null, settings, encodingCertificate);
    }

    /**
     * Constructs the SecSigner API
     *
     * @param rootWindow          The parent window
     * @param signPanel           The panel to be used for signing (may be null)
     * @param settings            The configuration details
     * @param encodingCertificate The certificate for encoding (may be null)
     * @throws SecSignerException
     */
    public SecSigner(Window rootWindow, JPanel signPanel, Properties settings, String encodingCertificate) throws SecSignerException {
        engine = new SecSignerFacade(rootWindow, signPanel, settings, encodingCertificate);
    }

    /**
     * Constructs the SecSigner API used as applet by specifying the applet and the sign panel
     *
     * @param signPanel      The panel to be used for signing
     * @param signProperties The configuration details
     * @param applet         The applet that uses the new SecSigner
     * @throws SecSignerException
     */
    public SecSigner(JPanel signPanel, Properties signProperties, JApplet applet) throws SecSignerException {
        engine = new SecSignerFacade(signPanel, signProperties, applet);
    }

    /**
     * Initializes the sign units
     *
     * @param applyRootcert Whether root certificates should be applied
     */
    public final SecSignerInitResult initSignUnits(boolean applyRootcert) throws SecSignerException {
        // Passes no extra properties; the engine falls back to what it was constructed with.
        return engine.initSignUnits((Properties) null, applyRootcert);
    }

    /**
     * Initializes the sign units
     *
     * @param applyRootcert         Whether root certificates should be applied
     * @param useSecondCardReader     Should the second smart card reader be enabled?
     */
    public final SecSignerInitResult initSignUnits(boolean applyRootcert, boolean useSecondCardReader) throws SecSignerException {
        return engine.initSignUnits((Properties) null, applyRootcert, useSecondCardReader);
    }

    /**
     * Returns whether at least one signature unit is available
     */
    public final boolean isAnySignUnitAvailable() throws SecSignerException {
        return engine.isAnySignUnitAvailable();
    }

    /**
     * Sign data
     */
    public final void sign(SignatureRecord[] signDocuments,
                           byte[][] legacyAttachments,
                           byte[][] legacyAttachmentfileNames,
                           SoftKey legacyCableSignKey,
                           boolean allSuccessful) throws SecSignerException {
        // A null soft key becomes a null encrypted key and a null certificate. Note the reorder:
        // in the six-argument overload the attachment file names come after the key and
        // certificate.
        sign(signDocuments, legacyAttachments,
                null == legacyCableSignKey ? null : legacyCableSignKey.getEncryptedKey(),
                null == legacyCableSignKey ? null : legacyCableSignKey.getCertificateDER(),
                legacyAttachmentfileNames, allSuccessful);
    }

    /**
     * Sign data
     */
    public final void sign(SignatureRecord[] signDocuments,
                           byte[][] legacyAttachments,
                           byte[] encrKey,
                           byte[] cableSignCertificate,
                           byte[][] legacyAttachmentfileNames,
                           boolean allSuccessful) throws SecSignerException {
        engine.sign(signDocuments, legacyAttachments, encrKey, cableSignCertificate,
                legacyAttachmentfileNames, allSuccessful);
    }

    /**
     * Sign data
     */
    public final void sign(SignDocumentListElement[] decToSignDocuments,
                           byte[][] legacyAttachments,
                           byte[][] legacyAttachmentfileNames,
                           SoftKey legacyCableSignKey,
                           boolean allSuccessful) throws SecSignerException {
        // The upcast is required: without it, overload resolution picks this
        // SignDocumentListElement method again and recurses until the stack overflows. Array
        // covariance means the cast always succeeds.
        sign((SignatureRecord[]) decToSignDocuments, legacyAttachments,
                legacyAttachmentfileNames, legacyCableSignKey, allSuccessful);
    }

    /**
     * Check signature
     *
     * @param bPopupPanel        Support GUI dialog
     */
    public final SecSignerVerifyResult verify(SignatureRecord[] decToSignDocuments,
                                              byte[][] legacyAttachments,
                                              boolean bVerifyCerts,
                                              boolean bVerifyCrls,
                                              boolean bVerifySigs,
                                              boolean bPopupPanel) throws SecSignerException {
        return engine.verify(decToSignDocuments, legacyAttachments,
                bVerifyCerts, bVerifyCrls, bVerifySigs, bPopupPanel);
    }

    /**
     * Check signature
     *
     * @param bPopupPanel        Support GUI dialog
     */
    public final SecSignerVerifyResult verify(SignDocumentListElement[] decToSignDocuments,
                                              byte[][] legacyAttachments,
                                              boolean bVerifyCerts,
                                              boolean bVerifyCrls,
                                              boolean bVerifySigs,
                                              boolean bPopupPanel) throws SecSignerException {
        // The cast selects the SignatureRecord overload; without it this method would call itself
        // endlessly.
        return verify((SignatureRecord[]) decToSignDocuments, legacyAttachments,
                bVerifyCerts, bVerifyCrls, bVerifySigs, bPopupPanel);
    }

    /**
     * Check PKI certificate
     *
     * @param legacyCert The certificate
     * @param bPopupPanel  Support GUI dialog
     */
    public final SecSignerVerifyResult verifyCertificate(byte[] legacyCert, boolean bPopupPanel) throws SecSignerException {
        return engine.verifyCertificate(legacyCert, bPopupPanel);
    }

    /**
     * Checks whether the documents of the signature records are PDF/A compliant
     *
     * @param bPopupPanel        Support GUI dialog
     */
    public final SecSignerVerifyResult verifyPDFACompliance(SignatureRecord[] decToSignDocuments, boolean bPopupPanel) throws SecSignerException {
        return engine.verifyPdfaCompliance(decToSignDocuments, bPopupPanel);
    }

    /**
     * Checks whether the documents of the signature records are PDF/A compliant
     *
     * @param bPopupPanel        Support GUI dialog
     */
    public final SecSignerVerifyResult verifyPDFACompliance(SignDocumentListElement[] decToSignDocuments, boolean bPopupPanel) throws SecSignerException {
        // Same as for verify: the cast avoids endless self-recursion.
        return verifyPDFACompliance((SignatureRecord[]) decToSignDocuments, bPopupPanel);
    }

    /**
     * Decrypt data
     *
     * @param signDocument The signature record to decrypt
     */
    public final SecSignerVerifyResult decrypt(SignatureRecord signDocument, boolean signDataOnly, boolean isDecrypt) throws SecSignerException {
        return engine.decrypt(signDocument, signDataOnly, isDecrypt);
    }

    /**
     * Encrypt data
     */
    public final byte[] encryptDataOnly(byte[] dataToEncrypt, byte[][] legacyRandom) throws SecSignerException {
        // No file name is given because only the raw bytes are encrypted. A null engine result is
        // passed on as null.
        LoadedContent ret = engine.encryptDataOnly(null, dataToEncrypt, legacyRandom);
        return null == ret ? null : ret.getContent();
    }

    /**
     * Encrypt data; the result is stored as signature of the record
     */
    public final void encryptDataOnly(SignatureRecord signDocument, byte[][] legacyRandom)
            throws SecSignerException {
        // signDocument must not be null. The document URL supplies the file name only when no
        // explicit name is set.
        String fileName = signDocument.getDocumentFileName();
        if (null == fileName) {
            fileName = ParsedUrl.getFileName(signDocument.getDocumentUrl());
        }
        // The record's document content is the input to encryption.
        byte[] encryptedData = signDocument.getDocument();
        LoadedContent lc = engine.encryptDataOnly(fileName, encryptedData, legacyRandom);
        // The result replaces the record's signature and signature file name. A null result clears
        // both, so no earlier signature survives.
        signDocument.setSignature(null == lc ? null : lc.getContent());
        signDocument.setSignatureFileName(null == lc ? null : lc.getFileName());
    }

    /**
     * Saves the encryption certificate
     */
    public final void saveEncryptCertificate() throws SecSignerException {
        engine.saveEncryptCertificate();
    }

    /**
     * Should random data be collected?
     *
     * @param useCardForRandom Whether random data will be collected
     */
    public final void setCollectRandom(boolean useCardForRandom) throws SecSignerException {
        engine.setCollectRandom(useCardForRandom);
    }

    /**
     * Fills the given array with random bytes
     *
     * @param randomArray The array to fill
     */
    public final void nextRandomBytes(byte[] randomArray) throws SecSignerException {
        // The caller's array is filled in place; its length sets how many bytes are produced.
        engine.nextRandomBytes(randomArray);
    }

    /**
     * Returns the extended options
     */
    public final SecSignerExtOptions getExtOptions() throws SecSignerException {
        return engine.getExtOptions();
    }

    /**
     * Sign data using the authentication key
     *
     * @return the generated signature
     */
    public final byte[] signWithAuthKey(byte[] dataToSign) throws SecSignerException {
        return engine.signWithAuthKey(dataToSign);
    }

    /**
     * Gets the signature certificate
     *
     * @return Signature certificate
     */
    public final byte[] getSigningCert() throws SecSignerException {
        return engine.getSigningCert();
    }

    /**
     * Gets the auth certificate
     *
     * @return Authentication certificate
     */
    public final byte[] getAuthCert() throws SecSignerException {
        return engine.getAuthCert();
    }

    /**
     * Gets the decrypt certificate
     *
     * @return Decryption certificate
     */
    public final byte[] getDecryptCert() throws SecSignerException {
        return engine.getDecryptCert();
    }

    /**
     * Gets the attribute certificate
     *
     * @param index Requested attribute certificate
     * @return the attribute certificate
     */
    public final byte[] getAttributeCert(int index) throws SecSignerException {
        return engine.getAttributeCert(index);
    }

    /**
     * Gets the number of stored attribute certificates
     *
     * @return Number of attribute certificates
     */
    public final int getAttributeCertCount() throws SecSignerException {
        return engine.getAttributeCertCount();
    }

    /**
     * Adds an attribute certificate
     *
     * @param attrToAdd The attribute certificate to add
     */
    public final void addAttributeCert(byte[] attrToAdd) throws SecSignerException {
        engine.addAttributeCert(attrToAdd);
    }

    /**
     * Change the PIN
     */
    public final void changePin(boolean isIdSignUnit) throws SecSignerException {
        engine.changePin(isIdSignUnit);
    }

    /**
     * Change the transport PIN
     */
    public final void changeTransPin(boolean isIdSignUnit) throws SecSignerException {
        engine.changeTransPin(isIdSignUnit);
    }

    /**
     * Gets the name of the card
     */
    public final String getCardName() throws SecSignerException {
        return engine.getCardName();
    }

    /**
     * Returns the number of the card
     */
    public final String getCardNumber() throws SecSignerException {
        return engine.getCardNumber();
    }

    /**
     * Returns name of card reader device
     *
     * @return Name of card reader device
     */
    public final String getCardReaderName() throws SecSignerException {
        return engine.getCardReaderName();
    }

    /**
     * Returns firmware version of card reader device
     *
     * @return Firmware version of card reader device
     */
    public final String getCardReaderFirmwareVersion() throws SecSignerException, SecPkiException {
        // Unlike the other getters, this can also throw SecPkiException.
        return engine.getCardReaderFirmwareVersion();
    }

    /**
     * Returns the version as String
     *
     * @return Version as String
     */
    public final String getVersion() throws SecSignerException {
        return engine.getVersion();
    }

    /**
     * Returns how many signatures the product is licenced for
     *
     * @return the signature limit, 0 means unlimited
     */
    public final int getSignatureLimit() {
        // Unlimited is checked first, so the stored limit value is ignored in that case. Callers
        // see 0 for unlimited, not a count.
        return engine.isUnlimitedSignatures() ? 0 : engine.getSignatureLimitValue();
    }

    /**
     * Sets the licence
     *
     * @param code The SecSigner licence code
     */
    public final void setLicence(byte[] code) throws SecSignerException {
        engine.loadLicence(code);
    }

    /**
     * Sets the container applet
     *
     * @param containerApplet The applet that uses SecSigner
     */
    public final void setApplet(JApplet containerApplet) throws SecSignerException {
        engine.setApplet(containerApplet);
    }

    /**
     * Cancels signing
     */
    public void cancel() {
        // Not final, unlike the other operations, so subclasses may override it.
        engine.cancel();
    }

    /**
     * Closes SecSigner
     */
    public final void close() {
        engine.close();
        // Releasing the engine makes close() one-shot. A second close() or any other call
        // afterwards throws NullPointerException.
        engine = null;
    }

    /**
     * Registers a listener that is informed when the smart card is removed
     */
    public final void addSmartCardRemovalListener(SmartCardRemovalListener listener) throws SecSignerException {
        engine.addSmartCardRemovalListener(listener);
    }

    /**
     * Removes a smart card removal listener
     */
    public final void removeSmartCardRemovalListener(SmartCardRemovalListener listener) throws SecSignerException {
        engine.removeSmartCardRemovalListener(listener);
    }

    /**
     * Adds a listener that will be informed when a smart card with a certificate is inserted
     */
    public final void addSmartCardInsertionCertListener(SmartCardInsertionCertListener listener) throws SecSignerException {
        engine.addSmartCardInsertionCertListener(listener);
    }

    /**
     * Starts the drag and drop handling
     */
    public final SecSignerVerifyResult dragAndDrop(boolean drop) throws SecSignerException {
        return engine.dragAndDrop(drop);
    }


}
