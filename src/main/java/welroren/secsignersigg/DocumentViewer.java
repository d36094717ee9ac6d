/*
 * Shows a list of documents, given as raw loaded bytes or as parsed document objects, one at a
 * time inside a scroll pane. Around it sits a toolbar for document and page navigation, zoom, font
 * size and view mode, and a warning panel below. loadDocuments stores the arrays and calls
 * showDocumentAt, which clamps the index, tells the DocumentListener and runs showDocument.
 * showDocument sniffs the content to pick a mode, builds or reuses contentView through one show
 * method per mode, then refreshes panel visibility, control state, warnings and the page combo.
 * The fields index, page, pageCount, mode and zoom are shared by every handler. Inner listener
 * classes send button, combo, key, drag and scroll events back into the same navigation and zoom
 * methods, and setBounds or a debounced resize timer finishes fit zooms that need the component's
 * real size.
 */
package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.EditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * contentView is replaced only when the mode changes, so consecutive documents of the same type
 * reuse one view object and only get new content.
 */
class DocumentViewer extends JPanel implements ViewerControl {
    /**
     * Raw contents, indexed by index. When non-null, every show method reads from it in preference
     * to entries. clearDocuments sets it to null.
     */
    private LoadedContent[]     documents;

    /**
     * Parsed document objects used when documents is null; showDocument then takes the mode from
     * getDocumentType, and the PDF and image paths cast the entry directly. loadDocuments and
     * clearDocuments both reset it to null.
     */
    private AnnotationOwner[]   entries;

    /**
     * Optional descriptions parallel to documents; loadDocuments rejects an array of a different
     * length. Used for the title label, tooltips, the binary info text and the ZIP view's archive
     * name.
     */
    private String[]            names;

    /**
     * Zero-based current document; -1 means nothing is shown yet, which makes a following
     * showDocumentAt(0) always reload instead of being skipped as unchanged.
     */
    private int                 index;

    /**
     * Index before the latest showDocument call; showXml compares it with index to choose between
     * replacing and updating the XML content.
     */
    private int                 previousIndex;

    /**
     * Number of documents, 0 when the array is null; bounds document navigation and decides
     * whether the document navigator is shown.
     */
    private int                 count;

    /**
     * Zero-based current page; showDocument resets it to 0 for every document.
     */
    private int                 page;

    /**
     * Page total of the current document; showDocument resets it to 1, and only the PDF and image
     * paths raise it.
     */
    private int                 pageCount;

    /**
     * Scale factor where 1.0 is 100 percent; 0 and -1 are fit requests (whole page and page
     * width), which computeFitZoom turns into a positive value. It is read and written only
     * through the synchronized getZoom and storeZoom.
     */
    private float               zoom;

    /**
     * Set by bit 1 of setViewerOptions; when true showDocument keeps the current zoom instead of
     * loading the per-type zoom from settings.
     */
    private boolean             zoomLocked = false;

    private int                 fontSize;

    /**
     * Mode of the previously shown document; releaseViewIfChanged compares it with the new mode.
     * showError sets it to -1 so the fallback view is always built fresh.
     */
    private int                 lastMode;

    // view mode: 0 none, 1 binary, 2 PDF, 3 XML, 4 HTML, 5 RTF, 6 ZIP,
    // 7 TIFF, 8 plain text
    private int                 mode;

    /**
     * Derived from mode by mimeTypeFor, but showImage replaces it with the decoded image's own
     * type.
     */
    private String              mimeType;

    /**
     * Index whose warnings were last evaluated; checkWarnings does nothing while it equals index,
     * and its start value of -1 forces the first check.
     */
    private int                 checkedIndex;

    /**
     * zoomIn multiplies and zoomOut divides by this; for example 1.0 becomes 1.1 and then 1.21, or
     * 1.0 becomes about 0.909.
     */
    private final float         zoomStep = 1.1f;

    /**
     * Values behind zoomCombo's entries after its caption item, so combo index i maps to
     * zoomLevels[i - 1]. The leading -1 and 0 are the width and page fit requests; the rest are
     * percentages, so 150 becomes 1.5.
     */
    private final int           zoomLevels[] = { -1, 0, 600, 400, 300, 250,
            200, 150, 100, 50, 25, 10 };

    /**
     * Choices offered in fontSizeCombo, stored there as strings, which is why selection and
     * parsing go through String conversions.
     */
    private final int           fontSizes[] = { 8, 9, 10, 11, 12, 14, 16, 20, 22, 26 };

    /**
     * Supplies the resource loader for icons and images, the label font and sized buttons; the
     * constructor substitutes a SkinFactory when given null.
     */
    private ComponentFactory   appContext;

    /**
     * Source of per-type zoom, font size, scroll increment, scroll and page modes, image hints and
     * validation switches; applySettings replaces it.
     */
    private OcspSettings        settings;

    /**
     * Receives documentChanged, pageChanged and endReached notifications; may be null, and every
     * call site checks for that.
     */
    private DocumentListener    listener;

    /**
     * Label font of the toolbar widgets, set by setFont.
     */
    private Font                font;

    /**
     * Monospaced font for text, XML and HTML views; setFontSize changes its size, and new views
     * copy it and select the matching fontSizeCombo entry.
     */
    private Font                baseFont;

    private Color               warningColor;

    /**
     * Applied to text, XML, HTML and RTF views when they are created, and by setBackgroundColor to
     * the current view.
     */
    private Color               backgroundColor;

    /**
     * When true, checkWarnings also runs PDF validation and fills complaintList;
     * setWarningsVisible also fixes the warning panel's height.
     */
    private boolean             warningsVisible;

    /**
     * Pages form one scrolling strip; applySettings lets it exclude doublePage. It is passed to
     * PDF and image views only when they are created, and ScrollHandler keeps page in step while
     * scrolling.
     */
    private boolean             continuousScroll;

    /**
     * Two pages side by side; page navigation then steps by two and fit zoom adds the next page's
     * width.
     */
    private boolean             doublePage;

    /**
     * Chooses which closing message showBinaryInfo appends.
     */
    private boolean             compact;

    /**
     * Master switch for checkWarnings; with false no warnings are evaluated.
     */
    private boolean             checkCompliance;

    /**
     * Whether the current document produced any warning; checkWarnings sets it and uses it to show
     * or hide warningPanel.
     */
    private boolean             warningShown;

    /**
     * The toolbar appears only when this is true and documents or entries exist.
     */
    private boolean             showControls;

    /**
     * When true, resizes of the scroll pane schedule a refit; bit 2 of setViewerOptions clears it.
     */
    private boolean             autoRefit;

    /**
     * Border positions of the toolbar and warning panel; setAppearance swaps them.
     */
    private String              northPosition = BorderLayout.NORTH;

    private String              southPosition = BorderLayout.SOUTH;

    /**
     * Pixels kept free for the vertical scrollbar when a width fit expects one to appear.
     */
    private int                 scrollbarWidth = 24;

    /**
     * Holds documentNavPanel and titlePanel on the first row and settingsPanel and viewPanel on
     * the second, since each row ends with a REMAINDER constraint.
     */
    private JPanel              toolbar;

    /**
     * The mode's view inside scrollPane: PdfRenderer for PDF, ImageView for TIFF, XmlView for XML,
     * JEditorPane for HTML and RTF, ZipView for ZIP, JTextArea for text and JTextPane for binary.
     * Casts throughout the class rely on this pairing together with mode.
     */
    private JComponent          contentView;

    private JScrollPane         scrollPane;

    /**
     * Warning label on top and complaint list in the centre; hidden until checkWarnings finds
     * something.
     */
    private JPanel              warningPanel;

    private JPanel              viewModePanel;

    private JPanel              settingsPanel;

    private JPanel              fontSizePanel;

    private JPanel              zoomPanel;

    private JPanel              titlePanel;

    private JPanel              viewPanel;

    private JPanel              documentNavPanel;

    private JPanel              pageNavPanel;

    private TextLabel           warningLabel;

    /**
     * Model is a DefaultListModel of Diagnostic items, cleared and refilled for each validated
     * PDF.
     */
    protected JList             complaintList;

    protected JScrollPane       complaintScroll;

    private IconButton          previousPageButton = new IconButton();

    private IconButton          nextPageButton = new IconButton();

    private IconButton          firstPageButton = new IconButton();

    private IconButton          lastPageButton = new IconButton();

    /**
     * One item per page, labelled "1" to pageCount; updatePageCombo keeps the items in step with
     * pageCount.
     */
    private JComboBox           pageCombo;

    private IconButton          previousDocButton = new IconButton();

    private IconButton          nextDocButton = new IconButton();

    private IconButton          firstDocButton = new IconButton();

    private IconButton          lastDocButton = new IconButton();

    private JLabel              titleLabel = new JLabel();

    private JLabel              fontSizeLabel = new JLabel();

    private JComboBox           fontSizeCombo = new JComboBox();

    private JComboBox           zoomCombo = new JComboBox();

    private IconButton          zoomInButton = new IconButton();

    private IconButton          zoomOutButton = new IconButton();

    private JLabel              zoomPercentLabel = new JLabel();

    private JLabel              documentLabel = new JLabel();

    /**
     * Shows the one-based document number; typed values take effect on Tab, Enter or F5 through
     * KeyHandler.
     */
    private JTextField          documentField = new JTextField();

    private JLabel              ofDocumentLabel = new JLabel();

    private JLabel              documentCountLabel = new JLabel();

    private JLabel              pageLabel = new JLabel();

    /**
     * One-based page number, entered the same way as the document number.
     */
    private JTextField          pageField = new JTextField();

    private JLabel              ofPageLabel = new JLabel();

    private JLabel              pageCountLabel = new JLabel();

    private JLabel              modeLabel = new JLabel();

    /**
     * Makes the three mode radios exclusive; showXml and showHtml relabel the primary and
     * secondary buttons for their mode.
     */
    private ButtonGroup         modeGroup;

    /**
     * In XML mode selects the formatted XML content; in HTML mode selects plain text of the
     * source.
     */
    private JRadioButton        formattedButton = new JRadioButton();

    /**
     * In XML it is the default content view and the one that allows font size changes; in HTML it
     * renders the markup with a non-secondary kit. Starts selected.
     */
    private JRadioButton        primaryModeButton = new JRadioButton();

    private JRadioButton        secondaryModeButton = new JRadioButton();

    private ScrollHandler       scrollHandler;

    private ControlListener     controlListener;

    private KeyHandler          keyHandler;

    private PanHandler          mouseHandler;

    /**
     * Set when an image fit zoom was requested before scrollPane had a width; setBounds computes
     * it later and clears it.
     */
    private boolean             imageFitPending = false;

    /**
     * Same deferral as imageFitPending, for PDF documents.
     */
    private boolean             pdfFitPending = false;

