package welroren.secsignersigg;

/**
 * The eA light card on CardOS 5.0: like the CardOS 4.4 card of SuvaCard, a PKCS#15 card with the
 * SigG signature application and without a transport PIN.
 */
class CardOs5LightCard extends SuvaCard {

    public CardOs5LightCard(SmartCardSession card) throws CardStatusException, SecPkiException {
        super(card);
    }

    @Override
    public String getCardName() {
        // Only the name is overridden; all card handling comes from SuvaCard.
        return "eA light CardOS 5.0";
    }
}
