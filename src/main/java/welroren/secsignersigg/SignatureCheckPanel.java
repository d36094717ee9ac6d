/*
 * Runs an OCSP status check for a certificate on a background thread and shows the outcome as an
 * icon, a result text and an HTML message pane. startCheck picks what to check: the application's
 * signed data in manual mode; otherwise the document's signature request, or failing that a time
 * stamp's signer certificate, or else the document's single certificate. It then starts
 * OcspWorker. The worker builds a chain with the default signature handler, passes the certificate
 * and the chain's second entry to the profile's checker, and keeps the raw response bytes for the
 * save button. Outside manual mode it also stores those bytes in the SignerDocument. When the
 * document reports ready, the worker repeats this for every signer of every signature and then
 * closes the panel.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * A Panel for checking a signature.
 */
class SignatureCheckPanel extends BasePanel2{

	// true: check the signed data of the application instead of the document
	private boolean manual = false;
	// the signatures to be checked
	private SignatureContainer signature = null;
	// a specific certificate to be checked
	private Certificate signerCert = null;
	// worker thread performing the check
	private Thread worker;
    /**
     * Raw bytes of the last OCSP response, written by the worker and saved by saveResponse; the
     * field is null until a check has produced bytes.
     */
    private byte[] ocspResponse;
    
    /**
     * Assigned first in startCheck, so both its error path and the worker can show dialogs through
     * it.
     */
    private SecSignerApplet appContext;
    
    private TextLabel statusLabel = new TextLabel();
    private IconButton saveButton;
    private IconButton detailsButton;
    
    private ImageLabel arrowIcon = new ImageLabel();
    private ImageLabel waitingIcon = new ImageLabel();
    private JEditorPane resultPane = new JEditorPane();
    private JScrollPane resultScroll = new JScrollPane();
    private JLabel resultLabel = new JLabel();
    private JLabel titleLabel = new JLabel();
    
    
    /**
     * Creates a new instance.
     */
    public SignatureCheckPanel(){
    }
    
    @Override
    public void initialize(){    	
        super.initialize();
        setLayout(null);  
        
		saveButton = ButtonFactory.createImageButton(
				"gfx/b_dokument_speichern_off.gif",
				"gfx/b_dokument_speichern_on.gif",
				getText(91000009),
				71);	    	
		
		detailsButton = ButtonFactory.createImageButton(
				"gfx/b_details_off.gif", 
				"gfx/b_details_on.gif", 
				getText(91000008), 
				71);		

		statusLabel.setFont(labelFont);
        statusLabel.setBounds(15, 47, 535, 48);
        statusLabel.setText(getText(92001000));
        add(statusLabel);
        
        resultScroll.setViewportView(resultPane);
        resultScroll.setBounds(15, 151, 535, 230);
        resultScroll.setVisible(false);
        add(resultScroll);
        
        resultPane.setFont(textFont);
        resultPane.setEditable(false);
        resultPane.setEditorKit(new HtmlEditorKit(false));
        resultPane.setContentType("text/html");
        
        resultLabel.setText(getText(92001002));
        resultLabel.setFont(labelFont);
        resultLabel.setBounds(374, 93, 220, 24);
        add(resultLabel);
        
        titleLabel.setFont(textFont);
        titleLabel.setText(getText(10210003));
        titleLabel.setBounds(15, 93, 230, 24);
        add(titleLabel);
        
        arrowIcon.setBounds(0, 50, 13, 11);
        add(arrowIcon);
        
        ResourceJar resources = getHost().getApplication().getResourceJar(); 
           
        detailsButton.setLocation(374, 123);
        detailsButton.setVisible(false);
        detailsButton.setMnemonic('D');
        add(detailsButton);
              
        saveButton.setLocation(273, 393);
        saveButton.setVisible(false);
        saveButton.setMnemonic('S');
        add(saveButton);
          
        waitingIcon.setBounds(354, 97, 16, 16);
        add(waitingIcon);
        
        saveButton.setToolTipText(getText(91000030));
        
        arrowIcon.setImageSource(resources);
        arrowIcon.setIconName("gfx/pfeil.gif");
        
        waitingIcon.setImageSource(resources);
        waitingIcon.setIconName("gfx/i_waiting.gif");
                
        detailsButton.setMnemonic('D');
        saveButton.setMnemonic('S');
        statusLabel.setForeground(super.foregroundColor);
        resultLabel.setForeground(super.foregroundColor);
		titleLabel.setForeground(super.foregroundColor);		
	
		DetailsButtonHandler listener = new DetailsButtonHandler();
        saveButton.addActionListener(listener);
        detailsButton.addActionListener(listener);
    }
    

