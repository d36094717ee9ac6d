package welroren.secsignersigg;

/**
 * Callback f&uuml;r den Signierdialog
 */

interface SignerCallback {
	/** The signer was closed. */
	public void onClose();

	/** The data was signed. */
	public void onSigned(byte[] hash, byte[] sig, byte[] bCert);

}
