package welroren.secsignersigg;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A modal dialog with the source of the settings and skin it shows itself with.
 */
class BaseDialog extends JDialog {

  private final ValidationSource validationSource;

  /**
   * @param source settings and skin, or null for the defaults
   */
  public BaseDialog(Dialog owner, String title, ValidationSource source) {
    // true makes the dialog modal: its owner is blocked until it closes. The source may be null.
    super(owner, title, true);
    validationSource = source;
  }

  public BaseDialog(Frame owner, String title, ValidationSource source) {
    super(owner, title, true);
    validationSource = source;
  }

  /**
   * @return settings and skin, or null
   */
  public ValidationSource getValidationSource() {
    return validationSource;
  }
}
