package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

class SignatureSavePage extends AbstractDocumentPanel {

	private SignerSettings settings;

	/**
	 * This button saves the signature to a file.
	 */
	private IconButton saveButton;

	/**
	 * Page constructor.
	 */
	public SignatureSavePage() {
		super(35, false);
	}

	/**
	 * Initializes the page by calling the superclass initializer.
	 * Additionally, the content of appContext property is retrieved.
	 */
	@Override
	public void initialize() {
		super.application = super.getHost().getApplication();
		settings = super.application.getConfig();
		super.initialize();
	}

	/**
	 * Adds the save button and repositions the show and print buttons.
	 */
	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		saveButton = ButtonFactory.createImageButton("gfx/b_dokument_speichern_off.gif", "gfx/b_dokument_speichern_on.gif", getText(91000009), 71);
		saveButton.setLabel(getText(10030002));
		saveButton.setLocation(445, 8);
		buttonPanel.add(saveButton);
		showButton.setLocation(273, 8);
		printButton.setLocation(359, 8);

		// set listeners
		SaveButtonListener listener = new SaveButtonListener();
		saveButton.addActionListener(listener);
		saveButton.setMnemonic('S');
		multiSelect = false;
	}

	/**
	 * Updates buttons.
	 */
	@Override
	public void buildView() {
		super.buildView();
		updateButtons();
	}

	/**
	 * Refreshes the view and determines the visibility of 'Save' button.
	 * Refreshes the buttons.
	 */
	@Override
	public void refresh() {
		super.refresh();
		infoLabel.setText(getText(10240006));
		saveButton.setVisible(settings.isSaveEnabled());
		if (getSingleView().isVisible()) {
			setContent(getSingleView());
			if (!getMultiView().isVisible()) {
				saveButton.setLocation(15, 8);
			}
			else {
				buttonPanel.setVisible(false);
			}
		} else {
			setContent(getMultiView());
		}
	}

/* (non-Javadoc)
 * @see AbstractDocumentPanel#showDocuments
 */
