package welroren.secsignersigg;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

import welroren.cryptolib.SoftKey;

/** Panel that decrypts enveloped documents with a smart card or a soft key. */
class DecryptPanel extends BasePanel2  {

  private SecSignerApplet app;
  private Certificate[] certificates = null;
  private KeyTransEnvelopedData ctd = null;
  private int certIndex = -1;

  private byte[] keyBytes = null;
  private byte[] certBytes = null;
  private String keyAlias = null;
  private String password = null;
  private boolean cardAvailable = false;
  private String keyFilePath = null;
  private String softKeyDataPath = null;

  private IconButton searchButton, cardButton, loadKeyButton,
                     unlockButton, decipherButton;

  private TextLabel keyNameField = new TextLabel();
  private TextLabel infoLabel = new TextLabel();
  private TextLabel statusLabel = new TextLabel();

  private JLabel certLabel = new JLabel();
  private TextLabel decryptStatusLabel = new TextLabel();

  private TextLabel cipherHint = new TextLabel();
  private ImageLabel arrowTop = new ImageLabel();
  private ImageLabel arrowBottom = new ImageLabel();
  private JLabel fileLabel = new JLabel();
  private JLabel sizeLabel = new JLabel();

  private JList keyList = new JList();
  private JScrollPane listScroll = new JScrollPane();

  private JPasswordField passwordField = new JPasswordField();
  private JLabel passwordPromptLabel = new JLabel();
  private JLabel decryptingLabel = new JLabel();
  private javax.swing.JProgressBar progressBar;

  public DecryptPanel() {
  }

  @Override
  public void initialize() {
    app = super.getHost().getApplication();
    buildUi();
  }

