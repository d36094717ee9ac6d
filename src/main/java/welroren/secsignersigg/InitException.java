package welroren.secsignersigg;

/**
 * A cipher could not be initialised or run (wrong key, wrong password).
 */
class InitException extends Exception {

    /**
     * Only a message is taken; no cause is chained.
     */
    public InitException(String message) {
        super(message);
    }
}
