package welroren.secsignersigg;

/**
 * SECCOS signature card of the second chip generation, chosen by SeccosSignatureCard.open from
 * the card's init data. It is used through the same commands as the first generation.
 */
class SeccosSignatureCardV2 extends SeccosSignatureCard {

    protected SeccosSignatureCardV2(SmartCardSession session) throws CardStatusException, SecPkiException {
        // Adds no behaviour to the first generation; only the type tells the chip generation
        // apart.
        super(session);
    }
}
