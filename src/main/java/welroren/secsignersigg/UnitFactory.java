package welroren.secsignersigg;

/**
 * Creates the sign units a signature run needs: for a desired certificate, or for a desired key.
 */
interface UnitFactory {

	/**
	 * @return the sign unit holding the certificate, or null if no implementation is found
	 */
	CardInfo createSignUnit(Certificate cert, int availableKeys, int formatType, String timeStampProfile,
			boolean removeCard, boolean isSign);

	/**
	 * @return the sign unit holding the public key, or null if no implementation is found
	 */
	CardInfo createKeyUnit(String desiredPublicKey, String desiredKeyboardLayout);
}
