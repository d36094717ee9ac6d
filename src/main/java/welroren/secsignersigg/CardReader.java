package welroren.secsignersigg;

import java.math.BigInteger;

import welroren.smartcard.ctapi.CtApi;
import welroren.windows.WinTools;

/**
 * One card terminal (or terminal slot) with the card in it. open() searches for the next one.
 */
abstract class CardReader {

    /**
     * P2 byte of the PIN pad commands (CT-BCS PERFORM / MODIFY VERIFICATION): 0 lets the reader
     * use its own prompt.
     */
    static int pcscPriority = 0;

    /** 0 while searching is allowed; 1 after shutdown, 2 after cancel (see setWaitState). */
    private static volatile int waitState = 0;

    /** Terminal numbers (ctn) handed to CT-API; each opened port gets its own. */
    private static int nextCtn = 1;

    /** CT-API reader types in search order, each with its port mask in CardSearchState. */
    private static final String[] CT_TYPES = { "cybJk", "kaan", "towi", "gerTel", "orga", "cardM",
            "chipP", "cherry", "omnikey", "cardStarM", "scmHealth", "hyp", "bitsN", "bitsC" };

    /** Ports of the mask bits 0-3 (and 47-50 for Hypercom): bit b is port b+1. */
    private static final int[] PORT_BITS = { 0, 1, 2, 3 };
    private static final int[] HYP_PORT_BITS = { 0, 1, 2, 3, 47, 48, 49, 50 };

    /**
     * Searches the next card reader not yet tried in the given state: CT-API readers of every
     * enabled type on their ports, then PC/SC, then the PKCS#11 middlewares. Each try is marked in
     * the state, so a later call (for example after "try other reader") goes on with the next one.
     *
     * @param owner the watcher that will poll the reader
     * @param readerName the name of the desired reader; empty for any
     * @param state the search state, updated here
     * @param listener told the description of a found reader, or null
     * @param providers the paths of the native reader libraries, or null
     * @param winTools Windows helpers, or null
     * @param config the settings that enable reader types
     * @return the reader, or null if none is left to try (or the search was stopped)
     */
    static CardReader open(SmartCardWatcher owner, String readerName, CardSearchState state,
            CardEventListener listener, ReaderProviders providers, WinTools winTools, OcspSettings config)
            throws SecPkiException {
        // Any stop set by setWaitState before this call is cleared here; only a stop that arrives
        // during the search ends it early.
        waitState = 0;
        if (null != providers)
            Log.debug("Searching card readers, CT-API bridge " + providers.getCtApiLibrary());
        // CT-API readers come first. A reader found here returns at once and leaves the PC/SC and
        // PKCS#11 flags unset, so the next call resumes with the remaining CT-API ports.
        CardReader reader = openCtApi(readerName, state);
        if (null != reader) {
            if (null != listener)
                listener.onStatus(1, reader.getDescription());
            return reader;
        }
        // No bridge library of this build serves PC/SC or PKCS#11, so these are marked as searched.
        if (!state.isPcsc()) {
            Log.debug("PC/SC readers not searched: no PC/SC bridge for "
                    + (null == providers ? null : providers.getPcscLibrary()));
            state.setPcsc();
        }
        if (!state.hasAllPkcs11()) {
            Log.debug("PKCS#11 tokens not searched: no PKCS#11 bridge for "
                    + (null == providers ? null : providers.getPkcs11Library()));
            state.setAllPkcs11();
        }
        return null;
    }

    /**
     * Tries the CT-API ports whose bits are not yet set, type by type.
     */
    private static CardReader openCtApi(String readerName, CardSearchState state) {
        // One CtApi is shared by every port tried in this call; each port gets its own terminal
        // number (ctn).
        CtApi ctapi = new CtApi();
        for (int t = 0; t < CT_TYPES.length; t++) {
            int[] bits = "hyp".equals(CT_TYPES[t]) ? HYP_PORT_BITS : PORT_BITS;
            for (int b = 0; b < bits.length; b++) {
                // This is checked before each port, so a stop takes effect between tries and never
                // interrupts a connect already running.
                if (0 != waitState)
                    return null;
                BigInteger mask = getMask(state, t);
                if (mask.testBit(bits[b]))
                    continue;
                // The bit is set before connecting, so a port that fails or is skipped is not
                // tried again with the same state. For example, after port 1 of type 0 the cybJk
                // mask is 1 (bit 0).
                setMask(state, t, mask.setBit(bits[b]));
                int port = bits[b] + 1;
                int ctn;
                // The counter is shared by every search, so the lock keeps two threads from
                // getting the same ctn. Numbers are never reused, even for ports that fail.
                synchronized (CardReader.class) {
                    ctn = nextCtn++;
                }
                CtApiCardReader reader = null;
                try {
                    reader = createCtApiReader(t, new CardReaderDevice(ctapi, ctn), ctapi, port);
                    // A port without a terminal is released and the search goes on with the next
                    // bit.
                    if (!reader.connect()) {
                        reader.disconnect();
                        continue;
                    }
                    // An empty name accepts every reader; otherwise the description must contain
                    // the name somewhere.
                    if (readerName.length() > 0 && reader.getDescription().indexOf(readerName) < 0) {
                        Log.debug("Skipping reader " + reader.getDescription() + ", desired is " + readerName);
                        reader.disconnect();
                        continue;
                    }
                    return reader;
                } catch (SecPkiException e) {
                    // A failing port is only logged. The exception does not leave openCtApi, and
                    // the search goes on.
                    Log.debug("No " + CT_TYPES[t] + " reader at CT-API port " + port + ": " + e.getMessage());
                    if (null != reader)
                        reader.disconnect();
                }
            }
        }
        return null;
    }

