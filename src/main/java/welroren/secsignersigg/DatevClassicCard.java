package welroren.secsignersigg;

/**
 * DATEV SmartCard classic 2009 (IIN 89 49 01 73 50), used like the DATEV card it succeeds.
 */
class DatevClassicCard extends DatevCard {

    public DatevClassicCard(SmartCardSession session) throws CardStatusException, SecPkiException {
        super(session);
    }

    @Override
    public String getCardName() {
        // Only the name differs from DatevCard; all card handling is inherited.
        return "DATEV SmartCard classic 2009";
    }
}
