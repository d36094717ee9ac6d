package welroren.secsignersigg;

/**
 * Listens to the card-reader window.
 */
interface PanelListener {

    /**
     * Wakes the listener up.
     */
    void notifyListener();

    /**
     * The user asks to search another card reader.
     */
    void onTryOtherReader();
}
