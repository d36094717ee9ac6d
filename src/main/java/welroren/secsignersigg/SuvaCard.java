/*
 * A SigGCard variant built with three false flags. Its initialize does nothing, it reports signing
 * as supported and itself as not open, and it rejects finalizeWith and close with code 603, saying
 * there is no transport PIN. getCardName returns a fixed label.
 */
package welroren.secsignersigg;

class SuvaCard extends SigGCard {
    public SuvaCard(SmartCardSession card) throws CardStatusException, SecPkiException {
        super(card, false, false, false);
    }

    @Override
    public void initialize()
            throws CardStatusException, SecPkiException {
        // NO-OP
    }

    @Override
    public boolean isSigningSupported() {
        return true;
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public void finalizeWith(byte[] A, byte[] B)
            throws SecPkiException {
        throw new SecPkiException(603, "There is no transport PIN for the card PIN.");
    }

    @Override
    public void close()
            throws SecPkiException {
        throw new SecPkiException(603, "There is no transport PIN for the card PIN.");
    }

    @Override
    public String getCardName() {
        return "Suva CardOS 4.4";
    }
}
