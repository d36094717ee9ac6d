package welroren.secpki.bo;

import java.io.Serializable;

/**
 * A signature and the document it signs, for verification by the SecPKI server.
 */
public class DocumentSig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both start null and are kept as given, without copying; the signature is checked against
     * exactly these document bytes.
     */
    private byte[] signature;
    private byte[] document;

    public DocumentSig() {
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public byte[] getDocument() {
        return document;
    }

    public void setDocument(byte[] document) {
        this.document = document;
    }
}
