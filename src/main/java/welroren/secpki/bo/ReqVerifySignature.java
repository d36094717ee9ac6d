package welroren.secpki.bo;

import welroren.secpki.api.SecPKIRequest;

/**
 * Asks the SecPKI server to verify signatures, each with its document.
 */
public class ReqVerifySignature extends SecPKIRequest {

    private static final long serialVersionUID = 1L;

    private DocumentSig[] documentSig;

    public ReqVerifySignature() {
    }

    /**
     * The answer, a ResVerifySignature, holds one result per entry of documentSig, in the same
     * order.
     */
    public String getRequestName() {
        return "verifySignature";
    }

    public DocumentSig[] getDocumentSig() {
        return documentSig;
    }

    public void setDocumentSig(DocumentSig[] documentSig) {
        this.documentSig = documentSig;
    }
}