  private final void buildUi() {
    super.initialize();
    setLayout(null);
    setBackground(backgroundColor);
    setForeground(foregroundColor);
    
    ResourceJar g = app.getResourceJar();
    searchButton = buttonFactory.createImageButton("gfx/b_smartcard_suchen_off.gif", "gfx/b_smartcard_suchen_on.gif", getText(91000029), 166);
    cardButton = buttonFactory.createTextButton(getText(91000057), 166);
    loadKeyButton = buttonFactory.createTextButton(getText(92000805), 166);
    unlockButton = buttonFactory.createTextButton(getText(91000032), 71);
    decipherButton = buttonFactory.createImageButton("gfx/b_decipher_off.gif", "gfx/b_decipher_on.gif", getText(91000007), 166);
    this.setSize(550, 450);

    cardAvailable = app.getConfig().isSoftKeyEnabled();
    cardButton.setLocation(15, 233);
    cardButton.setVisible(cardAvailable);
    add(cardButton);

    loadKeyButton.setLocation(15, 210);
    loadKeyButton.setVisible(false);
    add(loadKeyButton);

    keyNameField.setFont(textFont);
    keyNameField.setBounds(250, 210, 300, 20);
    keyNameField.setVisible(false);
    add(keyNameField);

    passwordPromptLabel.setFont(textFont);
    passwordPromptLabel.setText(getText(10020103));
    passwordPromptLabel.setBounds(15, 230, 552, 16);
    passwordPromptLabel.setVisible(false);
    add(passwordPromptLabel);

    passwordField.setFont(textFont);
    passwordField.setBounds(250, 230, 156, 16);
    passwordField.setVisible(false);
    add(passwordField);

    unlockButton.setBounds(415, 230, 71, 16);
    unlockButton.setVisible(false);
    add(unlockButton);

    searchButton.setLocation(15, 210);
    infoLabel.setText(getText(10310006) + "1"); //label is changed when ctd is available
    // The info label is shown only in the !useLargeFont view; other labels switch between small and
    // large fonts on the same flag.
    infoLabel.setVisible(!useLargeFont);
    infoLabel.setFont(titleFont);
    infoLabel.setBounds(15, 53, 528, 24);

    listScroll.setBounds(15, 131, 491, 75);

    statusLabel.setText(cardAvailable ? getText(10310014) : getText(10310001));
    statusLabel.setBounds(15, 75, 491, 36);
    statusLabel.setFont(!useLargeFont ? textFont : titleFont);

    certLabel.setText(getText(10310002));
    certLabel.setFont(textFont);
    certLabel.setBounds(15, 108, 491, 22);

    decryptStatusLabel.setText(cardAvailable ? getText(10310015) : getText(10310003));
    decryptStatusLabel.setFont(!useLargeFont ? textFont : titleFont);
    decryptStatusLabel.setBounds(15, 279, 516, 36);
    decryptStatusLabel.setVisible(false);

    decipherButton.setLocation(15, 327);
    decipherButton.setVisible(false);

    // "decipher" process gets its own animation
    decryptingLabel.setForeground(foregroundColor);
	decryptingLabel.setText(getText(91000007) + " ...");
    decryptingLabel.setBounds(200, 322, 200, 24);
	decryptingLabel.setFont(textFont);
	decryptingLabel.setVisible(false);

    cipherHint.setText(getText(10310004));
    cipherHint.setFont(titleFont); 
    cipherHint.setBounds(15, 255, 528, 24); 
    cipherHint.setVisible(false); 

    arrowTop.setBounds(0, 258, 13, 11);
    arrowTop.setVisible(false);

    arrowBottom.setBounds(0, 56, 13, 11);

    fileLabel.setText(getText(10310005));
    fileLabel.setBounds(15, 359, 136, 24);
    
    sizeLabel.setFont(titleFont);
    sizeLabel.setBounds(151, 359, 200, 24);
    
    add(fileLabel);
    add(sizeLabel);
    add(decryptStatusLabel);
    add(decipherButton);
    add(decryptingLabel);
    add(cipherHint);
    add(arrowTop);

    add(listScroll);
    add(infoLabel);
    add(arrowBottom);
    add(statusLabel);
    add(searchButton);
    add(certLabel);

    //build the scrolling list
    listScroll.getViewport().add(keyList, null);

    // round out the look

    arrowBottom.setImageSource(g);
    arrowBottom.setIconName("gfx/pfeil.gif");
    arrowTop.setImageSource(g);
    arrowTop.setIconName("gfx/pfeil.gif");

    infoLabel.setForeground(foregroundColor);
    statusLabel.setForeground(foregroundColor);
    certLabel.setForeground(foregroundColor);
    decryptStatusLabel.setForeground(foregroundColor);
    cipherHint.setForeground(foregroundColor);
    fileLabel.setForeground(foregroundColor);
    sizeLabel.setForeground(foregroundColor);
    
    ButtonListener listener = new ButtonListener();
      searchButton.addActionListener(listener);
      decipherButton.addActionListener(listener);
      cardButton.addActionListener(listener);
      loadKeyButton.addActionListener(listener);
      unlockButton.addActionListener(listener);

  }

  @Override
  public void refresh() {
	sizeLabel.setVisible(false);
	fileLabel.setVisible(false);
	searchButton.setEnabled(false);
	cardButton.setEnabled(false);
	decipherButton.setEnabled(false);
    populateList();
    searchButton.setEnabled(true);
	cardButton.setEnabled(cardAvailable);
	decipherButton.setEnabled(true);
	this.focusComponent(searchButton);
	// The soft key is loaded only when soft keys are enabled in the configuration; cardAvailable
	// reflects the same setting.
	if (app.getConfig().isSoftKeyEnabled())
	  loadSoftKey();
	setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

	//as a shortcut: if there are already some certificates, then we assume those are good:
	certificates = this.getModel().getCertificates2();
	// Certificates already stored on the session are reused. If one of them matches a recipient,
	// decryption starts without any user action.
	if (null != certificates) {
	  findDecryptCert();
	  if (certIndex >= 0) startDecryption();
	}
  }