    /**
     * Handles scroll pane resizes and the vertical scrollbar. Resizes are debounced through a
     * one-second Swing timer that restarts on each event, so the refit runs once after resizing
     * stops.
     */
    private class ScrollHandler extends ComponentAdapter implements
            AdjustmentListener, ActionListener {
        /**
         * Set when a resize of scrollPane with a real size has been seen. The refit at the top of
         * refreshView therefore happens only from the second timer expiry onward; the first one
         * just arms it.
         */
        private boolean pending = false;

        private Timer   refreshTimer;

        private int     delayMs = 1000;    // time before view is refreshed

        /**
         * Most recent resize event; refreshView checks that it came from scrollPane.
         */
        private ComponentEvent lastResize;

        /**
         * Only PDF and TIFF views are refitted, and only with controls shown. After that,
         * endReached is reported when the whole document fits into the viewport.
         */
        private final void refreshView() {
            if (showControls
                    && (mode == 2 || mode == 7)) {
                if (pending
                        && (zoomCombo.getSelectedIndex() == 0 || getZoom() <= 0)) {
                    // Reapplies the stored zoom; setZoom recomputes it against the new viewport
                    // only when the stored value is 0 or below.
                    setZoom(getZoom());
                }
                if (lastResize != null
                        && lastResize.getSource() == scrollPane) {
                    Rectangle r = scrollPane.getBounds();

                    if (r != null && r.width > 0 && r.height > 0) {
                        pending = true;
                    }
                }
            }

            // A document that fits entirely produces no scroll events, so without this check
            // listeners would never learn it was fully visible.
            if (null != contentView && null != scrollPane
                    && contentView.getPreferredSize().height < scrollPane
                            .getSize().height && listener != null) {
                // scrollbar is not visible, there is nothing to scroll
                listener.endReached(index, page);
            }
        }

        /**
         * Ignored while hidden or with autoRefit off. For example, resize events 200 ms apart keep
         * restarting the timer, and refreshView runs one second after the last one.
         */
        @Override
        public void componentResized(ComponentEvent e) {
            if (isVisible() && autoRefit) {
                lastResize = e;

                if (refreshTimer == null) {
                    refreshTimer = new Timer(delayMs, this);
                    refreshTimer.start();
                } else {
                    refreshTimer.restart();
                }
            }
        }

        /**
         * Reports endReached once the value is within two units of the bottom: the value must be
         * at least maximum minus visible amount minus 2. With maximum 1000 and visible 300, that
         * is from 698 on.
         */
        public void adjustmentValueChanged(AdjustmentEvent e) {
            if (contentView != null) {
                JScrollBar vsb = scrollPane.getVerticalScrollBar();
                int max = vsb.getMaximum();
                int vis = vsb.getVisibleAmount();

                if (e.getValue() >= max - vis - 2 && listener != null) {
                    listener.endReached(index, page);
                }

                // continuous scrolling, synchronize page index and
                // GUI controls, if in PDF or TIFF mode
                if (continuousScroll) {
                    // page is the fallback; the PDF and image views report which page is currently
                    // scrolled into view.
                    int current = page;
                    if (mode == 2) {
                        current = ((PdfRenderer) contentView).getPage();
                    } else if (mode == 7) {
                        current = ((ImageView) contentView).getCurrentPage();
                    }

                    // Followed only while getValueIsAdjusting is true, and only when the view's
                    // page differs. Then page, the listener and the toolbar are brought in line
                    // with the view.
                    if (current != page && e.getValueIsAdjusting()) {
                        setPageIndex(current);
                        
                        if (listener != null) {
                            listener.pageChanged(page);
                        }
                        
                        updateControls();
                    }
                }
                
            }
        }

        /**
         * The timer is stopped and discarded after one run, so the next resize creates a fresh
         * one.
         */
        public void actionPerformed(ActionEvent evt) {
            if (evt.getSource() == refreshTimer) {
                refreshTimer.stop();
                refreshTimer = null;
                refreshView();
            }
        }
    }

    /**
     * A null argument is ignored. Font size is requested from settings with the current size as
     * fallback and applied only if it changed. continuousScroll takes priority: doublePage is read
     * only when continuous scrolling is off and otherwise stays false. The new scroll and page
     * flags reach PDF and image views when those views are next created, not in this method.
     */
    public void applySettings(OcspSettings settings1) {
        if (settings1 != null) {
            settings = settings1;
            
            int size = fontSize;
            
            fontSize = settings.getFontSize(fontSize);
            
            if (size != fontSize) {
                setFontSize(fontSize);
            }

            continuousScroll = false;
            doublePage = false;

            boolean b = settings.isContinuousScroll();
            continuousScroll = b;
            if (!continuousScroll) {
                b = settings.isDoublePage();
                doublePage = b;
            }

            // Applied only for a positive increment and once the scroll pane exists.
            int scrolli = settings.getScrollIncrement();
            if (scrolli > 0 && null != scrollPane) {
                scrollPane.getVerticalScrollBar().setUnitIncrement(scrolli);
            }
        }
    }

    /**
     * Defaults are set before buildLayout because the layout reads settings, baseFont and
     * appContext. A null factory is replaced by a SkinFactory with null arguments.
     */
    public DocumentViewer(ComponentFactory appContext1, boolean compact1) {
        super();

        this.appContext = appContext1;

        if (this.appContext == null) {
            this.appContext = new SkinFactory(null, null);
        }

        // Default settings backed by ResourceProperties until applySettings supplies others.
        this.settings = new OcspSettings(new ResourceProperties());
        this.compact = compact1;
        this.showControls = true;
        this.checkCompliance = false;
        this.warningsVisible = false;
        this.continuousScroll = false;
        this.doublePage = false;
        this.autoRefit = true;

        this.warningShown = false;
        this.mode = 0;
        this.checkedIndex = -1;
        this.index = -1;
        this.fontSize = 12;
        // 12-point Monospaced base font for text-like views, matching the fontSize default.
        this.baseFont = new Font("Monospaced", Font.PLAIN, fontSize);
        this.warningColor = Color.red;
        this.backgroundColor = Color.white;

        buildLayout();

        // A thread without a context class loader is given the system class loader.
        Thread current = Thread.currentThread();

        if (null == current.getContextClassLoader()) {
            current.setContextClassLoader(ClassLoader.getSystemClassLoader());
        }
    }

    /**
     * Opens the document at the URL, or in the file, in a document dialog of its own.
     * 
     * @param url
     *            URL or file name of the document
     * @param title
     *            title of the dialog, or null for the file name
     * @param host
     *            settings and skin of the dialog, or null for the defaults
     * @throws IOException
     *             if the document cannot be read
     */
    public DocumentViewer(String url, String title, ValidationSource host)
            throws IOException {
        // The URL is read through UrlContentLoader, and the dialog's file name is the last path
        // part of the URL taken as a file name; no character set is given.
        this(UrlContentLoader.load(url), new java.io.File(url).getName(), title,
                null, host);
    }

    /**
     * Opens the document in a document dialog of its own, with a print button and, for a named
     * file, a save button.
     * 
     * @param data
     *            the document
     * @param file
     *            file name of the document, the default name to save it under; may be null
     * @param title
     *            title of the dialog, or null for the file name
     * @param csv
     *            character set of a text document, or null
     * @param host
     *            settings and skin of the dialog, or null for the defaults
     */
    public DocumentViewer(byte[] data, String file, String title, String csv,
            ValidationSource host) {
        // Builds this panel non-compact with the host's trust info as factory, or with null, which
        // selects the SkinFactory default. The document itself appears in a separate
        // DocumentDialog.
        this(host != null ? host.getTrustInfo() : null, false);

        // The fourth argument is 3 when a file name is known and 1 otherwise; the content is
        // wrapped with the given character set and file name.
        DocumentDialog dialog = new DocumentDialog((java.awt.Frame) null,
                title != null ? title : file, new LoadedContent(data, csv, file),
                file != null ? 3 : 1, file, host);

        dialog.setVisible(true);
    }

    /**
     * Sets the arrangement of the panel.
     * 
     * @param appearance
     *            flags: 1 puts the toolbar below the document and the warnings
     *            above it
     */
    public void setAppearance(int appearance) {
        // Only bit 1 is read; other bits have no effect.
        boolean swapped = (appearance & 1) != 0;

        northPosition = swapped ? BorderLayout.SOUTH : BorderLayout.NORTH;

        southPosition = swapped ? BorderLayout.NORTH : BorderLayout.SOUTH;

        // Container.add takes a component from its current place first, so these two calls move
        // the panels; calling again with bit 1 cleared moves them back.
        add(toolbar, northPosition);

        add(warningPanel, southPosition);

        revalidate();
    }

    /**
     * Sets how the viewer treats the zoom.
     * 
     * @param options
     *            flags: 1 keeps the zoom when another document is shown, 2
     *            keeps it when the panel is resized (no refit)
     */
    public void setViewerOptions(int options) {
        // For example, options 3 keeps the zoom across documents and turns off refitting on
        // resize; options 0 restores both defaults.
        zoomLocked = (options & 1) != 0;

        autoRefit = (options & 2) == 0;
    }

