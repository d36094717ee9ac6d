// STAND-IN for the native CT-API bridge: the JNI library (secctapi / libsecCtApi...) through which
// the card-terminal maker's CT-API (CT_init, CT_data, CT_close) is called. Without it there is no
// real terminal: a port answers only when a SimulatedTerminal is attached to it, by attach() or
// by the system property welroren.ctapi.simulator=<port> (a SimulatedTerminal holding a
// SimulatedCard; its PIN pad types welroren.ctapi.simulator.pin, default 123456, for the signature
// PIN 0x90 and welroren.ctapi.simulator.secrecypin, default 1234, for the secrecy PIN 0x97). Other
// ports fail in init.
package welroren.smartcard.ctapi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CtApi {

    private static final Map ATTACHED = new HashMap();

    /** Terminals opened by this instance, by terminal number. */
    private final Map open = new HashMap();

    public CtApi() {
    }

    /**
     * Attaches a simulated terminal to a port; null detaches it.
     */
    public static synchronized void attach(int port, SimulatedTerminal terminal) {
        if (null == terminal)
            ATTACHED.remove(Integer.valueOf(port));
        else
            ATTACHED.put(Integer.valueOf(port), terminal);
    }

    private static synchronized SimulatedTerminal find(int port) {
        SimulatedTerminal t = (SimulatedTerminal) ATTACHED.get(Integer.valueOf(port));
        if (null == t && String.valueOf(port).equals(System.getProperty("welroren.ctapi.simulator"))) {
            t = new SimulatedTerminal(new SimulatedCard());
            t.setPin(0x90, System.getProperty("welroren.ctapi.simulator.pin", "123456"));
            t.setPin(0x97, System.getProperty("welroren.ctapi.simulator.secrecypin", "1234"));
            ATTACHED.put(Integer.valueOf(port), t);
        }
        return t;
    }

    /**
     * CT_init: opens the terminal at port pn under terminal number ctn.
     *
     * @return 0
     */
    public int init(int ctn, int pn) throws IOException {
        SimulatedTerminal t = find(pn);
        if (null == t)
            throw new IOException("no CT-API driver: no terminal at port " + pn);
        synchronized (open) {
            open.put(Integer.valueOf(ctn), t);
        }
        return 0;
    }

    /**
     * CT_data: sends a command to the terminal (dad 1) or to a card (dad 0).
     *
     * @return the length of the response written to response
     */
    public int data(int ctn, byte dad, byte sad, int lenc, byte[] command, int lenr, byte[] response)
            throws IOException {
        SimulatedTerminal t;
        synchronized (open) {
            t = (SimulatedTerminal) open.get(Integer.valueOf(ctn));
        }
        if (null == t)
            throw new IOException("CT_data: terminal " + ctn + " not initialised");
        byte[] cmd = new byte[lenc];
        System.arraycopy(command, 0, cmd, 0, lenc);
        byte[] rsp = t.process(dad, cmd);
        if (rsp.length > Math.min(lenr, response.length))
            throw new IOException("CT_data: response of " + rsp.length + " bytes exceeds the buffer");
        System.arraycopy(rsp, 0, response, 0, rsp.length);
        return rsp.length;
    }

    /**
     * CT_close.
     *
     * @return 0
     */
    public int close(int ctn) throws IOException {
        synchronized (open) {
            if (null == open.remove(Integer.valueOf(ctn)))
                throw new IOException("CT_close: terminal " + ctn + " not initialised");
        }
        return 0;
    }
}