  /** Loads the stored soft key, its certificate and its alias, if there are any. */
  final void loadSoftKey() {

	keyBytes = null;
	certBytes = null;
	String devicesPath = app.getConfig().getSoftKeyDevices();
	String baseName = app.getConfig().getSoftKeyBaseName();
	keyAlias = app.getConfig().getSoftKeyAlias();
	softKeyDataPath = app.getDataDirectory() + File.separator + "softwareKeyData.base64";
	boolean fileIsRelevant = app.getConfig().isSoftKeyFileRelevant();

	ByteArray k = new ByteArray(new byte[0]); //to return bytes
	ByteArray c = new ByteArray(new byte[0]); //to return bytes
	Vector usedPath = new Vector(); //to return path of key file, if it was read

	// in SoftKeyFiles we umbundle all file handling that will be needed
	keyAlias = SoftKeyFiles.loadSoftKey(k, c, devicesPath, baseName, keyAlias, softKeyDataPath,
									fileIsRelevant, usedPath);

	// set variables depending on result of the loader
	if (null != keyAlias) { // a keyName must have been found to enter unlockKey screen
	  keyNameField.setText(keyAlias);
	  // An empty result from the loader is stored as null, because later code tests keyBytes for
	  // null to tell a soft key from a card.
	  keyBytes = k.getLength() > 0 ? k.getData() : null;
	  certBytes = c.getLength() > 0 ? c.getData() : null;
	  if (!usedPath.isEmpty()) {
		keyFilePath = (String) usedPath.firstElement();
	  }
	}
  }

  /** Populates list of decipherable <code>SubjectIdentifier</code>s or
     <code>IssuerAndSerialNumber</code>s. */
  private final void populateList() {

	VerificationSession session = getModel();
	String name = session.getDescription();
	int page = 1 + session.getMode();
	infoLabel.setText(getText(10310006) + page + (null == name ? "" : ": " + name));

	try {
	  // get the supposedly registered PKCS7 enveloped data object:
	  ctd = session.getParsedSignatureInfo();
	  // Without enveloped data, the panel shows a message and leaves the list unchanged.
	  if (null != ctd) {
		// create a readable list based on the available cipherData
		Vector info = new Vector();
		for (int i = 0; i < ctd.getRecipientCount(); i++) {
		  info.add(describeCipher(ctd, i));
		}

		keyList.setListData(info); 	// this transfers all the data in the Object array into the component on the form
	  }
	  else {
		app.getDialogFactory().createMessageDialog(getParentWindow(), "no cipherData").setVisible(true);
		return;
	  }
	}
	catch (Exception ex) {
	  Log.exception(ex);
	  app.getDialogFactory().createMessageDialog(getParentWindow(), getText(10310007) + ex.getMessage()).setVisible(true);
	}
  }

  /** Return a description describing the issuer (or other identification)
     and serial number contained in one of the ''recipientInfos'' in this
     cipherData. */
  private final String describeCipher(KeyTransEnvelopedData d, int i) {
    // This reads the ctd field, not the parameter d.
    boolean has_isan= null != ctd.getRecipientIssuer(i);
    return has_isan
            ? (ctd.getRecipientIssuer(i).getNameString() + ", SN=" + ctd.getRecipientSerial(i).toString())
            : "SubjectIdentifier: " + Hex.encode(ctd.getRecipientKeyId(i));
  }

  /** This panel allows user-induced cancel. */
  @Override
  public boolean canCancel() {
    return true;
  }

  public VerificationSession getModel() {
    return (VerificationSession) super.getSession();
  }

  /** Shows the soft key controls instead of the card search. */
  final void showSoftKeyPrompt() {
    searchButton.setVisible(false);
    cardButton.setVisible(false);
    loadSoftKey();
    loadKeyButton.setVisible(true);

    if (null != keyBytes) {
      keyNameField.setVisible(true);
      passwordPromptLabel.setVisible(true);
      passwordField.setVisible(true);
      unlockButton.setVisible(true);
    }
  }

