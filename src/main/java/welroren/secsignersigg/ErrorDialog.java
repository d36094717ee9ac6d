/*
 * Shows a modal message with one OK button and records whether the user left through that button.
 * Every constructor ends in init, which builds the label and button after BaseDialog's constructor
 * has run.
 */
package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A modal dialog showing a message (HTML allowed) with an OK button.
 */
class ErrorDialog extends BaseDialog {

  /**
   * Only the OK listener sets this, so closing the window any other way leaves it false.
   */
  private boolean confirmed;

  public ErrorDialog(Frame owner, String text) {
    this(owner, null, text);
  }

  public ErrorDialog(Dialog owner, String text) {
    this(owner, null, text);
  }

  public ErrorDialog(Frame owner, String title, String text) {
    // The Frame path passes no validation source; only the Dialog path accepts one.
    super(owner, title, null);
    init(text);
  }

  public ErrorDialog(Dialog owner, String title, String text) {
    this(owner, title, text, null);
  }

  public ErrorDialog(Dialog owner, String title, String text, ValidationSource source) {
    super(owner, title, source);
    init(text);
  }

  /**
   * @return true if the user closed the dialog with OK
   */
  public boolean isConfirmed() {
    return confirmed;
  }

  private final void init(String text) {
    JLabel label = new JLabel(text);
    label.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
    JButton ok = new JButton("OK");
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        confirmed = true;
        dispose();
      }
    });
    JPanel buttons = new JPanel(new FlowLayout());
    buttons.add(ok);
    getContentPane().add(label, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    // Enter presses OK too.
    getRootPane().setDefaultButton(ok);
    // pack comes before centring so the location is computed from the final size.
    pack();
    setLocationRelativeTo(getOwner());
  }
}
