/*
 * Shows the certificate at entry 0 of the document's signature request, followed by the attribute
 * certificates enumerated for it, in a single-selection list, and passes the selected one to the
 * OCSP dialog. initialize places every component at fixed bounds, fills the list once and selects
 * its first row. The continue button's handler stores the chosen certificate in the
 * VerificationSession model before it opens the dialog. The list model and a parallel vector are
 * filled in the same order, so a list index also indexes the certificate.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Let to choose an <code>AbstractCertificate</code> for checking with OCSP.
 */
class CertificateListPanel extends BasePanel2 {
    
  	private SecSignerApplet application;
    /**
     * Holds the certificate behind each list row. fillList adds to this vector and to listModel in
     * step, so row i of the list is element i here.
     */
    private Vector certificates = new Vector();
    private DefaultListModel listModel = new DefaultListModel();

    TextLabel titleLabel = new TextLabel();
    JScrollPane listScroll = new JScrollPane();
    JList list = new JList();       
    ImageLabel arrow = new ImageLabel();
    
    private IconButton ocspButton;
    
    /**
     * Creates a new instance.
     */
    public CertificateListPanel(){            
    }
    
    @Override
    public void initialize(){   
        super.initialize();
        
        // Read before fillList, because its error path needs the application to build the message
        // dialog.
        application = getHost().getApplication();
        
        // With no layout manager, each component below appears only where the bounds set on it
        // place it.
        setLayout(null);

		ocspButton = ButtonFactory.createContinueSearchButton(60);
        
        titleLabel.setLayout(null);
        titleLabel.setFont(labelFont);
        titleLabel.setBounds(15, 47, 535, 22);

        listScroll.setOpaque(true);
        add(titleLabel);
        listScroll.setBounds(15, 47+34, 535, 297);
        listScroll.getViewport().add(list);
        list.setBounds(0, 0, 532, 294);
        add(listScroll);
        arrow.setBounds(0, 48, 13, 13);
        add(arrow); 
		ocspButton.setLocation(454,393);
		add(ocspButton);
        
        titleLabel.setText(getText(10230001));
        arrow.setImageSource(application.getResourceJar());
        arrow.setIconName("gfx/pfeil.gif");
        list.setModel(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFont(textFont);
        
        fillList();
        
        list.setSelectedIndex(0);
        
        titleLabel.setForeground(super.foregroundColor);
        
        ListButtonHandler listener = new ListButtonHandler();
        ocspButton.addActionListener(listener);
        
    }

    @Override
    public void startCheck(){    	
    }
    
    /**
     * The model must be a VerificationSession; both the list fill and the OCSP hand-off go through
     * it.
     */
    private final VerificationSession getDocument(){
        return (VerificationSession) super.getModel();
    }
    
    
    /**
     * The selected row index maps straight into certificates because of the parallel fill order;
     * the certificate is stored through setOcspInfoValue and then the dialog registered as DlgOCSP
     * is shown.
     */
    private final void openOcspDialog(ActionEvent event){
        getDocument().setOcspInfoValue(
            (AbstractCertificate) certificates.elementAt(list.getSelectedIndex()));
        showDialog("DlgOCSP");
    }
    

    /**
     * Creates the entries of the list.
     */
    private final void fillList(){
        try{
            SignatureContainer signature = getDocument().getSignatureRequest();
            // Entry 0 becomes the first row, showing the subject common name and serial number
            // between two localized texts and closed by a parenthesis.
            Certificate certificate = signature.getEntry(0);
                        
            listModel.addElement(getText(10230002) +
                certificate.getSubject().getCommonName() +
                getText(10230003) + certificate.getSerialNumber() + ")");            
            certificates.addElement(certificate);
                    
            // Each element this enumeration yields is cast to AttributeCertificate, so an element
            // of any other type ends in the catch below.
            Enumeration enumeration = signature.enumerateEntries(certificate, 0);                    
            while (enumeration.hasMoreElements()){                                                
                AttributeCertificate attributeCertificate = 
                    (AttributeCertificate) enumeration.nextElement();
                // add certificate to the list
                String text = getText(10230004) + attributeCertificate.getSerialNumber();
				String value = attributeCertificate.getAttributesText();
				// Without attribute text, the row shows only the prefix and the serial number.
				if (null != value)
					text += (": " + value);
                listModel.addElement(text);                    
                certificates.addElement(attributeCertificate);
            }
        }
        catch (Exception e){
            // Rows added before a failure stay in the list; the error is logged and shown with the
            // exception message.
            Log.exception(e);
            application.getDialogFactory().createMessageDialog(
				getParentWindow(), getText(90000018) + e.getMessage()).setVisible(true);
        }
    }

    class ListButtonHandler implements ActionListener
	{		
		public void actionPerformed(ActionEvent actionEvent ){
			// Only ocspButton is wired to this handler, and the source check ignores any other
			// source.
			if (actionEvent.getSource() == ocspButton)
                openOcspDialog(actionEvent);
		}
	}
    
}
