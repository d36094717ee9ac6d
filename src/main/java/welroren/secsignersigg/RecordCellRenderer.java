package welroren.secsignersigg;

import java.awt.Component;
import java.awt.Image;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Renders the archive time stamps (SignerProfile) of a verified evidence record with the valid or
 * not valid icon of the resources.
 */
class RecordCellRenderer extends DefaultListCellRenderer {

    private final ImageIcon validIcon;

    private final ImageIcon invalidIcon;

    /** @param resources source of the icons; without it no icons are shown */
    public RecordCellRenderer(ResourceJar resources) {
        // The icons are loaded once per renderer, not once per cell.
        validIcon = icon(resources, "gfx/i_gueltig.gif");
        invalidIcon = icon(resources, "gfx/i_nicht_gueltig.gif");
    }

    private static ImageIcon icon(ResourceJar resources, String name) {
        Image image = null == resources ? null : resources.getImage(name);
        // A missing resource or image gives a null icon, so the cell shows text only.
        return null == image ? null : new ImageIcon(image);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Any other value keeps what the default renderer set up.
        if (value instanceof SignerProfile)
            setIcon(((SignerProfile) value).isValid() ? validIcon : invalidIcon);
        // The same component is returned for every cell, as Swing renderers are, so its state must
        // be set again on each call.
        return this;
    }
}