  /**
  * Lets the user choose a key file and shows the unlock controls if it could be read.
  */
  final void loadPkcs8File() {
    // hide the buttons used for the card access
    searchButton.setVisible(false);
    cardButton.setVisible(false);
    keyNameField.setVisible(false);
    passwordPromptLabel.setVisible(false);
    passwordField.setVisible(false);
    unlockButton.setVisible(false);
    keyBytes = null;
    certBytes = null;
    keyAlias = null;
    password = null;

    // query location, opens a file dialog
    FileSelection fsel = app.selectFile("pkcs8; p8; pkcs12; p12; pfx", null, getText(91000058));

    //set variables depending on result of user interaction
    if (null != fsel) {
      String dir = fsel.getDirectory();
      String file = fsel.getFileName();
      if (null != dir && null != file) {
        keyFilePath = dir + file;
        try {
          keyBytes = UrlContentLoader.load(keyFilePath);
          keyNameField.setText(file);
          keyNameField.setVisible(true);
        }
        catch (IOException ex) {
          Log.info("Can not read soft key file " + keyFilePath + " : " + ex.toString());
        }
      }
    }

    if (null != keyBytes) {
      // unlock buttons have made visible, to enable the user to input
      // unlock parameters (e.g. password)
      keyNameField.setVisible(true);
      passwordPromptLabel.setVisible(true);
      passwordField.setVisible(true);
      unlockButton.setVisible(true);
    }
  }

  /**
   * Unlocks the selected soft key with the entered password and starts the decryption.
   */
  private final void unlockSoftKey() {

    // hide the button used for the unlocking
    unlockButton.setVisible(false);
    loadKeyButton.setVisible(false);

    // process GUI input, and initiate decipher with it

    if (null == keyBytes) {
      keyNameField.setVisible(false);
    }
    else {

      passwordField.setVisible(false);
      passwordPromptLabel.setVisible(false);
      // The password is trimmed, so a password made only of spaces counts as empty and is asked
      // for again.
      password = passwordField.getText().trim();
      if ((null == password ? 0 : password.length()) == 0) {
        // no password given: ask for it again
        searchButton.setVisible(false);
        cardButton.setVisible(false);
        passwordPromptLabel.setVisible(true);
        passwordField.setVisible(true);
        unlockButton.setVisible(true);
        return;
      }

      passwordPromptLabel.setVisible(false);
      passwordField.setVisible(false);

      // parse the key and its certificates
      String message = parseSoftKey();
      if (null == message) try {
          if (null != keyAlias) {
            keyNameField.setText(keyAlias);
          }
          findDecryptCert();
          // Returning here skips the save, so a key whose certificate fits no recipient is never
          // stored.
          if (certIndex < 0)
            // Error message is shown by findDecryptCert.
            // Stay on this panel, so that another certificate
            // may be searched for.
          	return;
		  this.getModel().setCertificates(certificates);
      }
      catch (Exception ex) {
        Log.exception(ex);
        message = "Error: " + ex;
      }

      if (null != message) {
      	app.getDialogFactory().createMessageDialog(getParentWindow(), message).setVisible(true);
        searchButton.setVisible(true);
        cardButton.setVisible(true);
        password = null;
        return;
      }

	  // all computations done successfully, store software key parts used
	  SoftKeyFiles.saveSoftKey(keyBytes, certBytes, keyAlias, keyFilePath, softKeyDataPath);
      // start decipher
      startDecryption();

    }
  }

