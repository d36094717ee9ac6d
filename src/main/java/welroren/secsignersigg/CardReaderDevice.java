package welroren.secsignersigg;

import java.io.IOException;
import java.util.Vector;

import welroren.smartcard.ctapi.CtApi;

/**
 * One card terminal opened through CT-API: its terminal number and the CT_data transport. It
 * records the transport errors for CardReader.dumpErrors.
 */
class CardReaderDevice {

    /** Source address of the host in CT_data. */
    private static final byte HOST = 2;

    private final CtApi ctapi;
    private final int ctn;
    private final Vector errors = new Vector();

    /**
     * @param ctapi the CT-API
     * @param ctn the terminal number this terminal is opened under
     */
    CardReaderDevice(CtApi ctapi, int ctn) {
        this.ctapi = ctapi;
        this.ctn = ctn;
    }

    /**
     * @return the terminal number
     */
    int getTerminalNumber() {
        return ctn;
    }

    /**
     * Sends a command to the terminal (dad 1) or to a card (dad 0 for the first slot).
     *
     * @return the response with its status word
     */
    byte[] transmit(byte[] command, byte dad) throws SecPkiException {
        // The buffer holds 65536 data bytes plus the 2-byte status word.
        byte[] buffer = new byte[65538];
        int len;
        try {
            len = ctapi.data(ctn, dad, HOST, command.length, command, buffer.length, buffer);
        } catch (IOException e) {
            String msg = "CT_data (ctn " + ctn + ", dad " + dad + ") failed for " + Hex.encode(command)
                    + ": " + e.getMessage();
            errors.addElement(msg);
            throw new SecPkiException(msg);
        }
        // A response shorter than 2 bytes has no status word. It is recorded like a transport
        // error and thrown.
        if (len < 2) {
            String msg = "CT_data (ctn " + ctn + ") returned " + len + " bytes for " + Hex.encode(command);
            errors.addElement(msg);
            throw new SecPkiException(msg);
        }
        byte[] response = new byte[len];
        System.arraycopy(buffer, 0, response, 0, len);
        return response;
    }

    /**
     * Logs the recorded errors and forgets them.
     */
    synchronized void dumpErrors(String reader) {
        // When nothing was recorded, a line is still logged, so the log shows the dump took place.
        if (errors.isEmpty())
            Log.info("No CT-API errors recorded for " + reader);
        for (int i = 0; i < errors.size(); i++)
            Log.warn(reader + ": " + errors.elementAt(i));
        // The list is cleared after logging, so the next dump shows only errors that came later.
        errors.removeAllElements();
    }
}
