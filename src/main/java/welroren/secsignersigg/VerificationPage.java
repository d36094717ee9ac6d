/*
 * Shows a document's verification result as an overall status text with an icon, a list of result
 * lines and a detail area for the selected line. initialize builds the layout once. refresh shows
 * the help button only when chain bytes exist, then calls loadVerificationResult. That method
 * takes texts and values from the document's result and fills the list. The two vectors are shared
 * fields: list entry i shows texts element i, and the detail area shows values element i,
 * formatted by its type. Every list selection change calls showSelectedDetail through
 * SelectionListener, and the help button opens the evidence dialog.
 */
package welroren.secsignersigg;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This page reports document verification status.
 * A label, a list with details and a text area are displayed.
 *
 */
class VerificationPage extends BasePanel2 {

	/**
	 * An instance of SecSignerApplet.
	 */
	private SecSignerApplet model;
	private TextLabel heading = new TextLabel();
	
	/**
	 * This label shows the overall verification status.
	 */
	private JLabel validityLabel = new JLabel();
	private JScrollPane listScroll = new JScrollPane();
	private JList recordList = new JList();
	
	private TextLabel detailHeading = new TextLabel();
	private ImageLabel arrowOne = new ImageLabel();
	private ImageLabel arrowTwo = new ImageLabel();
	/**
	 * Status icon; loadVerificationResult switches it between the valid and invalid images.
	 */
	private ImageLabel waitIcon = new ImageLabel();
	
	/**
	 * The text area shows the details of the selected list entry.
	 */
	private JTextArea detailArea = new JTextArea();

	/**
	 * {@link IconButton} that opens the evidence dialog.
	 */
	private IconButton helpButton;
	
	/**
	 * Scroll pane for the detail text area.
	 */
	private JScrollPane detailScroll = new JScrollPane();
	/**
	 * Result line texts from the last load, one list entry each.
	 */
	private Vector texts;
	/**
	 * Detail objects matched to texts by index; may be null or shorter than texts.
	 */
	private Vector values;

	/**
	 * Constructor.
	 *
	 * @param w
	 *            the first layout value
	 * @param h
	 *            the second layout value
	 */
	public VerificationPage(int w, int h) {
		super(w, h);
	}

	/**
	 * Builds the layout.
	 */
	@Override
	public void initialize() {
		buildLayout();
	}

	private final void buildLayout() {
		// The superclass is initialized first, because headerPanel, buttonPanel and centerPanel used
		// below come from it.
		super.initialize();
		this.model = getHost().getApplication();
		// Created without images; stays hidden until refresh finds chain bytes.
		helpButton = ButtonFactory.createImageButton(null,null, getText(10250043), 100);
		
		waitIcon.setBounds(189, 16, 16, 16);
		headerPanel.add(waitIcon);

		heading.setLayout(null);
		heading.setFont(labelFont);
		heading.setBounds(15, 17, 170, 20);
		headerPanel.add(heading);
		arrowOne.setBounds(0, 19, 13, 11);
		headerPanel.add(arrowOne);
		
		// overall state of all verifications
		validityLabel.setFont(labelFont);
		validityLabel.setBounds(210,14,250,20);
		headerPanel.add(validityLabel);
		
		detailHeading.setFont(labelFont);
		detailHeading.setBounds(15,43,491,24);
		headerPanel.add(detailHeading);
		
		arrowTwo.setBounds(0, 46, 13, 11);
		headerPanel.add(arrowTwo);
		
		listScroll.getViewport().add(recordList);

		detailScroll.getViewport().add(detailArea, null);
		
		JPanel panel = new JPanel();
		// Two rows split the centre area equally between the result list and the detail text.
		panel.setLayout(new GridLayout(2, 1));
		panel.add(listScroll);
		panel.add(detailScroll);
		// This panel is put back later through listScroll.getParent() in showSelectedDetail, after
		// the placeholder has replaced it.
		replaceContent(panel);
		
		helpButton.setVisible(false);
		helpButton.setLocation(270,10);
		
		buttonPanel.add(helpButton);
		heading.setText(getText(10250001));
		// Initial texts use 10250031; refresh swaps in 10250032 when there is no signature
		// request, and loadVerificationResult then overwrites validityLabel.
		validityLabel.setText(formatText(10250018, getText(10250031)) );
		detailHeading.setText(formatText(10250014, getText(10250031)));

		ResourceJar resources = model.getResourceJar(); 
		arrowOne.setImageSource(resources);
		arrowOne.setIconName("gfx/pfeil.gif");
		arrowTwo.setImageSource(resources);
		arrowTwo.setIconName("gfx/pfeil.gif");
		waitIcon.setImageSource(resources);
		waitIcon.setIconName("gfx/i_waiting.gif");
		
		heading.setForeground(foregroundColor);
		validityLabel.setForeground(foregroundColor);
		detailHeading.setForeground(foregroundColor);
		// listen
		HelpButtonListener listener = new HelpButtonListener();
		
		helpButton.addActionListener(listener);

		recordList.addListSelectionListener(new SelectionListener());
	}
	