    /**
     * One GridBagLayout instance and one GridBagConstraints object are shared by all sub-panels.
     * The layout stores a copy of the constraints per component at setConstraints time, so gc is
     * changed between components, and its gridwidth, weightx and anchor must be right before each
     * call. A REMAINDER width ends a row. Listeners are attached only after all components are
     * placed.
     */
    private final void buildLayout() {

        GridBagLayout layout = new GridBagLayout();

        GridBagConstraints gc = new GridBagConstraints();

        toolbar = new JPanel();

        scrollPane = new JScrollPane();

        warningPanel = new JPanel();

        toolbar.setLayout(layout);

        warningPanel.setLayout(new BorderLayout());

        ResourceJar resources = appContext.getResourceLoader();

        // toolbar is already assigned here, so the overridden setFont passes this font on to all
        // toolbar labels and fields.
        font = appContext.plainLabelFont(getFont());
        
        setFont(font);

        // document navigation <<doc, <doc, doc/doccount, doc> doc>>

        documentNavPanel = new JPanel();

        documentNavPanel.setLayout(layout);

        // first doc
        firstDocButton.setImageSource(resources);

        firstDocButton.setIconName("gfx/scroll_to_begin.gif");

        firstDocButton.setDisabledIconName("gfx/scroll_to_begin_disabled.gif");

        firstDocButton.setMargin(new Insets(0, 0, 0, 0));

        gc.gridwidth = 1;

        gc.weightx = 0.0;

        layout.setConstraints(firstDocButton, gc);

        documentNavPanel.add(firstDocButton);

        // previous doc
        previousDocButton.setImageSource(resources);

        previousDocButton.setIconName("gfx/scroll_left.gif");

        previousDocButton.setDisabledIconName("gfx/scroll_left_disabled.gif");

        layout.setConstraints(previousDocButton, gc);

        documentNavPanel.add(previousDocButton);

        // current document

        documentLabel.setText(VerificationMessages.getMessage(10400003)
                + ":  ");

        layout.setConstraints(documentLabel, gc);

        documentNavPanel.add(documentLabel);

        // document input field

        Dimension size = new Dimension(20, 20);

        layout.setConstraints(documentField, gc);

        documentField.setMinimumSize(size);

        documentField.setPreferredSize(size);

        documentNavPanel.add(documentField);

        // of ?
        ofDocumentLabel.setText("  "
                + VerificationMessages.getMessage(10400004) + "  ");

        layout.setConstraints(ofDocumentLabel, gc);

        documentNavPanel.add(ofDocumentLabel);

        layout.setConstraints(documentCountLabel, gc);

        documentNavPanel.add(documentCountLabel);

        // next doc
        nextDocButton.setImageSource(resources);

        nextDocButton.setIconName("gfx/scroll_right.gif");

        nextDocButton.setDisabledIconName("gfx/scroll_right_disabled.gif");

        layout.setConstraints(nextDocButton, gc);

        documentNavPanel.add(nextDocButton);

        // last doc
        lastDocButton.setImageSource(resources);

        lastDocButton.setIconName("gfx/scroll_to_end.gif");

        lastDocButton.setDisabledIconName("gfx/scroll_to_end_disabled.gif");

        lastDocButton.setMargin(new Insets(0, 0, 0, 0));

        // The last document button ends the row and takes the spare width, right-aligned.
        gc.gridwidth = GridBagConstraints.REMAINDER;

        gc.weightx = 1.0;

        gc.anchor = GridBagConstraints.LINE_END;

        layout.setConstraints(lastDocButton, gc);

        documentNavPanel.add(lastDocButton);

        //
        // titlePanel
        titlePanel = new JPanel();

        titlePanel.setLayout(layout);

        gc.gridwidth = GridBagConstraints.REMAINDER;

        gc.weightx = 1.0;

        layout.setConstraints(titleLabel, gc);

        titlePanel.add(titleLabel);

        //
        // settings panel
        settingsPanel = new JPanel();

        settingsPanel.setLayout(layout);

        // zoom

        zoomPanel = new JPanel();

        zoomPanel.setLayout(layout);

        // font size panel

        fontSizePanel = new JPanel();

        fontSizePanel.setLayout(layout);

        // font size selector

        fontSizeLabel.setText(VerificationMessages.getMessage(10280023)
                + "  ");
        
        fontSizeLabel.setLabelFor(fontSizeCombo);

        gc.gridwidth = 1;

        gc.weightx = 0.0;

        layout.setConstraints(fontSizeLabel, gc);

        fontSizePanel.add(fontSizeLabel);

        // Items are strings, so the selection of the base size 12 below must be made with a string
        // too.
        for (int i = 0; i < fontSizes.length; i++) {
            fontSizeCombo.addItem(String.valueOf(fontSizes[i]));
        }

        fontSizeCombo.setSelectedItem(String.valueOf(baseFont.getSize()));

        gc.gridwidth = GridBagConstraints.REMAINDER;

        gc.weightx = 1.0;

        layout.setConstraints(fontSizeCombo, gc);

        fontSizePanel.add(fontSizeCombo);

        // zoom factor combo
        zoomCombo.addItem("Zoom");

        for (int i = 0; i < zoomLevels.length; i++) {
            if (zoomLevels[i] == -1) {
                zoomCombo.addItem(VerificationMessages.getMessage(10040011)
                        + "  ");
            } else if (zoomLevels[i] == 0) {
                zoomCombo.addItem(VerificationMessages.getMessage(10400008));
            } else {
                zoomCombo.addItem(String.valueOf(zoomLevels[i]) + "%");
            }
        }

        zoomCombo.setEditable(false);

        gc.gridwidth = 1;

        gc.weightx = 0.0;

        layout.setConstraints(zoomCombo, gc);

        zoomPanel.add(zoomCombo);

        // zoom out button
        appContext.initSizedButton(zoomOutButton, "-", 20);

        layout.setConstraints(zoomOutButton, gc);

        zoomPanel.add(zoomOutButton);

        zoomPercentLabel.setLabelFor(zoomCombo);
        
        layout.setConstraints(zoomPercentLabel, gc);

        zoomPanel.add(zoomPercentLabel);
        
        // zoom in button

        appContext.initSizedButton(zoomInButton, "+", 20);

        gc.gridwidth = GridBagConstraints.REMAINDER;

        gc.weightx = 1.0;

        layout.setConstraints(zoomInButton, gc);

        zoomPanel.add(zoomInButton);

        // add zoom panel

        gc.gridwidth = 1;

        gc.weightx = 0.0;

        layout.setConstraints(zoomPanel, gc);

        settingsPanel.add(zoomPanel);

        // page navigation <<page, <page, page/pagecount, page> page>>,
        // page combo

        pageNavPanel = new JPanel();

        pageNavPanel.setLayout(layout);

        // first page
        firstPageButton.setImageSource(resources);

        // Each page button gets a text as well as icons.
        firstPageButton.setText("|<");
        
        firstPageButton.setIconName("gfx/scroll_to_begin.gif");

        firstPageButton.setDisabledIconName("gfx/scroll_to_begin_disabled.gif");

        firstPageButton.setMargin(new Insets(0, 0, 0, 0));

        gc.gridwidth = 1;

        gc.weightx = 0.0;

        gc.anchor = GridBagConstraints.LINE_START;

        layout.setConstraints(firstPageButton, gc);

        pageNavPanel.add(firstPageButton);

        // previous page
        previousPageButton.setImageSource(resources);

        previousPageButton.setText("<");

        previousPageButton.setIconName("gfx/scroll_left.gif");

        previousPageButton.setDisabledIconName("gfx/scroll_left_disabled.gif");

        layout.setConstraints(previousPageButton, gc);

        pageNavPanel.add(previousPageButton);

        // current page

        pageLabel.setText(VerificationMessages.getMessage(10400008) + ":  ");

        layout.setConstraints(pageLabel, gc);

        pageNavPanel.add(pageLabel);

        // page input field

        Dimension size2 = new Dimension(50, 20);

        layout.setConstraints(pageField, gc);

        pageField.setMinimumSize(size2);

        pageField.setPreferredSize(size2);

        pageNavPanel.add(pageField);

        // of ?
        ofPageLabel.setText("  " + VerificationMessages.getMessage(10400004)
                + "  ");

        layout.setConstraints(ofPageLabel, gc);

        pageNavPanel.add(ofPageLabel);

        layout.setConstraints(pageCountLabel, gc);

        pageNavPanel.add(pageCountLabel);

        // next page
        nextPageButton.setImageSource(resources);

        nextPageButton.setText(">");

        nextPageButton.setIconName("gfx/scroll_right.gif");

        nextPageButton.setDisabledIconName("gfx/scroll_right_disabled.gif");

        layout.setConstraints(nextPageButton, gc);

        pageNavPanel.add(nextPageButton);

        // last page
        lastPageButton.setImageSource(resources);

        lastPageButton.setText(">|");

        lastPageButton.setIconName("gfx/scroll_to_end.gif");

        lastPageButton.setDisabledIconName("gfx/scroll_to_end_disabled.gif");

        // The right margin of 10 separates the last page button from the page combo that follows.
        lastPageButton.setMargin(new Insets(0, 0, 0, 10));

        gc.anchor = GridBagConstraints.LINE_END;

        layout.setConstraints(lastPageButton, gc);

        pageNavPanel.add(lastPageButton);

        // page combo
        pageCombo = new JComboBox();

        gc.gridwidth = GridBagConstraints.REMAINDER;

        gc.weightx = 1.0;

        layout.setConstraints(pageCombo, gc);

        pageNavPanel.add(pageCombo);

        // add font size panel
        gc.gridwidth = GridBagConstraints.REMAINDER;

        gc.weightx = 1.0;

        layout.setConstraints(fontSizePanel, gc);

        settingsPanel.add(fontSizePanel);

        //
        // viewPanel
        viewPanel = new JPanel();

        viewPanel.setLayout(layout);

        //
        // view mode panel
        viewModePanel = new JPanel();

        viewModePanel.setLayout(layout);

        layout.setConstraints(modeLabel, gc);

        modeLabel.setText(VerificationMessages.getMessage(10400009));

        gc.gridwidth = 1;

        gc.weightx = 0.0;

        layout.setConstraints(modeLabel, gc);

        viewModePanel.add(modeLabel);

        formattedButton
                .setText(VerificationMessages.getMessage(10040003));

        formattedButton
                .setToolTipText(VerificationMessages.getMessage(10040021));

        layout.setConstraints(formattedButton, gc);

        viewModePanel.add(formattedButton);

        // The primary radio starts selected; showXml and showHtml compare against this when
        // choosing their default.
        primaryModeButton.setSelected(true);

        layout.setConstraints(primaryModeButton, gc);

        viewModePanel.add(primaryModeButton);

        gc.gridwidth = GridBagConstraints.REMAINDER;

        gc.weightx = 1.0;

        layout.setConstraints(secondaryModeButton, gc);

        viewModePanel.add(secondaryModeButton);

        modeGroup = new ButtonGroup();

        modeGroup.add(formattedButton);

        modeGroup.add(primaryModeButton);

        modeGroup.add(secondaryModeButton);

        // add view mode panel
        gc.gridwidth = 1;

        gc.weightx = 0.0;

        layout.setConstraints(viewModePanel, gc);

        viewPanel.add(viewModePanel);

        // add page navigation, page count panel
        gc.gridwidth = GridBagConstraints.REMAINDER;

        gc.weightx = 1.0;

        layout.setConstraints(pageNavPanel, gc);

        viewPanel.add(pageNavPanel);

        // mnemonics
        firstDocButton.setMnemonic('1');

        previousDocButton.setMnemonic('2');

        nextDocButton.setMnemonic('3');

        lastDocButton.setMnemonic('4');

        firstPageButton.setMnemonic('f');

        previousPageButton.setMnemonic('p');

        nextPageButton.setMnemonic('n');

        lastPageButton.setMnemonic('l');

        formattedButton.setMnemonic('T');

        // add components

        gc.gridwidth = 1;

        gc.weightx = 0.0;

        gc.anchor = GridBagConstraints.LINE_START;

        layout.setConstraints(documentNavPanel, gc);

        toolbar.add(documentNavPanel);

        gc.gridwidth = GridBagConstraints.REMAINDER;

        gc.weightx = 1.0;

        gc.anchor = GridBagConstraints.LINE_END;

        layout.setConstraints(titlePanel, gc);

        toolbar.add(titlePanel);

        gc.gridwidth = 1;

        gc.weightx = 0.0;

        gc.anchor = GridBagConstraints.LINE_START;

        layout.setConstraints(settingsPanel, gc);

        toolbar.add(settingsPanel);

        gc.gridwidth = GridBagConstraints.REMAINDER;

        gc.weightx = 1.0;

        gc.anchor = GridBagConstraints.LINE_END;

        layout.setConstraints(viewPanel, gc);

        toolbar.add(viewPanel);

        warningLabel = new TextLabel();

        warningLabel.setFont(warningLabel.getFont().deriveFont(Font.BOLD));

        warningLabel.setForeground(warningColor);

        warningLabel.setHorizontalTextPosition(SwingConstants.CENTER);

        // IssueCellRenderer shows Diagnostic entries with an icon by severity.
        complaintList = new JList(new DefaultListModel());

        complaintList.setCellRenderer(new IssueCellRenderer());

        complaintScroll = new JScrollPane();

        complaintScroll.setViewportView(complaintList);

        // Hidden until a PDF validation produces complaints.
        complaintScroll.setVisible(false);

        warningPanel.add(warningLabel, BorderLayout.NORTH);

        warningPanel.add(complaintScroll, BorderLayout.CENTER);

        warningPanel.setVisible(false);

        scrollPane.setOpaque(true);
        
        setLayout(new BorderLayout());
        add(toolbar, northPosition);
        add(Box.createRigidArea(new Dimension(0, 10)));
        add(scrollPane, BorderLayout.CENTER);
        add(warningPanel, southPosition);

        validate();

        controlListener = new ControlListener();

        formattedButton.addItemListener(controlListener);

        primaryModeButton.addItemListener(controlListener);

        secondaryModeButton.addItemListener(controlListener);

        // Programmatic selections also reach controlListener. Selecting index 0, the caption, is
        // ignored by applyZoomSelection, which is why zoomIn and setZoom can reset the combo to 0
        // without side effects.
        zoomCombo.addItemListener(controlListener);

        fontSizeCombo.addItemListener(controlListener);

        firstDocButton.addActionListener(controlListener);

        previousDocButton.addActionListener(controlListener);

        nextDocButton.addActionListener(controlListener);

        lastDocButton.addActionListener(controlListener);

        firstPageButton.addActionListener(controlListener);

        previousPageButton.addActionListener(controlListener);

        nextPageButton.addActionListener(controlListener);

        lastPageButton.addActionListener(controlListener);

        zoomOutButton.addActionListener(controlListener);

        zoomInButton.addActionListener(controlListener);

        // Covers the two number fields and the scroll pane; PDF and image views get the same
        // handler when they are created.
        keyHandler = new KeyHandler();

        documentField.addKeyListener(keyHandler);

        pageField.addKeyListener(keyHandler);

        scrollHandler = new ScrollHandler();

        scrollPane.addComponentListener(scrollHandler);

        scrollPane.addKeyListener(keyHandler);

        int scrolli = settings.getScrollIncrement();
        if (scrolli > 0) {
            scrollPane.getVerticalScrollBar().setUnitIncrement(scrolli);
        }

        // The same handler catches both resizes of the scroll pane and changes of its vertical
        // scrollbar value.
        scrollPane.getVerticalScrollBar().addAdjustmentListener(scrollHandler);

        // Attached only to PDF and image views, in their show methods, and detached in
        // releaseView.
        mouseHandler = new PanHandler();

        lastMode = 0;

        mode = 0;

        // storeZoom rather than setZoom, because no content view exists yet and setZoom would do
        // nothing.
        storeZoom(1.0f);

        // With no documents yet, this hides the toolbar and the mode-specific panels.
        updateVisibility();
    }

