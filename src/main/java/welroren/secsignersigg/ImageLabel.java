package welroren.secsignersigg;

import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A label that shows an image read from an image source, and another image while the mouse is
 * over it (when one is set and the label is enabled).
 */
class ImageLabel extends JLabel {

  private ResourceJar imageSource;
  private Icon normalIcon;
  private Icon highlightIcon;

  /** Swaps the images when the mouse enters or leaves; added with the first highlight image. */
  private MouseAdapter rollover;

  /**
   * @param source jar from which the images are read
   */
  public void setImageSource(ResourceJar source) {
    imageSource = source;
  }

  /**
   * Shows the image of that name; the label takes its size. A missing image changes nothing.
   */
  public void setIconName(String name) {
    ImageIcon icon = loadIcon(name);
    if (null != icon) {
      setNormalIcon(icon);
      setSize(icon.getIconWidth(), icon.getIconHeight());
    }
  }

  /**
   * Sets the image shown while the mouse is over the label.
   */
  public void setRolloverIconName(String name) {
    // A null name or a missing image clears the highlight image; the listener then does nothing on
    // entry.
    setHighlightIcon(loadIcon(name));
  }

  public void setNormalIcon(Icon icon) {
    normalIcon = icon;
    setIcon(icon);
  }

  public void setHighlightIcon(Icon icon) {
    highlightIcon = icon;
    if (null != icon && null == rollover) {
      rollover = new MouseAdapter() {
        public void mouseEntered(MouseEvent e) {
          // A disabled label keeps its normal image under the mouse.
          if (null != highlightIcon && isEnabled()) {
            setIcon(highlightIcon);
          }
        }

        public void mouseExited(MouseEvent e) {
          // Leaving always restores the normal image, even when the label is disabled.
          if (null != normalIcon) {
            setIcon(normalIcon);
          }
        }
      };
      addMouseListener(rollover);
    }
  }

  /**
   * Once an image is shown the text is not drawn (the image carries it); it is kept as the
   * accessible name.
   */
  public void setText(String text) {
    // Before any image is set the text is drawn as usual.
    if (null == getIcon()) {
      super.setText(text);
    } else {
      getAccessibleContext().setAccessibleName(text);
    }
  }

  private final ImageIcon loadIcon(String name) {
    // A null name or no image source counts as a missing image and is logged the same way.
    Image img = (null == name || null == imageSource) ? null : imageSource.getImage(name);
    if (null == img) {
      Log.info("Icon " + name + " not found.");
      return null;
    }
    return new ImageIcon(img);
  }
}
