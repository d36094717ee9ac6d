package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * Smart card reader class for readers supporting
 * the CT-API.
 *
 */
abstract class CtApiReader extends CtApiCardReader
{
	private CardCommands cardSession;
	/**
	 * Defaults to slot 1; only the four-argument constructor overwrites it before the session is
	 * created.
	 */
	private byte slot=1;

	/**
	 * Creates a new CT-API card reader instance.
	 *
	 * @param device The card reader device.
	 * @param ctapi The implementation of the CT-API.
	 * @param portNumber The port number of the reader.
	 * @throws SecPkiException If the CT-API cannot be initialized.
	 */
	protected CtApiReader(CardReaderDevice device, CtApi ctapi, int portNumber) throws SecPkiException
	{
		super(device, ctapi, portNumber);
		// The field still holds its default here, so this session always uses slot 1.
		cardSession = new CardCommands(device, slot);
		// The result of connect() is discarded, so a disabled session does not stop construction.
		connect();
	}

	/**
	 * Creates a new CT-API card reader instance.
	 *
	 * @param device The card reader device.
	 * @param ctapi The implementation of the CT-API.
	 * @param portNumber The port number of the reader.
	 * @param slot The slot to access on the reader.
	 * @throws SecPkiException If the CT-API cannot be initialized.
	 */
	protected CtApiReader(CardReaderDevice device, CtApi ctapi, int portNumber, byte slot) throws SecPkiException
	{
		super(device, ctapi, portNumber);
		// The parameter hides the field, so the slot is stored first and then passed to the
		// session.
		this.slot=slot;
		cardSession = new CardCommands(device, slot);
		connect();
	}

	@Override
	public synchronized boolean connect() throws SecPkiException
	{
		// connect() only reports whether the session is enabled. The constructors call it and
		// ignore the result.
		return cardSession.isEnabled();
	}

	@Override
	public synchronized byte[] getAtr() throws SecPkiException
	{
		// The ATR is read before the greeting and the slot selection, so a failure in either of
		// them cannot change or block the returned data.
		byte[] data=cardSession.readData();
		// Only readers marked CardStringAccess get the greeting. A display failure is logged and
		// the ATR is still returned.
		if (this instanceof CardStringAccess) {
			try {
				writeString("WelroRen");
			}
			catch (Exception ex) {
				Log.debug("Ignored: Cannot output greeting text on reader: "+ex.toString());
			}
		}
		try {
			// Re-selects the slot chosen at construction each time the ATR is read.
			selectSlot(slot);
		}
		catch (Exception ex) {
			// Slot selection errors are only logged
			Log.debug(ex.toString());
		}
		return data;
	}

	/*
	 * Helper method to activate a reader slot.
	 *
	 * @param slot The address of the slot.
	 * @throws SecPkiException If the slot cannot be activated.
	 */
	private final void selectSlot(byte slot) throws SecPkiException
	{
		// The slot address is passed on as the session mode.
		cardSession.setMode(slot);
	}

	@Override
	public synchronized void disconnect()
	{
		// The session is reset before the superclass releases the port.
		cardSession.reset();
		super.disconnect();
	}

	/**
	 * Every session call below holds this object's lock, so transmits, display output and
	 * disconnect on one reader run one at a time.
	 */
	@Override
	public synchronized byte[] transmit(byte[] data) throws SecPkiException
	{
		return cardSession.transmit(data);
	}

	/*
	 * The security level argument is not used; the fixed value
	 * CardReader.pcscPriority is passed on instead.
	 */
	public synchronized byte[] transmitSecure(byte[] cmd, int p1, byte verify, int sw1sw2, int le, CardSecurityLevel secLevel) throws SecPkiException
	{
		// The (byte) cast keeps only the low eight bits of CardReader.pcscPriority.
		return cardSession.transmitSecure(cmd, p1, verify, sw1sw2, le, (byte)CardReader.pcscPriority);
		}

	public synchronized byte[] transmitEncrypted(byte[] cmd, int p1, int p2, byte[] data, byte inslen, int sw1sw2, int le) throws SecPkiException
	{
		return cardSession.transmitEncrypted(cmd, p1, p2, data, inslen, sw1sw2, le);
	}

	@Override
	public synchronized String getReaderName()
	{
		// The reader name is the firmware string of the session, which subclasses may inspect for
		// version checks.
		return cardSession.getFirmware();
	}

	public synchronized boolean isKeyEnabled(byte reader)
	{
		// The argument named reader is passed through unchanged.
		return cardSession.isKeyEnabled(reader);
	}

	public synchronized void writeString(String text) throws SecPkiException
	{
		cardSession.writeString(text);
	}

	public synchronized String readString(String prompt) throws SecPkiException
	{
		return cardSession.readString(prompt);
	}

	/**
	 * Calls made through the returned session do not take this object's lock.
	 */
	protected CardCommands getCardCommands() {
		// Callers that use this session directly and also call the synchronized methods must do
		// their own locking.
		return cardSession;
	}
}
