package welroren.secsignersigg;

/**
 * Handling of Quo Vadis signature cards.
 */
class QuoVadisCard extends SigGCard {


	/**
	 * Constructor.
	 * 
	 * @param connection
	 *           physical connection.
	 * @throws CardStatusException
	 *            if the card returns something wrong
	 * @throws SecPkiException
	 *            if initialization fails
	 */
	public QuoVadisCard(SmartCardSession connection) throws CardStatusException, SecPkiException {
		super(connection, false, false, false);
	}
	
	/**
	 * Only the master file is selected. The SigG application select is skipped for this card.
	 */
	protected void selectApplication() throws CardStatusException, SecPkiException {
		selectMasterFile();
	}	
	
	public String getStatus2() {
		return "Authentisierungs-PIN";
	}
	
	public void finalizeWith(byte[] pin, byte[] newPin) throws SecPkiException {
		throw new SecPkiException(603, "There is no transport PIN for the card PIN.");
	}

	/**
	 * Not supported.
	 *
	 * @throws SecPkiException Not supported.
	 */
	public void close() throws SecPkiException {
		throw new SecPkiException(603, "There is no transport PIN for the card PIN.");
	}

	/**
	 * @return the card type name.
	 */
	public String getCardName() {
		return "Quo Vadis Signaturkarte";
	}
}