  /**
   * Parses the selected soft key, reads its certificates and registers the key.
   * @return null in case of success, else error message
   */
  private final String parseSoftKey() {
    // first try to read the key as PKCS#8
    boolean keyRingFound = false;
    // A key that can be opened as PKCS#8 needs its certificate from certBytes or from a chosen
    // file. If it cannot be opened that way, it is read as a key store that carries its own
    // certificates.
    try {
      PrivateKeyDecryptor.decryptKeyInfo(new ByteArrayInputStream(keyBytes), password);
      keyRingFound = true;
    }
    catch (Exception ex1) {
      ByteArrayInputStream bais = new ByteArrayInputStream(keyBytes);
      try {
        // read it as a key store that contains its certificates
        PkcsKeyReader reader = new PkcsKeyReader(bais, password);

        // the certificates come from the key store itself
        certBytes =null;
        Vector v1 = new Vector();
        Certificate[] pkcs8Certs = reader.getCertificates();
        if (null != pkcs8Certs && pkcs8Certs.length > 0) {
          v1.add(pkcs8Certs[0]);
        }
        Certificate[] pkcs8CaCerts = reader.getCaCertificates();
        if (null != pkcs8CaCerts && pkcs8CaCerts.length > 0) {
          // When a CA certificate is present, the alias comes from the CA subject's common name,
          // not from the user certificate.
          v1.add(pkcs8CaCerts[0]);
          X500Name isan = pkcs8CaCerts[0].getSubject();
          keyAlias = null== isan ? null:isan.getCommonName();
        }
        certificates = (Certificate[]) v1.toArray(new Certificate[v1.size()]);
      }
      catch (Exception ex2) {
        Log.exception(ex1);
        Log.exception(ex2);
        return "Private key cannot be parsed: " + ex2.getMessage();
      }
    }
    if (keyRingFound) {
		// for PKCS#8-key, additionally read the corresponding certificates
      if (null == certBytes) {
        // query location
        FileSelection fsel = app.selectFile("der; cer", null, getText(91000059));

        //set variables depending on result of user interaction
        if (null != fsel) {
          String dir = fsel.getDirectory();
          String file = fsel.getFileName();
          if (null != dir && null != file) {
            String fpath = dir + file;
            try {
              certBytes = UrlContentLoader.load(fpath);
            }
            catch (IOException ex) {
              return "Can not read soft cert file " + fpath + " : " + ex.toString();
            }
          }
        }
      }
      try {

          // read in and check the certificate file
          certificates = new Certificate[1];
          certificates[0] = new Certificate(certBytes);
          keyAlias = certificates[0].getSubject().getCommonName();
      }
      catch (Exception ex) {
        Log.info("PKCS#8 cert could not be parsed: " + ex.getMessage());
        Log.exception(ex);
      }
    }
    // context is always null here.
    CardListener context = null;
    try {
      // The key is registered with the applet only after its certificates are read. A failure here
      // comes back as a message, not as an exception.
      app.signWithKey(new SoftKey(keyBytes, certBytes), password, context);
    }
    catch (Exception ex) {
      return "Error: " + ex;
    }

    searchButton.setVisible(true);
    cardButton.setVisible(true);
    return null;
  }


  /**
   * Initiates search and selection activities on the smart card.
   */
  final void startSearch() {
	app.closeSession();
	(new InitThread()).start();
  }

  /** Connects the card and looks for a matching decryption certificate. */
  class InitThread extends Thread {
    @Override
    public void run() {
	  Cursor c = getCursor();
	  setCursor(waitCursor);
      searchButton.setEnabled(false);
      cardButton.setEnabled(false);
      decipherButton.setEnabled(false);

      boolean failed = false;
      try {
		// The card is connected only when it is not already connected.
		if (!app.hasSmartCard())
		  app.signAll(false); //connect the card
	  }
	  catch (IOException ex) {
		Log.exception(ex);
		String message = getText(90000024);
		app.getDialogFactory().createMessageDialog(getParentWindow(), message + ex.getMessage()).setVisible(true);
		failed = true;
      }
      catch (Exception ex) {
		  Log.exception(ex);
		String message = ex.getMessage();
		Log.info(getText(92000023) + ": " + message);
		failed = true;
	  }
	  if (failed) {
		searchButton.setEnabled(true);
		cardButton.setEnabled(cardAvailable);
		setCursor(c);
	  }
	  else {
		try {
		  // use the certificate of the card
		  certificates = new Certificate[1];
		  // Only the card's own certificate is tried.
		  certificates[0] = getHost().getApplication().getTimestampCertificate();

		  findDecryptCert();

		  // No matching certificate on the card resets the applet, so the next search reconnects
		  // the card.
		  if (0 > certIndex) {
			getModel().getSigner().closeSession();
			searchButton.setEnabled(true);
			cardButton.setEnabled(cardAvailable);
			setCursor(c);
			return;
		  }
		  // without any error, store the certificates to the session
		  getModel().setCertificates(certificates);
		}
		catch (Exception ex) {
		  Log.exception(ex);
		  searchButton.setEnabled(true);
		  cardButton.setEnabled(cardAvailable);
		  setCursor(c);
		  return;
		} 
	   
		cipherHint.setVisible(!useLargeFont);
		decipherButton.setVisible(true);
		decryptingLabel.setVisible(true);
		decryptStatusLabel.setVisible(true);
		arrowTop.setVisible(true);
		searchButton.setEnabled(true);
		cardButton.setEnabled(cardAvailable);
		decipherButton.setEnabled(true);
		focusComponent(decipherButton);
		setCursor(c);
	  }
	}
  }

