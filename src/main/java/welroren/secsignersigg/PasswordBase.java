package welroren.secsignersigg;

/**
 * A password for PACE (password authenticated connection establishment) with an ID card: MRZ,
 * CAN, PIN or PUK.
 */
abstract class PasswordBase {

    /** The password as entered. */
    protected final String password;

    protected PasswordBase(String password) {
        this.password = password;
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
