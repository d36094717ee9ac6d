package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * The CT-BCS commands (card terminal basic command set) for one card slot of a CT-API terminal:
 * terminal and card reset, status, card commands, PIN pad, display and keypad.
 */
class CardCommands {

    /** Destination address of the terminal itself. */
    private static final byte CT = 1;

    private final CardReaderDevice device;

    /** Functional unit of the card slot: 1 for the first slot. */
    private byte slot;

    /**
     * @param device the terminal
     * @param slot the card slot, 1 for the first
     */
    CardCommands(CardReaderDevice device, byte slot) {
        this.device = device;
        this.slot = slot;
    }

    /**
     * Resets the terminal (RESET CT).
     *
     * @return true if the terminal answered 90 00
     */
    public boolean isEnabled() throws SecPkiException {
        // RESET CT is sent to the terminal address. Only 90 00 counts as success.
        byte[] r = device.transmit(new byte[] { 0x20, 0x11, 0x00, 0x00, 0x00 }, CT);
        return sw(r) == 0x9000;
    }

    /**
     * Activates the card and reads its answer to reset (REQUEST ICC).
     *
     * @return the ATR
     * @throws SecPkiException 600 if no card is in the slot
     */
    public byte[] readData() throws SecPkiException {
        // P1 selects the slot, and P2 01 asks for the full ATR in the response.
        byte[] r = device.transmit(new byte[] { 0x20, 0x12, slot, 0x01, 0x00 }, CT);
        int sw = sw(r);
        // Both 90 00 and 90 01 are success. Any other status is reported as no card.
        if (sw != 0x9000 && sw != 0x9001)
            throw new SecPkiException(600, "No card in slot " + slot + " (REQUEST ICC " + Integer.toHexString(sw) + ")");
        return data(r);
    }

    /**
     * Addresses the later card commands to the given slot.
     *
     * @throws SecPkiException if the terminal has no such slot
     */
    public void setMode(byte slot) throws SecPkiException {
        // The check comes before the assignment, so a failing call keeps the old slot.
        if (!hasUnit(slot))
            throw new SecPkiException("Card reader has no slot " + slot);
        this.slot = slot;
    }

    /**
     * Resets the card (RESET ICC without answer); errors are only logged.
     */
    public void reset() {
        try {
            // The response and its status are ignored.
            device.transmit(new byte[] { 0x20, 0x11, slot, 0x00, 0x00 }, CT);
        } catch (SecPkiException e) {
            Log.debug("RESET ICC failed: " + e.getMessage());
        }
    }

    /**
     * Sends a command to the card in the slot.
     *
     * @return the response with its status word
     */
    public byte[] transmit(byte[] apdu) throws SecPkiException {
        // Address 1 is the terminal (CT), so the first slot is reached as 0. Other slots use their
        // unit number.
        return device.transmit(apdu, (byte) (1 == slot ? 0 : slot));
    }

    /**
     * Sends a card command for which the terminal's PIN pad enters the PIN (PERFORM
     * VERIFICATION).
     *
     * @param apdu the command: a template for the PIN, or only its header
     * @param pinPosition position of the PIN in the command, counted from 1 (CLA)
     * @param pinFormat 1 for an ASCII PIN, 2 for a format-2 PIN block
     * @param minLength minimum PIN length
     * @param maxLength maximum PIN length; with minLength equal it is the fixed length
     * @param prompt P2 of the command: 0 for the terminal's own prompt
     * @return the card's response
     * @throws SecPkiException 602 if the entry timed out or was cancelled at the terminal
     */
    public byte[] transmitSecure(byte[] apdu, int pinPosition, byte pinFormat, int minLength,
            int maxLength, byte prompt) throws SecPkiException {
        ByteArrayOutputStream perform = new ByteArrayOutputStream();
        // DO 52 holds, in order, the control byte, the PIN position and then the card command.
        perform.write(control(pinFormat, minLength, maxLength));
        // Written as one byte, so only the low 8 bits of the position count.
        perform.write(pinPosition);
        perform.write(apdu, 0, apdu.length);
        return terminalCommand(0x18, slot, prompt, tlv(0x52, perform.toByteArray()), null, true);
    }

