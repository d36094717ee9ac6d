package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import welroren.cryptolib.SoftKey;
import welroren.pdf.PDFAnnotationDataItem;

/**
 * Panel for selecting a smart card or a software key for signing.
 */
class SecSignerPanel extends BasePanel2 implements CardListener, Listener, PanelListener, SignUnitCallback
{
    private SecSignerApplet session;
    private SignerSettings settings;
    private Map signUnits = Collections.synchronizedMap(new HashMap());
    private Map pins = Collections.synchronizedMap(new HashMap());
    private PanelListener listener;
    private SignaturePanel currentSignUnit;
    private CardReaderSearch searchThread;
    private CardSearchState searchState;
    private byte[] encryptedKey = null;
    private byte[] keyCertificate = null;
    private String keyName = null;
    private String keyPassword = null;
    boolean hasSoftKeyOption = false;
    private String keyFilePath = null;
    private String keyDataPath = null;
    private String attributeCertDir;
    private boolean attributeCertsEnabled;
    private boolean signedAutomatically = false;
    private boolean certFetchEnabled = false;

    // cached visual components
    private IconButton softKeyAddButton;
    private JPanel buttonPanel = new JPanel();
    private TextLabel softKeyHeading = new TextLabel();
    private TextLabel keyNameLabel = new TextLabel();
    private IconButton smartCardButton;
    private IconButton softKeyButton;
    private IconButton softKeyFileButton;
    private IconButton passwordOkButton;
    private JPasswordField passwordField = new JPasswordField();
    private JLabel passwordLabel = new JLabel();
    private TextLabel statusLabel = new TextLabel();
    private JProgressBar progressBar = new JProgressBar(0, 0, 100);
    private ImageLabel leftArrow = new ImageLabel();
    private ImageLabel rightArrow = new ImageLabel();

    /**
     * default constructor
     */
    public SecSignerPanel()
    {
    }

    /**
     * Initializes visual components and event listeners.
     * @see BaseSignPanel#initialize()
     */
    @Override
    public void initialize()
    {
        session = getSession().getSigner();
        settings = session.getConfig();

        super.initialize();

        setLayout(null);
        setSize(getHost().getPanelWidth(), getHost().getPanelHeight());

        // get resources of this panel
        ResourceJar resources = session.getResourceJar();

        // get the attribute certificate directory name
        attributeCertDir = StringUtil.expandEnvVars(settings.resolvePath(session
                .getDataDirectory() + "AttributeCertificates"));
        // Attribute certificates are only imported from this directory when enabled, after a
        // successful card search.
        attributeCertsEnabled = settings.isAttributeCertsEnabled();

        // get visual components for the Card Reader window
        softKeyAddButton = super.buttonFactory.createImageButton(
                "gfx/b_att_zert_einbinden_off.gif",
                "gfx/b_att_zert_einbinden_on.gif",
                getText(91000003), 210);
        smartCardButton = super.buttonFactory.createImageButton(
                "gfx/b_smartcard_suchen_off.gif",
                "gfx/b_smartcard_suchen_on.gif",
                getText(91000029), 156);
        softKeyButton = super.buttonFactory.createImageButton(
                "gfx/b_softkey_suchen_off.gif",
                "gfx/b_softkey_suchen_on.gif",
                getText(91000057), 156);
        softKeyFileButton = super.buttonFactory.createTextButton(
                getText(92000805), 166);
        passwordOkButton = super.buttonFactory.createTextButton(
                getText(91000032), 71);

        // status text in the upper middle of the panel
        statusLabel.setFont(titleFont);
        // Extended mode moves the status label and the arrow down by 35 pixels.
        statusLabel.setBounds(15, (super.extendedMode ? 47 : 12), 535, 61);
        leftArrow.setBounds(0, (super.extendedMode ? 51 : 16), 13, 11);

        int ypos = 0;
        int rowSpacing = settings.getRowSpacing();
        smartCardButton.setVisible(false);
        smartCardButton.setCursor(super.handCursor);
        smartCardButton.setLocation(15, 94);
        ypos += rowSpacing;
        hasSoftKeyOption = settings.isSoftKeyEnabled()
                && !settings.isCardOnlyMode();
        softKeyButton.setLocation(15, 121 + ypos);
        softKeyButton.setVisible(false);
        add(softKeyButton);
        keyNameLabel.setFont(labelFont);
        keyNameLabel.setBounds(250, 92, 300, 20);
        keyNameLabel.setVisible(false);
        add(keyNameLabel);
        passwordLabel.setFont(labelFont);
        passwordLabel.setText(getText(10020103) + ":");
        passwordLabel.setBounds(250, 121 + ypos, 552, 20);
        passwordLabel.setVisible(false);
        add(passwordLabel);
        ypos += rowSpacing;
        passwordField.setFont(labelFont);
        passwordField.setBounds(250, 148 + ypos, 200, 20);
        passwordField.setVisible(false);
        passwordField.addKeyListener(new PasswordKeyListener());
        add(passwordField);
        softKeyFileButton.setLocation(15, 94);
        softKeyFileButton.setVisible(false);
        add(softKeyFileButton);
        passwordOkButton.setLocation(455, 148 + ypos);
        passwordOkButton.setVisible(false);
        add(passwordOkButton);

        // progress bar
        Color progressColor = settings.getProgressColor();
        progressBar.setForeground(progressColor);
        progressBar.setBackground(super.backgroundColor);
        progressBar.setBounds(190, 121 + ypos, 300, 20);
        progressBar.setVisible(false);
        progressBar.setStringPainted(true);
        add(progressBar);

        boolean attachVisible = settings.isAttachButtonVisible();
        softKeyAddButton.setCursor(super.handCursor);
        softKeyAddButton.setFont(labelFont);
        softKeyAddButton.setLocation(15, 25);
        softKeyAddButton.setVisible(attachVisible);
        softKeyHeading.setFont(titleFont);
        softKeyHeading.setBounds(15, 0, 552, 20);
        softKeyHeading.setVisible(attachVisible);
        rightArrow.setBounds(0, 2, 12, 15);
        rightArrow.setVisible(attachVisible);
        certFetchEnabled = settings.isCertFetchEnabled();

        buttonPanel.setVisible(false);
        buttonPanel.setLayout(null);
        // When certificate fetching is enabled, the button panel moves 50 pixels further down, for
        // example to 333 instead of 283 plus the row offset.
        buttonPanel.setBounds(0, (certFetchEnabled ? 333 + ypos : 283 + ypos), 576, 49);
        buttonPanel.add(softKeyAddButton);
        buttonPanel.add(softKeyHeading);
        buttonPanel.add(rightArrow);
        add(buttonPanel);

        add(smartCardButton);
        add(statusLabel);
        add(leftArrow);

        // assign text and tooltips
        softKeyHeading.setText(getText(10020014));
        softKeyAddButton.setToolTipText(getText(91000003));
        smartCardButton.setToolTipText(getText(91000029));

        // set mnemonics
        softKeyAddButton.setMnemonic('E');
        smartCardButton.setMnemonic('S');

        // set background color in all interface components
        buttonPanel.setBackground(super.backgroundColor);
        keyNameLabel.setBackground(super.backgroundColor);
        passwordLabel.setBackground(super.backgroundColor);

        // set foreground color in all interface components
        keyNameLabel.setForeground(super.foregroundColor);
        passwordLabel.setForeground(super.foregroundColor);
        softKeyHeading.setForeground(super.foregroundColor);
        passwordLabel.setForeground(super.foregroundColor);
        statusLabel.setForeground(super.foregroundColor);

        if (getSession() instanceof DialogHandler)
        {
            IconButton okButton = nextButton;

            super.buttonFactory.initOkButton(okButton);
            okButton.setToolTipText("OK");
        }

        // set the resources and image names of the widgets
        leftArrow.setImageSource(resources);
        leftArrow.setIconName("gfx/pfeil.gif");
        rightArrow.setImageSource(resources);
        rightArrow.setIconName("gfx/pfeil.gif");

        // labels for keyboard navigation
        statusLabel.setLabelFor(smartCardButton);
        softKeyHeading.setLabelFor(softKeyAddButton);

        ButtonListener buttonListener = new ButtonListener();

        smartCardButton.addActionListener(buttonListener);
        softKeyAddButton.addActionListener(buttonListener);
        softKeyButton.addActionListener(buttonListener);
        softKeyFileButton.addActionListener(buttonListener);
        passwordOkButton.addActionListener(buttonListener);
    }