    /**
     * The case numbers follow the order of CT_TYPES. Any index above 12 gives the last type.
     */
    private static CtApiCardReader createCtApiReader(int type, CardReaderDevice device, CtApi ctapi,
            int port) throws SecPkiException {
        switch (type) {
        case 0: return new ReinerCyberJackReader(device, ctapi, port);
        case 1: return new KobilKaanReader(device, ctapi, port);
        case 2: return new TowitokoChipdriveReader(device, ctapi, port);
        case 3: return new GermanTelematicsReader(device, ctapi, port);
        case 4: return new OrgaSlotReader(device, ctapi, port, (byte) 1);
        case 5: return new OmnikeyCardManReader(device, ctapi, port);
        case 6: return new ScmChipdrivePinpadPort(device, ctapi, port);
        case 7: return new CherrySmartBoardPort(device, ctapi, port);
        case 8: return new Omnikey8751EHealthReader(device, ctapi, port);
        case 9: return new CcvStarMedic2Port(device, ctapi, port);
        case 10: return new ScmEHealthReader(device, ctapi, port);
        case 11: return new HypercomReader(device, ctapi, port);
        case 12: return new ScmChipdriveDesktopPort(device, ctapi, port);
        default: return new CcvStarMedic2ComPort(device, ctapi, port);
        }
    }

    /**
     * The indices must match CT_TYPES and createCtApiReader. Index 13 and above all map to the
     * bitsC mask.
     */
    private static BigInteger getMask(CardSearchState s, int type) {
        switch (type) {
        case 0: return s.getCybJk();
        case 1: return s.getKaan();
        case 2: return s.getTowi();
        case 3: return s.getGerTel();
        case 4: return s.getOrga();
        case 5: return s.getCardM();
        case 6: return s.getChipP();
        case 7: return s.getCherry();
        case 8: return s.getOmnikey();
        case 9: return s.getCardStarM();
        case 10: return s.getScmHealth();
        case 11: return s.getHyp();
        case 12: return s.getBitsN();
        default: return s.getBitsC();
        }
    }

    /**
     * The indices must match getMask, or a tried port would be marked in another type's mask.
     */
    private static void setMask(CardSearchState s, int type, BigInteger v) {
        switch (type) {
        case 0: s.setCybJk(v); break;
        case 1: s.setKaan(v); break;
        case 2: s.setTowi(v); break;
        case 3: s.setGerTel(v); break;
        case 4: s.setOrga(v); break;
        case 5: s.setCardM(v); break;
        case 6: s.setChipP(v); break;
        case 7: s.setCherry(v); break;
        case 8: s.setOmnikey(v); break;
        case 9: s.setCardStarM(v); break;
        case 10: s.setScmHealth(v); break;
        case 11: s.setHyp(v); break;
        case 12: s.setBitsN(v); break;
        default: s.setBitsC(v);
        }
    }

    /**
     * Stops a search in progress: 1 on shutdown, 2 on cancel. The next open() starts afresh.
     */
    static void setWaitState(int state) {
        waitState = state;
    }

    /**
     * @return the human-readable description of the reader
     */
    public abstract String getDescription();

    /**
     * @return the reader's firmware or version text
     */
    public abstract String getReaderName();

    /**
     * @return the answer to reset of the inserted card
     */
    public abstract byte[] getAtr() throws SecPkiException;

    /**
     * Sends a command to the card.
     *
     * @return the response with the status word
     */
    public abstract byte[] transmit(byte[] apdu) throws SecPkiException;

    /**
     * @return whether a card is in the reader
     */
    public abstract boolean isCardPresent() throws SecPkiException;

    /**
     * @return whether the reader's PIN pad can be used; false by default
     */
    public boolean isConnected() {
        return false;
    }

    /**
     * @return whether PINs are entered at the reader (secure PIN entry)
     */
    public boolean isAvailable() {
        // Subclasses that override only isConnected get the same answer here.
        return isConnected();
    }

    /**
     * Releases the reader.
     */
    public abstract void close() throws SecPkiException;

    /**
     * Writes the errors the reader recorded to the log and forgets them.
     */
    public void dumpErrors() {
        Log.debug("No error log for reader " + getDescription());
    }
}
