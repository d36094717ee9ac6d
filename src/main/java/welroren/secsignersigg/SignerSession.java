/*
 * Declares a session that is fed data, keys and a key pair, started, and then polled. Boolean
 * queries report readiness, completion, validity and cancellation, alongside a status string, a
 * count and a progress value. Most setters and control calls may throw card-status or PKI
 * exceptions.
 */
package welroren.secsignersigg;

interface SignerSession {

    void setData(byte[] data) throws CardStatusException, SecPkiException;

    /**
     * @return true if the given security level is accepted.
     */
    public boolean accept(final CardSecurityLevel level) throws CardStatusException, SecPkiException;

    public boolean isReady3();

    public void setKeys(byte[] keyEnc, byte[] keyMac) throws CardStatusException, SecPkiException;

    public void reset2() throws CardStatusException, SecPkiException;

    public void setKeyPair(byte[] zufall, byte[] challenge) throws CardStatusException, SecPkiException;

    public void start2() throws CardStatusException, SecPkiException;

    public boolean isFinished();

    public boolean isValid();

    public boolean isCancelled();

    public String getStatus2();

    public int getCount();

    public int getProgress();

}
