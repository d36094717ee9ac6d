/*
 * Sends document and signature pairs to the SecPKI server for checking, authenticating with a PIN
 * account read from the signer settings at construction. verifySignatures builds one DocumentSig
 * per record and sends them all in a single request through an API client created on first use. It
 * logs each check message and throws on the first result that is not valid. API errors are turned
 * into SecPkiException.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIApi;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

/**
 * Verifies signed payloads via the SecPKI server.
 */

class SecPkiSignatureVerifier {

    /**
     * Set once by loadCredentials; after a successful constructor all three are non-null.
     */
    private String orgShortName;
    private String pinAccountId;
    private String pin;
    /**
     * Created on the first getApi call and reused by every later request.
     */
    private SecPKIApi api = null;
    private HandshakeParams callback;

    /**
     * @param signerSettings settings providing the credentials
     * @param callback HandshakeParams
     */
    public SecPkiSignatureVerifier(SignerSettings signerSettings, HandshakeParams callback) throws SecPkiException  {
        this.callback = callback;
        // A missing credential makes the constructor throw, so no verifier exists without all
        // three.
        this.loadCredentials(signerSettings);
    } // end ctor

    /**
     * Checks the passed signatures over the payload(s) provided in the Signature
     * records with the SecPKI server.
     * @param sigAndDoc records with payload and signature binary data
     * @throws SecPkiException if a signature is invalid or cannot be verified
     */
    public void verifySignatures(SignatureRecord[] sigAndDoc) throws SecPkiException {
        int i;
        String errorMessage = "Error: ";
        int numSigs = sigAndDoc.length;
        DocumentSig[] docSigs = new DocumentSig[numSigs];
        for( i = 0; i < numSigs; i++ ) {
            // A null record still yields an empty DocumentSig, so request entry i stays at the
            // same index as record i.
            docSigs[i] = new DocumentSig();
            SignatureRecord sigAndData = sigAndDoc[i];
            if( null != sigAndData ) {
                docSigs[i].setSignature(sigAndData.getSignature());
                docSigs[i].setDocument(sigAndData.getDocument());
            }
        }
        try {
            ReqVerifySignature param = new ReqVerifySignature();
            param.setDocumentSig(docSigs);
            param.setApplicationPINAuthentication(this.pinAccountId, this.pin, this.orgShortName);
            ResVerifySignature result = this.getApi().verifySignature(param);
            Log.info("Status: " + result.getStatusCode() + " " + result.getStatusMsg());

            DocumentSigCheckResult[] checkResults = result.getDocumentSigCheckResult();
            // Results are matched to records by index, so checkResults needs at least numSigs
            // entries.
            for (i = 0; i < numSigs; i++) {
                // Reset per signature, so a thrown message lists only the messages of the failing
                // signature.
                errorMessage = "Error: ";
                // Signature and signer labels are added only when there is more than one signature
                // or message.
                String sigLabel = (numSigs > 1) ? "for signature " + i : "";
                String[] messages = checkResults[i].getCheckMessages();
                int numberOfMessages = null == messages ? 0 : messages.length;
                for( int indi = 0; indi < numberOfMessages; indi++ ) {
                    String signerLabel = (numberOfMessages > 1) ? "for signer " + indi : "";
                    String msg = "Check result message " + sigLabel +  signerLabel + ": " + messages[indi];
                    Log.info(msg);
                    errorMessage += msg + ", ";
                }
                // Messages are logged before the validity check; the first invalid result stops
                // the loop, and later signatures are not examined.
                if (!checkResults[i].isValid()) {
                    throw new SecPkiException(errorMessage);
                }
            }
        } catch (SecPKIApiException spae) {
            Log.exception(spae);
            // The API exception text goes into the message, as the new SecPkiException is built
            // without a cause.
            errorMessage = "Error: Signatures could not be verified by SecPKIServer: " + spae;
            Log.info(errorMessage);
            throw new SecPkiException(errorMessage);
        }

        return;
    } // end verifySignatures()

    private final SecPKIApi getApi () throws SecPKIApiException
    {
        if (null == this.api) {
            this.api = new SecPKIApi();
        }
        return this.api;
    }

    /**
     * Loads the PIN account credentials and the org short name from the settings
     */
    private final void loadCredentials (SignerSettings signerSettings) throws SecPkiException {
        // Each credential is read only while still null; a null value from the settings throws
        // with a message naming the missing entry.
        if (null == this.orgShortName) {
            this.orgShortName = signerSettings.getOrgShortName();
            if( null == this.orgShortName ) {
                throw new SecPkiException("Error: Missing org short name in property file.");
            }
        }
        if (null == this.pinAccountId) {
            this.pinAccountId = signerSettings.getPinAccountId();
            if( null == this.pinAccountId ) {
                throw new SecPkiException("Error: Missing PIN account identifyer in property file.");
            }
        }
        if (null == this.pin) {
            this.pin = signerSettings.getPinAccountPin();
            if( null == this.pin ) {
                throw new SecPkiException("Error: Missing PIN for PIN account in property file.");
            }
        }
    } // end loadCredentials()
} // end SecPkiSignatureVerifier class
