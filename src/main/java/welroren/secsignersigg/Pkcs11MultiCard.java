package welroren.secsignersigg;

/**
 * Diese Klasse implemntiert das Lesen einer Multisignatur-Smartcard 
 * plus entsprechendem Dienst.
 */
class Pkcs11MultiCard extends Pkcs11Card implements CardVariant {

	/**
	 * Constructor. Creates and initializes a PKCS#11 multi signature card.
	 */
	protected Pkcs11MultiCard(Pkcs11Reader reader, SmartCardSession session) throws CardStatusException, SecPkiException {
		super(reader, session);
	}

    /**
     * @return maximum number of signatures, unlimited for this card
     */
    public int getRemainingSignatures() {
        // No limit is modelled for this card type.
        return Integer.MAX_VALUE;
    }

	@Override
	public String getCardName() {
		// Uses the shared static name, so the suffix is appended to the name of the last card
		// constructed.
		return super.getCardName() + " <multi>";
	}
}
