/*
 * A document panel for signing that adds one of two buttons at the message label's position to the
 * inherited document view. The sign button asks the DialogNavigator host to show progress, and the
 * verify button opens the signature verification dialog. layoutComponents creates both buttons
 * hidden. refresh then parses the model's certificate bytes with PdfSignatureWriter and shows the
 * verify button when it reports a signature; otherwise it shows the sign button when the document
 * is locked. Accepting or disposing the panel unlocks the SignerDocument.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

/**
 * A panel for signing a document.
 */
class SignPanel extends AbstractDocumentPanel {
    
    private IconButton signButton;
	private IconButton verifyButton;
       
    /**
     * Creates a new instance of this class.
     */
    public SignPanel(){
		super(35, false);
    }
    
    @Override
    public void initialize(){
    	// The application must be set before super.initialize, which may call layoutComponents and
    	// use it.
    	super.application = super.getHost().getApplication();
        super.initialize();
		documentView.setEnabled(true);
    }

	/**
	 * Creates the components to be displayed in the panel.
	 */
    @Override
    protected void layoutComponents(){
        super.layoutComponents();
    	ComponentFactory factory = getHost().getApplication().getComponentFactory();
    	signButton = factory.createImageButton(
			"gfx/b_signieren_off.gif",
			"gfx/b_signieren_on.gif",
			getText(91000028),
			103);
		verifyButton = factory.createTextButton(getText(91000053), 103);
		factory.placeButtons(buttonPanel, 60);
    	// special display options
        signButton.setLocation(273, ((BasePanel2) this).messageLabel.getY());
        signButton.setVisible(false);
        ((BasePanel2) this).contentPanel.add(signButton);
		verifyButton.setLocation(273, ((BasePanel2) this).messageLabel.getY());
        verifyButton.setVisible(false);
        ((BasePanel2) this).contentPanel.add(verifyButton);
        messageLabel.setText(getText(10090009));
		messageLabel.setToolTipText(getText(10090009));
        signButton.setMnemonic('S');
		verifyButton.setMnemonic('P');
		// One handler serves both buttons and dispatches on the event source.
		SignButtonHandler listener = new SignButtonHandler();
		signButton.addActionListener(listener);
		verifyButton.addActionListener(listener);
    }

	@Override
	public void startCheck(){
		super.startCheck();
		updateButtons();
	}

	@Override
	public void refresh(){
		super.refresh();
		hintLabel.setVisible(false);
		try{
			PdfSignatureWriter writer = new PdfSignatureWriter(
					getDocument2().getCertificateBytes());
			// A signed document offers verification, and an unsigned one offers signing only while
			// it is locked. When the bytes fail to parse, neither button appears, since the
			// ParseException is only logged.
			if (writer.isSigned())
				verifyButton.setVisible(true);
			else if (getDocument2().isLocked())
				signButton.setVisible(true);
		} catch (ParseException e){
			Log.exception(e, "Error during check whether pdf document is signed: "
					+ e.getMessage());
		}
	}

	private class SignButtonHandler implements ActionListener{
		
		public void actionPerformed(ActionEvent actionEvent){
			Object comp = actionEvent.getSource();
			if (comp == signButton)
				showDetails();
			else if (comp == verifyButton)
				openVerifyDialog();
		}
	}

	/**
	 * Casts the panel's model; the PDF check in refresh and the lock handling both rely on it
	 * being a SignerDocument.
	 */
	public SignerDocument getDocument2(){
		return (SignerDocument) super.getModel();
	}

	/**
	 * Opens the signature verification dialog.
	 */
	final void openVerifyDialog(){
		showDialog("DlgVerifySignature");
	}

    final void showDetails(){            
        try{
            // Throws ClassCastException when the host is not a DialogNavigator; that case ends in the
            // error dialog.
            DialogNavigator dialog = (DialogNavigator) getHost();
            dialog.showProgress(false);
        }
        catch (Exception e){
            Log.exception(e);
            application.getDialogFactory().createMessageDialog(
					getParentWindow(), getText(90000022) + e.getMessage()).setVisible(true);
        }
    }
    
    
	@Override
	protected void onSelect(int index){
	}

	@Override
	protected void onAccept(){
		// Accepting and disposing both release the lock that refresh checks before it offers the
		// sign button.
		getDocument2().unlock();
		
	}

	@Override
	protected void dispose(){
		getDocument2().unlock();
		
	}
}
