package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * CT-API compliant card reader implementation for reader type
 * SCM Chipdrive desktop pro.
 *
 */
final class ScmChipdriveDesktopPort extends CtApiReader {

	/**
	 * Unlike the other readers, this type has no secure channel and keeps the inherited
	 * isConnected().
	 */
	public ScmChipdriveDesktopPort(CardReaderDevice device, CtApi ctapi, int portNumber) throws SecPkiException {
		super(device, ctapi, portNumber);
	}

	@Override
	public String getDescription() {
		return "CT-API Port" + getPortNumber() + " "
				+ "SCM Chipdrive desktop pro";
	}
}
