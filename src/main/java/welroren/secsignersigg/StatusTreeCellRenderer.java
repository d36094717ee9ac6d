package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

///
///    Uses the state of the node to change color and font per cell.
///
class StatusTreeCellRenderer extends DefaultTreeCellRenderer 
{
    /// 
    /// Color for node state 1.
    protected static final Color pinkColor    = new Color(236,7,114);

    /// 
    /// Color for node state 2.
    protected static final Color purpleColor  = new Color(127,10,236);

    ///
    /// Color for node state 3.
    protected static final Color orangeColor  = new Color(233,149,24);

    /// 
    /// Color for node state 4.
    protected static final Color oliveColor   = new Color(124,131,0);

    /// Monospaced font, in plain style.
    private static final Font plainFont = new Font("Monospaced",Font.PLAIN,12);

    /// Monospaced font in bold style, to catch attention.
    private static final Font boldFont  = new Font("Monospaced",Font.BOLD,12);

    ///
    /// Returns the standard renderer component but modifies 
    /// the foreground color and the font according to the node state.
    ///
    @Override
    public Component getTreeCellRendererComponent( 
        JTree     aTree, 
        Object    aValue, 
        boolean   aSelected, 
        boolean   aExpanded, 
        boolean   aLeaf, 
        int       aRow, 
        boolean   aHasFocus)
    {
        // The superclass call sets up selection colours and icons first; text, colour and font are
        // then overwritten below.
        super.getTreeCellRendererComponent(aTree, aValue, aSelected, aExpanded, aLeaf, aRow, aHasFocus);

        // Defaults are reset on every call because the renderer component is reused for each cell,
        // so a bold font from a previous row would otherwise stick.
        Font font  = plainFont;
        Color color = Color.black;
        if (aValue instanceof HashTreeNode)
        {
            HashTreeNode node = (HashTreeNode) aValue;
            // Replaces the text from toString() that the superclass set with the node's own label.
            setText(node.getLabel());
            
            // Only states 1 to 4 are highlighted in bold with their colour; any other state keeps
            // plain black text.
            switch (node.getState())
            {
            case 1:
                color = pinkColor;
                font = boldFont;
                break;

            case 2:
                color = purpleColor;
                font = boldFont;
                break;

            case 3:
                color = orangeColor;
                font = boldFont;
                break;

            case 4:
                color = oliveColor;
                font = boldFont;
                break;
            }
        }

        // Applied for every value, including objects that are not HashTreeNodes, which therefore
        // always show plain black text.
        setForeground(color);
        setFont(font);
        // Returns the renderer itself, as DefaultTreeCellRenderer does, so the same component is
        // used for every cell.
        return(this);
    }
}