    /**
     * Refreshes certificates and buttons in both modes
     * @see BaseSignPanel#refresh()
     */
    @Override
    public void refresh()
    {
        super.refresh();

        // State 1 is the card search (set by startCardSearch) and 2 the soft key panel (set by
        // showSoftKeyPanel); each hides the button of the other path.
        int state = getSession().getState();
        smartCardButton.setVisible(state != 2);
        softKeyButton.setVisible(hasSoftKeyOption
                && state != 1);

        // get certificates from engine if available
        CardInfo[] infos = session.getSignatures();
        if (null != infos)
        {
            for (int i = 0; i < infos.length; i++)
            {
                SignaturePanel panel = new SignaturePanel(this);

                panel.setSignUnit(infos[i]);
                // Sign units are keyed by their position in the engine's certificate list, so
                // index 0 is the first certificate and is used for automatic card signing.
                signUnits.put(new Integer(i), panel);
            }
            showSignUnit(getHost().getSelectedIndex());
        }

        boolean valid = checkSignatures();

        updateStatusText(valid);

        SignerWindowHandler signState = getSession();
        // check if SoftKey is selected
        if (signState instanceof SignatureBatch)
        {
            // open the PDF annotation window if PDF has no annotation
            if (settings.isPdfAnnotationRequired()
                    & ((SignatureBatch)signState).isAnnotationFree() & ((SignatureBatch)signState)
                        .getFormatType() == 3)
                showDialog("DlgPDFAnnotation");
            else
            {
                if (settings.isPdfAnnotationEnabled())
                {
                    SignatureRecord[] signatureRecords = ((SignatureBatch)signState)
                        .getRecords();

                    int count = (null == signatureRecords) ? 0 : signatureRecords.length;

                    for (int i = 0; i < count; i++)
                    {
                        // Format type 3 records without an annotation get a default item that only
                        // turns on the annotation display.
                        if (signatureRecords[i].getSignatureFormatType() == 3
                                && null == signatureRecords[i]
                                    .getPDFAnnotation())
                        {
                            PDFAnnotationDataItem pdfItem = new PDFAnnotationDataItem();
                            pdfItem.setPdfDisplayAnnotation(true);
                            signatureRecords[i].setPDFAnnotation(
                                pdfItem);
                        }
                    }
                }
            }
            if (settings.isSignerSelectionNeeded()
                    && ((SignatureBatch)signState)
                        .getSignatureRequest() != null)
            {
                showDialog("DlgSelectSigner");
            }
        }

        String text = getText((this.hasSoftKeyOption) ? 10020002 : 10020001);

        statusLabel.setText(text);
        leftArrow.setVisible(true);

        // When the certificates are invalid, the order of fallbacks is: use the SoftKey data
        // passed in, then search for cards if configured, then show the soft key panel.
        if (!valid)
        {
            byte[] originalData = ((signState instanceof SignatureBatch) ? ((SignatureBatch)signState)
                .getOriginalData() : null);
            // getProcessedData is passed as the certificate here, the same value used elsewhere as
            // the desired signer certificate.
            SoftKey softKey = (null != originalData) ? new SoftKey(originalData,
                ((SignatureBatch)signState).getProcessedData()) : null;

            if (null != softKey)
            {
                // switch to the SoftKey panel if original key data is
                // available
                showSoftKeyPanel(softKey);
            }
            else if (settings.isCardSearchFirst())
            {
                // start card reader search
                startCardSearch(false);
            }
            else if (this.hasSoftKeyOption
                    && settings.isSoftKeyFallback())
            {
                // switch to the soft key panel
                showSoftKeyPanel((SoftKey)null);
            }
        }
    }