    /**
     * Set the color property in the state objects.
     * 
     * @param c
     *            The color used for foreground.
     */
    @Override
    public void setForeground(Color c) {
        // The JPanel constructor can call this through the look and feel before the fields exist,
        // hence the early return while toolbar is null.
        super.setForeground(c);

        if (toolbar == null) {
            return;
        }

        formattedButton.setForeground(c);
        primaryModeButton.setForeground(c);
        secondaryModeButton.setForeground(c);
        zoomPercentLabel.setForeground(c);
        zoomCombo.setForeground(c);
        fontSizeCombo.setForeground(c);
        titleLabel.setForeground(c);
        modeLabel.setForeground(c);
        documentLabel.setForeground(c);
        documentField.setForeground(c);
        ofDocumentLabel.setForeground(c);
        documentCountLabel.setForeground(c);
        pageLabel.setForeground(c);
        pageField.setForeground(c);
        ofPageLabel.setForeground(c);
        pageCountLabel.setForeground(c);
    }

    /**
     * Set the background property to the state objects.
     * 
     * @param c
     *            The color used as background color.
     */
    @Override
    public void setBackground(Color c) {
        // Like setForeground, the superclass constructor can call this before the panels exist, so
        // it returns early until buildLayout has run.
        super.setBackground(c);

        if (toolbar == null) {
            return;
        }

        titlePanel.setBackground(c);

        settingsPanel.setBackground(c);

        zoomPanel.setBackground(c);

        fontSizePanel.setBackground(c);

        viewPanel.setBackground(c);

        documentNavPanel.setBackground(c);

        viewModePanel.setBackground(c);

        pageNavPanel.setBackground(c);

        toolbar.setBackground(c);

        warningPanel.setBackground(c);

        formattedButton.setBackground(c);

        primaryModeButton.setBackground(c);

        secondaryModeButton.setBackground(c);

        zoomCombo.setBackground(c);

        fontSizeCombo.setBackground(c);

        titleLabel.setBackground(c);

        modeLabel.setBackground(c);
    }

    /**
     * Changes the current view at once; views created later take backgroundColor themselves.
     */
    public void setBackgroundColor(Color c) {
        this.backgroundColor = c;
        if (null != contentView) {
            contentView.setBackground(backgroundColor);
        }
    }

    public Font getBaseFont() {
        return this.baseFont;
    }

    /**
     * Sets the font property in state objects.
     * 
     * @param f
     *            The font to be used.
     */
    @Override
    public void setFont(Font f) {
        // Also reached from the superclass constructor before the fields exist, hence the guard. A
        // null font only reaches the superclass and leaves the stored label font unchanged.
        super.setFont(f);

        if (toolbar == null) {
            return;
        }

        if (f != null) {
            font = f;

            zoomCombo.setFont(font);

            fontSizeCombo.setFont(font);

            titleLabel.setFont(font);

            modeLabel.setFont(font);

            titleLabel.setFont(font);

            secondaryModeButton.setFont(font);

            primaryModeButton.setFont(font);

            formattedButton.setFont(font);

            pageLabel.setFont(font);

            pageField.setFont(font);

            ofPageLabel.setFont(font);

            pageCountLabel.setFont(font);

            documentLabel.setFont(font);

            documentField.setFont(font);

            ofDocumentLabel.setFont(font);

            documentCountLabel.setFont(font);
        }
    }

    public void setListener(DocumentListener listener1) {
        this.listener = listener1;
    }

    /**
     * true fixes the warning panel at 100 pixels high and the current width. false only clears the
     * flag. Either way it affects the next checkWarnings pass, which runs only for a new index.
     */
    public void setWarningsVisible(boolean half) {
        this.warningsVisible = half;
        if (this.warningsVisible) {
            Dimension d = new Dimension(getWidth(), 100);

            warningPanel.setSize(d);

            warningPanel.setPreferredSize(d);

            warningPanel.setMinimumSize(d);

            warningPanel.setMaximumSize(d);

            validate();
        }
    }

    /**
     * checkWarnings skips the work while checkedIndex equals index, so this evaluates warnings
     * only if the current document has not been checked yet.
     */
    public void setCheckCompliance(boolean check) {
        this.checkCompliance = check;
        checkWarnings();
    }

    /**
     * Set whether to show or hide the component interface.
     * 
     * @param b
     *            Flag to indicate whether to show or hide the component
     *            interface.
     */
    public void setShowControls(boolean b) {
        this.showControls = b;
        updateVisibility();
    }

    /**
     * Set the currently to show document to the provided data. This will remove
     * any existing documents.
     * 
     * @param data
     *            The binary data to display
     * @param description
     *            A description or filename, maybe null.
     */
    public void setDocument(LoadedContent data, String description) {
        // Wraps one content and its description into one-element arrays; a null description
        // becomes an array holding null.
        setDocuments(new LoadedContent[] { data }, new String[] { description });
    }

    /**
     * This method substitutes the current list of documents with the provided
     * contents and a String array with descriptions. If the descriptions is
     * non-null, it must have the same length as the data array.
     * 
     * @param sdata
     *            The array of loaded contents to show
     * 
     * @param description
     *            The array of descriptions for each content part, may be null.
     */
    public void setDocuments(LoadedContent[] sdata, String[] description) {
        loadDocuments(sdata, description, true);
    }

    /**
     * This method substitutes the current list of documents with the provided
     * contents and a String array with descriptions. If the descriptions is
     * non-null, it must have the same length as the data array.
     * 
     * @param sdata
     *            The array of loaded contents to show
     * 
     * @param description
     *            The array of descriptions for each content part, may be null.
     * 
     * @param showFirst
     *            Whether to show the first document right away.
     */
    public void loadDocuments(LoadedContent[] sdata, String[] description,
            boolean showFirst) {
        // sdata must be non-null whenever description is given, because its length is read for the
        // comparison.
        if (description != null && sdata.length != description.length) {
            throw new IllegalArgumentException(
                    "description/filename array has "
                            + "to have same length " + "as the data array");
        }

        names = description;
        documents = sdata;
        // Entries are dropped so that the byte contents decide every later show.
        entries = null;

        if (toolbar == null) {
            buildLayout();
        }

        count = sdata != null ? sdata.length : 0;

        // current document
        index = -1;

        // With showFirst false nothing new is displayed until showDocumentAt is called, and the
        // previous view stays in the viewport.
        if (showFirst) {
            showDocumentAt(0);
        }
    }

    /**
     * Return the content of the document that is currently visible.
     * 
     * @return The content of the visible document, or null if there is none.
     */
    public LoadedContent getCurrentDocument() throws ParseException,
            IOException {
        // The byte array wins; with only entries, the current entry is serialized through
        // toByteArray into a new LoadedContent with no character set and no file name. Returns
        // null only when both are null.
        if (documents == null) {
            if (entries == null) {
                return null;
            }
            AnnotationOwner annoowner = entries[index];
            return new LoadedContent(annoowner.toByteArray(), (String) null, (String) null);
        }
        return documents[index];
    }

    /**
     * Returns the current view mode.
     * 
     * @return The current view mode.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Return the mimetype of the organised content: text/xml, text/html,
     * text/plain, text/rtf, application/pdf, application/zip,
     * image/tiff, application/octet-stream
     * 
     * @return mimetype of the current view mode
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Get the current document index, the one that is visible.
     * 
     * @return The index of the visibile document.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Runs one full display cycle: detects the mode, loads zoom, resets the page, picks and fills
     * the view, then installs it in the viewport at the top and refreshes toolbar, warnings and
     * page combo. Every mode change and reload goes through here.
     */
    private final void showDocument() {
        boolean multi = documents != null;

        long r1 = System.currentTimeMillis();

        // The old mode is saved before detection so the show methods can decide whether to reuse
        // contentView.
        lastMode = mode;
        previousIndex = index;

        if (!multi && entries == null) {
            this.mode = 0;
        } else {
            mode = multi ? detectMode(documents[index]) : entries[index].getDocumentType();
        }

        // The subtype after the slash keys the per-type zoom in settings; "application/pdf" gives
        // "pdf", binary gives "octet-stream".
        this.mimeType = mimeTypeFor(mode);

        int k = this.mimeType.indexOf("/");

        String s = k < 0 ? this.mimeType : this.mimeType.substring(k + 1);

        // Single-page modes keep 1; the PDF and image paths overwrite it with the real count.
        pageCount = 1;

        if (!zoomLocked) {
            storeZoom(settings.getZoom(s));
        }

        // reset page index
        setPageIndex(0);

        // check jpeg support
        if (!settings.isExtendedImageSupport()
                && mode == 7) {
            // only fix if document sections exist
            if (documents != null && documents[index] != null) {
                byte[] bytes = documents[index].getContent();
                if (ImageFormatDetector.detectFormat(bytes) == 6) {
                    // TIFF jpeg compressed - display as binary
                    mode = 1;
                }
            }

            if (entries != null && entries[index] != null) {
                if (entries[index] instanceof MultiPageDocument) {
                    MultiPageDocument mdoc = (MultiPageDocument) entries[index];

                    if (mdoc.getCompression() == 6) {
                        // TIFF jpeg compressed - display as binary
                        mode = 1;
                    }
                }
            }
        }

        // PDF, image, ZIP and RTF failures fall back to binary info; XML and HTML failures fall
        // back to plain text. The text and binary paths have no guard, and mode 0 only repaints.
        switch (mode) {
        case 8:
            showText();

            break;

        case 1:
            showBinaryInfo();

            break;

        case 7:
            try {
                showImage();
            } catch (Exception x) {
                showError(x, false);

                break;
            }

            break;

        case 6:
            try {
                showZip();
            } catch (Exception x) {
                showError(x, false);

                break;
            }

            break;

        case 2:
            try {
                showPdf();
            } catch (Exception x) {
                showError(x, false);

                break;
            }

            break;

        case 5:
            try {
                showRtf();
            } catch (Exception x) {
                showError(x, false);

                break;
            }

            break;

        case 3:
            try {
                showXml();
            } catch (Exception x) {
                showError(x, true);

                break;
            }

            break;

        case 4:
            try {
                showHtml();
            } catch (Exception x) {
                showError(x, true);

                break;
            }

            break;

        default:
            repaintView();
            break;
        }

        long r2 = System.currentTimeMillis();

        Log.debug("document shown in secviewer in " + (r2 - r1) + "ms.");

        // Scrolls to the top left for each newly shown document.
        scrollPane.setViewportView(contentView);

        scrollPane.getViewport().setViewPosition(new Point(0, 0));

        // Cleared before updateVisibility, whose updateControls call runs checkWarnings again for
        // a new index.
        warningShown = false;

        updateVisibility();

        // Runs last, after the show method has set pageCount.
        updatePageCombo();
    }