  /**
   * Tries to find a certificate with matching IsAN. If one was found,
   * then the index is to be used to initiate the remote decipher call;
   * otherwhise an error branch is taken.
   */
  private final void findDecryptCert() {
    // Reset first, so a failed search always leaves certIndex negative. Callers test certIndex < 0
    // to stay on this panel.
    certIndex = -1;
	Certificate c = null;

    // The loop stops at the first certificate that matches any recipient. certIndex then indexes
    // the recipient list of ctd, not the certificates array.
    for (int i = 0; i < certificates.length && 0 > certIndex; i++) {
      c = certificates[i];
      byte[] certHash = null;
      // the key identifier is compared for recipients without issuer
      try {
      	certHash = c.getSubjectKeyId();
      }
      catch (Exception ex) {
      	Log.warn("Could not parse certificate: " + ex);
      }

      for (int j = 0; j < ctd.getRecipientCount(); j++) {
		Log.info("Wanted issuer=" + describeCipher(ctd, j));
        // Recipients that name an issuer match on issuer plus serial number. Recipients without an
        // issuer match only on the key identifier, so a certificate whose identifier could not be
        // read never matches those.
        X500Name wantedIsan = ctd.getRecipientIssuer(j);
        boolean has_isan= null != wantedIsan;
        if (has_isan) {
          if (c.getIssuer().equals(wantedIsan)
                && c.getSerialNumber().equals(ctd.getRecipientSerial(j))) {
            certIndex = j;
            break;
          }
        }
        else {
          if (null!= certHash && ByteUtil.areEqual(certHash, ctd.getRecipientKeyId(j))) {
            certIndex = j;
            break;
          }
        }
      }
    }

    if (0 > certIndex) {
      Log.info("Decryption certificate could not be found.");
      // When no match is found, c is the last certificate tried. With an empty certificates array
      // c stays null, and building the message would throw.
      boolean keyFromCard= null == keyBytes;
      // The message differs for a card key and a soft key; a null keyBytes is taken to mean the
      // key came from the card.
      String message =
      formatText(keyFromCard ? 10310008 : 10310009, c.getIssuer().getNameString())
      + formatText(10310010, "" + c.getSerialNumber());
      app.getDialogFactory().createMessageDialog(getParentWindow(), message).setVisible(true);
    }
  }

  /**
   * Shows progress icon, and initiates crypto operations.
   */
  final void startDecryption() {
    // Each start adds a new indicator at the decipher button's place. It is hidden after the
    // thread ends but never removed.
    progressBar = new javax.swing.JProgressBar();
	progressBar.setIndeterminate(true);
    progressBar.setBounds(decipherButton.getBounds());
    add(progressBar);
    (new DecryptThread()).start();
  }

