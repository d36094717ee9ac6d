package welroren.secsignersigg;

/**
 * Source of the certificate stack.
 */
interface ProfileSource {

    /**
     * @return whether the online update of the certificate stack is enabled
     */
    boolean isEnabled();

    /**
     * Asks for and runs the online update of the certificate stack.
     *
     * @return whether a new certificate stack was loaded
     */
    boolean isValid();
}
