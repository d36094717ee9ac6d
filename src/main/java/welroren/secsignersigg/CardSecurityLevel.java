package welroren.secsignersigg;

/**
 * Handle of a PIN entry: a dialog that asks for the PIN, or that tells the user to enter it at
 * the reader's PIN pad. Cards only pass it on to the reader.
 */
interface CardSecurityLevel {

    /**
     * Shows the entry; for a modal dialog this blocks until dispose() or the user closes it.
     */
    void show();

    /**
     * Closes the entry.
     */
    void dispose();

    /**
     * @return the PIN the user entered
     * @throws SecPkiException if the entry was cancelled
     */
    String getPin() throws SecPkiException;
}
