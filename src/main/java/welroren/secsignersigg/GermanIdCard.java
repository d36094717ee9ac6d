package welroren.secsignersigg;

/**
 * The German identity card (Personalausweis). Its eID application is reached only through PACE
 * and the extended access control with an eID server, which this build does not have: the
 * constructor reports the card as not available.
 */
class GermanIdCard extends AbstractCard {

    /**
     * @param session the card session
     * @param usePin whether the eID PIN is to be used
     * @param pin the PIN or password, or null
     * @param status receives the status texts
     * @throws CardStatusException always: 6A 81 (function not supported)
     */
    public GermanIdCard(SmartCardSession session, boolean usePin, String pin, StatusSink status)
            throws CardStatusException, SecPkiException {
        // The superclass runs first, so getCardName() in the message below can refer to a
        // constructed card.
        super(session);
        // Construction always fails, so no caller obtains an instance through this constructor.
        throw new CardStatusException(0x6A81, getCardName() + ": PACE and extended access control are not available.");
    }

    @Override
    public byte[] encryptData(byte[] data) throws CardStatusException, SecPkiException {
        // Every card operation fails with the same message code and does not contact the card.
        throw new SecPkiException(getMessage(13000063));
    }

    @Override
    public byte[] computeSignature(byte[] data, byte[] hash, boolean flag, byte[] pin)
            throws CardStatusException, SecPkiException {
        throw new SecPkiException(getMessage(13000063));
    }

    @Override
    public byte[] computeSignatureWith(byte[] data, byte[] hash, boolean flag, CardSecurityLevel level)
            throws CardStatusException, SecPkiException {
        throw new SecPkiException(getMessage(13000063));
    }

    @Override
    public byte[] decryptData(byte[] data) throws CardStatusException, SecPkiException {
        throw new SecPkiException(getMessage(13000063));
    }

    @Override
    public byte[] readCertificate() throws CardStatusException, SecPkiException {
        throw new SecPkiException(getMessage(13000063));
    }

    @Override
    public byte[] readPublicKey() throws CardStatusException, SecPkiException {
        throw new SecPkiException(getMessage(13000063));
    }

    @Override
    public void setPin(byte[] oldPin, byte[] newPin) throws CardStatusException, SecPkiException {
        throw new SecPkiException(getMessage(13000063));
    }

    @Override
    public void initialize() throws CardStatusException, SecPkiException {
        throw new SecPkiException(getMessage(13000063));
    }

    @Override
    public String getCardName() {
        return "Personalausweis";
    }

    /** The eID PIN has 6 digits. */
    @Override
    public int getMinPinLength() {
        // Minimum and maximum are both 6, so only a 6-digit PIN passes these length limits.
        return 6;
    }

    @Override
    public int getMaxPinLength() {
        return 6;
    }
}