    /**
     * Determines the certificate to check and starts the OCSP check.
     */
    @Override
    public void startCheck(){
    	appContext = getHost().getApplication();
    	
        try{
            // determine certificate to check

            if (manual){
		        byte[] signedData = getHost().getApplication().getSignedData();
		        signature = new LiabilityChecker(signedData);
		    }
		    else{
		        signature = getDocument().getSignatureRequest();
		        
		        // Without a signature request, the document bytes are read as a time stamp
		        // response and its signer certificate is checked. Without those bytes, exactly one
		        // certificate is required.
		        if (null == signature){
	                byte[] documentBytes = getDocument().getDocumentBytes();
	                if (null != documentBytes){
	                    TimeStampResponse timeStampResponse = 
							new TimeStampResponse(new ByteArrayInputStream(documentBytes));                            
	                    signerCert = timeStampResponse.getSignerCertificate();
	                }
	                else {
		                // ensure one certificate
		                Certificate[] certs = getDocument().getCertificates();
		                int numCerts = null == certs ? 0 : certs.length;
		                // A null array, an empty one or several certificates all end here, in the
		                // error dialog.
		                if (1 != numCerts)
			                throw new Exception("Error: No certrificate given");	                
		                signerCert = certs[0];
		            }
                }
		    }
            
            // Start worker thread which will do the job
            worker = new OcspWorker();
            worker.start();
        }
        catch (Exception e){
            Log.exception(e);                
            appContext. getDialogFactory().createMessageDialog(getParentWindow(), getText(90000018) + e.getMessage()).setVisible(true);
            // After a failure, the panel returns to its default state and no worker is started.
            setState(getDefaultState());
        }
    }
    
    private final SignerDocument getDocument(){
		return (SignerDocument) getModel();
    }

    private final void saveResponse(){	
    	SecSignerApplet app = super.getHost().getApplication();
    	// Password stays null, so saveFile receives no file name from this panel.
    	String password = null;
		try {
			// The configuration name is passed as the suffix for the saved file.
			final String suffix = app.getConfig().getName();
			app.saveFile(ocspResponse, password, suffix);
		} catch (Exception e) {
			appContext.getDialogFactory().createMessageDialog(getParentWindow(),
					getText(90000006) + e.getMessage()).setVisible(true);
			setState(getDefaultState());			
		}   	
    }

    private final void toggleDetails(){
    	resultScroll.setVisible(!resultScroll.isVisible());
        // The save button follows the details pane, so the response can be saved only while the
        // details are shown.
        saveButton.setVisible(resultScroll.isVisible());
    }

    @Override
    public void stopCheck(){
    	// The worker is interrupted only if startCheck created one.
    	if (worker != null)
    		worker.interrupt();
        super.stopCheck();
    }
    
    /**
     * Stops the check without interrupting the worker; the worker calls this itself when all its
     * rounds are done.
     */
    private final void closeDialog(){
        super.stopCheck();
    }
    
    /**
     * Sets the OCSP Check mode.
     * <p>In manual mode the result of the check is shown and not stored,
     * in automatic mode it is stored inside the document.
     * @param value true for the manual mode, false for the automatic mode. 
     */
    public void setManual(boolean value){
        manual = value;
    }

    /**
     * Worker thread for performing the check
     */
    private class OcspWorker extends Thread
    {                
        public OcspWorker(){
        	// a daemon thread does not keep the VM alive
        	setDaemon(true);
        }
        