    /**
     * Logs the failure with the document's name when known and the failed mode, then shows the
     * content as text or as binary info. Setting lastMode to -1 makes the fallback show method
     * discard any half-built view.
     */
    private final void showError(Throwable t, boolean switchTextMode) {
        String dc = names != null ? " " + names[index] : "";
        Log.exception(t, "error showing document" + dc + " of type "
                + mode);

        String cause = t.getMessage();

        String msg = VerificationMessages.getMessage(90000018) + " "
                + cause;

        lastMode = -1;

        if (switchTextMode) {
            mode = 8;

            showText();
        } else {
            mode = 1;

            showBinaryInfo();
        }

        Log
                .warn("Switching the viewer to "
                        + (switchTextMode ? "text" : "binary")
                        + " mode, because a more sophisticated "
                        + "mode failed: " + msg);
    }

    /**
     * The first matching test wins, in the order PDF, XML, HTML, RTF, ZIP, image, text. So content
     * that passes both the XML and HTML tests counts as XML. Null data or content gives 0;
     * anything unrecognised that is not text becomes binary.
     */
    private final int detectMode(LoadedContent data) {
        byte[] bytes = null;
        String encoding = null;
        int filetype = 0;

        if (data != null) {
            bytes = data.getContent();

            encoding = data.getCharset();
        }

        if (bytes == null) {
            return 0;
        } else if (StringUtil.isPdf(bytes)) {
            return 2;
        } else if (StringUtil.isXml(bytes, encoding)) {
            return 3;
        } else if (StringUtil.isHtml(bytes, encoding)) {
            return 4;
        } else if (StringUtil.isRtf(bytes, encoding)) {
            return 5;
        } else if (StringUtil.isZip(bytes)) {
            return 6;
        } else if (ImageConverter.containsMarker(bytes)) {
            return 7;
        } else {
            // large contents are only checked at their beginning
            if (bytes.length < 3000000) {
                if (StringUtil.isText(bytes, encoding)) {
                    filetype = 8;
                }
            } else {
                byte[] head = ByteUtil.prefix(bytes,
                        3000000);

                if (StringUtil.isText(head, encoding)) {
                    filetype = 8;
                }
            }

            if (filetype == 0) {
                filetype = 1;
            }
        }

        return filetype;
    }

    /**
     * Modes 0 and 1, and any unknown value, map to "application/octet-stream".
     */
    private final String mimeTypeFor(int eface) {
        if (eface == 3) {
            return "text/xml";
        } else if (eface == 4) {
            return "text/html";
        } else if (eface == 8) {
            return "text/plain";
        } else if (eface == 5) {
            return "text/rtf";
        } else if (eface == 2) {
            return "application/pdf";
        } else if (eface == 6) {
            return "application/zip";
        } else if (eface == 7) {
            return "image/tiff";
        }

        return "application/octet-stream";
    }

    /**
     * Updates the visibility states for the view panel depending on the
     * selections.
     */
    private final void updateVisibility() {
        // The inner Runnables need an explicit reference to this panel.
        final DocumentViewer viewer = this;

        boolean visible = (documents != null || entries != null)
                && showControls;

        if (visible) {
            if (toolbar.isVisible()) {
                toolbar.validate();
            } else {
                toolbar.setVisible(true);

                // A Thread object serves only as the Runnable here; invokeLater calls its run on
                // the event thread and no thread is started. Validation is thus deferred until
                // after the toolbar has become visible.
                SwingUtilities.invokeLater(new Thread() {
                    @Override
                    public void run() {
                        viewer.validate();
                    }
                });
            }
        } else {
            toolbar.setVisible(false);
        }

        // For example, a 60-character name shows its first 48 characters plus "..", 50 in all,
        // with the full name in the tooltip.
        if (names != null && names[index] != null) {
            if (contentView != null) {
                contentView.setToolTipText(names[index]);
            }

            String s = names[index];

            // fixed length of text
            boolean truncated = s.length() > 50;

            if (truncated) {
                s = s.substring(0, 48) + "..";
            }

            titleLabel.setText(s);

            titleLabel.setToolTipText(names[index]);
        }

        // document navigator used?
        documentNavPanel.setVisible(count > 1);

        // settings panel
        if (mode == 0) {
            viewPanel.setVisible(false);

            settingsPanel.setVisible(false);
        } else {
            viewPanel.setVisible(true);

            // The mode radios matter only for HTML and XML.
            viewModePanel
                    .setVisible(mode == 4
                            || mode == 3);

            boolean hasPages = pageCount > 1;

            pageNavPanel.setVisible(hasPages);

            // Zoom applies to PDF and TIFF, font size to plain text; XML and HTML then override
            // this below.
            settingsPanel.setVisible(mode == 2
                    || (mode == 7 || mode == 8));

            zoomPanel.setVisible(mode != 8);

            fontSizePanel.setVisible(mode == 8);

            // Formatted HTML and formatted or primary XML show font size instead of zoom, matching
            // the views that setFontSize changes.
            if (mode == 4
                    || mode == 3) {
                if (formattedButton.isSelected()) {
                    // font size selector
                    settingsPanel.setVisible(true);

                    fontSizePanel.setVisible(true);

                    zoomPanel.setVisible(false);
                }

                if (mode == 3
                        && primaryModeButton.isSelected()) {
                    // font size selector
                    settingsPanel.setVisible(true);

                    fontSizePanel.setVisible(true);

                    zoomPanel.setVisible(false);
                }
            }
        }

        updateControls();

        SwingUtilities.invokeLater(new Thread() {
            @Override
            public void run() {
                viewer.validate();
            }
        });
    }

    /**
     * Enables or disables the control components.
     */
    private final void updateControls() {
        firstDocButton.setEnabled(index != 0);

        previousDocButton.setEnabled(index > 0);

        nextDocButton.setEnabled(index < count - 1);

        lastDocButton.setEnabled(index != count - 1);

        firstPageButton.setEnabled(page != 0);

        previousPageButton.setEnabled(page > 0);

        nextPageButton.setEnabled(page < pageCount - 1);

        lastPageButton.setEnabled(page != pageCount - 1);

        documentField.setText(String.valueOf(index + 1));

        documentCountLabel.setText(String.valueOf(count));

        pageField.setText(String.valueOf(page + 1));

        pageCountLabel.setText(String.valueOf(pageCount));

        if (pageCombo.getItemCount() > 0) {
            // When this changes the selection, the combo's item listener calls showPage with the
            // page already current, which does nothing.
            pageCombo.setSelectedIndex(page);
        }

        if (mode == 2
                || mode == 7) {

            // For example, a zoom of 1.21 shows "121%".
            zoomPercentLabel.setText(String.valueOf((int) (100 * getZoom()))
                    + "%");

            // Only when a percentage entry is selected, past the caption and the two fit entries.
            // A value with no exact entry, such as "121%", leaves the non-editable combo
            // unchanged.
            if (zoomCombo.getSelectedIndex() > 2) {
                zoomCombo.setSelectedItem(String.valueOf((int) (100 * getZoom()))
                        + "%");
            }
        }

        checkWarnings();
    }

    /**
     * The item listener is removed for the adjustment so that adding, removing and selecting items
     * does not trigger page changes. For example, going from 5 to 3 pages removes "5" and then
     * "4".
     */
    private final void updatePageCombo() {
        // update page combo
        pageCombo.removeItemListener(controlListener);

        int items = pageCombo.getItemCount();

        if (items > pageCount) {
            for (int i = items - 1; i >= pageCount; i--) {
                pageCombo.removeItemAt(i);
            }
        } else if (items < pageCount) {
            for (int i = items; i < pageCount; i++) {
                pageCombo.addItem(String.valueOf(i + 1));
            }
        }

        pageCombo.setSelectedItem(String.valueOf(page + 1));

        pageCombo.addItemListener(controlListener);
    }

    /**
     * Keeps the view when the mode is unchanged, so for instance one PdfRenderer serves
     * consecutive PDFs. Otherwise the old view is removed from the viewport and disposed, and
     * contentView is set to null for the show method to rebuild.
     */
    private final void releaseViewIfChanged(int thismode) {
        if (lastMode != thismode && contentView != null) {
            scrollPane.getViewport().remove(contentView);

            releaseView();

            contentView = null;
        }
    }

    /**
     * Runs only with compliance checking on and byte documents present, and once per index. PDF,
     * image, RTF and HTML checks build the message s; warningPanel then follows warningShown.
     */
    private final void checkWarnings() {
        if (checkCompliance && documents != null) {
            if (checkedIndex != index) {
                String s = "";

                warningShown = false;

                complaintScroll.setVisible(false);

                // Only multi-page image documents report warnings; the cast relies on mode 7
                // pairing with ImageView.
                if (mode == 7) {
                    RenderedImage image = ((ImageView) contentView).getImage();

                    if (image != null && image instanceof MultiPageDocument) {
                        MultiPageDocument mdoc = (MultiPageDocument) image;

                        warningShown = mdoc.hasWarnings();

                        if (warningShown) {
                            s = VerificationMessages
                                    .getMessage(90000069);
                        }
                    }
                } else if (mode == 2) {
                    // Warnings are checked only for the page currently shown.
                    PdfRenderer pdfRenderer = (PdfRenderer) contentView;

                    PdfPage pdfPage = pdfRenderer.getPageAt(pdfRenderer
                            .getPage());

                    if (pdfPage != null) {
                        warningShown = pdfPage.hasWarnings();

                        if (warningShown) {
                            s = VerificationMessages
                                    .getMessage(90000068)
                                    + "  ";
                        }
                    }

                    // pdf specific checks
                    PdfSignatureWriter pdf = ((PdfRenderer) contentView)
                            .getDocument();

                    // A failing JBIG2 check counts as no JBIG2 content, and the message is
                    // appended to the page warning.
                    if (!settings.isExtendedImageSupport()) {
                        // look for Jbig2 images
                        boolean jbig2 = false;

                        try {
                            jbig2 = pdf.hasJbig2Image();
                        } catch (Exception x) {
                            Log.warn("couldnt check if PDFDocument contains JBIG2 image data");

                            jbig2 = false;
                        }

                        if (jbig2) {
                            warningShown = true;
                            s += VerificationMessages
                                    .getMessage(90000097);
                        }
                    }

                    // Full validation runs only when warnings are visible. The first five
                    // complaints are logged and the list is rebuilt. For example, code 12 with
                    // value "x" shows the message for key 20000012 followed by " (x)", with the
                    // severity kept.
                    if (warningsVisible) {
                        Vector complaints = new Vector();

                        boolean ok = pdf.validate(complaints, true);

                        if (!ok) {
                            int len = complaints.size();

                            Log
                                    .info("document is not pdf/a compliant: "
                                            + len + " complaints");

                            s += VerificationMessages
                                    .getMessage(10240004);

                            warningShown = true;

                            boolean trim = len > 5;

                            int show = trim ? 5 : len;

                            for (int i = 0; i < show; i++) {
                                Log
                                        .info(complaints.elementAt(i)
                                                .toString());
                            }

                            if (trim) {
                                Log.info("...");
                            }

                            DefaultListModel model = (DefaultListModel) complaintList
                                    .getModel();

                            model.clear();

                            for (Iterator i = complaints.iterator(); i
                                    .hasNext();) {
                                Diagnostic diag = (Diagnostic) i.next();

                                if (diag.hasValue()) {
                                    String val = diag.getValue();

                                    String msg = VerificationMessages
                                            .getMessage(20000000
                                                    + diag.getCode());

                                    msg = msg + " (" + val + ")";

                                    model.addElement(new Diagnostic(
                                            -1,
                                            msg, diag.isError()));
                                } else {
                                    String msg = VerificationMessages
                                            .getMessage(20000000
                                                    + diag.getCode());

                                    model.addElement(new Diagnostic(
                                            -1,
                                            msg, diag.isError()));
                                }
                            }

                            complaintScroll.getViewport().setViewPosition(
                                    new Point(0, 0));

                            complaintScroll.setVisible(true);
                        }
                    }
                } else if (mode == 5) {
                    // The RTF control words for pictures and fonts are encoded in the document's
                    // charset (UTF-8 by default) and searched in the raw bytes. The font message
                    // is appended to the picture message.
                    byte[] bytes = documents[index].getContent();

                    String charset = documents[index].getCharset();

                    if (charset == null) {
                        charset = "UTF-8";
                    }

                    // check pictures
                    byte[] marker = null;

                    try {
                        marker = new String("\\pict").getBytes(charset);
                    } catch (UnsupportedEncodingException x) {
                        marker = null;
                    }

                    if (marker != null && ByteUtil.indexOf(marker, bytes) > -1) {
                        warningShown = true;

                        s = VerificationMessages
                                .getMessage(90000091)
                                + "  ";
                    }

                    // check fonts
                    marker = null;

                    try {
                        marker = new String("\\ff").getBytes(charset);
                    } catch (UnsupportedEncodingException x) {
                        marker = null;
                    }

                    if (marker != null && ByteUtil.indexOf(marker, bytes) > -1) {
                        warningShown = true;

                        s += VerificationMessages
                                .getMessage(10030011);
                    }
                } else if (mode == 4) {
                    // Only the first match among active content, external references and
                    // non-renderable markup is reported.
                    JEditorPane htmlView = (JEditorPane) contentView;

                    EditorKit kit = htmlView.getEditorKit();

                    if (kit != null && kit instanceof HtmlEditorKit) {
                        HtmlEditorKit myKit = (HtmlEditorKit) kit;

                        if (myKit.containsActiveContent()) {
                            warningShown = true;

                            s = VerificationMessages
                                    .getMessage(90000054);
                        } else if (myKit.containsExternalReferences()) {
                            warningShown = true;

                            s = VerificationMessages
                                    .getMessage(90000021);
                        } else {
                            if (!myKit.isRenderable()) {
                                warningShown = true;

                                s = VerificationMessages
                                        .getMessage(90000019);
                            }
                        }
                    }
                }

                // The label keeps its old text when no warning is found, since the panel is hidden
                // then anyway.
                if (warningShown) {
                    warningLabel.setText(s);

                    warningLabel.setToolTipText(s);
                }

                warningPanel.setVisible(warningShown);

                warningPanel.validate();

                checkedIndex = index;
            }
        }
    }

