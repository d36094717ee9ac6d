package welroren.secpki.bo;

import java.io.Serializable;

/**
 * The SecPKI server's result for one signature: whether it is valid, and its
 * check messages, one per signer.
 */
public class DocumentSigCheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * valid starts false and checkMessages null, so a result the server did not fill reads as
     * invalid with no messages.
     */
    private boolean valid;
    private String[] checkMessages;

    public DocumentSigCheckResult() {
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String[] getCheckMessages() {
        return checkMessages;
    }

    public void setCheckMessages(String[] checkMessages) {
        this.checkMessages = checkMessages;
    }
}
