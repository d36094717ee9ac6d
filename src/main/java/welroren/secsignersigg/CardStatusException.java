package welroren.secsignersigg;

/**
 * The card answered a command with a status word other than 9000.
 */
class CardStatusException extends Exception {

    /** Status word SW1SW2, e.g. 0x6A82. */
    private int statusWord;

    /**
     * @param sw1 first status byte; a sign-extended byte is masked to 0..255
     * @param sw2 second status byte; a sign-extended byte is masked to 0..255
     */
    public CardStatusException(int sw1, int sw2, String message) {
        // A sign-extended byte still gives the right word: sw1 = (byte) 0x90 = -112 and sw2 = 0
        // give 0x9000.
        this(((sw1 & 0xFF) << 8) | (sw2 & 0xFF), message);
    }

    /**
     * @param statusWord the status word SW1SW2
     */
    public CardStatusException(int statusWord, String message) {
        super(message);
        // Only the low 16 bits are kept, so a wider int still yields SW1SW2.
        this.statusWord = statusWord & 0xFFFF;
    }

    /**
     * @return the status word SW1SW2
     */
    public int getStatusWord() {
        return statusWord;
    }
}
