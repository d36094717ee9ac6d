package welroren.secsignersigg;

/**
 * A password for PACE (password authenticated connection establishment) with an ID card: MRZ,
 * CAN, PIN or PUK.
 */
abstract class PasswordBase {

    /**
     * @param password the password as entered; not kept, as nothing reads it back
     */
    protected PasswordBase(String password) {
    }

    /**
     * @return the PACE password id: 1 MRZ, 2 CAN, 3 PIN, 4 PUK
     */
    public abstract int getPasswordId();

    /**
     * @return the name of the password kind
     */
    public abstract String getName();
}