  /**
   * DecryptThread decouples the visualization of the GUI graphics from the
   * actual decipher operations.
   */
  class DecryptThread extends Thread {
    @Override
    public void run() {
      Cursor c = getCursor();
      setCursor(waitCursor);
      // refresh and advanceNextCert have usually set certIndex already. The search here covers a
      // direct press of the decipher button.
      if (certIndex < 0) { // we do not have certIndex, lets look for it
        findDecryptCert();
      }
      if (certIndex >= 0) {
      searchButton.setEnabled(false);
      cardButton.setEnabled(false);
      decipherButton.setEnabled(false);

      VerificationSession session = getModel();
      SecSignerApplet sessionApp = session.getSigner();
      try {

        // decipher the session key
        byte[] encryptedKey =  sessionApp.decipherKey(ctd.getEncryptedKey(certIndex));

        decryptingLabel.setVisible(true);
        byte[] cd2DecryptedDataBytes = ctd.decrypt(encryptedKey);

        session.setSignatureDecrypted(cd2DecryptedDataBytes);
        decryptingLabel.setVisible(false);

		// test whether the liability check works
		try {
		  // The constructor is used only as a test. If it throws, the decrypted bytes are still
		  // kept as decrypted data but are not registered as signed data.
		  new LiabilityChecker(cd2DecryptedDataBytes); // result ignored
		  session.setSignature(cd2DecryptedDataBytes);
		}
	catch (Exception ex) {
		  // not checkable: ignored
		}
	catch (OutOfMemoryError ex) {
        Log.exception(ex);
        Runtime r = Runtime.getRuntime();
        long memTotal = r.totalMemory();
        long memFree = r.freeMemory();
        Log.info("max/total mem=" + memTotal + ", free mem=" + memFree);
	    app.getDialogFactory().createMessageDialog(getParentWindow(), getText(90000058)).setVisible(true);
      }

        ObjectId cType = ctd.getContentType();
        // Only signed data and plain data move forward. For any other content type the content
        // type is not stored on the session, so the branch below resets the applet instead of
        // advancing.
        if (cType.matches(ObjectId.SIGNED_DATA) || cType.matches(ObjectId.DATA)) {
          session.setSignatureListener(cType);
          nextButton.setVisible(true);
          focusComponent(nextButton);

          DecimalFormat f2 = new DecimalFormat("#########.#");
          sizeLabel.setText(f2.format(cd2DecryptedDataBytes.length / 1024f) + " KByte");
		  sizeLabel.setVisible(true);
		  fileLabel.setVisible(true);
        }
        else {
          cipherHint.setVisible(false);
          decipherButton.setVisible(false);
          decryptStatusLabel.setVisible(false);
          arrowTop.setVisible(false);
          app.getDialogFactory().createMessageDialog(getParentWindow(), getText(10310011)).setVisible(true);
          populateList();
        }
      }
      catch (Exception ex) {
        Log.exception(ex);
		app.getDialogFactory().createMessageDialog(getParentWindow(), getText(10310012) + ex.getMessage()).setVisible(true);
      }
      // Controls are re-enabled on both success and failure so the user can retry.
      progressBar.setVisible(false);
	  searchButton.setEnabled(true); //try again
	  cardButton.setEnabled(cardAvailable);
	  decipherButton.setEnabled(true);

      // continue with the next document, or finish
      if (session.getSignatureListener() != null) {
        try {
          advanceNextCert();
        }
        catch (SecPkiException ex) {
          app.closeSession();
        }
      }
      else {
        app.closeSession();
      }
      }
      setCursor(c);
    }
  }

  /** Continues with the next document, or finishes. */
  @Override
  protected void onAccept() {
    try {
      advanceNextCert();
    } catch (SecPkiException ex) {
      app.getDialogFactory().createMessageDialog(getParentWindow(), ex.getMessage()).setVisible(true);
    }
  }