    /**
     * Loads the glyph tables once per process from the resource jar, creates the renderer with the
     * scroll and page flags current at that moment, and parses bytes anew or uses the PDF entry.
     */
    private final void showPdf() throws ParseException {
        releaseViewIfChanged(2);

        if (contentView == null) {
            if (!GlyphTable.isStandardEncodingLoaded() || !GlyphTable.isUnicodeNamesLoaded()) {
                ResourceJar resourceLoader = appContext
                        .getResourceLoader();

                if (resourceLoader != null) {
                    InputStream standardEncodingStream = resourceLoader
                            .getResourceStream("welroren/pdf/resources/standardenc");

                    GlyphTable
                            .loadStandardEncoding(standardEncodingStream);

                    InputStream unicodeNamesStream = resourceLoader
                            .getResourceStream("welroren/pdf/resources/unicodenames");

                    GlyphTable
                            .loadUnicodeNames(unicodeNamesStream);
                }
            }

            contentView = new PdfRenderer();

            contentView.setBackground(new Color(230, 230, 230));

            PdfRenderer pdfRenderer = ((PdfRenderer) contentView);

            pdfRenderer.setContinuous(continuousScroll);

            pdfRenderer.setTwoPageMode(doublePage);

            pdfRenderer.setJbig2Enabled(settings.isExtendedImageSupport());

            contentView.addMouseListener(mouseHandler);

            contentView.addMouseMotionListener(mouseHandler);

            contentView.addKeyListener(keyHandler);
        }

        boolean multi = documents != null;

        LoadedContent data = multi ? documents[index] : null;

        PdfSignatureWriter pdfDocument = multi ? new PdfSignatureWriter(
                data.getContent())
                : (PdfSignatureWriter) entries[index];

        boolean encrypted = pdfDocument.getValid();

        if (encrypted) {
            Log.info("pdf document is encrypted");
        }

        pdfDocument
                .setValidate(settings.isValidationEnabled());

        // Page count is set before the fit zoom so double-page fitting can find the second page.
        pageCount = pdfDocument.getPageCount();

        // With no width yet, the fit is left to setBounds. Otherwise it is computed for the
        // current page, which is 0 after showDocument.
        if (getZoom() <= 0) {
            if (scrollPane.getBounds().width == 0) {
                // fit zoom is computed once the component has a size
                pdfFitPending = true;
            } else {
                PdfPage page = pdfDocument
                        .getPage(this.page);

                storeZoom(computeFitZoom(getZoom(),
                        scrollPane.getWidth(), scrollPane.getHeight(),
                        page, pdfDocument));
            }
        }

        ((PdfRenderer) contentView).setDocument(pdfDocument);

        // A fit request that is still pending is not passed on; the renderer keeps its zoom until
        // setBounds finishes the fit.
        if (getZoom() > 0) {
            ((PdfRenderer) contentView).setZoom(getZoom());
        }
    }

    /**
     * On first creation, relabels the radios, creates the XmlView and selects the button from
     * settings: 1 formatted, 2 secondary, any other value primary. Content is then set for a new
     * index or updated for the same one, and scrolled to the top.
     */
    private final void showXml() throws ParseException, BadLocationException {
        releaseViewIfChanged(3);

        if (contentView == null) {
            primaryModeButton.setText(VerificationMessages
                    .getMessage(10240008));

            primaryModeButton.setToolTipText(VerificationMessages
                    .getMessage(10040026));

            secondaryModeButton
                    .setText(VerificationMessages.getMessage(10240009));

            secondaryModeButton
                    .setToolTipText(VerificationMessages
                            .getMessage(10040027));

            primaryModeButton.setMnemonic('X');

            secondaryModeButton.setMnemonic('L');

            XmlView viewer = new XmlView(settings);

            viewer.setFont(baseFont);

            viewer.setBackground(backgroundColor);

            contentView = viewer;

            JRadioButton selectedButton;

            switch (settings.getXmlViewMode()) {
            case 1:
                selectedButton = formattedButton;

                break;

            case 2:
                selectedButton = secondaryModeButton;

                break;

            default:
                selectedButton = primaryModeButton;
            }

            boolean b = selectedButton.isSelected();

            selectedButton.setSelected(true);

            // selecting a new button reloads the view via the item listener
            if (!b) {
                return;
            }
        }

        LoadedContent data = documents[index];

        XmlView contentViewx = (XmlView) contentView;

        if (formattedButton.isSelected() || primaryModeButton.isSelected()) {
            fontSizeCombo.setSelectedItem(String.valueOf(baseFont.getSize()));
        }

        // A new index replaces the content; the same index, as on a radio change, updates the
        // existing content.
        if (index != previousIndex) {
            if (formattedButton.isSelected()) {
                contentViewx.setFormattedContent(data.getContent(),
                        data.getCharset());
            } else {
                contentViewx.setContent(data.getContent(),
                        data.getCharset(), primaryModeButton.isSelected());
            }
        } else {
            if (formattedButton.isSelected()) {
                contentViewx.updateFormattedContent(data.getContent(),
                        data.getCharset());
            } else {
                contentViewx.updateContent(data.getContent(),
                        data.getCharset(), primaryModeButton.isSelected());
            }
        }

        contentViewx.scrollToLine(0);
    }

    /**
     * Formatted means plain source text here; primary and secondary render HTML through
     * HtmlEditorKit, with the secondary flag passed on. The bytes are decoded with the document's
     * charset. As in showXml, a changed radio selection reloads through the listener.
     */
    private final void showHtml() {
        releaseViewIfChanged(4);

        if (contentView == null) {
            primaryModeButton.setText(VerificationMessages
                    .getMessage(10240005));

            primaryModeButton
                    .setToolTipText(VerificationMessages.getMessage(10040022));

            secondaryModeButton.setText(VerificationMessages
                    .getMessage(10040009));

            secondaryModeButton
                    .setToolTipText(VerificationMessages.getMessage(10040023));

            primaryModeButton.setMnemonic('C');

            secondaryModeButton.setMnemonic('E');

            new ParserDelegator();

            contentView = new JEditorPane();

            contentView.setBackground(backgroundColor);

            contentView.setFont(baseFont);

            boolean b = primaryModeButton.isSelected();

            primaryModeButton.setSelected(true);

            if (!b) {
                return;
            }
        }

        JEditorPane html = (JEditorPane) contentView;

        if (!primaryModeButton.isSelected() && !secondaryModeButton.isSelected()) {
            fontSizeCombo.setSelectedItem(String.valueOf(baseFont.getSize()));

            html.setContentType("text/plain");
        } else {
            html.setEditorKit(new HtmlEditorKit(secondaryModeButton.isSelected(), true));

            html.setContentType("text/html");

            // The text is already decoded from bytes, so the HTML document is told to ignore any
            // charset declared in the markup.
            html.getDocument().putProperty("IgnoreCharsetDirective", new Boolean(true));
        }

        LoadedContent data = documents[index];

        html.setText(StringUtil.decodeBytes(data.getContent(), data
                .getCharset()));

        html.setEditable(false);

        // top of document
        html.setCaretPosition(0);
    }

    private final void showRtf() {
        releaseViewIfChanged(5);

        if (contentView == null) {
            contentView = new JEditorPane();

            contentView.setBackground(backgroundColor);

            contentView.setSize(10, 10);

            scrollPane.setViewportView(contentView);
        }

        LoadedContent data = documents[index];

        JEditorPane rtf = (JEditorPane) contentView;

        // mimeType is "text/rtf" here, which makes the editor pane use Swing's RTF editor kit.
        rtf.setContentType(mimeType);

        rtf.setText(StringUtil.decodeBytes(data.getContent(), data
                .getCharset()));

        rtf.setEditable(false);

        rtf.setCaretPosition(0);
    }

    /**
     * The view gets the archive bytes and, when available, the document's name.
     */
    private final void showZip() {
        releaseViewIfChanged(6);

        if (contentView == null) {
            contentView = new ZipView();
        }

        ((ZipView) contentView).setArchive(
                documents[index].getContent(), names != null ? names[index]
                        : null);
    }

    /**
     * The text area wraps at word boundaries, takes baseFont, and on creation selects the matching
     * entry in the font size combo.
     */
    private final void showText() {
        releaseViewIfChanged(8);

        if (contentView == null) {
            JTextArea textArea = new JTextArea();

            textArea.setBackground(Color.white);

            textArea.setEditable(false);

            textArea.setFont(baseFont);

            textArea.setLineWrap(true);

            textArea.setWrapStyleWord(true);

            Log
                    .info("Font for text display: "
                            + baseFont.getFontName() + " "
                            + baseFont.getSize());

            contentView = textArea;

            contentView.setBackground(backgroundColor);

            fontSizeCombo.setSelectedItem(String.valueOf(baseFont.getSize()));
        }

        LoadedContent data = documents[index];

        ((JTextArea) contentView).setText(StringUtil.decodeBytes(
                data.getContent(), data.getCharset()));

        ((JTextArea) contentView).setEditable(false);

        // top of document
        ((JTextArea) contentView).setCaretPosition(0);
    }

