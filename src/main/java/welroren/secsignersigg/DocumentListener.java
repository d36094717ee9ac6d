package welroren.secsignersigg;

/**
 * Is told what the user does in a document view.
 */
interface DocumentListener {

    /**
     * @param index the index of the document now shown
     */
    void documentChanged(int index);

    /**
     * @param page the index of the page now shown
     */
    void pageChanged(int page);

    /**
     * The end of a document has been shown.
     *
     * @param index the index of the document
     * @param page the index of the page
     */
    void endReached(int index, int page);

    /**
     * @param index the index of the document the user selected
     */
    void documentSelected(int index);
}
