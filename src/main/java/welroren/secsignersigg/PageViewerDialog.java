/*
 * Shows a byte array document in a modal dialog with absolute positioning: a top bar with "-", "+"
 * and OK buttons and a page label, and an AnnotationViewer below it. Both constructors pass their
 * arguments to buildLayout, which decodes the packed selection numeral, renders the view and steps
 * forward to the selected page. The "-" and "+" buttons run showPreviousPage and showNextPage,
 * which take the page index from the viewer and show it one-based in the label. OK or the
 * window-closed event runs closeViewer, which stores the value that getSelectedPage later returns,
 * disposes the viewer and hides the dialog.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Modal dialog that shows a document page by page.
 */
class PageViewerDialog extends JDialog {
    private IconButton prevButton = new IconButton();
    private IconButton nextButton = new IconButton();
    private IconButton okButton = new IconButton();
    private JLabel pageLabel = new JLabel();
    private AnnotationViewer pageView;
    /**
     * Zero-based index of the page on view, as last returned by the viewer; the label shows this
     * value plus one.
     */
    private int currentPage = 0;
    /**
     * Set only in closeViewer, so getSelectedPage returns 0 until the viewer has been closed.
     */
    private int selectedPage;

    /**
     * Constructs the PageViewer UI elements and renders the document contained in a byte array.
     * @param pdfDoc byte[] binary data of the document.
     * @param control ComponentFactory
     * @param backgroundColor Color
     * @param width int
     * @param height int
     * @exception ParseException when the document cannot be read.
     */
    public PageViewerDialog(Frame parent, byte[] pdfDoc, ComponentFactory control,
        Color backgroundColor, int width, int height, int selPageNumeral) throws ParseException
    {
        super(parent, "Viewer", true);
        buildLayout(pdfDoc, control, backgroundColor, width, height, selPageNumeral);
    }

    /**
     * Same as the frame constructor, with a dialog as parent.
     */
    public PageViewerDialog(Dialog parent, byte[] pdfDoc, ComponentFactory control, Color backgroundColor,
        int width, int height, int selPageNumeral) throws ParseException
    {
        super(parent, "Viewer", true);
        buildLayout(pdfDoc, control, backgroundColor, width, height, selPageNumeral);
    }

    private final void buildLayout(byte[] pdfDoc, ComponentFactory control, Color backgroundColor,
        int width, int height, int selPageNumeral) throws ParseException
    {
        control.initSizedButton(this.prevButton, "-", 60);
        control.initSizedButton(this.nextButton, "+", 60);
        control.initSizedButton(this.okButton, "OK", 60);
        // Read only after initSizedButton has sized the buttons; the bar is the button height plus
        // 5 pixels above and 5 below.
        int panelHeight = this.prevButton.getHeight() + 10;

        // The 692-pixel height matches the page view created below; the bar height and 30 more
        // pixels are added on top.
        setBounds (100, 0, 500, 692 + panelHeight + 30);
        setVisible (false);
        this.getContentPane ().setLayout (null);
        this.getContentPane ().setBackground (Color.GRAY);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(null);
        buttonPanel.setBounds (0, 0, 490, panelHeight);

        this.prevButton.setLocation (10, 5);
        buttonPanel.add(this.prevButton);
        this.pageLabel.setBounds (75, 5, 80, this.prevButton.getHeight());
        this.pageLabel.setText("  " + VerificationMessages.getMessage(10400008) + " 1");
        this.pageLabel.setHorizontalTextPosition (SwingConstants.CENTER);
        this.pageLabel.setFont (control.plainLabelFont(new Font("Dialog", Font.BOLD, 12)));
        this.pageLabel.setBackground (backgroundColor);
        buttonPanel.add(this.pageLabel);
        this.nextButton.setLocation (160, 5);
        buttonPanel.add (this.nextButton);
        this.okButton.setLocation (410, 5);
        buttonPanel.setBackground (backgroundColor);
        buttonPanel.add (this.okButton);
        // One-pixel black line along the bottom edge of the button bar, placed at panelHeight - 1.
        JPanel dummy = new JPanel();
        dummy.setBackground (Color.BLACK);
        dummy.setBounds (0, panelHeight - 1, 490, 1);
        dummy.setLayout (null);
        buttonPanel.add (dummy);
        this.getContentPane ().add (buttonPanel);

        // decode selection numeral:
        int selPage;
        int selX, selY;
        // The numeral packs the page and a position as page*10000 + selX*100 + selY; for 31207
        // this gives page 3, selX 12 and selY 7.
        selPage = selPageNumeral / 10000;
        selX = (selPageNumeral - 10000*selPage) / 100;
        selY = selPageNumeral - 10000*selPage - 100*selX;

        this.pageView = new AnnotationViewer( pdfDoc, 490, 692, width, height);
        this.pageView.setLocation (0, panelHeight);
        this.pageView.renderToBuffer (selX, selY);
        // Steps forward from the first page selPage - 1 times, so page 3 takes two calls; a page
        // of 0 or 1 leaves the first page shown.
        for (int i = 1; i < selPage; i++) {
            this.showNextPage();
        }
        this.getContentPane ().add (this.pageView);

        // Initialize the buttons' event listeners
        PageButtonListener buttonListener = new PageButtonListener();
        this.prevButton.addActionListener (buttonListener);
        this.nextButton.addActionListener (buttonListener);
        this.okButton.addActionListener (buttonListener);
        // Runs closeViewer when the window-closed event arrives, the same step the OK button
        // takes.
        addWindowListener (new WindowAdapter() {
            @Override
            public void windowClosed (WindowEvent evt) {
                closeViewer();
            }
        });
        this.getContentPane ().repaint ();
    }

    private final void showPreviousPage() {
        this.currentPage = this.pageView.initialize();
        this.pageLabel.setText("  " + VerificationMessages.getMessage(10400008) + " " + (1+this.currentPage));
    }

    private final void showNextPage() {
        this.currentPage = this.pageView.reset();
        this.pageLabel.setText("  " + VerificationMessages.getMessage(10400008) + " " + (1+this.currentPage));
    }

    private final void closeViewer() {
        // Passes the one-based page number to the viewer and keeps what it returns as the
        // selection, before the viewer is disposed.
        this.selectedPage = this.pageView.setLineJoin(currentPage + 1);
        this.pageView.dispose();
        this.setVisible (false);
    }

    public int getSelectedPage () {
        return this.selectedPage;
    }

    /**
     * Listener for the buttons in the top line
     */
    class PageButtonListener implements ActionListener {
        public void actionPerformed (ActionEvent event) {
            Object source = event.getSource();
            // Matches the event source by identity against the three buttons; any other source is
            // ignored.
            if (source == PageViewerDialog.this.prevButton) {
                PageViewerDialog.this.showPreviousPage();
            } else if (source == PageViewerDialog.this.nextButton) {
                PageViewerDialog.this.showNextPage();
            } else if (source == PageViewerDialog.this.okButton) {
                PageViewerDialog.this.closeViewer();
            }
        }
    } // end of inner class PageButtonListener
}