    /**
     * Decodes bytes with ImageDecoder or casts the entry, takes the image's own mime type and
     * handles fit zoom like showPdf. Decoding errors propagate to showDocument, which then falls
     * back to binary info.
     */
    private final void showImage() throws IOException,
            CausedIOException {
        releaseViewIfChanged(7);

        if (contentView == null) {
            ImageView imageView = new ImageView();

            imageView.setScaleHint(settings.getImageScaleHint());

            imageView.setRenderHint(settings.getImageRenderHint());

            imageView.setContinuous(continuousScroll);

            imageView.setTwoPageMode(doublePage);

            imageView.addMouseListener(mouseHandler);

            imageView.addMouseMotionListener(mouseHandler);

            imageView.addKeyListener(keyHandler);

            contentView = imageView;
        }

        MultiPageDocument image;

        boolean multi = documents != null;

        if (multi) {
            image = ImageDecoder.decode(documents[index]
                    .getContent());
        } else {
            image = (MultiPageDocument) entries[index];
        }

        mimeType = image.getMimeType();

        if (getZoom() <= 0) {
            if (scrollPane.getBounds().width == 0) {
                // fit zoom is computed once the component has a size
                imageFitPending = true;
            } else {
                storeZoom(computeFitZoom(getZoom(),
                        scrollPane.getWidth(), scrollPane.getHeight(), image));
            }
        }

        pageCount = image.getPageCount();

        ((ImageView) contentView).setImage(image);
    }

    /**
     * Overrides the inherited method to compute a pending fit zoom factor as
     * soon as the component has a size.
     * 
     * @param x
     *            Location.
     * @param y
     *            Location.
     * @param width
     *            Size parameter.
     * @param height
     *            Size parameter.
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);

        if (imageFitPending && width * height > 0) {
            imageFitPending = false;

            try {
                MultiPageDocument image = null != documents ? ImageDecoder.decode(documents[index]
                        .getContent())
                        : (MultiPageDocument) entries[index];

                storeZoom(computeFitZoom(getZoom(), width, height - 51, image));

                ((ImageView) contentView).setZoom(getZoom());
            } catch (Exception xc) {
                Log.error("Could not parse image: " + xc);
            }
        } else if (pdfFitPending && width * height > 0) {
            pdfFitPending = false;

            boolean multi = null != documents;

            LoadedContent data = multi ? documents[index] : null;

            try {
                PdfSignatureWriter pdfDocument = multi ? new PdfSignatureWriter(
                        data.getContent())
                        : (PdfSignatureWriter) entries[index];

                PdfPage page = pdfDocument.getPage(this.page);

                storeZoom(computeFitZoom(getZoom(), width,
                        height - 51, page, pdfDocument));

                ((PdfRenderer) contentView).setZoom(getZoom());
            } catch (ParseException pxc) {
                Log.error("Could not parse PDf document: " + pxc);
            }
        }
    }

    /**
     * Compute a scaling factor, so the image fits the view port. Since the
     * view port needs to be known, this is only correct after rendering or
     * revalidating, otherwise the scroll pane width may still be "0".
     * 
     * @param oldzoom
     *            Former zoom factor, if it was < 0, the factor fits the page
     *            width, otherwise the whole page.
     * 
     * @param viewportwidth
     *            Width of the scroll pane.
     * 
     * @param viewportheight
     *            The height of the scroll pane.
     * 
     * @param image
     *            The image to process.
     * 
     * @return The new zoom factor.
     */
    private final float computeFitZoom(float oldzoom, int viewportwidth,
            int viewportheight, RenderedImage image) {
        int imagewidth = image.getWidth();

        int imageheight = image.getHeight();

        if (image instanceof MultiPageDocument) {
            MultiPageDocument mdoc = (MultiPageDocument) image;

            imagewidth = mdoc.getPage(page).getWidth();

            imageheight = mdoc.getPage(page).getHeight();

            if (doublePage && mdoc.getPageCount() > 1) {
                int secpage = Math.min(page + 1, pageCount - 1);

                // second image is optional
                RenderedImage secondpage = mdoc.getPage(secpage);

                if (secondpage != null) {
                    imagewidth += secondpage.getWidth();
                }
            }
        }

        float zoomx = (float) (viewportwidth - 4) / imagewidth;

        float zoomy = (float) (viewportheight - 4) / imageheight;

        if (oldzoom < 0 && zoomy < zoomx) {
            zoomx = (float) (viewportwidth - 4 - scrollbarWidth)
                    / imagewidth;
        }

        if (oldzoom < 0 || zoomx < zoomy) {
            zoomy = zoomx;
        }

        return zoomy;
    }

    /**
     * The effective page size plus 5 pixels each way; a missing or zero-width page gives 1.0. For
     * 600 by 847 padded in a 1004 by 604 viewport, zoom 0 gives 0.708 and zoom -1 gives 976 / 600
     * = 1.627.
     */
    private final float computeFitZoom(float oldzoom, int viewportwidth,
            int viewportheight, PdfPage page,
            PdfSignatureWriter pdfDocument) {
        int width;

        int height;

        if (page == null) {
            return 1.0f;
        }

        width = page.getEffectiveWidth() + 5;

        height = page.getEffectiveHeight() + 5;

        if (doublePage && pdfDocument.getPageCount() > 1) {
            // compute base factor by scaling the double width to fit the
            // viewport width
            int secpage = Math.min(this.page + 1, pageCount - 1);
            PdfPage secondpage = pdfDocument.getPage(secpage);
            width += secondpage.getEffectiveWidth();
        }

        if (width <= 0) {
            return 1.0f;
        }

        float zoomx = (float) (viewportwidth - 4) / width;

        float zoomy = (float) (viewportheight - 4) / height;

        if (oldzoom < 0 && zoomy < zoomx) {
            // vertical scrollbar will be shown
            zoomx = (float) (viewportwidth - 4 - scrollbarWidth)
                    / width;
        }

        if (oldzoom < 0 || zoomx < zoomy) {
            zoomy = zoomx;
        }

        return zoomy;
    }

    /**
     * Builds a small HTML summary: the name or "-", the byte size or "?", then a closing message
     * chosen by compact. The JTextPane is reused while the mode stays binary.
     */
    private final void showBinaryInfo() {
        releaseViewIfChanged(1);

        JTextPane binary;

        if (contentView == null) {
            binary = new JTextPane();

            binary.setBackground(Color.white);

            binary.setEditable(false);

            binary.setEditorKit(new HtmlEditorKit(false, true));

            binary.setContentType("text/html");

            contentView = binary;
        } else {
            binary = (JTextPane) contentView;
        }

        String text = "<html>";

        if (names != null && names[index] != null) {
            text += VerificationMessages.getMessage(10280024)
                    + " " + names[index] + "<br>";
        } else {
            text += VerificationMessages.getMessage(10280024) + " -<br>";
        }

        if (documents != null && documents[index] != null) {
            text += VerificationMessages.getMessage(10280025)
                    + " " + documents[index].getContent().length + " bytes <br><br>";
        } else {
            text += VerificationMessages.getMessage(10280025)
                    + " ? bytes <br><br>";
        }

        text += VerificationMessages.getMessage(compact ? 10280033
                : 10280026);

        binary.setText(text + "</html>");

        binary.setEditable(false);

        binary.setCaretPosition(0);
    }

    /**
     * Mode 0: drops a view left over from another mode and repaints at once; getGraphics is null
     * while the panel is not displayable.
     */
    private final void repaintView() {
        releaseViewIfChanged(0);

        Graphics g = getGraphics();

        if (g != null) {
            update(g);
        }
    }

    /**
     * An unparsable selection keeps the previous size, which is still applied.
     */
    private final void applyFontSize() {
        try {
            fontSize = Integer.parseInt((String) fontSizeCombo.getSelectedItem());
        } catch (Exception x) {
            // keep the previous font size
        }

        setFontSize(fontSize);
    }

    /**
     * For example, combo index 3 maps to zoomLevels[2] = 600 and zoom 6.0; index 1 maps to -1 for
     * a width fit. Index 0 is the caption and changes nothing.
     */
    private final void applyZoomSelection() {
        if (zoomCombo.isPopupVisible()) {
            zoomCombo.hidePopup();
        }

        if (zoomCombo.getSelectedIndex() > 0) {
            // the first combo entry is the "Zoom" caption
            int i = zoomLevels[zoomCombo.getSelectedIndex() - 1];

            float newzoom = 1.0f;

            if (i == -1) {
                newzoom = -1.0f;
            } else if (i == 0) {
                newzoom = 0.0f;
            } else {
                newzoom = (float) (i / 100.0);
            }

            setZoom(newzoom);
        }
    }

    /**
     * Acts on the release of Tab, F5 or Enter. Input is one-based; unparsable text leaves count at
     * 0, so the first item is shown. Out-of-range values are clamped later: with 5 pages, "7"
     * gives showPage(6), which shows page index 4.
     */
    private final void handlePageNumberInput(KeyEvent event, int i) {
        // on TAB, RETURN or F5.
        if (event.getKeyCode() == KeyEvent.VK_TAB
                || event.getKeyCode() == KeyEvent.VK_F5
                || event.getKeyCode() == KeyEvent.VK_ENTER) {
            int count = 0;

            String text = null;

            try {
                if (i == 0) {
                    text = documentField.getText().trim();

                    count = Integer.parseInt(text) - 1;
                } else {
                    text = pageField.getText().trim();

                    count = Integer.parseInt(text) - 1;
                }
            } catch (NumberFormatException nfx) {
                Log
                        .error("Cannot parse user input as document number. it is not a valid number: "
                                + text);
            }

            if (i == 0) {
                showDocumentAt(count);
            } else {
                showPage(count);
            }
        }
    }

