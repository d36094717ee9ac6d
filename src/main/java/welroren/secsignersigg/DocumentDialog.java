package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;

import javax.swing.SwingUtilities;

/**
 * A dialog to display a document, with optional print and save buttons.
 */
class DocumentDialog extends BaseDialog implements DocumentListener {

	private boolean laidOut;

	private LoadedContent[] documents;
	private String[] fileNames;
	private int pageIndex = 0;
	private int buttonFlags;
	private IconButton okButton;
	private IconButton printButton;
	private IconButton saveButton;
	private IconButton cancelButton;
	private DocumentViewer documentPanel;
	private ButtonHandler handler;
	private ComponentFactory factory;

	/**
	 * Constructor.
	 * @param parent the parent dialog of the dialog; must not be null
	 * @param title the title of the dialog; may be null
	 * @param content the document to display
	 * @param showButtons indicate which buttons to show; use 1 for the print button,
	 *            2 for the save button, or 0
	 * @param fileName the default name of the file used by the save document button; may be null
	 */
	public DocumentDialog(Dialog parent, String title, LoadedContent content, int showButtons, String fileName) {
		// Both constructors share init; the dialog is built once, with one document and one file
		// name.
		super(parent, title, null);
		init(content, title, showButtons, fileName);
	}
	/**
	 * Constructor.
	 * @param parent the parent frame of the dialog; must not be null
	 * @param title the title of the dialog; may be null
	 * @param content the document to display
	 */
	public DocumentDialog(Frame parent, String title, LoadedContent content, int showButtons, String fileName) {
		super(parent, title, null);
		init(content, title, showButtons, fileName);
	}
	/**
	 * Constructor.
	 * @param parent the parent frame of the dialog; null for none
	 * @param source settings and skin of the dialog, or null for the defaults
	 */
	public DocumentDialog(Frame parent, String title, LoadedContent content, int showButtons, String fileName, ValidationSource source) {
		super(parent, title, source);
		init(content, title, showButtons, fileName);
	}
	private final void init(final LoadedContent content, final String title, int showButtons, String fileName) {
		documents = new LoadedContent[] { content };
		fileNames = new String[] { fileName };
		this.buttonFlags = showButtons;
		layoutComponents();
		// Loading is deferred to the event thread after layout, so a failure is only logged and
		// the dialog still opens, empty.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					documentPanel.setDocument(content, title);
				}
				catch (Exception ex) {
					Log.exception(ex);
				}
			}
		});
	}
	/**
	 * Layout all components on the screen.
	 */
	private final void layoutComponents() {

		getContentPane().setLayout(null);
		getContentPane().setBackground(Color.white);
		getContentPane().setForeground(Color.black);
		setVisible(false);

		final ValidationSource validationSource = getValidationSource();
		// Without a validation source, default settings and a default skin factory are used.
		final OcspSettings ocspSettings = validationSource != null ? validationSource.getValidationData() : new OcspSettings(new ResourceProperties());

		if (null == factory) {
			// Only set when no factory exists yet, so a factory assigned earlier is kept.
			factory = validationSource != null ? validationSource.getTrustInfo() : new SkinFactory(null,null);
		}

		okButton = factory.createOkButton(60);
		cancelButton = factory.createNoButton(60);
		printButton = factory.createPrintButton(71);
		saveButton = factory.createSaveButton(71);

		okButton.setToolTipText("OK");
		okButton.setMnemonic(KeyEvent.VK_O);
		cancelButton.setVisible(false);
		printButton.setToolTipText(VerificationMessages.getMessage(91000055));
		printButton.setMnemonic(KeyEvent.VK_D);
		// Print and save start hidden; setBounds shows them according to buttonFlags once the
		// dialog gets its size.
		printButton.setVisible(false);
		saveButton.setToolTipText(VerificationMessages.getMessage(91000009));
		saveButton.setMnemonic(KeyEvent.VK_S);
		saveButton.setVisible(false);

		getContentPane().add(okButton);
		getContentPane().add(printButton);
		getContentPane().add(saveButton);
		getContentPane().add(cancelButton);
		
		documentPanel = new DocumentViewer(factory, false);
		getContentPane().add(documentPanel);

		// The dialog is at least 300x300 whatever the settings give.
		setSize(Math.max(300, ocspSettings.getDialogWidth()), Math.max(300, ocspSettings.getDialogHeight()));
		final Color bgColor = ocspSettings.getBackgroundColor();
		getContentPane().setBackground(bgColor);
		documentPanel.setBackground(bgColor);

		handler = new ButtonHandler();
		okButton.addActionListener(handler);
		printButton.addActionListener(handler);
		saveButton.addActionListener(handler);
		cancelButton.addActionListener(handler);

		okButton.addKeyListener(handler);
	}
	/**
	 * Once, adds the insets to the size and the component locations, then centers the dialog on the screen.
	 */
	public void addNotify() {

		// The size is read before super.addNotify because the insets are only known after the peer
		// exists; they are then added to the content size.
		Dimension size = getSize();
		super.addNotify();
		// addNotify can run again, for example after a dispose and reshow; the flag stops the
		// insets from being added twice.
		if (laidOut) {
			return;
		}
		this.setSize(size.width + getInsets().left + getInsets().right,
			size.height + getInsets().top + getInsets().bottom);

		Component components[] = this.getComponents();
		for (int i = 0; i < components.length; i++) {
			Point p = components[i].getLocation();
			p.translate(getInsets().left, getInsets().top);
			components[i].setLocation(p);
		}
		laidOut = true;

		Dimension frameSize = getSize();
		Dimension screenSize = getToolkit().getScreenSize();

		// Centred: screen 1920 and dialog 600 give x = 660.
		setLocation((int) Math.round((double) (screenSize.width - frameSize.width) / 2),
			(int) Math.round((double) (screenSize.height - frameSize.height) / 2));
		documentPanel.requestFocus();
	}
	public void dispose() {
		if (null != handler) {
			okButton.removeActionListener(handler);
			printButton.removeActionListener(handler);
			saveButton.removeActionListener(handler);
			cancelButton.removeActionListener(handler);
			handler = null;
		}
		super.dispose();
	}
	/* (non-Javadoc)
	 * @see java.awt.Window#setBounds(int, int, int, int)
	 */
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		if (null != documentPanel && null != okButton) {
			// Leaves 20 on the left, right and top and 80 below for the button row: height 400
			// gives a panel height of 300.
			documentPanel.setBounds(20, 20, getWidth() - 40, getHeight() - 2 * 50);
			okButton.setLocation(documentPanel.getX() + documentPanel.getWidth() - okButton.getWidth(),
				documentPanel.getX() + documentPanel.getHeight() + 20);
			Point np = new Point(documentPanel.getX(), documentPanel.getX() + documentPanel.getHeight() + 20);
			// flag 1: print button, flag 2: save button
			if ((buttonFlags & 1) == 1) {
				printButton.setLocation(np);
				printButton.setVisible(true);
				np.move(np.x + printButton.getWidth() + 20, np.y);
			}
			if ((buttonFlags & 2) == 2) {
				saveButton.setLocation(np);
				saveButton.setVisible(true);
				np.move(np.x + saveButton.getWidth() + 20, np.y);
			}
		}
	}
	/**
	 * Enable/disable the controls of the document panel.
	 * @param panelEnabled flag indicating whether to show the controls
	 */
	public void setPanelEnabled(boolean panelEnabled) {
		documentPanel.setShowControls(panelEnabled);
	}
	
	private class ButtonHandler extends KeyAdapter implements ActionListener {

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			final Object source = e.getSource();
			if (source == okButton || source == cancelButton) {
				dispose();
			}
			else if (source == printButton) {
				printDocument();
			}
			else if (source == saveButton) {
				saveDocument();
			}
		}
		/* (non-Javadoc)
		 * @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
		 */
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				dispose();
			}
		}
	}
	private final void saveDocument() {
		final String mimeType = documentPanel.getMimeType();
		// some defaults
		String fileExt = null != fileNames ? StringUtil.getExtension(fileNames[pageIndex]) : ".txt";
		if (mimeType.equals("text/html")) {
			fileExt = ".html";
		}
		else if (mimeType.equals("text/rtf") || mimeType.equals("application/rtf")) {
			fileExt = ".rtf";
		}
		else if (mimeType.equals("application/pdf")) {
			fileExt = ".pdf";
		}
		// File filter pattern, for example "*.pdf;".
		final String withoutDot = "*"+fileExt+";";

		DialogResult dr = new DialogResult((Window) getParent(), VerificationMessages.getMessage(91000009), FileDialog.SAVE, withoutDot);
		if (null != fileNames) {
			dr.setFileName(fileNames[pageIndex]);
		}
		dr.showDialog();
		// Any result other than 0 is taken as a cancel.
		if (dr.getResult() != 0) {
			return;
		}
		File dir = dr.getSelectedFile();
		if (dir == null) {
			return;
		}
		String fName = dir.getAbsolutePath();

		if (fName == null) {
			return;
		}
		// The extension is appended unless the chosen name already ends with it, so "report"
		// becomes "report.pdf".
		if (!fName.endsWith(fileExt)) {
			fName = fName.concat(fileExt);
		}

		try {
			// The raw loaded bytes of the current page are written. Failures are logged and shown
			// to the user in an error dialog.
			UrlContentLoader.writeFile(fName, documents[pageIndex].getContent());
		}
		catch (Exception e) {
			Log.exception(e);
			Log.info("Could not write the document to file " + fName + " : " + e.getMessage());
			new ErrorDialog(this,
				"Fehler",
				"<html>Beim Speichern des Dokuments trat ein Fehler auf (" + e.getMessage() + ")</html>",
				getValidationSource()).setVisible(true);
		}
	}
	private final void printDocument() {

		final int mode = documentPanel.getMode();
		// Only these viewer modes can be printed from here; any other mode shows an error dialog
		// instead.
		if (mode == 4 ||
				mode == 8 ||
				mode == 5) {
			PrintQueue pj = new PrintQueue();
			try {
				final ByteArrayInputStream inStream = new ByteArrayInputStream(documents[pageIndex].getContent());
				DocumentRenderer renderer = new DocumentRenderer();
				// a document without a charset is read as the viewer shows it, in the platform's charset
				final String charset = documents[pageIndex].getCharset();
				renderer.loadStream(
						inStream,
						documentPanel.getMimeType(),
						null != charset ? charset : Charset.defaultCharset().name());
				pj.addPrintObject(pj.createGraphicObject(renderer));
				pj.startPrinting("Document Viewer");
			}
			catch (Exception ex) {
				Log.info("Cannot print document: " + ex);
				new ErrorDialog(this,
					"Fehler",
					"<html>Beim Drucken des Dokuments trat ein Fehler auf (" + ex.getMessage() + ")</html>",
					getValidationSource()).setVisible(true);
			}
		}
		else {
			new ErrorDialog(this, "Fehler", "Das Dokument ist über diesen Dialog nicht druckbar", getValidationSource()).setVisible(true);
		}
	}
	/* (non-Javadoc)
	 * @see DocumentListener#onViewChanged(int, int)
	 */
	public void onViewChanged(int newPageCount, int newCurrentPage) {
		// don't do anything
	}
	/**
	 * Set the index of the page to show
	 * @param i the index
	 */
	public void setPageIndex(int i) {
		// No bounds check; saving and printing index documents and fileNames, which here hold a
		// single entry, so any index other than 0 makes them fail.
		this.pageIndex = i;
	}
	/* (non-Javadoc)
	 * @see DocumentListener#onZoomChanged(int)
	 */
	public void onZoomChanged(int newZoom) {
		// don't do anything
	}

	public void documentChanged(int index) {
	}

	public void pageChanged(int page) {
	}

	public void endReached(int index, int page) {
	}

	public void documentSelected(int index) {
	}
}