    /**
     * Shows or hides the panel with the attribute certificate button.
     * @param visible show the panel even if the button is not configured as visible
     */
    protected void updateCertPanel(boolean visible)
    {
        boolean show = false;

        if (getSession() instanceof SignatureBatch)
            show = (settings.isAttachButtonVisible() || visible)
                    & session.canSign();
        buttonPanel.setVisible(show);
    }

    /**
     * Verifies current certificates and sets the focus and the cert panel visibility
     */
    private final boolean checkSignatures()
    {
        boolean valid = false;
        boolean visible = false;

        // With no sign units, the result is invalid and focus goes to the smart card button.
        if (!signUnits.isEmpty())
        {
            valid = true;

            Iterator it = signUnits.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry)it.next();
                SignaturePanel panel = (SignaturePanel)entry.getValue();
                Certificate[] certs = null;

                // get the signature keys
                if (settings.isVerifySignatures() && getSession() instanceof SignatureBatch)
                {
                    SignatureContainer signRequest = ((SignatureBatch)getSession()).getSignatureRequest();
                    try
                    {
                        int count = (null == signRequest) ? 0 : signRequest.getCount();
                        if (count > 0)
                        {
                            Vector vector = new Vector();
                            for (int i = 0; i < count; i++)
                                vector.add(signRequest.getEntry(i));
                            certs = (Certificate[])vector.toArray(new Certificate[0]);
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.info("Could not verify a signature: "+ex.getMessage());
                        Log.info(ex);
                        // A failed certificate lookup marks the result invalid, but verification
                        // still runs with certs left null.
                        valid = false;
                    }
                }
                    
                // perform the actual verification
                valid &= (null == panel.performSigning(false, certs));
                    
                // The certificate panel is shown if any sign unit reports liability limits.
                visible |= panel.loadLiabilityLimits();
            }
        }

        updateCertPanel(visible);

        if (valid)
        {
            // set focus to OK button on non-interactive mode
            if (!settings.isInteractive())
                focusComponent(nextButton);
        }
        else
            focusComponent(smartCardButton);