	private final void replaceContent(Component newContent) {
		// removeAll also drops the spacers, so both are added again, and validate lays out the new
		// children.
		centerPanel.removeAll();
		centerPanel.add(Box.createRigidArea(new Dimension(15, 0)));
		centerPanel.add(newContent);
		centerPanel.add(Box.createRigidArea(new Dimension(25, 0)));
		centerPanel.validate();
	}

	/**
	 * Updates buttons.
	 */
	@Override
	public void buildView() {
		updateButtons();
	}
	
	/**
	 * Updates the help button and the status texts, then loads the
	 * verification result.
	 */
	@Override
	public void refresh() {
		SignerDocument container = getEvidenceData();
		
		helpButton.setVisible(container.getChainBytes() != null);
		try {
			// getSignatureRequest may throw; the placeholder then replaces the content, yet
			// loadVerificationResult still runs afterwards.
			if (null == container.getSignatureRequest()) {
				validityLabel.setText(formatText(10250018, getText(10250032)));
				detailHeading.setText(formatText(10250014, getText(10250032)));
			}
		} catch (Exception e) {
			Log.exception(e);
			model.getDialogFactory().createMessageDialog(getParentWindow(),
					getText(90000018) + e.getMessage()).setVisible(true);
			replaceContent(placeholder);
		}
		loadVerificationResult();
	}

	/**
	 * Returns the verified document.
	 * 
	 * @return verified document
	 */
	private final SignerDocument getEvidenceData() {
		return (SignerDocument) super.getModel();
	}
	
	/**
	 * Loads verification result from the verified document to list.
	 */
	private final void loadVerificationResult() {
        try {
            SignerDocument container = getEvidenceData();
            VerificationResult result = container.createResult(true, false);
            int status = result.getStatus();
            texts = result.getTexts();
            values = result.getValues();
            String str = "";
            // The invalid icon is the default; only statuses 1, 4, 11 and 13 switch to the valid
            // icon. Any status not listed, for example 0 or 6, shows text 10250033.
            waitIcon.setIconName("gfx/i_nicht_gueltig.gif");
            switch (status) {
                case -2:
                    str = getText(10250017);
                    break;
                case 1:
                    str = getText(10250015);
                    waitIcon.setIconName("gfx/i_gueltig.gif");
                    break;
                case 2:
                    str = getText(10250016);
                    break;
                case 3:
                    str = getText(10250023);
                    break;
                case 4:
                    str = getText(10250028);
                    waitIcon.setIconName("gfx/i_gueltig.gif");
                    break;
                case 5:
                    str = getText(10250029);
                    break;
                case 11:
                    str = getText(10250044);
                    waitIcon.setIconName("gfx/i_gueltig.gif");
                    break;
                case 12:
                    str = getText(10250046);
                    break;
                case 13:
                    str = getText(10250048);
                    waitIcon.setIconName("gfx/i_gueltig.gif");
                    break;
                case 14:
                    str = getText(10250049);
                    break;
                default:
                    str = getText(10250033);
                    break;
            }
			validityLabel.setText(str);
			
			// prepare the list content
			Vector labels = new Vector();
			if (null != texts) {
			    for (Iterator iter = texts.iterator(); iter.hasNext();) {
			        // Each line is wrapped in html so the list renders it as HTML.
			        labels.add("<html>" + iter.next() + "</html>");
			    }
			}
			// removeAll removes child components only; setListData is what replaces the entries
			// and clears the old selection.
			recordList.removeAll();
			recordList.setListData(labels);
			recordList.setFont(monoFont);
			// On an empty list this index is out of range and nothing gets selected, so
			// showSelectedDetail shows the placeholder; otherwise the selection listener may also
			// trigger showSelectedDetail.
			recordList.setSelectedIndex(0);
			showSelectedDetail();
		} catch (Exception e) {
			Log.exception(e);
			Log.info(e.toString());
			model.getDialogFactory().createMessageDialog(getParentWindow(),
					getText(90000018) + e.getMessage()).setVisible(true);
		}
	}

