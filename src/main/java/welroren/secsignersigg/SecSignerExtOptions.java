package welroren.secsignersigg;

/**
 * Extended options: allows different settings
 */
public class SecSignerExtOptions {

    /**
     * Holds the settings by reference. Every getter reads live values, and the setters write into
     * the shared SignerSettings object, so every holder of it sees the change. A null argument
     * makes every method throw NullPointerException.
     */
    private SignerSettings signerOptions;

    /**
     * Creates the extended options for the given settings
     *
     * @param options The settings
     */
    public SecSignerExtOptions(SignerSettings options) {
        signerOptions = options;
    }

    /**
     * Property (read only): should the file frame automatically close
     *
     * @return the property
     */

    public boolean isAutoClosed() {
        return signerOptions.isAutoClosed();
    }

    /**
     * Filename used to store signed data
     */
    public String getFilenamePresetSignedData() {
        return signerOptions.getFilenamePresetSignedData();
    }

    /**
     * Filename extension used to store an PDF signature
     */
    public String getSignatureFileNameExtensionPresetPdf() {
        return signerOptions.getSignatureFileNameExtensionPresetPdf();
    }

    /**
     * Filename extension used to store an (detached) PKCS7 signature
     */
    public String getSignatureFileNameExtensionPresetPkcs7() {
        return signerOptions.getSignatureFileNameExtensionPresetPkcs7();
    }

    /**
     * Filename extension used to store an EMBEDDED PKCS7 signature
     */
    public String getSignatureFileNameExtensionPresetEmbeddedPkcs7() {
        return signerOptions.getSignatureFileNameExtensionPresetEmbeddedPkcs7();
    }

    /**
     * Filename extension used to store an XML signature
     */
    public String getSignatureFileNameExtensionPresetXml() {
        return signerOptions.getSignatureFileNameExtensionPresetXml();
    }

    /**
     * Filename extension used to store an encrypted file
     */
    public String getEncryptedFileNameExtensionPreset() {
        return signerOptions.getEncryptedFileNameExtensionPreset();
    }

    /**
     * The desired type of digest algorithm
     */
    public String getDesiredHashAlg() {
        return signerOptions.getDesiredHashAlg();
    }


    /**
     * Are plain data posted?
     *
     * @return Indicator if plain data are posted
     */
    public boolean isPlainDataPosted() {
        return signerOptions.isPlainDataPosted();
    }

    /**
     * Is the suffix replaced in the signature file name?
     */
    public boolean isSuffixReplacedInSignature() {
        return signerOptions.isSuffixReplacedInSignature();
    }

    /**
     * Signature replacement allowed - property (read only)
     */
    public boolean isSignatureReplacementAllowed() {
        return signerOptions.isSignatureReplacementAllowed();
    }

    /**
     * Automatic signature replacement allowed - property (read only)
     */
    public boolean isSignatureReplacementAutomatic() {
        return signerOptions.isSignatureReplacementAutomatic();
    }

    /**
     * property: resign files inside the directory
     */
    public boolean isResignFilesInDirectory() {
        return signerOptions.isResignFilesInDirectory();
    }

    /**
     * property: save extracted or decrypted documents
     */
    public boolean getSaveExtractedOrDecryptedDocument() {
        return signerOptions.getSaveExtractedOrDecryptedDocument();
    }

    /**
     * property: allow empty documents
     */
    public boolean allowEmpytDocuments() {
        return signerOptions.allowEmpytDocuments();
    }

    /**
     * is ocsp checking of certificates mandatory?
     */
    public boolean isOcspMandatory() {
        return signerOptions.isOcspMandatory();
    }

    /**
     * sets whether ocsp checking of certificates is mandatory
     */
    public void setOcspMandatory(boolean ocspMandatory) {
        // Writes through to the shared settings; it does not change a private copy.
        signerOptions.setOcspMandatory(ocspMandatory);
    }

    /**
     * is the file with the specified filenameExtension of type embedded signature?
     */
    public boolean isEmbeddedSignatureExtension(String fileNameExtension) {
        return signerOptions.isEmbeddedSignatureExtension(fileNameExtension);
    }

    /**
     * adds an embedded signature extension to the recognized embedded signatures
     */
    public void setEmbeddedSignatureExtension(String extensionWithDot) {
        // Delegates unchanged; the value is expected to include the leading dot, as the parameter
        // name says.
        signerOptions.setEmbeddedSignatureExtension(extensionWithDot);
    }

    /**
     * Sends the signature via Mail
     */
    public boolean isMailSignatures() {
        return signerOptions.isMailSignatures();
    }


    /**
     * The mail getters apply no defaults here; whatever SignerSettings returns, including null, is
     * passed straight to the caller.
     */
    public String getSignatureMailRecipient() {
        return signerOptions.getSignatureMailRecipient();
    }


    public String getSignatureMailSubject() {
        return signerOptions.getSignatureMailSubject();
    }


    public String getSignatureMailBody() {
        return signerOptions.getSignatureMailBody();
    }

    public String getSignatureMailRunDLL() {
        return signerOptions.getSignatureMailRunDLL();
    }

    /**
     * Should the original file (document) be removed after creating the PDF signature?
     */
    public boolean isRemoveDocumentAfterPDFSignature() {
        return signerOptions.isRemoveDocumentAfterPDFSignature();
    }
}