    /**
     * Sends a card command for which the terminal's PIN pad enters the old and the new PIN
     * (MODIFY VERIFICATION DATA).
     *
     * @param apdu the command: a template for the PINs, or only its header
     * @param oldPinPosition position of the old PIN, counted from 1 (CLA)
     * @param newPinPosition position of the new PIN; 0 if the terminal decides
     * @param prompt text for the display, or null
     * @param pinFormat 1 for ASCII PINs, 2 for format-2 PIN blocks
     * @param minLength minimum PIN length
     * @param maxLength maximum PIN length
     * @return the card's response
     * @throws SecPkiException 602 if the entry timed out or was cancelled at the terminal
     */
    public byte[] transmitEncrypted(byte[] apdu, int oldPinPosition, int newPinPosition, byte[] prompt,
            byte pinFormat, int minLength, int maxLength) throws SecPkiException {
        ByteArrayOutputStream modify = new ByteArrayOutputStream();
        modify.write(control(pinFormat, minLength, maxLength));
        modify.write(oldPinPosition);
        modify.write(newPinPosition);
        modify.write(apdu, 0, apdu.length);
        // The display text goes as a second DO 50 after DO 52, and both count toward Lc.
        return terminalCommand(0x19, slot, 0, tlv(0x52, modify.toByteArray()),
                null == prompt ? null : tlv(0x50, prompt), true);
    }

