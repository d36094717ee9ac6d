package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Panel showing the signing card and its signing certificate.
 */
class SignaturePanel extends JPanel implements CardEventListener, StatusListener {

    /** The applet to which this signing panel belongs */
    private SecSignerApplet secSigner;

    /** Configuration settings applying for this SignaturePanel */
    private SignerSettings settings;

    /** Whether the panel for saving the certificate may be shown */
    private boolean signEnabled = true;

    /** Whether a certificate that failed the validity check is rejected */
    private boolean detailsEnabled = false;

    /** Unit to query card reader for signing card. */
    private CardInfo signUnit;

    /** Answer on warning message */
    private Boolean choice = null;

    /** The system frame owning this panel */
    private SecSignerPanel frame;

    /** Display extended dialog for software signatures. */
    private boolean extendedMode = false;

    /** Whether the custom certificate text extension is displayed. */
    private boolean showTextField = false;

    /** Field for name of signer */
    private TextLabel signerNameLabel = new TextLabel();

    /** Shows the result of the certificate validity check */
    private TextLabel issuerLabel = new TextLabel();

    /** indicates if signer certificate is valid until */
    private TextLabel expiryLabel = new TextLabel();

    /** Heading for liability limits check result */
    private TextLabel limitsTitle = new TextLabel();

    /** Label of the signatur cert validity text field */
    private TextLabel validityLabel = new TextLabel();

    /** Label of the liability limits check text field */
    private TextLabel limitsCheckLabel = new TextLabel();

    /** Message from security token queried for signing authorisation */
    private TextLabel topMessage = new TextLabel();

    /** Information from security before signing with this token is executed (eg. signing cert) */
    private TextLabel bottomMessage = new TextLabel();

    /** Value of custom X.509 certificate extension to display as signature information. */
    private TextLabel textValue = new TextLabel();

    /** Label for custom X.509 certificate extension */
    private TextLabel extraTextLabel = new TextLabel();

    /** Label for saveCertButton */
    private TextLabel headingLabel = new TextLabel();

    /** Statement for limits check results */
    private TextLabel limitsNote = new TextLabel();

    /** Button to confirm message from security token */
    private IconButton confirmButton;

    /** Box for liability limits check result */
    private JScrollPane limitsScroll = new JScrollPane ();

    /** List of liability limits */
    private JList limitsList = new JList();

    /** Button to save the encryption certificate. */
    private IconButton saveCertButton;

    /** Panel containing the saveCertButton */
    private JPanel certActionPanel = new JPanel();

    /** Button to query for signing certificate */
    private IconButton certDetailsButton;

    /** Arrow icon beside the save certificate heading */
    private ImageLabel leftArrow = new ImageLabel();

    /** Arrow icon beside the liability limits result */
    private ImageLabel rightArrow = new ImageLabel();

    /** Button to perform sign operation */
    private IconButton signButton;

    /** Panel containing the yes/no selection */
    private JPanel choicePanel = new JPanel();

    /** Button to grant signing authorisation */
    private JCheckBox yesCheckBox = new JCheckBox();

    /** Button to deny signing authorisation */
    private JCheckBox noCheckBox = new JCheckBox();

    /** Indicates whether merchant can try again to read a signing card if not found or fail */
    private boolean canRetry = true;

    /** Warning text appended to the message shown by onError. */
    private String suffix;

