package welroren.secsignersigg;

/**
 * A card reader with a display and a keypad.
 */
interface CardStringAccess {

    /**
     * Shows a text on the reader's display.
     */
    void writeString(String text) throws SecPkiException;

    /**
     * Shows a prompt and waits for the user's input at the keypad.
     *
     * @return the digits entered; empty if only OK was pressed
     */
    String readString(String prompt) throws SecPkiException;
}
