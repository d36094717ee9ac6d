/*
 * A password with id 2 and display name CAN, built on the shared password base.
 */
package welroren.secsignersigg;

class CanPassword extends PasswordBase {

  public CanPassword(String password) {
    super(password);
  }

  @Override
  public int getPasswordId() {
    return 2;
  }

  @Override
  public String getName() {
    return "CAN";
  }

}