	/**
	 * Shows the details of the selected list entry in the text area.
	 */
	private final void showSelectedDetail() {
	    // Cleared first so that no stale text remains when text ends up null, for example after a
	    // ParseException.
	    detailArea.setText("");
	    detailArea.setFont(monoFont);
	    int record = recordList.getSelectedIndex();
	    String text = null;
	    if (record >= 0) {
	        // listScroll sits inside the list/detail panel; when the placeholder has replaced that
	        // panel in centerPanel, the panel is shown again.
	        if (listScroll.getParent().getParent() != centerPanel) {
	            replaceContent(listScroll.getParent());
	        }
	        // attempt to display result data
	        if (null != values && record < values.size()) {
	            // LiabilityChecker and PdfSignatureFormatter entries are formatted; Strings are
	            // shown as-is, byte arrays are decoded as UTF-8, and anything else uses toString.
	            if (values.get(record) instanceof LiabilityChecker) {
	                LiabilityChecker checker = (LiabilityChecker) values.get(record);
	                try {
	                    text = checker.format("", false, false);
                    }
                    catch (ParseException pe) {
                        Log.exception(pe);
                    }
	            } else if (values.get(record) instanceof PdfSignatureFormatter) {
	                PdfSignatureFormatter fmt = (PdfSignatureFormatter) values.get(record);
                    try {
                        text = fmt.format("", false);
                    }
                    catch (ParseException pe) {
                        Log.exception(pe);
                    }
	            } else if (values.get(record) instanceof String) {
	                text = (String) values.get(record);
	            } else if (values.get(record) instanceof byte[]) {
	                try {
                        text = new String((byte[]) values.get(record), "UTF-8");
                    }
                    catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(
                                "JVM does not know UTF-8: " + e.getMessage());
                    }
	            } else {
	                text = values.get(record).toString();
	            }
	        } else {
	            text = getText(90000035);
	        }
	    } else {
	        // nothing selected
	        replaceContent(placeholder);
	    }
	    // setCaretPosition(0) scrolls the detail area back to the top for the new text.
	    if (null != text) {
	        detailArea.setText(text);
	        detailArea.setCaretPosition(0);
	    }
	}
	
	/**
	 * Opens the evidence dialog.
	 */
	private final void openHelpDialog() {
		showDialog("DlgEvidence");
	}

	/**
	 * This class listens on mouse clicks on {@link #helpButton helpButton}.
	 */
	class HelpButtonListener implements ActionListener {
		/**
		 * Opens the evidence dialog when clicked on {@link #helpButton}.
		 *
		 * @param ae
		 *            the action event
		 */
		public void actionPerformed(ActionEvent ae) {
			Object source = ae.getSource();
			if (source == helpButton)
				openHelpDialog();
		}
	}
	
	class SelectionListener implements ListSelectionListener {
	    /**
	     * Shows result for current selected entry.
	     * 
	     * @param lse the list selection event triggering this call.
	     * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	     */
	    public void valueChanged(ListSelectionEvent lse) {
	        // Runs on every selection change, including adjusting events, so the detail always
	        // matches the current selection.
	        showSelectedDetail();
	    }
	}
}