    /**
     * Creates a SignaturePanel with layout and registers event listeners.
     * @param widget The SecSignerPanel in which this panel is placed.
     */
    public SignaturePanel (SecSignerPanel widget) {
        super();

        frame = widget;
        SignerWindowHandler state = frame.getSession();
        secSigner = state.getSigner();
        this.settings = secSigner.getConfig();

        // to be in charge of all positioning:
        this.setLayout(null);

        this.setOpaque (false);
        this.setSize(frame.getWidth(), frame.getHeight());
        this.setLocation(0, 0);

        // resource data:
        ResourceJar resources = secSigner.getResourceJar();
        Cursor c = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        ComponentFactory ctrlFab = frame.getComponentFactory();
        Font bigFont = frame.getTitleFont();
        Font smallFont = frame.getTextFont();
        Color windowColor = frame.getBackgroundColor();
        Color warningColor = frame.getValueColor();
        Color plainTextColor = frame.getForeground();
        Color captionColor = frame.getCaptionColor();
        boolean enableLabels = frame.isLabelsEnabled();
        int iByNum;

        this.setBackground(windowColor);

        // initialise buttons with translated labels
        this.extendedMode = this.settings.isSoftKeyDialogEnabled() && (state instanceof SignatureBatch);
        this.signButton = ctrlFab.createImageButton("gfx/b_signieren_off.gif", "gfx/b_signieren_on.gif", frame.getText(91000028),96);
        this.saveCertButton = ctrlFab.createImageButton("gfx/b_save_encrypt_cert_off.gif", "gfx/b_save_encrypt_cert_on.gif",frame.getText(91000018), 212);
        this.certDetailsButton = ctrlFab.createImageButton("gfx/b_signaturzertifikatdetails_off.gif", "gfx/b_signaturzertifikatdetails_on.gif",frame.getText(91000027), 156);
        this.confirmButton = ctrlFab.createContinueSearchButton(20);

        // set ranges for text fields:
        int verticalOffset = this.settings.getVerticalOffset();
        iByNum = 0;

        topMessage.setBounds(190, 92 + iByNum, 350, 20);
        topMessage.setFont(bigFont);
        this.add(topMessage);

        bottomMessage.setBounds(190, 118 + iByNum, 350, 20);
        bottomMessage.setFont(bigFont);
        this.add(bottomMessage);

        iByNum += verticalOffset;
        // set signing certificate label bounds
        signerNameLabel.setBounds(190, 148 + iByNum, 390, 20);
        signerNameLabel.setFont(bigFont);
        this.add(signerNameLabel);

        // same position for expiry text
        expiryLabel.setFont(bigFont);
        expiryLabel.setBounds(190, 148 + iByNum, 310, 20);
        expiryLabel.setVisible(false);
        this.add(expiryLabel);

        // certificate details button is on the left hand of signer name label
        this.certDetailsButton.setCursor(c);
        this.certDetailsButton.setLocation(15, 148 + iByNum);
        this.certDetailsButton.setVisible(false); //end initialisation for certificate area

        this.confirmButton.setLocation(545, 94 + iByNum);
        this.confirmButton.setVisible(false);
        this.add(confirmButton);

        iByNum += verticalOffset;
        this.issuerLabel.setBounds(190, 170 + iByNum, 355, 20);
        this.issuerLabel.setFont (bigFont);
        this.add(issuerLabel);
        validityLabel.setFont(smallFont);
        validityLabel.setBounds(15, 170 + iByNum, 175, 20);
        limitsTitle.setFont(smallFont);
        limitsTitle.setBounds(15, 198 + iByNum, 175, 20);
        limitsCheckLabel.setFont(smallFont);
        limitsCheckLabel.setBounds(190, 198 + iByNum, 96, 20);

        this.yesCheckBox.setText(VerificationMessages.getMessage(10110100));
        this.yesCheckBox.setBounds(0, 0, 300, 20);
        this.yesCheckBox.setForeground(plainTextColor);
        this.yesCheckBox.setBackground(windowColor);
        this.yesCheckBox.setFont(smallFont);

        this.noCheckBox.setText (VerificationMessages.getMessage(10110101));
        this.noCheckBox.setBounds(0, 30, 300, 20);
        this.noCheckBox.setForeground(plainTextColor);
        this.noCheckBox.setBackground(windowColor);
        this.noCheckBox.setFont(smallFont);

        // hidden until isCancelled() asks for a choice:
        this.choicePanel.setLayout(null);
        this.choicePanel.setBackground (windowColor);
        this.choicePanel.add(yesCheckBox);
        this.choicePanel.add(noCheckBox);
        this.choicePanel.setBounds(190, 118 + iByNum, 350, 50);
        this.choicePanel.setVisible(false);
        this.add (choicePanel);

        // mnemonic for confirm button:
        this.confirmButton.setMnemonic('W');

        // configure confirm button according to system settings:
        if (!this.settings.isRetryAllowed()) {
            this.canRetry = false; // disable "try again"
        }

        // arrow beside the liability limits result:
        this.rightArrow.setBounds(0, 203 + iByNum, 13, 11);

        // limits summary text:
        limitsNote.setFont(smallFont);
        limitsNote.setBounds(15, 228 + iByNum, 130, 48);

        // read text field enable parameter:
        this.showTextField = this.settings.isTextFieldEnabled();
        Color textValueColor = this.settings.getTextValueColor();

        // config text field for certAttr value:
        this.extraTextLabel.setFont(smallFont);
        this.extraTextLabel.setBounds(15, 283 + iByNum, 175, 20);
        this.extraTextLabel.setText(frame.getText(60001012));
        this.extraTextLabel.setVisible(false);
        this.add(extraTextLabel);

        // certAttr value:
        this.textValue.setFont(smallFont);
        this.textValue.setForeground(textValueColor);
        this.textValue.setVisible(this.showTextField);
        this.textValue.setBounds(190, 283 + iByNum, 360, 20);
        this.add(textValue);

        // configure save certificate button:
        this.saveCertButton.setCursor(c);
        this.saveCertButton.setLocation(15, 25);

        // label for save button:
        this.headingLabel.setFont(smallFont);
        this.headingLabel.setBounds(15, 0, 552, 20);

        this.leftArrow.setBounds(0, 2, 12, 15);

        // panel for new encryption certificate functions:
        this.certActionPanel.setVisible(false);
        this.certActionPanel.setLayout(null);
        this.certActionPanel.setBounds(0, 333 + iByNum, 576, 48);

        // add buttons to header panel for saving new signer cert
        this.certActionPanel.add(saveCertButton);
        this.certActionPanel.add(headingLabel);
        this.certActionPanel.add(leftArrow);
        this.add (certActionPanel);

        // whether the certificate panel is shown depends on user option:
        this.signEnabled = !this.extendedMode && this.settings.isSignEnabled() && !this.showTextField;
        this.signButton.setVisible(false);
        this.signButton.setLocation(430, 350 + iByNum);
        this.add(signButton);

        // whether an invalid certificate is rejected:
        this.detailsEnabled = this.settings.isValidCertRequired();

        // add  buttons:
        this.add(certDetailsButton);

        this.add(rightArrow);
        this.add(limitsNote);
        this.add(limitsTitle);
        this.add(validityLabel);
        this.add(limitsCheckLabel);
        this.add(limitsScroll);
        this.limitsScroll.getViewport().add(limitsList);
        int windowWidth = frame.getHost().getPanelWidth();
        this.limitsScroll.setBounds(190, 228 + iByNum, windowWidth - 430, 55);
        this.limitsScroll.setVisible(false);

        this.headingLabel.setText(frame.getText(10020101));
        this.limitsTitle.setText(frame.getText(10020007));
        this.validityLabel.setText(frame.getText(10020017));

        this.saveCertButton.setToolTipText(frame.getText(91000018));
        this.certDetailsButton.setToolTipText(frame.getText(10160007));
        this.limitsNote.setText(frame.getText(10020015));

        this.expiryLabel.setText(frame.getText(10020003));
        this.saveCertButton.setMnemonic('M');
        this.certDetailsButton.setMnemonic('Z');

        // label colors
        this.signerNameLabel.setForeground(warningColor);
        this.issuerLabel.setForeground(warningColor);
        this.topMessage.setForeground(warningColor);
        this.limitsCheckLabel.setForeground(warningColor);
        this.bottomMessage.setForeground(warningColor);
        this.expiryLabel.setForeground(captionColor);
        this.certActionPanel.setBackground(windowColor);

        this.validityLabel.setForeground(plainTextColor);
        this.limitsTitle.setForeground(plainTextColor);
        this.headingLabel.setForeground(plainTextColor);
        this.limitsNote.setForeground(plainTextColor);

        // enable or disable labels according to configuration
        this.signerNameLabel.setLabelEnabled(enableLabels);
        this.issuerLabel.setLabelEnabled(enableLabels);
        this.expiryLabel.setLabelEnabled(enableLabels);
        this.limitsTitle.setLabelEnabled(enableLabels);
        this.validityLabel.setLabelEnabled(enableLabels);
        this.limitsCheckLabel.setLabelEnabled(enableLabels);
        this.topMessage.setLabelEnabled(enableLabels);
        this.bottomMessage.setLabelEnabled(enableLabels);
        this.textValue.setLabelEnabled(enableLabels);
        this.extraTextLabel.setLabelEnabled(enableLabels);
        this.headingLabel.setLabelEnabled(enableLabels);
        this.limitsNote.setLabelEnabled(enableLabels);

        //set icons
        this.rightArrow.setImageSource(resources);
        this.rightArrow.setIconName("gfx/pfeil.gif");
        this.leftArrow.setImageSource(resources);
        this.leftArrow.setIconName("gfx/pfeil.gif");

        // set the labels for
        // - certificate label
        // - liability limits check result label
        // - signature status label
        // in order to make them work like labels
        this.signerNameLabel.setLabelFor (this.certDetailsButton);

        this.signerNameLabel.addLinkedLabel(this.validityLabel);
        this.signerNameLabel.addLinkedLabel(this.issuerLabel);
        this.signerNameLabel.addLinkedLabel(this.expiryLabel);
        this.signerNameLabel.addLinkedLabel(this.limitsTitle);
        this.signerNameLabel.addLinkedLabel(this.limitsCheckLabel);
        this.limitsNote.setLabelFor(limitsList);

        this.headingLabel.setLabelFor (this.saveCertButton);

        // add event listeners
        ButtonListener buttonListener = new ButtonListener();
        this.certDetailsButton.addActionListener(buttonListener);
        this.confirmButton.addActionListener(buttonListener);
        this.saveCertButton.addActionListener(buttonListener);
        this.signButton.addActionListener(buttonListener);
        this.yesCheckBox.addActionListener(buttonListener);
        this.noCheckBox.addActionListener(buttonListener);

        this.clearFields(); // start with all fields empty.
    }  // end setup ctor

