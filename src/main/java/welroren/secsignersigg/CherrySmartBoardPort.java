/*
 * Presents a CT-API reader port as a Cherry SmartBoard; the inherited constructor opens the card
 * session, and the base class handles card traffic.
 */
package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * CT-API compliant card reader implementation for reader type
 * Cherry SmartBoard.
 *
 */
final class CherrySmartBoardPort extends CtApiReader implements
		SecureCardChannel {
	protected CherrySmartBoardPort(CardReaderDevice device, CtApi ctapi, int portNumber) throws SecPkiException {
		super(device, ctapi, portNumber);
	}

	/**
	 * Reports true without querying the reader.
	 */
	public boolean isConnected() {
		return true;
	}

	@Override
	public String getDescription() {
		// For port 3 this yields "CT-API Port3 Cherry SmartBoard", with no space before the
		// number.
		return "CT-API Port" + getPortNumber() + " " + "Cherry SmartBoard";
	}
}
