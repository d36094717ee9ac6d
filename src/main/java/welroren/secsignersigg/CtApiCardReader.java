package welroren.secsignersigg;

import java.io.IOException;

import welroren.smartcard.ctapi.CtApi;

/**
 * A card terminal on one CT-API port. The constructor opens the port (CT_init), disconnect()
 * closes it (CT_close).
 */
abstract class CtApiCardReader extends CardReader {

    private final CardReaderDevice device;
    private final CtApi ctapi;
    private final int portNumber;
    private boolean open;

    /**
     * @param device the terminal number and transport of the terminal
     * @param ctapi the CT-API
     * @param portNumber the port of the terminal
     * @throws SecPkiException if the port cannot be opened
     */
    protected CtApiCardReader(CardReaderDevice device, CtApi ctapi, int portNumber) throws SecPkiException {
        this.device = device;
        this.ctapi = ctapi;
        this.portNumber = portNumber;
        int rc;
        try {
            rc = ctapi.init(device.getTerminalNumber(), portNumber);
        } catch (IOException e) {
            throw new SecPkiException(605, "CT_init at port " + portNumber + " failed: " + e.getMessage());
        }
        if (0 != rc)
            throw new SecPkiException(605, "CT_init at port " + portNumber + " returned " + rc);
        // open becomes true only after CT_init returned 0, so disconnect() never calls CT_close on
        // a port that failed to open.
        open = true;
    }

    /**
     * @return the CT-API port number
     */
    public int getPortNumber() {
        return portNumber;
    }

    /**
     * @return true if the terminal answers
     */
    public abstract boolean connect() throws SecPkiException;

    /**
     * Closes the port; errors are only logged.
     */
    public synchronized void disconnect() {
        if (!open)
            return;
        // open is cleared before CT_close. A failing close is therefore not retried, and a second
        // disconnect() returns at once.
        open = false;
        try {
            // CT_close takes the terminal number, not the port number that was used for CT_init.
            ctapi.close(device.getTerminalNumber());
        } catch (IOException e) {
            Log.debug("CT_close at port " + portNumber + " failed: " + e.getMessage());
        }
    }

    @Override
    public void close() throws SecPkiException {
        disconnect();
    }

    /**
     * Reads the status of the first card slot (CT-BCS GET STATUS, ICC status DO 80).
     */
    @Override
    public boolean isCardPresent() throws SecPkiException {
        byte[] r = device.transmit(new byte[] { 0x20, 0x13, 0x00, (byte) 0x80, 0x00 }, (byte) 1);
        // At least five bytes are required: tag 80, length, status byte and SW1 SW2. Only SW1 (90)
        // and the tag are checked. r[2] is the status byte.
        if (r.length < 5 || r[r.length - 2] != (byte) 0x90 || r[0] != (byte) 0x80)
            throw new SecPkiException("GET STATUS failed at port " + portNumber + ": " + Hex.encode(r));
        // 00 means no card; 03 and 05 a card (not yet / already activated).
        return 0 != (r[2] & 0x01);
    }

    @Override
    public void dumpErrors() {
        device.dumpErrors(getDescription());
    }
}