    /**
     * Adapts the width of the liability limits box to the parent width.
     */
    @Override
    public void repaint() {
        if( null != this.getParent() && null != this.frame ) {
            int panelWidth;
            panelWidth  = Math.max(this.getParent().getWidth(), 790);

            if( null != this.limitsScroll ) {
                this.limitsScroll.setSize(panelWidth - 430, 55);
            }
        }
    }

    /**
     * Sets the sign unit and shows its card data.
     * @param signUnit CardInfo
     */
    public void setSignUnit(CardInfo signUnit) {
        this.signUnit = signUnit;
        this.updateSignUnitInfo();
    }


    /**
     * Sets the sign unit and shows its signing certificate on the event dispatch thread.
     * @param card CardInfo
     * @param reader AbstractCard
     * @param listener CardEventListener
     * @exception PropertyVetoException if the signing certificate cannot be shown
     */
    public void onSignRequest(CardInfo card, AbstractCard reader, CardEventListener listener) throws PropertyVetoException {
        String exMsg = null;

        this.setSignUnit(card);

        if (EventQueue.isDispatchThread() ) {
            // On the event dispatch thread the fields are filled directly; invokeAndWait from that
            // thread would throw an Error instead of running the task.
            exMsg = this.performSigning(true, (Certificate[])null);
        } else {
            try {
                // Blocks the calling card thread until the fields are filled. An error message
                // from performSigning is turned into an exception so it reaches the
                // InvocationTargetException handler below.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        String exMsg = performSigning(true, (Certificate[])null);
                        if( null != exMsg)
                            throw new IllegalArgumentException(exMsg);
                    }
                });
            } catch (InterruptedException ex) {
                Log.exception(ex);
                exMsg = "Interrupted while waiting for the event queue to call showSigningCert(): " + ex;
                Log.info(exMsg);
            } catch (InvocationTargetException ex) {
                Log.exception(ex);
                // The target exception holds the IllegalArgumentException thrown above, so its
                // message is the text performSigning returned.
                Throwable t = ex.getTargetException();
                if( null == t) {
                    exMsg = frame.formatText(10250041, frame.getText(10160015));
                } else {
                    exMsg = t.getMessage();
                }
            }
        }

        // Every failure path, whichever thread ran the work, ends up as a single
        // PropertyVetoException carrying the message.
        if( null != exMsg ) {
            Log.info("showSigningCert() returned: " + exMsg);
            throw new PropertyVetoException(exMsg, null);
        }
        return;
    }

    /**
     * Refreshes the card data and clears the certificate fields after the card was removed.
     */
    public void smartCardRemoved () {
        // Card events may arrive on a card thread, so the Swing fields are updated later on the
        // event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateSignUnitInfo();
                clearFields();
            }
        });
    }  // end smartCardRemoved()

    /**
     * Shows a message and offers to try again.
     * @param message String
     */
    public void onMessage(String message) {
        this.confirmButton.setVisible(this.canRetry);
        this.confirmButton.requestFocus();
        // The "try again" hint is appended even when canRetry is false and the confirm button
        // stays hidden.
        message += " " + frame.getText(10280110);
        this.topMessage.setVisible(true);
        this.topMessage.setText(message);
        this.topMessage.setForeground(Color.RED);

        // do not show issuer or expiry details:
        this.signerNameLabel.setVisible(false);
        this.bottomMessage.setVisible(false);
        this.extraTextLabel.setVisible(false);
        this.textValue.setText("");
    }

    /**
     * Stores a warning to be appended to the next error message.
     * @param level int
     * @param warning String
     */
    public void onWarning(int level, String warning) {
        this.confirmButton.setVisible(false);
        this.bottomMessage.setText("");
        // Only the latest warning is kept, and it is never cleared here, so it is appended to
        // every later error message.
        this.suffix = warning;
    }


    /**
     * Card event callback: shows an error message.
     */
    public void onError(int level, String error) {
        this.frame.hideProgress();
        this.confirmButton.setVisible(false);
        this.bottomMessage.setText("");
        this.topMessage.setVisible(true);
        this.topMessage.setText(error + (this.suffix != null ? " " + this.suffix : ""));
        // level 2 marks an error
        this.topMessage.setForeground(2 == level ? Color.RED : this.frame.getValueColor());
    }

    /**
     * Card event callback: shows a progress message.
     */
    public void onProgress(int level, String message) {
        this.confirmButton.setVisible(false);
        this.bottomMessage.setText(message);
        this.bottomMessage.setForeground(2 == level ? Color.RED : this.frame.getValueColor());
    }

    /**
     * Card event callback: shows a status message.
     */
    public void onStatus(int level, String status) {
        this.confirmButton.setVisible(false);
        this.bottomMessage.setText(this.frame.getText(10280104) + ": " + status);
    }

    /**
     * Card event callback: shows that the operation was cancelled.
     */
    public void onCancel() {
        this.bottomMessage.setText(this.frame.getText(10280107) + ".");
        this.bottomMessage.setForeground (Color.red);
        this.bottomMessage.setVisible(true);

        this.frame.hideProgress();
        this.confirmButton.setVisible(this.canRetry);
        this.signerNameLabel.setVisible(false);

        this.extraTextLabel.setVisible(false);
        this.textValue.setText("");
    }

    public void onStart() { }

    public void onFinish() { }


    /**
     * Delegates the result to the frame.
     * @param result CardEvent
     */
    public void onResult(CardEvent result) {
        this.frame.setListener(result);
    }

    /**
     * Part of the logic for confirming a signature - disable buttons and run code in frame
     */
    final void confirmSignature() {
        this.confirmButton.setVisible(false);
        this.clearFields();
        this.bottomMessage.setForeground(this.frame.getValueColor());
        this.topMessage.setForeground(this.frame.getValueColor());
        // Fields are cleared and message colors reset before the frame switches readers, so no red
        // error text from the last attempt carries over.
        this.frame.onTryOtherReader();
        return;
    }

    /**
     * Function attached to button which displays the signers certificate data
     * as popup dialog.
     */
    private final void showCertificateDetails() {
        String data = null;
        String msg = null;
        try {
            // A missing sign unit or certificate ends up in the catch as an exception and is
            // reported through the message dialog.
            data = this.signUnit.getSignCert().toString();
        }catch(Exception ex) {
            Log.exception(ex);
            msg = frame.getText(90000018) + ex.getMessage();
            this.secSigner.getDialogFactory().createMessageDialog(this.frame.getParentWindow(), msg).setVisible(true);
        }

        if( null != data ) {
            this.frame.showTextDialog(this.frame.getText(10160015), data, null);
        }

        return;
    }


    /**
     * Update the main buttons after some event in this panel, like read or write to card
     */
    protected void refreshButtons() {
        this.confirmButton.setVisible(this.canRetry);
    }

    /**
     * Loads signing certificate settings into display fields in this panel
     * @param allowWarningDialogs boolean
     * @param noWarningCerts Certificate[]
     * @return String - error message or null
     */
    protected String performSigning (boolean allowWarningDialogs, Certificate[] noWarningCerts) {
        boolean validityQuerySuccess = false;
        boolean validCert = false;
        String exMsg = null;
        String acMsg = null;
        Certificate signCert;
        int remainingAttempts;
        int rc;
        DateFormat formatter;
        int yOffset;
        boolean hasAttrCertRestrictions = false;
        boolean pinWarningEnabled;
        boolean warnOfIncorrectPin = false;

        // The retry button is shown at the start, so even an early return with an error still
        // offers a retry.
        this.confirmButton.setVisible(this.canRetry);
        try {
            // check parameters:
            if( null == this.secSigner) {
                exMsg = "secMgrSecSigner is null";
            } else {
                pinWarningEnabled = this.secSigner.getConfig().isPinWarningEnabled();

                // query signature unit for signing certificate and card validity
                if( null == this.signUnit) {
                    exMsg = "signUnit is null";
                } else if( !this.signUnit.isCardPresent() ) {
                    exMsg = "No card in sign unit";
                } else {
                    // try to get signing cert:
                    signCert = this.signUnit.getSignCert();
                    if( null == signCert) {
                        exMsg = "sign cert is null";
                    } else if(this.secSigner.isCardLocked()) {
                        // reject certificates that must not be used here:
                        if( null != noWarningCerts ) {
                            // A certificate whose identifier matches one in noWarningCerts aborts
                            // with a dialog. The SecPkiException is caught by the outer handler,
                            // so in that case the method returns null and the details and action
                            // controls are left as they were.
                            for( int i = 0, len = noWarningCerts.length; i < len; i++ ) {
                                if( ByteUtil.areEqual(signCert.getEncoded(), noWarningCerts[i].getEncoded()) ) {
                                    exMsg = this.frame.getText(90000061);
                                    this.secSigner.getDialogFactory().createMessageDialog(this.frame.getParentWindow(), exMsg).setVisible(true);
                                    throw new SecPkiException(exMsg);
                                }
                            }
                        }

                        // read number of remaining signature attempts:
                        remainingAttempts = this.signUnit.daysUntilExpiry();

                        // check signing certificate:
                        try {
                            acMsg = null;
                            validCert = false;
                            Integer crlStatus;
                            // A null status leaves validCert false and acMsg null, yet the query
                            // still counts as successful.
                            crlStatus = this.signUnit.checkValidity(this.secSigner.isAutoSign() );
                            if( null != crlStatus) {
                                rc = crlStatus.intValue();
                                validCert = CertificateStore.isValidReasonCode(rc);
                                // Message keys are 10100000 plus the reason code, e.g. code 3
                                // gives key 10100003.
                                acMsg = this.frame.getText(10100000 + rc);
                            }
                            validityQuerySuccess = true;
                        } catch(SecPkiException pkiEx) {
                            // Status 4002 still counts as a completed query. It shows message
                            // 10100008 and may queue a PIN warning, while validCert stays false.
                            if( 4002 == pkiEx.getStatus()) {
                                acMsg = this.frame.getText(10100008);
                                validityQuerySuccess = true;
                                if( allowWarningDialogs && pinWarningEnabled )
                                    warnOfIncorrectPin = true;
                            } else {
                                exMsg = pkiEx.getMessage();
                            }
                        }

                        // A negative attempt count, or a failed validity query, leaves the name
                        // and limit fields unfilled.
                        if( remainingAttempts >= 0 && validityQuerySuccess) {
                            // show signature controls:
                            yOffset = this.settings.getVerticalOffset();

                            // show certificate and card validity summary:
                            this.signerNameLabel.setText (signCert.getSubject().getCommonName());
                            this.signerNameLabel.setVisible(true);

                            if(null != acMsg) {
                                this.issuerLabel.setForeground (validCert ? this.frame.getValueColor() : this.frame.getErrorColor());
                                this.issuerLabel.setText(acMsg);
                                this.validityLabel.setVisible(true);
                            }

                            // show the expiry label in front of the signer name if the certificate asks for it:
                            if( signCert.hasExpiryWarning() ) {
                                // The name is moved right by the rendered width of the expiry text
                                // plus 5 px, so both labels fit on the same line.
                                int certInfoWidth = this.expiryLabel.getFontMetrics(this.expiryLabel.getFont()).stringWidth(this.expiryLabel.getText());
                                signerNameLabel.setBounds(195 + certInfoWidth, 148 + yOffset, 310, 20);
                                this.expiryLabel.setVisible(true);
                            } else  {
                                this.signerNameLabel.setBounds(190, 148 + yOffset, 310, 20);
                                this.expiryLabel.setVisible(false);
                            }

                            // now load liability limit attributes if they exist:
                            hasAttrCertRestrictions = this.loadLiabilityLimits();
                            if( hasAttrCertRestrictions) {
                                this.limitsCheckLabel.setText(this.frame.getText(10020008));
                                this.limitsCheckLabel.setVisible(true);
                                this.limitsTitle.setVisible(true);
                                this.rightArrow.setVisible(true);
                            }

                            // now do warning dialogs if applicable
                            if ( this.settings.getPinWarningThreshold() > remainingAttempts) {
                                if( allowWarningDialogs) {
                                    this.secSigner.getDialogFactory().createMessageDialog(this.frame.getParentWindow(), this.frame.formatText(90000030, ""+remainingAttempts)).setVisible(true);
                                }
                            }
                        } else if(remainingAttempts < 0) {
                            // negative attempt count: report with the certificate date
                            formatter = DateFormat.getDateInstance(DateFormat.SHORT);
                            exMsg = this.frame.getText(90000026) + formatter.format(signCert.getNotAfter());
                        }

                        // When a valid certificate is required, this replaces any earlier error
                        // message, including a failed validity query, because validCert is still
                        // false there.
                        if( this.detailsEnabled && !validCert) {
                            exMsg =  this.frame.getText(10020104);
                        }

                        // warn about the PIN only if no error occurred:
                        if( null == exMsg && warnOfIncorrectPin) {
                            this.secSigner.getDialogFactory().createMessageDialog(this.frame.getParentWindow(), this.frame.getText(90000057)).setVisible(true);
                        }

                        // read custom X.509 certificate extension if configured:
                        if( this.showTextField) {
                            // A null extension keeps the previous text; an empty one hides the
                            // caption.
                            String textData = signCert.getProfessionInfo();
                            if( null != textData) {
                                this.textValue.setText(textData);
                                this.extraTextLabel.setVisible(textData.length() > 0);
                            }
                        }
                    }
                } // end non-null sign unit
            }

            // clear fields on error:
            if( null != exMsg ) {
                this.clearFields();
            }
            // show details button:
            this.certDetailsButton.setVisible(null == exMsg);
            this.certActionPanel.setVisible(null == exMsg && this.signEnabled);
            if( this.extendedMode ) {
                this.signButton.setVisible(this.extendedMode);
                this.signButton.requestFocus();
            }
        } catch(Exception th) {
            Log.exception(th);
            if( null == exMsg && th instanceof RuntimeException ) {
                exMsg = th.toString();
            }
        }

        // call event handler:
        this.frame.updateCertPanel(hasAttrCertRestrictions);

        return exMsg;
    }

    /**
     *  Clears all certificate fields.
     */
    private final void clearFields () {
        this.signerNameLabel.setText("");
        this.issuerLabel.setText("");
        this.limitsCheckLabel.setText("");
        this.bottomMessage.setText("");
        this.validityLabel.setVisible(false);
        this.limitsCheckLabel.setVisible(false);
        this.rightArrow.setVisible(false);
        this.limitsTitle.setVisible(false);
        this.limitsScroll.setVisible(false);
        this.limitsNote.setVisible(false);
        this.expiryLabel.setVisible(false);
        this.certDetailsButton.setVisible(false);
        this.certActionPanel.setVisible(false);

        this.extraTextLabel.setVisible(false);
        this.textValue.setText("");
    }

    /**
     * Query and display liability limit attributes
     * @return boolean - true if limits are shown
     */
    protected boolean loadLiabilityLimits () {
        Vector attrCertColl;
        Enumeration attrCerts;
        String[] limits = null;
        boolean retval = false;

        if( null != this.signUnit && this.signUnit.isCardPresent()) {
            try {
                Certificate signCert = this.signUnit.getSignCert();
                if( null != signCert) {
                    // Each element of the slot list is expected to hold the byte[] of an attribute
                    // certificate; any other type throws and lands in the catch below.
                    attrCertColl = this.secSigner.getSlotList();
                    attrCerts = null;
                    if( null != attrCertColl) {
                        Iterator i = attrCertColl.iterator();
                        AttributeCertificate atc;
                        Vector accumulator = new Vector();
                        while( i.hasNext()){
                            atc = new AttributeCertificate ((byte[])i.next());
                            accumulator.add(atc);
                        }
                        attrCerts = accumulator.elements();
                    }
                    // A null result hides the limit box. An empty array still shows the box, with
                    // the default text 91000011 in place of limits.
                    limits = LiabilityChecker.collectNames(signCert, attrCerts);
                    this.limitsScroll.setVisible(false);
                    this.limitsNote.setVisible(false);
                    this.limitsList.removeAll();
                    if( null != limits) {
                        if( limits.length < 1) {
                            String[] def = {this.frame.getText(91000011)};
                            limits = def;
                        }
                        this.limitsScroll.setVisible(true);
                        this.limitsNote.setVisible(true);
                        retval = true;
                        this.limitsList.setListData(limits);
                    }
                }
            }catch(Exception ex) {
                Log.info("Error in liability limit check: " + ex.getMessage());
                Log.exception(ex);
            }
        }

        return retval;
    }

    /**
     * Returns true if cert data of sign unit is equals to byte array buffer parameter.
     * No exception is thrown if no sign unit or cert is available. Instead, false is
     * returned in this case.
     * @param certData byte[]
     * @return boolean
    */
    protected boolean matchesCertificate (byte[] certData) {
        Certificate signCert = null;

        if( null != this.signUnit && this.signUnit.isCardPresent() )
        {
            try {
                signCert = this.signUnit.getSignCert();

                if( null == signCert )
                    return false;
                // Compares the full encoded certificate byte by byte, not just the identifier.
                return ByteUtil.areEqual(certData, signCert.getEncoded());
            } catch(Exception ex) {
                Log.info("Error in liability limit check: " + ex.getMessage());
                Log.exception(ex);
            }
            return false;
        } else {
            return false;
        }
    }


    // END CONTROL METHODS

    // BEGIN BUTTON EVENT HANDLERS

    /**
     * Saves the encryption certificate of the sign unit.
     */
    private final void saveSignature () {
        try {
            this.secSigner.saveEncryptCertificate(this.signUnit);
        } catch(Exception ex) {
            this.secSigner.getDialogFactory().createMessageDialog(this.frame.getParentWindow(), ex.getMessage()).setVisible(true);
        }
        return;
    }


    /**
     * Part of the logic for finishing a signing operation.
     */
    private final void finishSigning () {
        ((SignatureBatch)this.frame.getSession()).setInteractive(false);
        this.frame.signAutomatically();
    }

    /**
     * Fills labels with card data like reader type, card type
     */
    private final void updateSignUnitInfo () {
        String cardInfo = null;
        this.topMessage.setText("");

        if( null != this.signUnit && this.signUnit.isCardPresent()) {
            try {
                this.topMessage.setText(this.signUnit.getReaderInfo());
                cardInfo = this.settings.isCardDetailsShown() ? this.signUnit.getCardNumberInfo() : null;
                this.bottomMessage.setText(this.signUnit.getCardVersionInfo() + (null == cardInfo ? "" : "  " + cardInfo));
            } catch(Exception ex) {
                Log.exception(ex);
            }
        }
        return;
    }

    /**
     *
     * @return CardInfo
     */
    protected CardInfo getSignUnit () {
        return this.signUnit;
    }

    /**
     * This is a modal method which blocks until the user has selected one of the two check boxes.
     * @return boolean - true if user has canceled this process
     */
    public boolean isCancelled () {
        // Must not run on the event dispatch thread: the loop waits for a checkbox event, and that
        // thread is the one that would deliver it.
        this.bottomMessage.setVisible(false);
        this.signerNameLabel.setVisible(false);
        this.choice = null;
        this.choicePanel.setVisible(true);

        // Polls every 100 ms. An interrupt is logged and the wait continues; there is no timeout.
        while( null == this.choice)
        {
            try{
                Thread.sleep (100);
            } catch (InterruptedException ex){
                Log.warn("" + ex  );
            }
        }

        this.choicePanel.setVisible(false);
        this.yesCheckBox.setSelected (false);
        this.noCheckBox.setSelected (false);

        boolean retval = this.choice.booleanValue();
        this.bottomMessage.setVisible(true);
        this.signerNameLabel.setVisible(true);
        return retval;
    }

    // END BUTTON EVENT HANDLERS


    /**
     * Listener for events fired by buttons in SignaturePanel
     */
    class ButtonListener implements ActionListener {

        /**
         * Dispatches the button events to the panel.
         * @param event ActionEvent
         */
        public void actionPerformed(ActionEvent event) {
            Object source = event.getSource();
            if (source == SignaturePanel.this.certDetailsButton) {
                SignaturePanel.this.showCertificateDetails();
            } else if (source == SignaturePanel.this.saveCertButton) {
                SignaturePanel.this.saveSignature();
            } else if ( source == SignaturePanel.this.confirmButton ) {
                SignaturePanel.this.confirmSignature ();
            } else if ( source == SignaturePanel.this.signButton ) {
                SignaturePanel.this.finishSigning ();
            } else if ( source == SignaturePanel.this.yesCheckBox) {
                // The mapping is inverted on purpose: "yes" means not cancelled (false), "no"
                // means cancelled (true).
                SignaturePanel.this.choice = new Boolean(false);
            } else if ( source == SignaturePanel.this.noCheckBox) {
                SignaturePanel.this.choice = new Boolean(true);
            }
        } // end actionPerformed
    } // end of inner class ButtonListener

}  // end of class SignaturePanel