    /**
     * Keypad up and down jump to the first and last page, plus and minus zoom, left and right
     * change page. Up and down scroll 10 units, Page Up and Page Down by one block increment;
     * JScrollBar clamps the new value to its range.
     */
    private final void handleKey(KeyEvent event) {
        int code = event.getKeyCode();

        if (code == KeyEvent.VK_KP_UP || code == KeyEvent.VK_NUMPAD8) {
            showFirstPage();
        } else if (code == KeyEvent.VK_KP_DOWN || code == KeyEvent.VK_NUMPAD2) {
            showLastPage();
        } else if (code == KeyEvent.VK_PLUS || code == KeyEvent.VK_ADD) {
            zoomIn();
        } else if (code == KeyEvent.VK_MINUS || code == KeyEvent.VK_SUBTRACT) {
            zoomOut();
        } else if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_KP_LEFT || code == KeyEvent.VK_NUMPAD4) {
            showPreviousPage();
        } else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_KP_RIGHT || code == KeyEvent.VK_NUMPAD6) {
            showNextPage();
        } else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_PAGE_UP) {
            JScrollBar bar = scrollPane.getVerticalScrollBar();

            int diff = code == KeyEvent.VK_UP ? 10 : bar.getBlockIncrement();

            int scrolled = bar.getValue() - diff;

            bar.setValue(scrolled);

            scrollPane.revalidate();
        } else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_PAGE_DOWN) {
            JScrollBar bar = scrollPane.getVerticalScrollBar();

            int diff = code == KeyEvent.VK_DOWN ? 10 : bar.getBlockIncrement();

            int scrolled = bar.getValue() + diff;

            bar.setValue(scrolled);
        }
    }

    private final void showFirstDocument() {
        showDocumentAt(0);
    }

    private final void showPreviousDocument() {
        if (index > 0) {
            showDocumentAt(index - 1);
        }
    }

    private final void showNextDocument() {
        if (index < count - 1) {
            showDocumentAt(index + 1);
        }
    }

    /**
     * With no documents this asks for index -1, and showDocumentAt clamps to count - 1.
     */
    private final void showLastDocument() {
        showDocumentAt(count - 1);
    }

    /**
     * A stored fit value of 0 or -1 stays at or below zero after scaling, so setZoom computes a
     * fit instead. The caption is then reselected, which applyZoomSelection ignores.
     */
    private final void zoomIn() {
        setZoom(getZoom() * zoomStep);

        zoomCombo.setSelectedIndex(0);
    }

    private final void zoomOut() {
        setZoom(getZoom() / zoomStep);

        zoomCombo.setSelectedIndex(0);
    }

    /**
     * In double-page mode the last pair starts at pageCount - 2 for an even count, or pageCount -
     * 1 for an odd one. Six pages end at index 4, seven at index 6.
     */
    private final void showLastPage() {
        if (doublePage) {
            if (page != pageCount - 2) {
                if (pageCount % 2 == 0) {
                    showPage(pageCount - 2);
                } else {
                    showPage(pageCount - 1);
                }
            }
        } else if (page != pageCount - 1) {
            showPage(pageCount - 1);
        }
    }

    /**
     * With 5 pages in double-page mode, page 2 moves to 4 because 2 < 3; at page 4 nothing
     * happens.
     */
    private final void showNextPage() {
        int diff = 1;

        if (doublePage) {
            diff = 2;
        }

        if (page < pageCount - diff) {
            showPage(page + diff);
        }
    }

    /**
     * In double-page mode page 1 asks for -1, which showPage clamps to 0.
     */
    private final void showPreviousPage() {
        int diff = 1;

        if (doublePage) {
            diff = 2;
        }

        if (page > 0) {
            showPage(page - diff);
        }
    }

    private final void showFirstPage() {
        if (page != 0) {
            showPage(0);
        }
    }

    /**
     * Shows the document at the provided position.
     * 
     * @param index1
     *            the (0-based) document index.
     */
    public void showDocumentAt(int index1) {
        if (index1 != index) {
            index = Math.min(Math.max(0, index1), count - 1);

            if (this.listener != null) {
                this.listener.documentChanged(index);
            }

            showDocument();
        }
    }

    /**
     * Shows the page with the provided index.
     * 
     * @param page1
     *            The page to show.
     */
    public void showPage(int page1) {
        if (this.page != page1) {
            setPageIndex(Math.min(Math.max(0, page1), pageCount - 1));

            if (listener != null) {
                listener.pageChanged(page);
            }

            if (mode == 2) {
                (((PdfRenderer) contentView)).setPage(this.page);

                if (settings.isZoomResetOnPageChange()) {
                    setZoom(settings.getZoom("pdf"));
                }
            } else if (mode == 7) {
                (((ImageView) contentView)).setPage(page);

                if (settings.isZoomResetOnPageChange()) {
                    setZoom(settings.getZoom("tiff"));
                }
            }

            updateControls();
        }
    }

    private final void setPageIndex(int index) {
        this.page = index;
    }

    /**
     * Needs a content view; only PDF and TIFF views are rescaled, and other modes just store the
     * value. A fit request is computed against the scroll pane and resets the combo to its
     * caption. An image view that has no positive zoom yet returns without storing anything.
     */
    public synchronized void setZoom(float zoom1) {
        if (null != contentView && null != scrollPane) {
            float newzoom = zoom1;

            if (mode == 2) {
                PdfRenderer pdf = (PdfRenderer) contentView;

                if (newzoom <= 0) {
                    PdfSignatureWriter pdfDoc = pdf.getDocument();

                    if (pdfDoc != null) {
                        PdfPage pdfPage = pdfDoc
                                .getPage(page);

                        newzoom = computeFitZoom(newzoom, scrollPane
                                .getWidth(), scrollPane.getHeight(), pdfPage,
                                pdfDoc);

                        zoomCombo.setSelectedIndex(0);
                    } else {
                        storeZoom(1.0f);
                    }
                }

                pdf.setZoom(newzoom);
            } else if (mode == 7) {
                ImageView pict = (ImageView) contentView;

                if (newzoom <= 0) {
                    if (null == pict || pict.getZoom() <= 0) {
                        return;
                    }

                    newzoom = computeFitZoom(newzoom, scrollPane.getWidth(),
                            scrollPane.getHeight(), pict.getImage());

                    zoomCombo.setSelectedIndex(0);
                }

                pict.setZoom(newzoom);
            }

            storeZoom(newzoom);

            updateControls();
        }
    }

    /**
     * Both accessors synchronize on the viewer, as setZoom does.
     */
    private final synchronized void storeZoom(float zoom1) {
        zoom = zoom1;
    }

    public synchronized float getZoom() {
        return zoom;
    }

    /**
     * baseFont always follows, so later views use the new size. The current view is resized only
     * for text, for formatted or primary XML, and for formatted HTML; size 16 derives a 16-point
     * font.
     */
    public void setFontSize(int size) {
        fontSize = size;

        baseFont = baseFont.deriveFont((float) size);

        if (mode == 8) {
            JTextArea text = (JTextArea) contentView;

            text.setFont(text.getFont().deriveFont((float) fontSize));

            text.revalidate();
        } else if (mode == 3) {
            if (formattedButton.isSelected()
                    || primaryModeButton.isSelected()) {
                XmlView xmlView = (XmlView) contentView;

                xmlView.setFontSize((float) fontSize);
            }
        } else if (mode == 4) {
            if (formattedButton.isSelected()) {
                JEditorPane html = (JEditorPane) contentView;

                html.setFont(html.getFont().deriveFont((float) fontSize));

                html.revalidate();
            }
        }
    }

    
    /**
     * Disposes the view, clears and drops both arrays, resets the index to -1, and lets
     * showDocument show mode 0 in an empty viewport.
     */
    public void clearDocuments() {
        releaseView();

        if (documents != null) {
            for (int i = 0; i < documents.length; i++) {
                documents[i] = null;
            }
        }

        documents = null;

        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                entries[i] = null;
            }
        }

        entries = null;

        names = null;

        index = -1;

        showDocument();
    }

    /**
     * Image and PDF views are disposed and lose the mouse and key handlers; ZIP views are
     * disposed; other views need nothing. contentView itself is left for the caller to clear.
     */
    private final void releaseView() {
        if (contentView != null) {
            if (contentView instanceof ImageView) {
                ((ImageView) contentView).dispose();

                contentView.removeMouseListener(mouseHandler);

                contentView.removeMouseMotionListener(mouseHandler);

                contentView.removeKeyListener(keyHandler);
            } else if (contentView instanceof PdfRenderer) {
                (((PdfRenderer) contentView)).dispose();

                contentView.removeMouseListener(mouseHandler);

                contentView.removeMouseMotionListener(mouseHandler);

                contentView.removeKeyListener(keyHandler);
            } else if (contentView instanceof ZipView) {
                ((ZipView) contentView).dispose();
            }
        }
    }

    /**
     * Item events count only when an item becomes selected and the scroll pane already has a
     * width, so selections made during construction or before layout are ignored.
     */
    private class ControlListener implements ActionListener, ItemListener {
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();

            if (source == firstDocButton) {
                showFirstDocument();
            } else if (source == previousDocButton) {
                showPreviousDocument();
            } else if (source == nextDocButton) {
                showNextDocument();
            } else if (source == lastDocButton) {
                showLastDocument();
            } else if (source == firstPageButton) {
                showFirstPage();
            } else if (source == previousPageButton) {
                showPreviousPage();
            } else if (source == nextPageButton) {
                showNextPage();
            } else if (source == lastPageButton) {
                showLastPage();
            } else if (source == zoomOutButton) {
                zoomOut();
            } else if (source == zoomInButton) {
                zoomIn();
            }
        }

        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED && scrollPane != null
                    && scrollPane.getSize().width > 0) {
                Object source = e.getSource();

                // A radio change reruns showDocument. Since mode and lastMode then match, the view
                // is reused and the content is only updated.
                if (source instanceof JRadioButton) {
                    // reload document view
                    showDocument();
                } else if (source == zoomCombo) {
                    if (zoomCombo.getSelectedIndex() >= 0) {
                        applyZoomSelection();
                    }
                } else if (source == fontSizeCombo) {
                    applyFontSize();
                } else if (source == pageCombo) {
                    int i = pageCombo.getSelectedIndex();

                    // In double-page mode an odd item is rounded down to the even left page, so
                    // item 3 shows page 2. Item 0 goes straight to showPage.
                    if (doublePage && i > 0) {
                        // page must be even
                        int even = i;

                        if (even % 2 != 0) {
                            even -= 1;
                        }

                        if (even != page) {
                            showPage(even);
                        }
                    } else {
                        showPage(i);
                    }
                }
            }
        }
    }

    /**
     * Values that are not Diagnostic items count as errors. The icon follows the severity, and
     * selected rows are bold. If loading the icon fails, the row is shown without one.
     */
    private class IssueCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean arg2, boolean arg3) {

            JLabel label = (JLabel) super.getListCellRendererComponent(list,
                    value, index, arg2, arg3);

            boolean error = true;

            if (value instanceof Diagnostic) {
                error = ((Diagnostic) value).isError();

                label.setText(((Diagnostic) value).getMessage());

                label.setToolTipText(((Diagnostic) value).getMessage());
            } else {
                label.setToolTipText(label.getText());
            }

            try {
                ResourceJar resources = appContext.getResourceLoader();

                Image image = null;

                if (error) {
                    image = resources.getImage("gfx/i_fehler.gif");
                } else {
                    image = resources.getImage("gfx/i_warnung.gif");
                }

                if (image != null) {
                    label.setIcon(new ImageIcon(image));
                }
            } catch (Exception x) {
                // the list is shown without icons
            }

            if (arg2) {
                label.setFont(new Font(label.getFont().getName(), Font.BOLD,
                        label.getFont().getSize()));
            }

            return label;
        }
    }

    /**
     * Key releases on the content view or scroll pane are navigation keys; any other source is one
     * of the two number fields, with documentField mapped to 0.
     */
    private class KeyHandler extends KeyAdapter {
        @Override
        public void keyReleased(KeyEvent e) {
            Object source = e.getSource();

            // navigation panel text fields
            if (source == contentView || source == scrollPane) {
                handleKey(e);
            } else {
                handlePageNumberInput(e, source == documentField ? 0 : 1);
            }
        }
    }

    /**
     * Active only for PDF and TIFF. A plain left click zooms in and a plain right click zooms out;
     * the modifier mask must match exactly, so clicks with Shift or Ctrl do nothing. Pressing
     * starts a drag, and releasing ends it and restores the cursor.
     */
    private class PanHandler extends MouseAdapter implements
            MouseMotionListener {
        private Point dragStart;

        private boolean dragging;

        @Override
        public void mouseClicked(MouseEvent e) {
            if (mode == 2
                    || mode == 7) {
                if (e.getModifiers() == InputEvent.BUTTON1_MASK) {
                    zoomIn();
                } else if (e.getModifiers() == InputEvent.BUTTON3_MASK) {
                    zoomOut();
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (mode == 2
                    || mode == 7) {
                dragStart = e.getPoint();

                dragging = true;

                setCursor(Cursor
                        .getPredefinedCursor(Cursor.MOVE_CURSOR));
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (mode == 2
                    || mode == 7) {
                dragging = false;

                setCursor(Cursor.getDefaultCursor());
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // Drags and moves share one handler; moves do nothing unless a press started a drag.
            mouseMoved(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            if (dragging) {
                if (dragStart == null) {
                    return;
                } else if (mode == 2
                        || mode == 7) {
                    Point dragEnd = e.getPoint();

                    // The offset is the press point minus the current point, added to both
                    // scrollbar values. For example, a press at y 100 followed by a move to y 60
                    // adds 40 to the vertical scroll value.
                    int xdiff = dragStart.x - dragEnd.x;

                    int ydiff = dragStart.y - dragEnd.y;

                    JScrollBar hscroll = scrollPane.getHorizontalScrollBar();

                    JScrollBar vscroll = scrollPane.getVerticalScrollBar();

                    int xofs = hscroll.getValue();

                    int yofs = vscroll.getValue();

                    int valx = xofs + xdiff;
                    int valy = yofs + ydiff;

                    hscroll.setValue(valx);
                    vscroll.setValue(valy);

                    scrollPane.revalidate();
                }
            }
        }
    }
}
