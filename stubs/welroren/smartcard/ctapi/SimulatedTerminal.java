// STAND-IN, part of the CT-API stand-in (see CtApi): a card terminal with display, keypad and PIN
// pad. It answers the CT-BCS commands the reader classes send (RESET CT/ICC, REQUEST ICC, GET
// STATUS, INPUT, OUTPUT, PERFORM / MODIFY VERIFICATION) and passes card commands to its
// SimulatedCard. The PIN pad "types" the PIN set here for the PIN reference (P2) of the card
// command (for a PIN change as old and as new PIN); a PIN not set stands for the cancel key.
package welroren.smartcard.ctapi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SimulatedTerminal {

    private final SimulatedCard card;
    private final Map pins = new HashMap();
    private String keypadInput = "";
    private String display = "";

    /**
     * @param card the card in the slot
     */
    public SimulatedTerminal(SimulatedCard card) {
        this.card = card;
    }

    /** The PIN typed at the PIN pad for a PIN reference; null presses the cancel key. */
    public synchronized void setPin(int reference, String pin) {
        pins.put(Integer.valueOf(reference), pin);
    }

    /** What INPUT returns; null presses the cancel key. */
    public synchronized void setKeypadInput(String input) {
        this.keypadInput = input;
    }

    /** @return the last text shown by OUTPUT or INPUT */
    public synchronized String getDisplay() {
        return display;
    }

    /**
     * @param dad 1 for the terminal, 0 for the card
     * @return the response with its status word
     */
    public synchronized byte[] process(byte dad, byte[] cmd) {
        if (0 == dad)
            return card.process(cmd);
        if (1 != dad || cmd.length < 4 || 0x20 != cmd[0])
            return sw(0x6D00);
        switch (cmd[1]) {
        case 0x11: // RESET CT / RESET ICC
            if (0 != cmd[2])
                card.reset();
            return sw(0x9000);
        case 0x12: // REQUEST ICC
            card.reset();
            return concat(card.getAtr(), sw(0x9000));
        case 0x13: // GET STATUS
            if (0x46 == cmd[3])
                return concat(tlv(0x46, "DESIMSimulated terminal XXV2.0.22;".getBytes(StandardCharsets.ISO_8859_1)), sw(0x9000));
            if ((byte) 0x80 == cmd[3])
                return concat(new byte[] { (byte) 0x80, 1, 5 }, sw(0x9000));
            if ((byte) 0x81 == cmd[3])
                return concat(new byte[] { (byte) 0x81, 3, 1, 0x40, 0x50 }, sw(0x9000));
            return sw(0x6A00);
        case 0x16: // INPUT
            display = text(cmd);
            if (null == keypadInput)
                return sw(0x6401);
            return concat(keypadInput.getBytes(StandardCharsets.ISO_8859_1), sw(0x9000));
        case 0x17: // OUTPUT
            display = text(cmd);
            return sw(0x9000);
        case 0x18: // PERFORM VERIFICATION
        case 0x19: // MODIFY VERIFICATION DATA
            return verification(cmd, 0x19 == cmd[1]);
        default:
            return sw(0x6D00);
        }
    }

    private byte[] verification(byte[] cmd, boolean modify) {
        // 52 L <control> <position> [<position of new PIN>] <card command>
        int off = 5;
        if (cmd.length < off + 4 || 0x52 != cmd[off])
            return sw(0x6A80);
        int len = cmd[off + 1] & 0xFF;
        int control = cmd[off + 2] & 0xFF;
        int pos1 = cmd[off + 3] & 0xFF;
        int pos2 = modify ? cmd[off + 4] & 0xFF : 0;
        int start = off + (modify ? 5 : 4);
        byte[] apdu = new byte[off + 2 + len - start];
        System.arraycopy(cmd, start, apdu, 0, apdu.length);
        String pin = apdu.length < 4 ? null : (String) pins.get(Integer.valueOf(apdu[3] & 0xFF));
        if (null == pin)
            return sw(0x6401);
        byte[] block1 = pinBlock(pin, control);
        byte[] block2 = modify ? block1 : new byte[0];
        if (apdu.length == 4) {
            // header only: the terminal builds the data field
            byte[] body = concat(block1, block2);
            apdu = concat(concat(apdu, new byte[] { (byte) body.length }), body);
        } else {
            System.arraycopy(block1, 0, apdu, pos1 - 1, block1.length);
            if (modify)
                System.arraycopy(block2, 0, apdu, (0 == pos2 ? pos1 + block1.length : pos2) - 1, block2.length);
        }
        return card.process(apdu);
    }

    /** ASCII PIN (coding 1), or a format-2 block 2L + BCD digits + F padding (coding 2). */
    private static byte[] pinBlock(String pin, int control) {
        byte[] ascii = pin.getBytes(StandardCharsets.ISO_8859_1);
        if (2 != (control & 0x03))
            return ascii;
        byte[] b = new byte[8];
        java.util.Arrays.fill(b, (byte) 0xFF);
        b[0] = (byte) (0x20 | ascii.length);
        for (int i = 0; i < ascii.length; i++) {
            int d = ascii[i] - '0';
            int idx = 1 + i / 2;
            // Each PIN character becomes one BCD digit with no check that it is a digit, where a
            // real PIN pad only offers digit keys.
            b[idx] = (byte) (0 == i % 2 ? (b[idx] & 0x0F) | d << 4 : (b[idx] & 0xF0) | d);
        }
        return b;
    }

    private static String text(byte[] cmd) {
        if (cmd.length < 7 || 0x50 != cmd[5])
            return "";
        int len = Math.min(cmd[6] & 0xFF, cmd.length - 7);
        return new String(cmd, 7, len, StandardCharsets.ISO_8859_1);
    }

    private static byte[] tlv(int tag, byte[] value) {
        return concat(new byte[] { (byte) tag, (byte) value.length }, value);
    }

    static byte[] sw(int sw) {
        return new byte[] { (byte) (sw >> 8), (byte) sw };
    }

    static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}
