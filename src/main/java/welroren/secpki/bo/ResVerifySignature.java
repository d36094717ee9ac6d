package welroren.secpki.bo;

import java.io.Serializable;

/**
 * The SecPKI server's answer to a ReqVerifySignature: a status (a SecPKIStatus
 * code and its message) and one check result per signature, in the order of the request.
 */
public class ResVerifySignature implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 0 until set; the meaning of each value comes from the SecPKIStatus codes.
     */
    private int statusCode;
    private String statusMsg;
    /**
     * Entry i belongs to documentSig[i] of the request, so results are matched by position only;
     * null until set.
     */
    private DocumentSigCheckResult[] documentSigCheckResult;

    public ResVerifySignature() {
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public DocumentSigCheckResult[] getDocumentSigCheckResult() {
        return documentSigCheckResult;
    }

    public void setDocumentSigCheckResult(DocumentSigCheckResult[] documentSigCheckResult) {
        this.documentSigCheckResult = documentSigCheckResult;
    }
}
