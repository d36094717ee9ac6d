package welroren.secsignersigg;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * A text label that can work like a label of a form: when enabled as such
 * ({@link #setLabelEnabled}), a click on it clicks the button (or focuses the component) it is the
 * label for. A linked label does the same for the label it was linked to.
 */
class TextLabel extends JLabel {

  private boolean labelEnabled;
  /** The label whose component a click on this label acts on; null for its own. */
  private TextLabel owner;

  /** Acts on clicks; added when the label is first enabled as a label. */
  private MouseAdapter clicks;

  public void setLabelEnabled(boolean enabled) {
    labelEnabled = enabled;
    // The listener is added only once, however often the label is enabled; when disabled it stays,
    // and activate ignores the click.
    if (enabled && null == clicks) {
      clicks = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          activate();
        }
      };
      addMouseListener(clicks);
    }
  }

  /**
   * Makes a click on the other label act on this label's component.
   */
  public void addLinkedLabel(TextLabel label) {
    // The link is stored on the other label, which then acts on this label's labelFor; a label
    // keeps only its last owner.
    label.owner = this;
  }

  private final void activate() {
    if (!labelEnabled) {
      return;
    }
    Component c = (null == owner ? this : owner).getLabelFor();
    if (c instanceof AbstractButton) {
      // A hidden or disabled button is not clicked.
      if (c.isVisible() && c.isEnabled()) {
        ((AbstractButton) c).doClick();
      }
    } else if (null != c) {
      c.requestFocusInWindow();
    }
  }
}
