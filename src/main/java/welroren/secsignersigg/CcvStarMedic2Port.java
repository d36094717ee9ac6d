package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * CT-API compliant card reader implementation for reader type
 * CCV Card Star Medic 2.
 *
 */
final class CcvStarMedic2Port extends CtApiReader implements SecureCardChannel,
		CardStringAccess {

	protected CcvStarMedic2Port(CardReaderDevice device, CtApi ctapi, int portNumber) throws SecPkiException {
		super(device, ctapi, portNumber);
	}

	/**
	 * Always reports a connection without asking the reader.
	 */
	public boolean isConnected() {
		return true;
	}

	@Override
	public String getDescription() {
		return "CT-API Port" + getPortNumber() + " " + "CCV Card Star Medic 2";
	}
}