        // Either a specific certificate is checked or the signatures
        // of the document, which may contain more than one signature
        // and more than one signer.
        @Override
        public void run(){
            // Saves the document's position for restoring after the rounds: getMode gives the
            // value later passed to setIndex, and getSignatureCount the value later passed to
            // setSignatureCount.
            SignerDocument doc = getDocument();
            int signatureIndex = doc.getMode();
            int signerIndex  = doc.getSignatureCount();
			// A ready document switches on round-based processing, which checks every signer of
			// every signature in turn.
			boolean roundBasedProcessing = doc.isReady();
			// the extraction of the signers doesn't work if a certificate has been chosen
			if (roundBasedProcessing && null != signerCert){
				Log.error("Cannot perform OCSP automatically: A specific certificate has been chosen.");
				doc.setActive(false);
				roundBasedProcessing = false;
			}
            // signatureRounds counts up to signatureTotal, and signerRounds counts up to the
            // current signature's count.
            int signatureRounds = 0;
            int signerRounds = 0;
            int signatureTotal = doc.getOffset();
            while (true){
				if (roundBasedProcessing){
                    // Processing for each signer and each signature
                    Log.error("Performing OCSP check for signature "+signatureRounds+", signer "+signerRounds);
                    // Moving the document to this round's signature and signer makes
                    // getSignatureRequest return that round's request.
                    doc.setIndex(signatureRounds);
                    doc.setSignatureCount(signerRounds);
                    try {
                        signature = doc.getSignatureRequest();
                        if (null == signature) {
							throw new ParseException("Missing signature object",0);
                        }
                    }
                    catch (ParseException ex){
                        Log.error("Cannot perform OCSP automatically: "+ex);
                        roundBasedProcessing = false;
                        doc.setActive(false);
                        // After this failure the loop falls back to one single check and ends
                        // after it, with the round counters set to the saved start positions.
                        signatureRounds = signatureIndex;
                        signerRounds = signerIndex;
                        String message = getText(90000013) + " " + ex.getMessage();
                        appContext.getDialogFactory().createMessageDialog(getParentWindow(), message).setVisible(true);
                    }
                }
                // variables    
                SecSignerApplet app = getHost().getApplication();
                AbstractCertificate certificate = null;
                OcspResponse ocspResponse = null;
                StringBuffer messageBuilder = new StringBuffer(); 
                try{     
                    int i = 0;
                    // Outside manual and round mode, the document supplies the certificate through
                    // getResultCode and the signer index through getSignatureCount. In round mode
                    // the index is the current signer round.
                    if (!manual && !roundBasedProcessing){
                        // get signer from document, if not done already for a specific round
                        certificate = doc.getResultCode();
                        i = doc.getSignatureCount();
                    }
                    else if (roundBasedProcessing)
                        i = signerRounds;
                    // A certificate chosen in startCheck overrides both. Otherwise entry i of the
                    // signature is checked; for example, signerRounds 2 selects entry 2.
                    if (signerCert != null)
                        certificate = signerCert;
                    if (certificate == null)
                        certificate = signature.getEntry(i);
                    
                    // get time when certificate will be validated                             
                    Date date = null;
                    // Validation time is taken in this order: the time stamp's signing time
                    // (non-manual mode with document bytes), then the signature's date for signer
                    // i, then the document's date.
                    if (!manual && null != doc.getDocumentBytes()){
                    	TimeStampResponse timeStampResponse = 
							new TimeStampResponse(new ByteArrayInputStream(doc.getDocumentBytes()));
                        date = timeStampResponse.getSigningTime();
                    }
                    if (null == date)
                    	date = (null == signature ? null : signature.getDate(i));
                    if (null == date)
                    	date = doc.getDate();
                                    
                    // first get a certificate chain
                    ChainValidator chainValidator = app.getDefaultSignatureHandler();
                    Vector certificates = new Vector();
                    // The third Vector collects the chain that the OCSP step reads; the other
                    // vectors and flags are passed as fixed values.
                    chainValidator.validate(certificate, date,
                    		new Vector(), 
                    		new Vector(), 
                    		certificates,
                    		new Vector(),
                    		true, true, false);
                    
                    // do OCSP check
                    OcspChecker ocspChecker = app.getProfile();
                    // Created before the check, so that when the check throws, its status is still
                    // there for the catch block.
                    ocspResponse = new OcspResponse();
					// set time for OCSP
					ocspResponse.setValidationDate(date);
                    // The check needs the chain's second entry, so a chain of zero or one entries
                    // fails here. Because the response object already exists, the catch still
                    // reads its status.
                    if (certificates.size() <= 1)
                        throw new Exception("no CACert->no OCSP");
                    ocspChecker.check(certificate, (Certificate)
                    		certificates.get(1),
                    		ocspResponse, chainValidator);
                    resultLabel.setText(getText(92001005));
                    waitingIcon.setIconName("gfx/i_gueltig.gif");
                }
                catch (Exception ex){
                    Log.exception(ex);
                    waitingIcon.setIconName("gfx/i_nicht_gueltig.gif");
                    resultLabel.setForeground(errorColor);
                    messageBuilder.append(ex.getMessage()+"<br><br>");
                    resultLabel.setText(getText(10210009));                    
                    boolean handled = false;
                    // ocspResponse is null only when the failure came before it was created, for
                    // example during chain validation; then no status is read and the error dialog
                    // follows.
                    if(ocspResponse != null) {
						// Statuses 1 and 2 each set their own result text and count as handled,
						// with no dialog. Any other status appends its number to the messages and
						// goes on to the error dialog.
						switch (ocspResponse.getStatus()){
							case 1:
								resultLabel.setText(getText(92001006));
                        		handled = true;
                        		break;
							case 2:
								resultLabel.setText(getText(10210009));
								handled = true;
								break;
							default:
								resultLabel.setText(getText(10210009));
								messageBuilder.append(getText(90000013)+"status="+ocspResponse.getStatus()+"<br><br>");
								break;
                        }
                    }
                    if (!handled){
                        String message = getText(90000013);
						// An EngineException with status 313 adds a second text to the dialog and
						// sets its own result label.
						if (ex instanceof EngineException && ((EngineException) ex).getStatus()==313) {
							message = message + "\n" + getText(90000014);
							resultLabel.setText(getText(10200016));							
						}   
                        appContext.getDialogFactory().createMessageDialog(getParentWindow(), message).setVisible(true);
                        setState(getDefaultState());
                        waitingIcon.setIconName("gfx/i_nicht_gueltig.gif");
                    }                        
                }
                finally{
                    // Runs on both success and failure, so the details can always be opened after
                    // a check.
                    detailsButton.setVisible(true);
                    statusLabel.setText(getText(92001009));
                }
                if(ocspResponse != null) {
                    Vector ocspMessages = ocspResponse.getMessages();
                    if (null != ocspMessages){
                        for (int j=0; j<ocspMessages.size(); j++)
                            messageBuilder.append((String) ocspMessages.elementAt(j)+"<br>");
                    }
                    // The local response shadows the field, so the outer instance is named
                    // explicitly to keep the bytes for saveResponse.
                    SignatureCheckPanel.this.ocspResponse = ocspResponse.getResponseBytes();
                    
                    // Only automatic mode writes the response into the document, tied to the
                    // checked certificate.
                    if (!manual && null != SignatureCheckPanel.this.ocspResponse)
                        doc.storeResult(certificate, SignatureCheckPanel.this.ocspResponse);
                }
                // The pane shows the collected messages preformatted, and each round replaces the
                // previous round's text.
                resultPane.setText("<html><pre>"+messageBuilder.toString()+"</pre></html>"); 
                // A single check ends after one pass: manual mode, a specific certificate, or the
                // fallback after a failed round.
                if (!roundBasedProcessing)
                	break;
                // prepare next round
                doc.createResult(true, false);
                signerRounds++;
                try {
					// check if all signers of the signature have been checked
                	if (signerRounds < signature.getCount())
                		continue;
                	// set back signer
                	signerRounds = 0;
					// check all signatures
                	signatureRounds++;
					if (signatureRounds < signatureTotal)
						continue;
					// restore the original position
					doc.setIndex(signatureIndex);
					doc.setSignatureCount(signerIndex);
                }
                catch (Exception ex){
                    Log.error("An error occured when performing OCSP automatically: "+ex);
                    doc.setIndex(signatureIndex);
                    doc.setSignatureCount(signerIndex);
                    String message = getText(90000013) + " " + ex.getMessage();
                    appContext.getDialogFactory().createMessageDialog(getParentWindow(), message).setVisible(true);
                }
                break;
            }
            // Still true only when the round-based path was never abandoned; the fallback paths
            // have already cleared the active flag and leave the panel open.
            if (roundBasedProcessing){
                doc.setActive(false);
                closeDialog();                    
            }
        }
    }

	class DetailsButtonHandler implements ActionListener{		
		public void actionPerformed(ActionEvent actionEvent){
			Object comp = actionEvent.getSource();

			// saveButton and detailsButton share this handler, which dispatches on the event
			// source.
			if (comp == saveButton)
				saveResponse();
			else if (comp == detailsButton)
				toggleDetails();								
		}
	}    
}