@Override
protected void showDocuments() {
    // Each record adds one or more entries to both vectors in step, so documentsWithMarker and
    // names always have equal length and matching indexes.
    SignatureRecord[] records = getModel().getRecords();
    Vector documentsWithMarker = new Vector();
    Vector names = new Vector();
    for (int i = 0; i < records.length; i++) {
        SignatureRecord record = records[i];
        // A record with a document stream shows only a fixed text rather than its content; when
        // UTF-8 encoding fails, no content is added but the name still is, leaving the two vectors
        // out of step.
        if (null != record.getDocumentStream()) {
            try {
                // stream based documents are represented by a fixed text
        		documentsWithMarker.add(new LoadedContent(getText(10280029).getBytes("UTF-8"), "UTF-8", null));
            }
            catch (UnsupportedEncodingException uee) {
            	// UTF-8 is always available
            }
            names.add(record.getDocumentFileName());
        }
        else {
            byte[] digestableDoc = record.getDocument();
            byte[] signatureData = record.getSignature();
            // Only PDF or XML signatures are opened as containers; any other record shows its
            // digestable document directly.
            if (StringUtil.isPdf(signatureData) || StringUtil.isXml(signatureData, record.getCharset())) {
                String fileName = record.getDocumentFileName();
                // An empty or null document file name falls back to the signature file name, and
                // to a single space after that, so the entry label never becomes null.
                if (fileName == null || fileName.equals("")) {
                    fileName = record.getSignatureFileName();
                }
                if (fileName == null) {
                    fileName = " ";
                } 
                // PDF or XML signature container, create object
                try {
                    SignatureContainer container = null;
                    // With a single record, a signature request already held by the model takes
                    // precedence; otherwise the container is built from the record's own signature data.
                    if (null != getModel() && records.length == 1) {
                        container = getModel().getSignatureRequest();
                    }
                    if (null == container) {
                        container = SignatureContainerFactory.create(signatureData, record.getCharset(), false);
                    }
                    // A container with a count of 3 yields three entries labelled with the file
                    // name, the text 10400002 and the numbers 1 to 3.
                    int count = container.getCount();
                    if (count > 0) {
                        // container holds documents, display each of them
                        for (int j = 0; j < count; j++) {
                            documentsWithMarker.add(new LoadedContent(
            						container.getBytes(j),
            						record.getCharset(),
            						null
            				));
                            names.add(fileName + " " + getText(10400002) + " " + (j + 1));
                        }
                    } else {
                        // no contained documents, display the signature itself
                        documentsWithMarker.add(new LoadedContent(
        						signatureData,
        						record.getCharset(),
        						null
        				));
                        names.add(fileName);
                    }
                } catch (Exception e) {
                    Log.exception(e, "error creating pdf or xml signature object");
                    documentsWithMarker.add(new LoadedContent(
    						digestableDoc,
    						record.getCharset(),
    						null
    				));
                    names.add(fileName);
                }
            } else {
                documentsWithMarker.add(new LoadedContent(
						digestableDoc,
						record.getCharset(),
						null
				));
                names.add(records[i].getDocumentFileName());
            }
        }
    }
    LoadedContent[] res = new LoadedContent[documentsWithMarker.size()];
    String[] filenames = new String[names.size()];
    // res and filenames share the same indexes because both vectors were filled in step.
    for (int i = 0; i < res.length; i++) {
        res[i] = (LoadedContent) documentsWithMarker.get(i);
        filenames[i] = (String) names.get(i);
    }
    documentView.loadDocuments(res, filenames, false);
    documentView.showDocumentAt(getModel().getMode());
}

	/**
	 * Fills in signer name, digest, key algorithm and data of every document.
	 *
	 * @param name
	 *            the signer names
	 * @param hash
	 *            the digests
	 * @param algorithm
	 *            the key algorithms
	 * @param data
	 *            the data
	 */
	@Override
	protected void prepareData(String[] name, String[] hash, String[] algorithm,
			byte[][] data) {

		// For each index i the model index is set to i before its request is read, so the model is
		// left pointing at the last index when the loop ends.
		int p = getCount();
		int mode = getModel().getMode();

		for (int i = 0; i < p; i++) {

			SignatureContainer request = null;

			try {

				// Only the entry at the model's current mode uses the model's signature count as
				// the entry index; every other document reads entry 0.
				int k = i == mode ? getModel().getSignatureCount() : 0;

				getModel().setIndex(i);
				request = getModel().getSignatureRequest();

				// A missing request or a missing certificate leaves that slot of the output arrays
				// untouched, and so does any exception.
				if (request == null) {
					continue;
				}

				data[i] = request.getData(k);

				Certificate cert = request.getEntry(k);
				if (null == cert) {
					// ignore
					continue;
				}
				
				name[i] = cert.getSubject().getNameString();
				hash[i] = request.getDigest(k).getAlgorithmName();
				// The algorithm is reported as "rsa" exactly when getEcKey() returns null and
				// as "ecdsa" otherwise.
				algorithm[i] = cert.getEcKey() == null ? "rsa" : "ecdsa";

			} catch (Exception ignore) {
				ignore = null;
			}
		}
	}

	/**
	 * Nothing to do when a document is selected.
	 * 
	 * @param i
	 *            the index of selected document.
	 */
	@Override
	protected void onSelect(int i) {
	}

	/**
	 * Saves a PKCS#7 signature container and an optional second file.
	 *
	 * @param ev
	 *            the action event
	 */
    private final void saveSignature(ActionEvent ev) {
        // The button stays disabled while the files are written, so a second click cannot start
        // another save at the same time.
        saveButton.setEnabled(false);
        FileOutputStream out = null;
        try {
            // the record of the document shown, as print and show take it; the first when none is
            getModel().setIndex(Math.max(0, documentView.getIndex()));
            byte[] cert = getModel().getCertificateBytes();
            SignatureContainer request = getModel().getSignatureRequest();
            // The file name is chosen in order: the value from clearWindow(), then
            // request.getName3(0), then the configured default.
            String name = getModel().clearWindow();
            if (null == name) {
                name = request.getName3(0);
            }
            if (null == name) {
                name = settings.getDefaultFileName();
            }
            byte[] data = getModel().getSignatureBytes();
            String root = super.application.buildFileName(cert, null, name);
            // When root is null both the .pkcs7 file and the digest file below are skipped.
            if (null != root) {
                out = super.application.createOutputStream(root + ".pkcs7");
                out.write(data);
                out.close();
            }
            byte[] digest = getModel().getDigest();
            if (null != digest && null != root) {
                String ext = settings.getExtension();
                out = super.application.createOutputStream(root + ext);
                out.write(digest);
                out.close();
            }
        }
        catch (Exception e) {
            super.application.getDialogFactory().createMessageDialog(getParentWindow(), getText(90000006) + e.getMessage()).setVisible(true);
        }
        finally {
            // This closes the stream that was open when an exception interrupted the writes;
            // closing a stream that was already closed is ignored here.
            try {
                if (null != out) {
                    out.close();
                }
            }
            catch (Exception ignore) {
                ignore = null;
            }
        }
        // This runs after both success and error, because the catch block handles every exception.
        saveButton.setEnabled(true);
        setContent(getMultiView());
    }

	/**
	 * This class listens on clicks on {@link #saveButton saveButton}.
	 */
	class SaveButtonListener implements ActionListener {
		/**
		 * Saves the signature to a file when clicked on
		 * {@link #saveButton}.
		 *
		 * @param e
		 *            the action event
		 */
		public void actionPerformed(ActionEvent e) {
			// The listener may be added to other sources, so only events from saveButton trigger a
			// save.
			Object source = e.getSource();
			if (source == saveButton) {
				saveSignature(e);
			}
		}
	}
}