  /** Stores the decrypted document and continues with the next one, if any;
   * otherwise the session is finished.
   */
  private final void advanceNextCert() throws SecPkiException {
    VerificationSession session = this.getModel();
    if (session.getSignatureListener() == null) {
      throw new SecPkiException(getText(10310013));
    }

    boolean is_content_type_signeddata= session.getSignatureListener().matches(ObjectId.SIGNED_DATA)
            || session.getSignatureListener().matches(ObjectId.DATA);
    if (!is_content_type_signeddata)
      throw new SecPkiException(getText(10310013));

    String liabilitiesData = null;
    boolean mustNotUseContentPath = false;
    // Raw content is never checked for liabilities and never names the output after the content
    // path.
    if (!session.isRawContent())	// only signed content leads on to its verification
      try {
        new LiabilityChecker(
                session.getContent());
        liabilitiesData = session.chooseDialog(session.isAutoAdvance());
      }
      catch (Exception ex) {
        mustNotUseContentPath = true;
      }
    else
      mustNotUseContentPath = true;

      String output_path = liabilitiesData;
    // Signed content goes on to the page the session chooses for it, and no output path is set
    // here.
    if (null != output_path) {
      // go to the verification of the signed content
      showDialog(output_path);
      return;
    }

    // set output path and prepare for next entry, if available

    session.setDocument(session.getContent());

    String sourcePath = session.getSignatureUrl();
    String filename = buildOutputName(
            session.getDescription(), sourcePath,
            mustNotUseContentPath);
    session.setDocumentUrl(filename);
    session.setDocumentFileName(new File(filename).getName());

    // The session index is zero-based while the page is one-based. For example, index 0 of 3 gives
    // page 1, and since 1 < 3 the index moves to 1.
    int decryptingPage = 1 + session.getMode(); //currentPage
    int decryptingCount = session.getOffset();
    if (decryptingPage < decryptingCount) {
    	session.setIndex(decryptingPage);
        populateList();
        findDecryptCert();
        // When the next document has no matching recipient, the decrypt controls are hidden and
        // the session waits. findDecryptCert has already shown the error.
        if (0 > certIndex) {
	      cipherHint.setVisible(false);
	      decipherButton.setVisible(false);
	      decryptStatusLabel.setVisible(false);
	      arrowTop.setVisible(false);
		  contentPanel.setVisible(false);
        }
        else
          startDecryption(); // continue with the next document
    }
    else {
      // this is the end of the selected file list
      app.closeSession();
      getModel().reset();
      getModel().unlock();
    }
}


/**
 * Builds a name for the decrypted file, next to the source file if one is
 * known, that does not exist yet.
 */
private final String buildOutputName(
        String textFromPkcs7File, String textFromCD2, boolean allowSuffix) {
      // The source path supplies both the directory and a fallback name for the output file.
      File use_for_path_and_ext = null == textFromCD2
      ? null
      : new File(textFromCD2);

      String o_name = null;
      // In this branch the name is taken from the source file if it is known, otherwise from the
      // document name, and is then given a text extension. "data.txt" is the last fallback.
      if (allowSuffix) {
        String plain = textFromPkcs7File;
        String nixName =
                null == use_for_path_and_ext ? null : use_for_path_and_ext.getName();
        o_name = null == nixName ? plain : nixName;
        o_name = StringUtil.replaceExtension(o_name, ".txt");
        if (null == o_name) {
          o_name = "data.txt";
        }
      }
      else {
        o_name = null != textFromPkcs7File
                ? textFromPkcs7File
                : (null == use_for_path_and_ext
                ? "data.txt"
                : use_for_path_and_ext.getName());

        // Whichever of the last '.' or '_' comes later counts as the suffix separator. For
        // example, "report_encrypted" becomes "report". A separator at position 0 is ignored.
        int pos = o_name.lastIndexOf(".");
        int pos_underline = o_name.lastIndexOf("_");
        pos= Math.max(pos, pos_underline);
        if (pos > 0) {
          String proposedSuffix = app.getConfig().getEncryptedFileNameExtensionPreset();
          String suffix = o_name.substring(pos + 1);
          boolean isTypicalPkcs7Suffix =
                  suffix.equalsIgnoreCase("encrypted")
                          || StringUtil.hasSuffix(o_name, proposedSuffix);
          if (isTypicalPkcs7Suffix) {
            o_name = o_name.substring(0, pos);
          }
        }

        // Any remaining "encrypted" anywhere in the name is removed, including in the middle of
        // the name.
        pos = o_name.indexOf("encrypted");
        if (pos >= 0) {
          o_name = StringUtil.replace(o_name, "encrypted", "");
        }
      }

      String nixPath = o_name;
      if (null != use_for_path_and_ext)
        nixPath = new File(use_for_path_and_ext.getParentFile(), o_name).getAbsolutePath();

      // alter path and name, until the file does not exist
      while (new File(nixPath).exists())
        nixPath = StringUtil.addSuffix(nixPath, "_decrypted");
      return nixPath;
}


  // ActionListener
class ButtonListener implements ActionListener {
	public void actionPerformed(ActionEvent e) {
	Object src = e.getSource();
	if (src == searchButton) {
    	startSearch();
	}
	else if (src == decipherButton) {
      startDecryption();
	}
    
    // decide on card or pkcs8 soft key access
    if (src == cardButton)
      showSoftKeyPrompt();
    
    if (src == loadKeyButton)
      loadPkcs8File();
    
    if (src == unlockButton)
      unlockSoftKey();
   
	}
  }
}
