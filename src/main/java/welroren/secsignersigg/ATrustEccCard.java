package welroren.secsignersigg;

/**
 * A-Trust card generation with ECC keys, found by its DF 71. It is reached through the A-Trust
 * application and commands of ATrustCard; a card without that application fails in the
 * constructor's application select and is reported as not available.
 */
class ATrustEccCard extends ATrustCard {

    /**
     * No checks of its own: a missing application fails in the superclass constructor, and its
     * exceptions pass through.
     */
    public ATrustEccCard(SmartCardSession card) throws CardStatusException, SecPkiException {
        super(card);
    }

    @Override
    public String getCardName() {
        return "A-Trust ECC";
    }
}
