package welroren.secsignersigg;

/**
 * Reading the content may fail with card status or PKI errors.
 */
interface ContentProvider {
    /**
     * @return Document content as byte array.
     * @exception CardStatusException
     * @exception SecPkiException
     */
    public byte[] getContent() throws CardStatusException, SecPkiException;
}