        return valid;
    }

    /**
     * Matches signature certificats with the desired signer certificate
     */
    private final void matchDesiredCertificate(byte[] signerCertificate)
            throws EngineException
    {
        if (!signUnits.isEmpty())
        {
            Iterator it = signUnits.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry)it.next();
                SignaturePanel panel = (SignaturePanel)entry.getValue();
                // Stops at the first sign unit whose certificate differs from the desired one;
                // with no units, nothing is checked.
                boolean result = panel.matchesCertificate(signerCertificate);
                if (!result)
                    throw new EngineException("Signature certificate does not match desired certificate");
                Log.debug("Signature certificate matches desired certificate");
            }
        }
    }

    /**
     * Checks whether the signature transport PINs of the SignaturePanels have
     * been replaced
     */
    private final void verifyPins() throws EngineException
    {
        if (!signUnits.isEmpty())
        {
            Iterator it = signUnits.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry)it.next();
                SignaturePanel panel = (SignaturePanel)entry.getValue();
                CardInfo signUnit = panel.getSignUnit();
                AbstractCard profile = (null == signUnit) ? null : signUnit.getCard();

                if (null != profile && profile instanceof PinToken)
                {
                    boolean pinReplaced = true;
                    try
                    {
                        // The PIN is replaced once the transport PIN is no longer active. If
                        // the check throws, the PIN is assumed replaced and nothing is shown.
                        pinReplaced = !((PinToken)profile).isTransportPinActive();
                    }
                    catch (Exception ex)
                    {
                        Log.warn("Could not check wether the signature transport PIN has been replaced with a user PIN already: "+ex.getMessage());
                        Log.info(ex);
                    }
                    
                    if (!pinReplaced)
                    {
                        // When a password is required, an active transport PIN aborts with an
                        // error; otherwise the user is only warned.
                        if (settings.isPasswordRequired())
                        {
                            // throw an exception, which will display an
                            // alert message
                            throw new EngineException(getText(12000012));
                        }
                        else
                        {
                            session.getDialogFactory().createMessageDialog(getParentWindow(),
                                    getText(12000012)).setVisible(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets SignaturePanels
     */
    private final void resetSignUnits()
    {
        int i = 0;

        if (!signUnits.isEmpty())
        {
            Iterator it = signUnits.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry)it.next();
                SignaturePanel panel = (SignaturePanel)entry.getValue();
                panel.refreshButtons();
            }
        }
    }

    /**
     * Checks if all SignaturePanels are valid
     */
    @Override
    public boolean isReadyToSign()
    {
        // A loaded soft key counts as ready without checking the sign units.
        if (encryptedKey != null)
        {
            // already valid
            return true;
        }

        boolean valid = checkSignatures();
        smartCardButton.setEnabled(true);
        smartCardButton.setVisible(true);
        softKeyButton.setVisible(hasSoftKeyOption);
        focusComponent(smartCardButton);

        if (!valid)
            session.getDialogFactory().createMessageDialog(getParentWindow(),
                    getText(90000023)).setVisible(true);

        return (valid);
    }

    /**
     * Starts a card reader search thread
     * 
     * @param keepState keep the current search state
     */
    private final void startCardSearch(boolean keepState)
    {
        getSession().setState(1);
        nextButton.setEnabled(false);
        smartCardButton.setEnabled(false);
        softKeyButton.setVisible(false);
        getHost().setNavigationEnabled(true);
        // The previous session is closed before the new search thread starts, so it cannot reuse
        // stale card state.
        session.closeSession();

        // keepState reuses the previous CardSearchState so "try other reader" continues the search
        // rather than restarting it.
        if (!keepState)
        {
            Log.info("Start a new card reader search.");
            searchState = new CardSearchState(settings);
        }

        // The panel is passed as the progress listener, so showSearchProgress and onProgress are
        // called from the search thread.
        searchThread = new CardReaderSearch(searchState, this);
        searchThread.start();
    }

    /**
     * Sets the reference to a listener
     * 
     * @param newListener reference to the panel, which listens to the card
     *            reader window
     */
    public void setListener(PanelListener newListener)
    {
        listener = newListener;
    }

    /**
     * Forwards the notification to the listener.
     */
    public void notifyListener()
    {
        if (null != listener)
            listener.notifyListener();
    }

    /**
     * Button event handler if another reader shall be activated
     * @see PanelListener#onTryOtherReader()
     */
    public void onTryOtherReader()
    {
        // A null thread means the last search has ended; a new search then resumes from the kept
        // state instead of forwarding to the listener.
        if (null == searchThread)
        {
            Log.info("Try-other-reader button pressed after the card reader search was finished -> start a new search thread with the previous search state.");
            startCardSearch(true);
        }
        else
        {
            Log.info("Try-other-reader button pressed.");
            if (null != listener)
                listener.onTryOtherReader();
        }
    }

    /**
     * Loads software key data from a specified software key object or from a
     * file
     * @param softKey software key object or null (load from file)
     */
    private final void loadSoftKey(SoftKey softKey)
    {
        encryptedKey = (null == softKey) ? (byte[])null : softKey
            .getEncryptedKey();
        keyCertificate = (null == softKey) ? (byte[])null : softKey
            .getCertificateDER();
        keyDataPath = session.getDataDirectory() + File.separator
                + "softwareKeyData.base64";

        // load default key file if no other has been set
        if (null == encryptedKey)
        {
            String filePrefix = settings.getKeyFilePrefix();
            String fileSuffix = settings.getKeyFileSuffix();
            keyName = settings.getDefaultKeyName();
            boolean encrypted = settings.isSoftKeyEncrypted();
            ByteArray keyBuffer = new ByteArray(new byte[0]);
            ByteArray certBuffer = new ByteArray(new byte[0]);
            Vector paths = new Vector();

            keyName = SoftKeyFiles.loadSoftKey(keyBuffer, certBuffer,
                filePrefix, fileSuffix, keyName, keyDataPath, encrypted, paths);
            if (null != keyName)
            {
                keyNameLabel.setText(keyName);
                // Empty buffers count as "not found", so encryptedKey and keyCertificate stay null
                // and no password input is shown.
                encryptedKey = (keyBuffer.getLength() > 0) ? keyBuffer
                    .getData()
                    : null;
                keyCertificate = (certBuffer.getLength() > 0) ? certBuffer
                    .getData()
                    : null;
                // The first path reported by the loader becomes keyFilePath, which is used later
                // when the unlocked key is saved.
                if (!paths.isEmpty())
                    keyFilePath = (String)paths.firstElement();
            }
        }
    }

    /**
     * Activates the SoftKey panel
     * @param softKey soft key object or null (load from file)
     */
    private final void showSoftKeyPanel(SoftKey softKey)
    {
        getSession().setState(2);
        showSignUnit(-1);
        loadSoftKey(softKey);
        statusLabel.setText(formatText(10020004, (null == encryptedKey)
                ? ""
                : getText(10020005)));
        leftArrow.setVisible(true);
        smartCardButton.setVisible(false);
        nextButton.setEnabled(false);
        softKeyButton.setVisible(false);
        softKeyFileButton.setVisible(true);

        if (encryptedKey != null)
        {
            keyNameLabel.setVisible(true);
            passwordLabel.setVisible(true);
            passwordField.setVisible(true);
            passwordOkButton.setVisible(true);
            focusComponent(passwordField);
        }
    }

    /**
     * Shows the file selection dialog and stores the loaded soft key in the
     * instance variable encryptedKey.
     */
    private final void openSoftKeyFile()
    {
        softKeyButton.setVisible(false);
        keyNameLabel.setVisible(false);
        passwordLabel.setVisible(false);
        passwordField.setVisible(false);
        passwordOkButton.setVisible(false);
        // All key state and the password are cleared before the dialog, so a cancelled or
        // unreadable choice leaves no old key in use.
        encryptedKey = null;
        keyCertificate = null;
        keyName = null;
        keyPassword = null;
        passwordField.setText("");

        FileSelection selection = session.selectFile(
            "pkcs8; p8; pkcs12; p12; pfx", null, getText(91000058));
        if (null != selection)
        {
            String filePath = selection.getDirectory();
            String fileName = selection.getFileName();

            if (null != filePath && null != fileName)
            {
                // The directory and name are joined with no separator, so the directory string is
                // expected to end with one.
                keyFilePath = filePath + fileName;

                try
                {
                    encryptedKey = FileUtils.readFile(keyFilePath);

                    keyNameLabel.setText(fileName);
                    keyNameLabel.setVisible(true);
                }
                catch (IOException caught)
                {
                    Log.info("Can not read soft key file "+keyFilePath+" : "+caught.toString());
                }
            }
        }
        if (encryptedKey != null)
        {
            keyNameLabel.setVisible(true);
            passwordLabel.setVisible(true);
            passwordField.setVisible(true);
            passwordOkButton.setVisible(true);
            focusComponent(passwordField);
        }
    }

    /**
     * Unlocks a SoftKey with a given password and reports the error message
     */
    private final void confirmPassword()
    {
        keyPassword = passwordField.getText();

        // An empty password is ignored: nothing is hidden and no unlock is tried.
        int len = (null == keyPassword) ? 0 : keyPassword.length();
        if (len > 0)
        {
            passwordField.setVisible(false);
            passwordLabel.setVisible(false);
            keyNameLabel.setVisible(false);
            passwordOkButton.setVisible(false);
            softKeyFileButton.setVisible(false);

            boolean softKeyFallback = settings.isSoftKeyFallback();

            SignerWindowHandler signState = getSession();
            byte[] desiredCert = (signState instanceof SignatureBatch) ? ((SignatureBatch)signState)
                    .getProcessedData() : null;
            String errorMsg = unlockSoftKey(true, desiredCert);

            // show error
            if (null != errorMsg)
            {
                session.getDialogFactory().createMessageDialog(getParentWindow(), errorMsg)
                        .setVisible(true);
                keyPassword = null;
                passwordField.setText("");
            }
            else
            {
                // verify the signature certificate
                checkSignatures();
            }

            // Without soft key fallback the panel returns to state 0 with the card and soft key
            // buttons visible, whether unlocking worked or not.
            if (!softKeyFallback)
            {
                SignerWindowHandler signState1 = getSession();

                signState1.setState(0);
                smartCardButton.setVisible(true);
                smartCardButton.setEnabled(true);
                softKeyButton.setVisible(true);
                getHost().setNavigationEnabled(false);
            }

            // OK is only enabled after a successful unlock.
            nextButton.setEnabled(null == errorMsg);
        
            // sign automatically after unlocking
            boolean autoSignOnUnlock = settings.isAutoSignOnUnlock();
            if (null == errorMsg && autoSignOnUnlock)
            {
                signAutomatically();
            }
            // With fallback, a failed unlock reloads the soft key panel from the default key file
            // rather than the key just tried.
            if (null != errorMsg && softKeyFallback)
            {
                showSoftKeyPanel((SoftKey)null);
            }
        }
    }

    /**
     * Decrypts software key data and stores the key on success
     * @param saveKey save the key
     * @param desiredCert desired signer certificate or null
     * @return null on success, error message otherwise
     */
    private final String unlockSoftKey(boolean saveKey, byte[] desiredCert)
    {
        byte[] signerCert = null;
        boolean decrypted = false;
    
        try
        {
            PrivateKeyDecryptor.decryptKeyInfo(new ByteArrayInputStream(encryptedKey),
                    keyPassword);
            decrypted = true;
        }
        catch (Exception ex1)
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(encryptedKey);
            try
            {
                PkcsKeyReader reader = new PkcsKeyReader(bais, keyPassword);
                // A PKCS container brings its own certificates, so any certificate loaded with the
                // key earlier is dropped; the first certificate in the container names the key and
                // serves as signer certificate.
                keyCertificate = null;
                Certificate[] certs = reader.getCertificates();
                if (null != certs && certs.length > 0)
                {
                    keyName = certs[0].getSubject().getCommonName();
                    signerCert = certs[0].getEncoded();
                }
            }
            catch (Exception ex2)
            {
                Log.info("Private key cannot be parsed: " + ex2.getMessage());
                Log.info(ex1);
                Log.info(ex2);
                return getText(10020105);
            }
        }
    
        // if there is no cert, prompt the user for it
        if (decrypted)
        {
            // open cert selection dialog
            if (null == keyCertificate)
            {
                FileSelection selection = session.selectFile("der; cer", null,
                    getText(91000059));
                if (null != selection)
                {
                    String filePath = selection.getDirectory();
                    String fileName = selection.getFileName();
    
                    if (null != filePath && null != fileName)
                    {
                        String certPath = filePath + fileName;
    
                        try
                        {
                            keyCertificate = FileUtils.readFile(certPath);
                        }
                        catch (IOException caught)
                        {
                            return "Cannot read soft cert file " + certPath
                                + " : " + caught.toString();
                        }
                    }
                }
            }
            // the certificate chosen here or loaded with the key is the signer's
            signerCert = keyCertificate;
            
            // The display name only falls back to the earlier key name when the certificate cannot
            // be parsed, including when it is null.
            try
            {
                Certificate cert = new Certificate(keyCertificate);
                keyName = cert.getSubject().getNameString();
            }
            catch (Exception ex) { }
        }
    
        try
        {
            // unlock the key
            session.signWithKey(new SoftKey(encryptedKey, keyCertificate),
                    keyPassword, this);
            keyNameLabel.setText(keyName);
    
            // save encrypted key data
            if (saveKey)
            {
                SoftKeyFiles.saveSoftKey(encryptedKey, keyCertificate,
                        keyName, keyFilePath, keyDataPath);
            }
        }
        catch (Exception caught)
        {
            Log.info(caught);
            return caught.getMessage();
        }
    
        // check for signer certificate
        if (null != desiredCert)
        {
            if (null == signerCert || !ByteUtil.areEqual(signerCert, desiredCert))
                return Messages.getMessage(10020108);
            Log.debug("Signature certificate matches desired certificate");
        }
    
        return null;
    }

    /**
     * Returns the signature unit with the specified index
     */
    public CardEventListener getPinProvider(int index)
    {
        return findSignUnit(index, true);
    }

    /**
     * Returns the signature unit with the specified index
     */
    public StatusListener getRemovalListener(int index)
    {
        return findSignUnit(index, true);
    }

    /**
     * Shows the panel of the sign unit whose card was inserted.
     */
    public void onCardInserted(final int index)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                showSignUnit(index);
                getHost().refreshLayout();
            }
        });
    }

    /**
     * Resets the buttons of the sign unit whose card was removed.
     */
    public void onCardRemoved(int slot)
    {
        SignaturePanel panel = findSignUnit(slot, false);
        if (null != panel)
            panel.refreshButtons();
    }

    /**
     * Keeps the PIN of a sign unit for its sign requests: the password that unlocked a software key.
     */
    public void setPin(int index, String pin)
    {
        pins.put(new Integer(index), pin);
    }

    /** @return the PIN kept for the sign unit, or null */
    public String getPin(int index)
    {
        return (String)pins.get(new Integer(index));
    }

    /**
     * Gets the signature unit of the specified index, if exists. Creates a new
     * signature unit panel with the specified index, if no panel for the unit
     * exists.
     * @param index the index of the signature unit
     * @param create create a signature panel for the specified index
     * @return the panel for the signature unit
     */
    private final SignaturePanel findSignUnit(int index, boolean create)
    {
        // With create set, a missing index gets a fresh empty panel and the frame layout is
        // refreshed; showSignUnit passes false so it never creates panels.
        SignaturePanel signUnit = (SignaturePanel)signUnits.get(new Integer(
            index));

        if (create && null == signUnit)
        {
            signUnit = new SignaturePanel(this);
            signUnits.put(new Integer(index), signUnit);
            getHost().refreshLayout();
        }

        return (signUnit);
    }

    /**
     * Shows the specified signature unit
     * @param index index of the signature unit
     */
    public void showSignUnit(int index)
    {
        if (index < 0)
        {
            // do nothing
        }
        else
            Log.info("SignUnit "+index+" will be displayed.");

        // remove the current signature unit
        if (null != currentSignUnit)
        {
            currentSignUnit.setVisible(false);
            remove(currentSignUnit);
        }

        // set the new current signature unit panel
        currentSignUnit = (index < 0) ? null : findSignUnit(index, false);

        // display the new current signature unit
        if (null != currentSignUnit)
        {
            add(currentSignUnit);
            currentSignUnit.setVisible(true);
        }
    }

    /**
     * Sets the progress value for the card reader
     * @param value the progress value (out of 9)
     */
    public void showSearchProgress(int value)
    {
        // Card search progress runs from 0 to 9, and the text shows value times 10; for example 9
        // shows 90 %.
        progressBar.setMaximum(9);
        progressBar.setVisible(true);
        progressBar.setString(getText(10280100) + ": " + value * 10 + " %");
        progressBar.setValue(value);
    }

    /**
     * On status message from the card reader
     * 
     * @param requestID status message ID
     * @param message status message
     */
    public void onMessage(int requestID, String message)
    {
    }

    /**
     * Sets the progress value in the panel
     */
    public void onProgress(int value)
    {
        progressBar.setMaximum(100);
        progressBar.setVisible(true);
        progressBar.setString(getText(10280106)+": "+value+" %");
        progressBar.setValue(value);
        // Reaching 100 hides the bar again right after it is set.
        if (value>=100)
            progressBar.setVisible(false);
    }
    
    /**
     * Hides the progress bar
     */
    protected void hideProgress()
    {
        progressBar.setVisible(false);
    }

    /**
     * Loads the attribute certificate from the available folder.
     */
    private final void loadAttributeCerts()
    {
        if (attributeCertsEnabled
                && null != attributeCertDir)
        {
            File dirFolder = new File(attributeCertDir);
            if (dirFolder.exists() && dirFolder.isDirectory())
            {
                File[] files = dirFolder.listFiles();
                int count = (null == files) ? 0 : files.length;

                for (int i = 0; i < count; i++)
                {
                    File file = files[i];
                    if (file.isFile())
                    {
                        byte[] certData = null;
                        try
                        {
                            certData = FileUtils.readFile(file);
                        }
                        catch (Exception ex)
                        {
                            Log.info("Could not read supposed attribute cert '"+file.getAbsolutePath()+"': "+ex);
                        }
                        
                        if (null != certData)
                        {
                            try
                            {
                                session.importKey(certData);
                                Log.info("Added attribute certificate "+file.getAbsolutePath()+".");
                            }
                            catch (Exception ignored)
                            {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the attribute certificate dialog
     */
    private final void openAttributeDialog()
    {
        ((SignatureBatch)getSession()).setAutoClose(true);
        showDialog("DlgAttributeCert");
    }

    /**
     * Refreshes the text in the status label
     * @param valid whether the current card is valid
     */
    private final void updateStatusText(boolean valid)
    {
        if (valid)
        {
            // With a soft key loaded, the status text and the arrow are cleared.
            statusLabel.setText((null == encryptedKey) ? getText(10020000)
                    : "");
            leftArrow.setVisible(null == encryptedKey);
        }
    }

    /**
     * Signs automatically: with a SoftKey via the base class, with a card by
     * passing the certificates of the first sign unit to the sign state
     */
    @Override
    protected void signAutomatically()
    {
        SignerWindowHandler signState = getSession();

        // sign with SoftKey
        if (signState instanceof SignatureBatch)
            super.signAutomatically();
        else
        // sign with Card
        {
            // check the signature
            if (isReadyToSign())
            {
                // uses the first sign unit to sign the card
                SignaturePanel panel = (SignaturePanel)signUnits.get(new Integer(
                        0));
                if (null == panel)
                    Log.info("panel for SignUnit 0 not found.");
                else
                {
                    CardInfo signUnit = panel.getSignUnit();
                    byte[] signerCert = null;
                    byte[] encryptCert = null;
                    byte[] timestampCert = null;

                    // get signer certificates
                    try
                    {
                        
                        Certificate signerCertEntity = signUnit.getSignCert();
                        signerCert = signerCertEntity == null? null: signerCertEntity.getEncoded();
                        Certificate encryptCertificate = signUnit.getAuthCert();
                        encryptCert = encryptCertificate == null? null: encryptCertificate.getEncoded();
                        Certificate timestampCertificate = signUnit.getDecryptCert();
                        timestampCert = timestampCertificate == null? null: timestampCertificate.getEncoded();
                    }
                    catch (Exception ex)
                    {
                        Log.info(ex);
                        Log
                            .info("Could not return the certificates of the first signature unit: "
                                    + ex.getMessage());
                    }
                    DialogHandler cardState = (DialogHandler)signState;

                    cardState.setCertificates(signerCert, encryptCert, timestampCert);
                    
                }
            }
        }
    }

    /**
     * Closes the session in a background thread before running the base
     * implementation.
     */
    @Override
    protected void runInBackground()
    {
        // Closing the session can block, so it runs on a new thread instead of the event dispatch
        // thread.
        new Thread(new CancelTask()).start();
    }

    /**
     * Interrupts the card reader search if configured, then cancels.
     */
    @Override
    protected void onCancel()
    {
        // interrupt the card reader search
        if (settings.isInterruptOnCancel())
        {
            // The search thread is only interrupted; the session is closed right away without
            // waiting for the thread to end.
            if (null != searchThread)
                searchThread.interrupt();

            session.closeSession();
            getSession().setState(0);
        }

        super.onCancel();
    }

    /**
     * Key board handler for button navigation within the password panel
     */
    class PasswordKeyListener extends KeyAdapter
    {
        /**
         * If the return key is entered, the password is confirmed immediately.
         * otherwise the key is forwarded to the base class.
         * @param event the key event
         */
        @Override
        public void keyReleased(KeyEvent event)
        {
            // Enter unlocks directly, as the OK button does.
            if (event.getKeyChar() == '\n')
                confirmPassword();
            else
                super.keyReleased(event);
        }
    }

    /**
     * A background task for canceling the program.
     */
    class CancelTask implements Runnable
    {
        /**
         * Cancels the application in background
         * 
         * @see Runnable#run()
         */
        public void run()
        {
            session.closeSession();
            // Calls the base implementation explicitly, because runInBackground is overridden here
            // to start this task and calling it again would loop.
            SecSignerPanel.super.runInBackground();
        }
    }

    /**
     * Evaluates the result of a card reader search on the event dispatch
     * thread.
     */
    class VerifyResultHandler implements Runnable
    {
        private String error;
        private boolean canceled;

        /**
         * Creates a new handler for the result of a card reader search
         * 
         * @param error error message or null
         * @param canceled cancel the application after the evaluation
         */
        public VerifyResultHandler(String error, boolean canceled)
        {
            this.error = error;
            this.canceled = canceled;
        }

        /**
         * Verifies the certificates after the card reader search
         * 
         * @see Runnable#run()
         */
        public void run()
        {
            // match signer cert with desired signer cert
            SignerWindowHandler signState = getSession();
            byte[] desiredCert = (signState instanceof SignatureBatch) ? ((SignatureBatch)signState)
                    .getProcessedData() : null;

            // Only a SoftKey sign state carries a desired signer certificate; for card states no
            // match is enforced.
            if (null != desiredCert)
            {
                try
                {
                    // throws an engine exception on a mismatch
                    matchDesiredCertificate(desiredCert);
                }
                catch (EngineException ignored)
                {
                    error = Messages.getMessage(10020108);
                }
            }

            // check if signature PINs have been replaced already
            try
            {
                // Runs even after a certificate mismatch, so a PIN error replaces the mismatch
                // message; only the last error is shown.
                verifyPins();
            }
            catch (EngineException ex)
            {
                error = ex.getMessage();
            }

            if (null == error)
            {
                // load attribute certificates if any
                loadAttributeCerts();

                // update SignaturePanels and certificates
                boolean valid = checkSignatures();
                updateStatusText(valid);

                // sign automatically after certificate load
                if (settings.isAutoSignAfterLoad() && valid
                        && !signedAutomatically)
                {
                    signedAutomatically = true;
                    signAutomatically();
                }
            }
            else
            {
                // show error message from the background thread
                getSession().setState(0);
                softKeyButton.setVisible(hasSoftKeyOption);

                // show an error message, if an exception has been thrown
                Window parentWindow = getParentWindow();
                // The error dialog is skipped when the parent window is no longer displayable, but
                // the session is still closed and the buttons re-enabled.
                if (parentWindow.isDisplayable())
                {
                    session.getDialogFactory().createMessageDialog(parentWindow, error)
                            .setVisible(true);
                    focusComponent(smartCardButton);
                    resetSignUnits();
                }
                session.closeSession();
            }
            nextButton.setEnabled(null == error);
            smartCardButton.setEnabled(true);
            smartCardButton.setVisible(true);
            getHost().setNavigationEnabled(false);
                
            if (canceled)
            {
                Log.info("Canceling SecSigner because the inserted certificate has been rejected by a listener.");
                // Runs the base cancel directly on the event dispatch thread, without the extra
                // session close that CancelTask adds.
                SecSignerPanel.super.runInBackground();
            }
        }
    }

    /**
     * A background thread for card reader searches.
     */
    class CardReaderSearch extends Thread
    {
        private CardListener listener;
        private CardSearchState searchState;

        /**
         * Creates a new card reader search thread for a specified search state
         * and a card listener
         * 
         * @param searchState card reader search state
         * @param listener search progress listener
         */
        public CardReaderSearch(CardSearchState searchState,
                CardListener listener)
        {
            // A daemon thread, so a search still blocked on a reader does not keep the JVM alive
            // after the window closes.
            setDaemon(true);

            this.listener = listener;
            this.searchState = searchState;
        }

        /**
         * Runs the card reader search and passes the result to the event
         * dispatch thread
         * 
         * @see Thread#run()
         */
        @Override
        public void run()
        {
            String error = null;
            boolean canceled = false;

            try
            {
                // The search and signing session is only started when the session cannot sign yet;
                // otherwise the handler just re-evaluates the already loaded certificates.
                if (!session.canSign())
                    session.signDocument(searchState, listener);
            }
            catch (IOException caught)
            {
                Log.info(caught);
                error = getText(90000024);
                Log.info(error);
            }
            catch (EngineException caught)
            {
                Log.info(caught);
                // Status 606 gets its own message; every other engine status is reported with a
                // generic prefix plus the exception text.
                if (caught.getStatus() == 606)
                    error = getText(12000009);
                else
                {
                    String errorText = caught.getMessage();
                    error = getText(92000023) + ": " + errorText;
                }
                Log.info(error);
                // Status 615 means a listener rejected the inserted certificate; the handler then
                // shows the error and cancels the application after evaluating the result.
                canceled = (caught.getStatus() == 615);
            }
            
            searchThread = null;
            // Runs on the search thread, so all result handling and Swing updates are handed to
            // the event dispatch thread; clearing searchThread first lets onTryOtherReader see the
            // search as finished and restart it with the kept search state.
            SwingUtilities.invokeLater(new VerifyResultHandler(error, canceled));
        }
    }

    /**
     * Action listener for buttons within this window.
     * 
     */
    class ButtonListener implements ActionListener
    {
        /**
         * Performs the actions corresponding to all button clicks
         * 
         * @see ActionListener#actionPerformed(ActionEvent)
         */
        public void actionPerformed(ActionEvent event)
        {
            Object source = event.getSource();

            // smart card button
            if (source == smartCardButton)
                startCardSearch(false);
            // add attribute certificate button
            else if (source == softKeyAddButton)
            {
                openAttributeDialog();
            }
            // key file button
            else if (source == softKeyButton)
            {
                showSoftKeyPanel((SoftKey)null);
            }
            // select key file button
            else if (source == softKeyFileButton)
                openSoftKeyFile();
            // OK button after the password input
            else if (source == passwordOkButton)
                confirmPassword();
        }
    }
}
