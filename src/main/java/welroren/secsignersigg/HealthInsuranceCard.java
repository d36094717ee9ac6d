package welroren.secsignersigg;

/**
 * The electronic health card (eGK). This build has no card class for its applications, so the
 * card is reported as not available.
 */
final class HealthInsuranceCard {

    private HealthInsuranceCard() {
    }

    /**
     * @throws CardStatusException always (6A 81, function not supported), which the card search
     *             reports as a card that is not available
     */
    static AbstractCard create(SmartCardSession session) throws CardStatusException, SecPkiException {
        // 6A81 is the ISO 7816 status for "function not supported"; every call ends here.
        throw new CardStatusException(0x6A81, "elektronische Gesundheitskarte: no usable signature application");
    }
}
