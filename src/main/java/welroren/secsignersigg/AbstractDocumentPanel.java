/*
 * Shows the session's signature records before signing. buildView uses a dedicated
 * SignedDocumentPanel when every record is of ZKS type, and otherwise loads all records into one
 * DocumentViewer list. initialize must run first, because it creates the buttons and the viewer
 * that layoutComponents, buildView and refresh use. The panel registers itself as the viewer's
 * listener: selection and end-of-document callbacks set entries of signedFlags, recompute
 * nextEnabled and then call the onSelectionChanged hook. The show and print buttons go through
 * ButtonListener to showDocumentExternal and printDocument, which both act on the record at the
 * viewer's current index.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import welroren.xml.dsig.XPathTransformFilter;

/**
 * Anzeigefenster für die Liste der Dokumente.
 * Sind alle Dokumente vom Typ ZKS, werden sie in einem eigenen Panel
 * dargestellt, sonst als Liste.
  */
abstract class AbstractDocumentPanel extends BasePanel2 
    implements DocumentListener {

    /** A reference to the main applet. */
    protected SecSignerApplet application = null;

    protected boolean changed = false;

    // Zeigt an, ob der Inhalt der Dokumente selbst angezeigt wird:
    protected boolean rawView = true;

    /**
     * When true, documentSelected leaves signedFlags untouched; endReached still marks documents.
     */
    protected boolean readOnly = false;

    // Markierungen je Dokument:
    protected boolean[] signedFlags = null;

    protected int selectedIndex=0;

    /**
     * Passed to the DocumentViewer; when true, refresh also keeps the show button hidden.
     */
    private boolean compactLayout = false;

    /**
     * Recomputed after each selection or end-of-document event: true only if multiSelect is set
     * and ByteUtil.allTrue accepts signedFlags.
     */
    protected boolean nextEnabled = true;

    protected boolean printing = false;
        
    protected TextLabel infoLabel = new TextLabel();
    protected ImageLabel arrowLabel = new ImageLabel();
    private TextLabel spacerLabel = new TextLabel();
    
    /**
     * When set, dispose calls its refresh instead of the base class dispose.
     */
    private Refreshable printHandler;

    protected DocumentViewer documentView;
    /**
     * Optional component that setContent places first in the center panel, ahead of the document
     * view.
     */
    protected javax.swing.JPanel contentArea;
    /**
     * Whichever component buildView put into the center panel: the SignedDocumentPanel for ZKS
     * records, else documentView. getSingleView compares it with documentView to tell the two
     * cases apart.
     */
    protected javax.swing.JPanel basePanel;

    private JCheckBox checkBox = new JCheckBox();
    private JLabel label = new JLabel();
    protected IconButton showButton;
    protected IconButton printButton;

    /**
     * When false, nextEnabled stays false. For a SignatureBatch model, the ZKS panel also gets no
     * XML-DSig node paths or filters.
     */
    protected boolean multiSelect=true;

    /**
     * Visibility states captured by hideButtons and put back by restoreButtons. printVisibleSaved
     * holds the info label's state, textVisibleSaved basePanel's, showVisibleSaved the show
     * button's and printVisibleFlag the print button's.
     */
    boolean printVisibleSaved;
    boolean textVisibleSaved;
    boolean showVisibleSaved;
    boolean printVisibleFlag;

    /**
     * Constructs the panel.
     * @param isCompact  passed on to the document viewer; also hides the
     *    show button
     */

    public AbstractDocumentPanel(final boolean isCompact) {
        super(32, 99);
        compactLayout = isCompact;
    }

    /**
     * Same as the other constructor, but the caller chooses the second BasePanel2 argument, and
     * the first is 30 instead of 32.
     */
    public AbstractDocumentPanel(final int height, final boolean isCompact) {
        super(30, height);
        compactLayout = isCompact;
    }

    @Override
    public void initialize() {
        // application must already be non-null here, or reading its configuration throws
        // NullPointerException.
        super.initialize();
        final SignerSettings config = application.getConfig();
        // Decides whether showDocuments shows the document bytes themselves or only an HTML
        // summary.
        rawView = config.isRawView();
        // Erstelle die UI-Komponenten:
        final ResourceJar res = getHost().getApplication().getResourceLoader();

        // Both buttons must exist before layoutComponents, which positions them and attaches the
        // listener.
        showButton = buttonFactory.createImageButton("gfx/b_anzeigen_off.gif",
            "gfx/b_anzeigen_on.gif", getText(91000002), 71);
        printButton = buttonFactory.createImageButton("gfx/b_print_off.gif",
            "gfx/b_print_on.gif", getText(91000055), 71);

        // The viewer starts hidden; showDocuments and refresh make it visible.
        documentView = new DocumentViewer(buttonFactory, compactLayout);
        documentView.setVisible(false);
        documentView.applySettings(config);
        // Registers this panel, so selection events arrive in documentSelected and endReached.
        documentView.setListener(this);
        documentView.setBackground(Color.white);
        documentView.setAppearance(super.appearance);
        documentView.setOpaque(true);
        documentView.setCheckCompliance(true);
        documentView.setViewerOptions(config.getViewerOptions());

        // Needs showButton, printButton and documentView already created above.
        layoutComponents();

        arrowLabel.setImageSource(res);
        arrowLabel.setIconName("gfx/pfeil.gif");
    }

    @Override
    public void buildView() {
        // A null record array gives len 0, which makes isZks false and sends the view straight to
        // the list viewer.
        final SignatureRecord[] records = getModel().getRecords();
        final int len = (null == records) ? 0 : records.length;
        // isZks starts true only when there is at least one record, and it is ANDed with each
        // record's type test. So a single non-ZKS record is enough to select the list: for the
        // types ZKS, ZKS, PDF the running values are true, true, false.
        boolean isZks = len > 0;
        byte[][] zksDocs = null;
        for (int i = 0; i < len; i++) {
            isZks &= SecSignerConstants.SIGNDATATYPE_ZKS.equals(records[i].getDocumentType());
        }
        if (isZks) {
            zksDocs = new byte[len][];
            final String[] contentTypes = new String[len];
            final String[] docPaths = new String[len];
            final String[] docNames = new String[len];
            for (int i = 0; i < len; i++) {
                contentTypes[i] = null;
                zksDocs[i] = null;
            }
            final String[] charsets = new String[len];
            final String[] xmlDSNodePathes = new String[len];
            final XPathTransformFilter[][] xmlDSFilters = new XPathTransformFilter[len][];
            // Entry i of each array belongs to records[i]; the ZKS panel receives these arrays in
            // parallel.
            for (int i = 0; i < len; i++) {
                charsets[i] = records[i].getCharset();
                xmlDSNodePathes[i] = records[i].getXmlDSigNodePath();
                xmlDSFilters[i] = records[i].getXmlDSigTransformFilter();
            }
            // Subklassen können hier Inhalte vorgeben; fehlende Inhalte
            // werden danach aus den Records übernommen.
            prepareData(contentTypes, docPaths, docNames, zksDocs);
            // Only entries that prepareData left null are filled from the records, so a subclass
            // override wins for each document separately.
            for (int i = 0; i < len; i++) {
                if (zksDocs[i] == null) {
                    zksDocs[i] = records[i].getDocument();
                }
            }
            // Any exception while building or filling the ZKS panel shows a message and then falls
            // through to the list view below, which replaces whatever setContent already placed.
            try {
                final SignedDocumentPanel panel = new SignedDocumentPanel(getWidth(), this);
                setContent(panel);
                // The model's mode value is the start index, just as showDocuments uses it for the
                // list viewer.
                final int idx = getModel().getMode();
                // With single selection on a SignatureBatch model, the node paths and filters are
                // replaced by null for all documents.
                final boolean isUseChecksum = !multiSelect && getModel() instanceof SignatureBatch;
                panel.setDocuments(contentTypes, docPaths, docNames, zksDocs, charsets,
                                   (isUseChecksum) ? null : xmlDSNodePathes,
                                   (isUseChecksum) ? (XPathTransformFilter[][]) null : xmlDSFilters,
                                   idx);
                // The return skips the list setup below.
                basePanel = panel;
                return;
            } catch (final Exception ex) {
                application.getDialogFactory().createMessageDialog(getParentWindow(),
                    "Mindestens ein XML-Dokument entspricht nicht der ZKS-Spezifikation.  "
                        + "Die Dokumente werden als Liste dargestellt: " + ex.getMessage()).setVisible(
                    true);
            }
        }
        // Ansonsten muss man den alten DocumentViewer anzeigen:
        basePanel = documentView;
        setContent(documentView);
        // showDocuments may run out of memory on large contents. The error is logged with the
        // memory figures and shown as a message, and the list viewer stays in the center panel.
        try {
            showDocuments();
        } catch (final OutOfMemoryError ex) {
            Log.exception(ex);
            final Runtime rt = Runtime.getRuntime();
            Log.info("max/total mem=" + rt.totalMemory() + ", free mem=" + rt.freeMemory());
            // Zeige Fehler an:
            final String msg = getText(90000058);
            Log.error(msg);
            application.getDialogFactory().createMessageDialog(getParentWindow(), msg).setVisible(true);
        }
    }

    // Baue die Oberflaeche auf
    protected void layoutComponents() {
        // Positions are absolute pixel coordinates, which only take effect if the target panel has
        // no layout manager.
        arrowLabel.setBounds(0, 16, 13, 11);
        super.headerPanel.add(arrowLabel);
        infoLabel.setText(".");
        infoLabel.setFont(super.useLargeFont ? titleFont : textFont);
        infoLabel.setBounds(15, 14, 535, 24);
        super.headerPanel.add(infoLabel);

        // Show and print sit side by side at fixed positions in the button panel.
        showButton.setLocation(273, 72);
        showButton.setToolTipText(getText(10250002));
        super.buttonPanel.add(showButton);

        printButton.setLocation(359, 72);
        printButton.setToolTipText(getText(10250027));
        super.buttonPanel.add(printButton);
        
        spacerLabel.setBackground(super.backgroundColor);
        checkBox.setBackground(super.backgroundColor);
        label.setBackground(super.backgroundColor);
        documentView.setBackground(super.backgroundColor);
        documentView.setForeground(super.foregroundColor);

        // Set keyboard mnemonics:
        showButton.setMnemonic('A');
        printButton.setMnemonic('D');
        nextButton.setMnemonic('S');
        // Focusing the info label's mnemonic moves to the next button from the base panel.
        infoLabel.setLabelFor(nextButton);
        // One listener serves both buttons and tells them apart by event source.
        final ButtonListener buttonListener = new ButtonListener();
        showButton.addActionListener(buttonListener);
        printButton.addActionListener(buttonListener);
    }

    @Override
    public void refresh() {
        // Bestimme, welche Buttons angezeigt werden dürfen:
        final boolean isShowAllowed = application.getConfig().isShowEnabled();
        // The show button is visible only if the configuration allows it and the layout is not
        // compact.
        showButton.setVisible(isShowAllowed && !compactLayout);

        final boolean isPrintFlag = application.getConfig().isPrintEnabled();
        final Integer documentType = getModel().getOrder();
        // Printing is allowed only when the flag is set, the model's order value is non-null, and
        // it equals one of six types: plain text, HTML, RTF, XML, image or PDF. Integer.equals
        // compares values, so any other type, binary for example, hides the button.
        final boolean isPrintAllowed = (documentType != null && isPrintFlag)
            && (documentType.equals(SecSignerConstants.SIGNDATATYPE_PLAINTEXT)
                || documentType.equals(SecSignerConstants.SIGNDATATYPE_HTML)
                || documentType.equals(SecSignerConstants.SIGNDATATYPE_RTF)
                || documentType.equals(SecSignerConstants.SIGNDATATYPE_XML)
                || (documentType.equals(SecSignerConstants.SIGNDATATYPE_IMAGE)
                || documentType.equals(SecSignerConstants.SIGNDATATYPE_PDF)));
        printButton.setVisible(isPrintAllowed);

        // Recomputed here so that the next button matches the current flags whenever the panel is
        // refreshed.
        nextEnabled = multiSelect && ByteUtil.allTrue(signedFlags);
        updateButtons();

        // If configured, each refresh also opens the current document in an external viewer.
        if (application.getConfig().isAutoShowExternal()) {
            showDocumentExternal();
        }
        documentView.setVisible(true);
    }
    
    protected int getCount() {
    	final SignerDocument doc = getModel();
    	// Returns the model's flags value unchanged.
    	return doc.getFlags();
    }

    protected void showDocuments() {
        // Requires a non-null record array, unlike buildView; a null array throws
        // NullPointerException.
        final SignatureRecord[] records = getModel().getRecords();
        final LoadedContent[] docArray = new LoadedContent[records.length];
        final String[] names = new String[records.length];
        for (int i = 0; i < records.length; i++) {
        	// A record backed by a stream shows a fixed message text instead of its bytes,
        	// whatever rawView says.
        	if (null != records[i].getDocumentStream()) {
				docArray[i] = new LoadedContent(StringUtil.toUtf8Bytes(getText(10280029)),
						"UTF-8", null);
        	} else if (rawView) {
                docArray[i] = new LoadedContent(records[i].getDocument(),
						records[i].getCharset(), null);
        	} else {
	            // Schreibe Infos in einen String:
				String docMsg = "<html>" + getText(10280024) + " "
						+ records[i].getDocumentFileName() + "<br>";
	            docMsg += getText(10280025)
						+ " "
						+ records[i].getDocument().length
						+ " bytes<br><br>";
	            docMsg += (getText(10280026) + "</html>");
				docArray[i] = new LoadedContent(StringUtil.toUtf8Bytes(docMsg),
						"UTF-8", null);
        	}

            names[i] = records[i].getDocumentFileName();
        }
        // Made visible here because initialize leaves the viewer hidden.
        if (!documentView.isVisible()) {
            documentView.setVisible(true);
        }
        documentView.loadDocuments(docArray, names, false);
        // After loading all documents, the viewer jumps to the model's mode index.
        documentView.showDocumentAt(getModel().getMode());
    }

    /**
     * Gives simple descendants a chance to prepare the data more specific.
     * In the ZKS case, contents set here replace the original documents.
     * 
     * @param mimeTypes
     * @param filePathes
     * @param docNames
     * @param contents
     */
    protected void prepareData(final String[] mimeTypes, final String[] filePathes,
        final String[] docNames, final byte[][] contents) {
    }

    protected void setContent(final Component comp) {
        // The center panel is rebuilt from scratch on each call: optional contentArea, a 15-pixel
        // strut, the component, a 25-pixel strut. validate lays out the new children.
        super.centerPanel.removeAll();
        if (contentArea != null) {
            super.centerPanel.add(contentArea);
        }
        super.centerPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        super.centerPanel.add(comp);
        super.centerPanel.add(Box.createRigidArea(new Dimension(25, 0)));
        super.centerPanel.validate();
    }

    /**
     * @return the own panel of ZKS documents that buildView made; while the documents are shown
     *    as a list, a hidden panel
     */
    protected javax.swing.JPanel getSingleView() {
        // While the list is active, a new invisible JPanel is returned instead of null, so callers
        // can use the result without a null check.
        if (basePanel == documentView) {
            final JPanel none = new JPanel();
            none.setVisible(false);
            return none;
        }
        return basePanel;
    }

    /** @return the viewer of the list of documents */
    protected DocumentViewer getMultiView() {
        return documentView;
    }

    protected Rectangle getContentBounds() {
        // getBounds is relative to the center panel's parent container.
        return super.centerPanel.getBounds();
    }

    /**
	 * Called if a new document (identified by the index) has been selected,
	 * to update variables.
	 * @param curDoc  the index of the new document
	 */
	protected abstract void onSelect(final int curDoc);

	/**
     * Called from the document panel if a new document has been selected.
     */
    public void documentSelected(final int newIndex) {
        // The subclass hook runs before the flag update, so it still sees the old flag of
        // newIndex.
        onSelect(newIndex);
        // newIndex must lie inside signedFlags, or an ArrayIndexOutOfBoundsException is thrown.
        if (!readOnly && null != signedFlags) {
            // Mark the selected document:
            signedFlags[newIndex] = true;
        }
        nextEnabled = multiSelect && ByteUtil.allTrue(signedFlags);
        onSelectionChanged();
    }

    public void documentChanged(final int newIndex) {
        // Nothing to do
    }

    public void pageChanged(final int page) {
        // Nothing to do
    }

	public void endReached(final int curDoc, int currentSet) {
        // Mark this document:
        if (null != signedFlags) {
            // Reaching the end of a document marks it even when readOnly is set.
            signedFlags[curDoc] = true;
        }
        nextEnabled = multiSelect && ByteUtil.allTrue(signedFlags);
        onSelectionChanged();
    }

    // Called after a selection has been changed.
    // Subclases may override to enable or disable the next button.
    protected void onSelectionChanged() { }

    @Override
	protected void dispose() {
        // onHidden runs first. If printHandler is set, only its refresh runs and the base dispose
        // is skipped.
        onHidden();
		if (null != printHandler) {
			printHandler.refresh();
		} else {
        	super.dispose();
		}
    }

    @Override
    public void destroy() {
        if (documentView != null) {
            // After destroy, documentView is null, so methods that use it throw
            // NullPointerException.
            documentView.clearDocuments();
            documentView = null;
        }
        super.destroy();
    }

    public void hideButtons() {
        // Calling hideButtons twice in a row stores false for everything, and restoreButtons then
        // keeps everything hidden.
        printVisibleSaved = infoLabel.isVisible();
        infoLabel.setVisible(false);
        // basePanel is null until buildView has run; in that case its saved state stays as it was.
        if (null != basePanel) {
            textVisibleSaved = basePanel.isVisible();
            basePanel.setVisible(false);
        }
        showVisibleSaved = showButton.isVisible();
        showButton.setVisible(false);
        printVisibleFlag = printButton.isVisible();
        printButton.setVisible(false);
    }

    public void restoreButtons() {
        infoLabel.setVisible(printVisibleSaved);
        if (null != basePanel) {
            basePanel.setVisible(textVisibleSaved);
        }
        showButton.setVisible(showVisibleSaved);
        printButton.setVisible(printVisibleFlag);
    }

    @Override
    public void setVisible(final boolean aFlag) {
        // Only hiding calls onHidden, before the base call; showing does not.
        if (!aFlag) {
            onHidden();
        }
        super.setVisible(aFlag);
    }

    final void showDocumentExternal() {
        String fileName = null;
        String fileExtension = null;
        final String encoding;
        final byte[] plainContent;
        // The viewer's index is copied to the model before the record is read, and it must lie
        // inside the record array.
        final int index = documentView.getIndex();
		getModel().setIndex(index);
        final SignatureRecord record = getModel().getRecords()[index];
        final boolean docStream = record.getDocumentStream() != null;
        // For a stream-backed record, only a message is shown; plainContent stays null, so the
        // rest is skipped.
        if (docStream) {
        	application.getDialogFactory().createMessageDialog(
                    getParentWindow(), getText(10280029)).setVisible(true);
            plainContent = null;
            encoding = null;
        } else {
            plainContent = record.getDocument();
            encoding = record.getCharset();
            // The extension comes first from the file name, URL and bytes; content checks below
            // run only if this yields null.
            fileExtension = SignatureBatch.detectFileExtension(record
					.getDocumentFileName(), record.getDocumentUrl(), plainContent);
        }
        if (null != plainContent) {
	        // The checks run in a fixed order and the first match wins.
	        if ((null != fileName) || (null != fileExtension)) {
	            // Do nothing, we accept the values
	        } else if (StringUtil.isHtml(plainContent, encoding)) {
	        	fileExtension = ".html";
	        } else if (StringUtil.isPdf(plainContent)) {
				fileExtension = ".pdf";
			} else if (StringUtil.isXml(plainContent, encoding)) {
				fileExtension = ".xml";
			} else if (StringUtil.isRtf(plainContent, encoding)) {
				fileExtension = ".rtf";
			} else if (StringUtil.isZip(plainContent)) {
				fileExtension = ".zip";
			} else if (StringUtil.isTiff(plainContent)) {
				fileExtension = ".tif";
			} else if (StringUtil.isText(plainContent, encoding)) {
	        	// Do this as last case, as we can write almost everything
	        	// as text.
				fileExtension = ".txt";
	        }
	        // If no type is found, this is only logged and nothing is opened.
	        if ((null == fileName) && (null == fileExtension)) {
				Log.info("Cannot get document type for document " + index + " to call external application.");
	        } else {
	            Log.info("Show document "
						+ index
						+ " with "
						+ ((null != fileExtension) ? "extension '" + fileExtension
								: "filename '" + fileName) + "' in external viewer.");
	            // Failures of the external viewer are logged and shown to the user together with
	            // the exception text.
	            try {
	                if (null != fileExtension) {
						getModel().showFileBytes(fileExtension, plainContent);
	                } else {
						getModel()
								.showFile(fileName, null, plainContent);
	                }
	            } catch (final Exception ex) {
	                Log.info("Error in show doc: " + ex.getMessage());
	                Log.exception(ex);
	                final String msg = getText(90000018) + ex.getMessage();
	                application.getDialogFactory().createMessageDialog(
	                    getParentWindow(), msg).setVisible(true);
	            }
	        }
        }
    }

    final void printDocument() {
		// The model index follows the viewer, as in showDocumentExternal.
		getModel().setIndex(documentView.getIndex());
        // When timestamp options are set, nothing is printed; only a message is shown.
        final boolean timestampFlag = getModel().getTimestampOptions() != null;
        if (timestampFlag) {
            application.getDialogFactory().createMessageDialog(
                getParentWindow(), getText(10280029) + " "
					+ getText(10000003)).setVisible(true);
        } else {
			// docName comes from the title, else from detectFileExtension on the description and
			// certificate bytes. It is only tested for null, to choose the string-print branch.
			String docName = getModel().getTitle();
        	if (null == docName) {
				docName = SignatureBatch.detectFileExtension(getModel().getDescription(), 
						null, getModel().getCertificateBytes());
        	}
			// getOrder returns an Integer that is unboxed here, so it must be non-null.
			final int docType = getModel().getOrder();
            if (docType == SecSignerConstants.SIGNDATATYPE_IMAGE.intValue()) {
                final PrintQueue queue = new PrintQueue();
                try {
					// The image is decoded from the viewer's current document and scaled to fit
					// the page.
					PrintableContent content = queue.createImageObject(
        					ImageDecoder.decode(documentView.getCurrentDocument().getContent()));
                    content.fitToPage(true);
                    queue.addPrintObject(content);
                    queue.startPrinting("SecSigner");
                } catch (final Exception ex) {
					Log.info("Cannot print document: " + ex);
                }
            } else if (docType == SecSignerConstants.SIGNDATATYPE_PDF.intValue()) {
            	final PrintQueue queue = new PrintQueue();
                try {
                	// The PDF is rendered from the model's certificate bytes, starting at page
                	// index 0, and scaled to the page.
                	final PdfRenderer renderer = 
                		new PdfRenderer(getModel().getCertificateBytes());
                	renderer.setPage(0);
                	PrintableContent content = queue.createTextObject(renderer);
					content.fitToPage(true);
					queue.addPrintObject(content);
					queue.startPrinting("SecSigner");
                } catch (final Exception ex) {
                	Log.info("Cannot print document: " + ex);
                }
            } else if (docType == SecSignerConstants.SIGNDATATYPE_BINARY.intValue()) {
            	// Binary documents are never printed; only a message is shown.
            	application.getDialogFactory().createMessageDialog(
                    getParentWindow(), getText(10000002) +
					" " + getText(10000003)).setVisible(true);
            } else if (null != docName) {
                // Wenn es ein String ist, schmeiss ihn dem Drucker rein:
                final PrintQueue queue = new PrintQueue();
                try {
					// The bytes are turned into a string by StringUtil.decodeBytes. Plain text
					// gets the viewer's base font, and other types keep the queue's default.
					PrintableContent content =
						queue.createStringObject(StringUtil.decodeBytes(
												 getModel().getCertificateBytes(),
												 getModel().getOutputFile()));
                    if (docType == SecSignerConstants.SIGNDATATYPE_PLAINTEXT.intValue()) {
                       content.setFont2(documentView.getBaseFont());
                    }
                    queue.addPrintObject(content);
                    queue.startPrinting("SecSigner");
                } catch (final Exception ex) {
					// Print failures are only logged; the user sees no dialog.
					Log.info("Cannot print document: " + ex);
                }
            } else {
            	application.getDialogFactory().createMessageDialog(
                        getParentWindow(), getText(10000002) +
						" " + getText(10000003)).setVisible(true);
            }
        }
    }

    public SignerDocument getModel() {
        // A session of any other type throws ClassCastException.
        return (SignerDocument) super.getSession();
    }

    /**
     * Hook for subclasses, called from dispose and from setVisible(false).
     */
    protected void onHidden() {
    }

    /**
     * Handles the clicks on show and print button.
     */
    class ButtonListener implements ActionListener {
        public void actionPerformed(final ActionEvent event) {
            // The source is compared by identity with the two buttons; any other source is
            // ignored.
            Object source = event.getSource();
            if (source == showButton) {
                showDocumentExternal();
            } else if (source == printButton) {
				printDocument();
            }
        }
    }

}
