package welroren.secpki.api;

import java.io.Serializable;

/**
 * A request to the SecPKI server: the name of its SOAP operation and the PIN
 * account that authenticates it.
 */
public abstract class SecPKIRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String account;
    private String pin;
    private String orgShortName;

    /** @return the name of the SOAP operation */
    public abstract String getRequestName();

    public String getAccount() {
        return account;
    }

    public String getPIN() {
        return pin;
    }

    public String getOrgShortName() {
        return orgShortName;
    }

    /**
     * Sets the PIN account, its PIN and the organisation; null values clear them.
     */
    public void setApplicationPINAuthentication(String account, String pin, String orgShortName) {
        this.account = account;
        this.pin = pin;
        this.orgShortName = orgShortName;
    }
}
