package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.accessibility.AccessibleContext;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.KeyStroke;

/**
 * A button that displays an icon image read from an image source.
 */
class IconButton extends JButton {

	private ResourceJar imageSource;
	private int alignment = 0;
	private boolean squareFocus = false;
	private Color focusColor = null;

	/**
	 * Constructor.
	 */
	public IconButton() {
		super();
		setBorderPainted(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		InputMap m = getInputMap();
		// Enter is bound to the same "pressed"/"released" actions as space, so a focused icon
		// button also fires on Enter; the key-up stroke ("true") is what completes the click.
		m.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
				"pressed");
		m.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true),
				"released");
	}
	/**
	 * Set the image source.
	 * @param ij jar from which images are to
	 *            be read
	 */
	public void setImageSource(ResourceJar ij) {
		imageSource = ij;
	}

	/**
	 * Sets the icon.
	 * @param iconName name of the icon.
	 */
	public void setIconName(String iconName) {
		ImageIcon icon = loadIcon(iconName);
		if (icon != null) {
			// Runs before setIcon, while getIcon() may still be null, so this call can still clear
			// the text through the override below.
			setText(null);
			setContentAreaFilled(false);
			Dimension d = new Dimension(icon.getIconWidth(),
					icon.getIconHeight());
			setIcon(icon);
			// The disabled icon is the normal image, so a disabled button looks unchanged unless
			// setDisabledIconName is called afterwards.
			setDisabledIcon(icon);
			alignIcon();
			setSize(d.width, d.height);
		}
	}

	/**
	 * Set the rolloverIcon
	 * @param iconName name of the icon.
	 */
	public void setRolloverIconName(String iconName) {
		setRolloverIcon(loadIcon(iconName));
		setRolloverEnabled(true);
	}
	/**
	 * Set the disabledIcon
	 * @param iconName name of the icon.
	 */
	public void setDisabledIconName(String iconName) {
		setDisabledIcon(loadIcon(iconName));
	}
	/**
	 * Returns null when the name or image source is null or the image is missing; the absence is
	 * logged, and callers then set a null icon.
	 */
	private final ImageIcon loadIcon(String iconName) {
		ImageIcon icon = null;
		if (iconName != null && null != imageSource) {
			Image img = imageSource.getImage(iconName);
			if (img != null) {
				icon = new ImageIcon(img);
			}
		}
		if (null == icon) {
			Log.info("Icon "+iconName+" not found.");
		}
		return icon;
	}
	public void setText(String txt) {
		// Once an icon is set, text changes are ignored, so an icon button never shows a label
		// next to its image.
		if (getIcon() == null) {
			super.setText(txt);
		}
	}

	/**
	 * Aligns the icon of the button (the size of the button is set to the
	 * icon size): 0 keeps the left edge, 1 centers, 2 keeps the right edge.
	 */
	public void alignIcon() {
		Icon icon = getIcon();
		if (null != icon) {
			final int w = icon.getIconWidth();
			final int h = icon.getIconHeight();
			switch (alignment) {
				case 0 :
					Rectangle bl = this.getBounds();
					this.setBounds(bl.x, bl.y, w, h);
					break;
				case 1 :
					Rectangle bc = this.getBounds();
					// Keeps the centre fixed: width 100 and icon 40 shift x by 30. A wider icon
					// gives a negative shift.
					int nx = bc.x + (bc.width - w) / 2;
					this.setBounds(nx, bc.y, w, h);
					break;
				case 2 :
					Rectangle br = this.getBounds();
					// Keeps the right edge fixed: width 100 and icon 40 shift x by 60. An
					// alignment outside 0..2 leaves the bounds unchanged.
					int newx = br.x + (br.width - w);
					this.setBounds(newx, br.y, w, h);
					break;
			}
		}
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (this.hasFocus() && this.isFocusPainted()) {
			Dimension size = this.getSize();
			if (squareFocus) {
				g.setColor(null == focusColor ? Color.darkGray : focusColor);
				// Drawn after super.paint so the outline lies above the icon; the insets of 1 and
				// 2 keep it within the component edge.
				g.drawRect(1, 1, size.width - 3, size.height - 3);
			} else {
				g.setColor(
						null == focusColor
								? new Color(255, 204, 43)
								: focusColor);
				g.drawRoundRect(2, 2, size.width - 5, size.height - 5, 10, 10);
			}
		}
	}
	protected class AccessibleIconButton extends AccessibleJButton {

		private IconButton owner;
		
		/**
		 * C'tor.
		 */
		public AccessibleIconButton(IconButton button) {
			owner = button;
		}
		
		/**
		 * Create the name of the accessible (the tooltip followed by
		 * a line break and the original accessible name).
		 */
		public String getAccessibleName() {
			String toolTip = owner.getToolTipText();
			if (null != toolTip) {
				// Null parts are skipped. With both parts null the name is null; with only a
				// tooltip it ends with the line break.
				toolTip += "\n";
			}
			String origName = super.getAccessibleName();
			if (null != origName) {
				toolTip = null == toolTip ? origName : toolTip + origName;
			}
			return toolTip;
		}
		
	}
	/* (non-Javadoc)
	 * @see javax.swing.JComponent#getAccessibleContext()
	 */
	public AccessibleContext getAccessibleContext() {
		if (accessibleContext == null) {
			accessibleContext = new AccessibleIconButton(this);
		}
		return accessibleContext;
	}
	public void setSquareFocus(boolean squareFocus) {
		this.squareFocus = squareFocus;
	}
	public void setFocusColor(Color focusColor) {
		this.focusColor = focusColor;
	}

}
