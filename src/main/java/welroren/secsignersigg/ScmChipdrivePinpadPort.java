package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * CT-API compliant card reader implementation for reader type
 * SCM Chipdrive Pinpad.
 *
 */
final class ScmChipdrivePinpadPort extends CtApiReader implements
		SecureCardChannel
{
	protected ScmChipdrivePinpadPort(CardReaderDevice device, CtApi ctapi, int portNumber) throws SecPkiException {
		super(device, ctapi, portNumber);
		// Reject readers running firmware 4.15
		String devicename=getReaderName();
		// Substring match, so any firmware string containing "4.15", such as "14.15", is rejected
		// too.
		if (devicename.indexOf("4.15")>=0) {
			throw new SecPkiException("Card reader firmware 4.15 is not supported. Please update the firmware.");
		}
	}

	public boolean isConnected() {
		return true;
	}

	@Override
	public String getDescription() {
		return "CT-API Port" + getPortNumber() + " " + "SCM Chipdrive Pinpad";
	}
}