    /**
     * Reads the terminal's manufacturer data (GET STATUS, DO 46), for example
     * "DEREI cyberJack ... XXV2.0.22;".
     *
     * @return the text, empty if the terminal does not tell it
     */
    public String getFirmware() {
        try {
            byte[] r = device.transmit(new byte[] { 0x20, 0x13, 0x00, 0x46, 0x00 }, CT);
            if (sw(r) != 0x9000)
                return "";
            // A response without DO 46 gives null here, which text turns into "".
            return text(value(data(r), 0x46));
        } catch (SecPkiException e) {
            Log.debug("GET STATUS (manufacturer) failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Tells whether the terminal has the given functional unit (GET STATUS, DO 81): 0x40 the
     * display, 0x50 the keypad, 1 the first card slot.
     *
     * @return false also if the terminal cannot be asked
     */
    public boolean isKeyEnabled(byte unit) {
        try {
            return hasUnit(unit);
        } catch (SecPkiException e) {
            Log.debug("GET STATUS (functional units) failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Shows a text on the display (OUTPUT).
     */
    public void writeString(String text) throws SecPkiException {
        // P1 0x40 addresses the display. There is no Le, since no data comes back.
        int sw = sw(terminalCommand(0x17, 0x40, 0, tlv(0x50, bytes(text)), null, false));
        if (sw != 0x9000)
            throw new SecPkiException("OUTPUT to the card reader display failed: " + Integer.toHexString(sw));
    }

    /**
     * Shows a prompt and reads the keypad (INPUT).
     *
     * @return the digits entered, empty if only OK was pressed
     * @throws SecPkiException 602 if the input timed out or was cancelled
     */
    public String readString(String prompt) throws SecPkiException {
        // P1 0x50 addresses the keypad.
        byte[] r = terminalCommand(0x16, 0x50, 0, tlv(0x50, bytes(prompt)), null, true);
        if (sw(r) != 0x9000)
            throw new SecPkiException("INPUT from the card reader keypad failed: " + Integer.toHexString(sw(r)));
        return text(data(r));
    }

    /**
     * Sends a CT-BCS command with a data field to the terminal.
     *
     * @param body the first data object
     * @param display a second data object (the text for the display), or null
     * @param le whether the command ends with Le 00
     * @return the terminal's response
     * @throws SecPkiException 602 if the terminal reports a timeout or the cancel key
     */
    private byte[] terminalCommand(int ins, int p1, int p2, byte[] body, byte[] display, boolean le)
            throws SecPkiException {
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(0x20);
        cmd.write(ins);
        cmd.write(p1);
        cmd.write(p2);
        // Lc is one byte, so both objects together must fit 255 bytes. A 250-byte DO 52 plus an
        // 8-byte display object, 258, is rejected.
        int lc = body.length + (null == display ? 0 : display.length);
        if (lc > 255)
            throw new SecPkiException("CT-BCS command too long: " + lc);
        cmd.write(lc);
        cmd.write(body, 0, body.length);
        if (null != display)
            cmd.write(display, 0, display.length);
        if (le)
            cmd.write(0);
        byte[] r = device.transmit(cmd.toByteArray(), CT);
        // Only timeout and cancel throw here. Every other status word goes back for the caller to
        // check.
        checkTerminalStatus(sw(r));
        return r;
    }

    /**
     * 64 00 (timeout) and 64 01 (cancel key) come from the terminal, not from the card.
     */
    private static void checkTerminalStatus(int sw) throws SecPkiException {
        if (sw == 0x6400)
            throw new SecPkiException(602, "PIN entry at the card reader timed out.");
        if (sw == 0x6401)
            throw new SecPkiException(602, "PIN entry cancelled at the card reader.");
    }

    /**
     * Control byte of DO 52: the coding in the low bits (1 ASCII, 2 format-2 block), a fixed PIN
     * length in the high nibble.
     */
    private static int control(byte pinFormat, int minLength, int maxLength) {
        // Format 1 with min and max both 6 gives 0x61. Min 4 with max 8 gives 0x01, leaving the
        // length to the PIN pad.
        int c = pinFormat & 0x03;
        if (minLength == maxLength && maxLength > 0 && maxLength < 16)
            c |= maxLength << 4;
        return c;
    }

    private boolean hasUnit(byte unit) throws SecPkiException {
        byte[] r = device.transmit(new byte[] { 0x20, 0x13, 0x00, (byte) 0x81, 0x00 }, CT);
        if (sw(r) != 0x9000)
            return false;
        byte[] units = value(data(r), 0x81);
        // A missing DO 81 gives null, which means no such unit.
        for (int i = 0; null != units && i < units.length; i++)
            if (units[i] == unit)
                return true;
        return false;
    }

    private static int sw(byte[] r) {
        // The response must have at least two bytes, or this throws. A response ending 90 00 gives
        // 0x9000.
        return ((r[r.length - 2] & 0xFF) << 8) | (r[r.length - 1] & 0xFF);
    }

    private static byte[] data(byte[] r) {
        byte[] d = new byte[r.length - 2];
        System.arraycopy(r, 0, d, 0, d.length);
        return d;
    }

    /** The value of the first data object with the tag, or null. */
    private static byte[] value(byte[] tlvs, int tag) {
        // The loop runs only while both a tag and a length byte are present.
        for (int pos = 0; pos + 1 < tlvs.length;) {
            int len = tlvs[pos + 1] & 0xFF;
            int off = pos + 2;
            // Length 0x81 means the real length is in the next byte.
            if (0x81 == len && off < tlvs.length) {
                len = tlvs[off++] & 0xFF;
            }
            // A truncated object ends the search with null, rather than reading past the end.
            if (off + len > tlvs.length)
                return null;
            if ((tlvs[pos] & 0xFF) == tag) {
                byte[] v = new byte[len];
                System.arraycopy(tlvs, off, v, 0, len);
                return v;
            }
            pos = off + len;
        }
        return null;
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // Lengths 128 to 255 need 0x81 before the length byte.
        if (value.length > 127)
            out.write(0x81);
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] bytes(String text) {
        try {
            // Every JVM must support ISO-8859-1, so this exception cannot occur.
            return text.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static String text(byte[] data) {
        // A data object that was not found gives an empty text.
        if (null == data)
            return "";
        try {
            return new String(data, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
