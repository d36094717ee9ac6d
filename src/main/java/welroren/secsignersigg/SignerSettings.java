package welroren.secsignersigg;

import java.awt.Color;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JApplet;

/**
 * The settings of the engine. A key is looked up, in this order, in the secure properties
 * ({@link #addProperties}), in the properties loaded for one call ({@link #load}), in the applet
 * parameters (applet mode) and in the properties given to the constructor: in window mode the
 * caller's properties, in applet mode those of secsigner.properties. When the key is absent the
 * getter's default applies; the defaults keep every check in force. The keys are listed in the
 * README, section "Settings".
 */
class SignerSettings extends OcspSettings {

  /**
   * Null in window mode, and get then skips the applet parameters.
   */
  private final JApplet applet;
  /**
   * The highest-ranking source. Keys are only added or overwritten, never removed, so a secure key
   * holds for the life of these settings.
   */
  private final Properties secure = new Properties();
  /**
   * The second source, above the applet parameters and the constructor's properties. Only
   * load(null) empties it.
   */
  private final Properties loaded = new Properties();
  /** Set through {@link #setOcspMandatory}; null while the key decides. */
  private Boolean ocspMandatory;
  /** Embedded signature suffixes added through {@link #setEmbeddedSignatureExtension}. */
  private final Vector embeddedExtensions = new Vector();

  /**
   * @param properties the caller's properties, or those of secsigner.properties
   * @param applet the applet whose parameters override the properties, or null
   */
  public SignerSettings(Properties properties, JApplet applet) {
    // The lowest source, read through super.get when no other source has the key.
    super(properties);
    this.applet = applet;
  }

  /**
   * Adds secure properties; they override every other source.
   */
  public void addProperties(Properties props) {
    if (null != props) {
      // A key given again replaces its earlier value. Null adds nothing.
      secure.putAll(props);
    }
  }

  /**
   * Adds properties that override the caller's properties and the applet parameters;
   * null removes all properties added this way.
   */
  public void load(Properties props) {
    if (null == props) {
      // No single key can be dropped: null clears every loaded property, including those from
      // earlier calls.
      loaded.clear();
    } else {
      // Keys from earlier calls stay unless overwritten, so properties build up across calls until
      // load(null).
      loaded.putAll(props);
    }
  }

  protected String get(String key) {
    // Only a missing key (null) falls through to the next source. A key present in a higher source
    // always wins.
    String v = secure.getProperty(key);
    if (null == v) {
      v = loaded.getProperty(key);
    }
    // Applet parameters count only when an applet was given.
    if (null == v && null != applet) {
      v = applet.getParameter(key);
    }
    return null == v ? super.get(key) : v;
  }

  /**
   * @return the path as an absolute path
   */
  public String resolvePath(String path) {
    // A relative path resolves against the process's working directory, and the file need not
    // exist.
    return new File(path).getAbsolutePath();
  }

  /** Shows the dialogs in the caller's applet; default true when there is an applet. */
  public boolean isAppletMode() {
    // Without the key, having an applet decides, so a null applet means window mode.
    return getBoolean("welroren.applet.mode", null != applet);
  }

  /** Requires a successful OCSP check; default true. */
  public boolean isOcspMandatory() {
    // A value set through setOcspMandatory beats every property source, the secure properties
    // included. Otherwise the key decides, and the check is required by default.
    return null != ocspMandatory ? ocspMandatory.booleanValue() : getBoolean("welroren.ocsp.mandatory", true);
  }

  /**
   * Overrides the key welroren.ocsp.mandatory for all holders of these settings.
   */
  public void setOcspMandatory(boolean mandatory) {
    // Once set, the key is no longer read for this instance. Only another call changes the value.
    ocspMandatory = Boolean.valueOf(mandatory);
  }

  /**
   * @param extension a file name suffix, e.g. ".p7m"
   * @return true if it is the embedded PKCS#7 suffix or one that was added
   */
  public boolean isEmbeddedSignatureExtension(String extension) {
    // A null suffix never matches.
    if (null == extension) {
      return false;
    }
    // Compared ignoring case, so ".P7M" matches the default ".p7m". The preset comes from the
    // settings, so changing its key changes what matches.
    if (extension.equalsIgnoreCase(getSignatureFileNameExtensionPresetEmbeddedPkcs7())) {
      return true;
    }
    // Only suffixes added through setEmbeddedSignatureExtension are checked here. The detached
    // PKCS#7 suffix counts only if it was added.
    for (int i = 0; i < embeddedExtensions.size(); i++) {
      if (extension.equalsIgnoreCase((String) embeddedExtensions.elementAt(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds a suffix (with its dot) to the recognised embedded signature suffixes.
   */
  public void setEmbeddedSignatureExtension(String extension) {
    // Null is ignored. Suffixes are stored as given, duplicates included, and the check ignores
    // case.
    if (null != extension) {
      embeddedExtensions.addElement(extension);
    }
  }

  /** Document file names not to be signed: wildcard patterns separated by ';' or ','. */
  public String getFilenameFilterPattern() {
    // For example, "*.tmp;*.bak" or "*.tmp,*.bak" excludes both kinds.
    return getString("welroren.filenamefilter.exclude", null);
  }

  /** Suffix of a detached PKCS#7 signature file. */
  public String getSignatureFileNameExtensionPresetPkcs7() {
    // The default is ".pkcs7". isEmbeddedSignatureExtension does not count this suffix as
    // embedded.
    return getString("welroren.signature.file.name.extension.preset.pkcs7", ".pkcs7");
  }

  /** Suffix of an embedded PKCS#7 signature file. */
  public String getSignatureFileNameExtensionPresetEmbeddedPkcs7() {
    return getString("welroren.signature.file.name.extension.preset.embedded.pkcs7", ".p7m");
  }

  /** Suffix of a signed PDF document (replaces the document's extension). */
  public String getSignatureFileNameExtensionPresetPdf() {
    // For example, report.pdf is saved as report_signed.pdf.
    return getString("welroren.signature.file.name.extension.preset.pdf", "_signed.pdf");
  }

  /** Suffix of a signed XML document (replaces the document's extension). */
  public String getSignatureFileNameExtensionPresetXml() {
    // For example, order.xml is saved as order_signed.xml.
    return getString("welroren.signature.file.name.extension.preset.xml", "_signed.xml");
  }

  /** Suffix of an encrypted file. */
  public String getEncryptedFileNameExtensionPreset() {
    return getString("welroren.encrypted.file.name.extension.preset", ".encrypted");
  }

  /** File name of signed data. */
  public String getFilenamePresetSignedData() {
    return getString("welroren.filename.preset.signed.data", null);
  }

  /** File name of a saved signed document without a name. */
  public String getDefaultFileName() {
    return getString("welroren.default.file.name", "document");
  }

  /** File name of a document without a name. */
  public String getDefaultDocumentName() {
    return getString("welroren.default.document.name", "document");
  }

  /** Suffix of the saved digest of a signed document. */
  public String getExtension() {
    return getString("welroren.extension", ".digest");
  }

  /** File name suffix of a saved OCSP response. */
  public String getName() {
    return getString("welroren.name", "OcspResponse.der");
  }

  /** Directory of saved reports. */
  public String getReportDirectory() {
    return getString("welroren.report.directory", null);
  }

  /** Licence file. */
  public String getLicenceFileName() {
    return getString("welroren.licence.file.name", null);
  }

  /** Name of the soft key offered first. */
  public String getDefaultKeyName() {
    return getString("welroren.default.key.name", null);
  }

  /**
   * The client's soft key file, opened on the soft-key page (card.search.first false, or
   * soft.key.fallback).
   */
  public String getKeyFilePrefix() {
    return getString("welroren.key.file.prefix", null);
  }

  /** The certificate file of the client's soft key (key.file.prefix). */
  public String getKeyFileSuffix() {
    return getString("welroren.key.file.suffix", null);
  }

  /** Devices searched for soft keys. */
  public String getSoftKeyDevices() {
    return getString("welroren.soft.key.devices", null);
  }

  /** Base name of soft key files. */
  public String getSoftKeyBaseName() {
    return getString("welroren.soft.key.base.name", null);
  }

  /** Alias of the soft key. */
  public String getSoftKeyAlias() {
    return getString("welroren.soft.key.alias", null);
  }

  /** Output format offered first in the file list. */
  public int getFileFormat() {
    return getInt("welroren.file.format", 0);
  }

  /** Help page. */
  public String getHelpPage() {
    return getString("welroren.help.page", null);
  }

  /** Works without a user; lifts the signature limit. */
  public boolean isUnattended() {
    // Either this or for.sec.archive lifts the limit of max.signature.count.
    return getBoolean("welroren.unattended", false);
  }

  /** Works for an archive; lifts the signature limit. */
  public boolean isForSecArchive() {
    return getBoolean("welroren.for.sec.archive", false);
  }

  /** Most documents signed in one call. */
  public int getMaxSignatureCount() {
    // The default of 1 signs one document per call unless unattended or for.sec.archive is set.
    return getInt("welroren.max.signature.count", 1);
  }

  /** Signs in batch mode. */
  public boolean isBatchMode() {
    return getBoolean("welroren.batch.mode", false);
  }

  /** Asks the user. */
  public boolean isInteractive() {
    return getBoolean("welroren.interactive", true);
  }

  /** Signs without a further confirmation. */
  public boolean isAutoSign() {
    return getBoolean("welroren.auto.sign", false);
  }

  /** Closes the dialog when done. */
  public boolean isAutoClosed() {
    return getBoolean("welroren.auto.closed", false);
  }

  /** Closes the card session when a verification is committed. */
  public boolean isCloseSessionOnCommit() {
    return getBoolean("welroren.close.session.on.commit", true);
  }

  /** Signs with smart cards. */
  public boolean isHardwareEnabled() {
    return getBoolean("welroren.hardware.enabled", true);
  }

  /** Signs with soft keys. */
  public boolean isSoftwareEnabled() {
    return getBoolean("welroren.software.enabled", true);
  }

  /** Allows encryption. */
  public boolean isEncryptionEnabled() {
    return getBoolean("welroren.encryption.enabled", true);
  }

  /** Encrypts documents after signing. */
  public boolean isEncryptAfterSignature() {
    // On by default, so signed documents are encrypted unless the key is false.
    return getBoolean("welroren.encrypt.after.signature", true);
  }

  /** Content cipher: 0 3DES, 3 AES-128, 4 AES-192, 5 AES-256. */
  public int getEncryptionAlgorithm() {
    // The default 5 selects AES-256. Any other number is returned as read, and this getter does
    // not check it against the list.
    return getInt("welroren.encryption.algorithm", 5);
  }

  /** Keeps the native document format. */
  public boolean isNativeFormatEnabled() {
    return getBoolean("welroren.native.format.enabled", false);
  }

  /** Checks that each record has its document. */
  public boolean isDataPresenceChecked() {
    // On by default, in keeping with the rule that defaults keep every check in force.
    return getBoolean("welroren.data.presence.checked", true);
  }

  /** Allows empty documents. */
  public boolean allowEmpytDocuments() {
    return getBoolean("welroren.allow.empyt.documents", false);
  }

  /** Collects randomness from the user. */
  public boolean isCollectRandom() {
    return getBoolean("welroren.collect.random", false);
  }

  /** Closes the records' streams after signing. */
  public boolean shouldCloseStreams() {
    return getBoolean("welroren.should.close.streams", true);
  }

  /** Signs signed files of a directory again. */
  public boolean isResignFilesInDirectory() {
    return getBoolean("welroren.resign.files.in.directory", false);
  }

  /** Removes the document after writing its signed PDF. */
  public boolean isRemoveDocumentAfterPDFSignature() {
    return getBoolean("welroren.remove.document.after.pdf.signature", false);
  }

  /** Posts the plain data. */
  public boolean isPlainDataPosted() {
    return getBoolean("welroren.plain.data.posted", false);
  }

  /** Digest algorithm of signatures. */
  public String getDesiredHashAlg() {
    return getString("welroren.desired.hash.alg", "SHA-256");
  }

  /** Allows replacing an existing signature. */
  public boolean isSignatureReplacementAllowed() {
    return getBoolean("welroren.signature.replacement.allowed", false);
  }

  /** Replaces an existing signature without asking. */
  public boolean isSignatureReplacementAutomatic() {
    return getBoolean("welroren.signature.replacement.automatic", false);
  }

  /** Saves extracted or decrypted documents. */
  public boolean getSaveExtractedOrDecryptedDocument() {
    return getBoolean("welroren.save.extracted.or.decrypted.document", false);
  }

  /** Replaces the document's suffix in the signature file name. */
  public boolean isSuffixReplacedInSignature() {
    return getBoolean("welroren.suffix.replaced.in.signature", false);
  }

  /** Offers to sign a verified document again. */
  public boolean isResignAllowed() {
    return getBoolean("welroren.resign.allowed", false);
  }

  /** Offers the first option of the verification dialog. */
  public boolean isFirstOptionEnabled() {
    return getBoolean("welroren.first.option.enabled", true);
  }

  /** Offers the second option of the verification dialog. */
  public boolean isSecondOptionEnabled() {
    return getBoolean("welroren.second.option.enabled", true);
  }

  /** Flag handed to the sign session at its start. */
  public boolean isVisibleOnStart() {
    return getBoolean("welroren.visible.on.start", false);
  }

  /** Shows the verification dialog even when the caller did not ask for it. */
  public boolean isVisibleByDefault() {
    return getBoolean("welroren.visible.by.default", false);
  }

  /** Sends signatures by mail. */
  public boolean isMailSignatures() {
    return getBoolean("welroren.mail.signatures", false);
  }

  /** Mail of signatures. */
  public String getSignatureMailRecipient() {
    return getString("welroren.signature.mail.recipient", null);
  }

  public String getSignatureMailSubject() {
    return getString("welroren.signature.mail.subject", null);
  }

  public String getSignatureMailBody() {
    return getString("welroren.signature.mail.body", null);
  }

  public String getSignatureMailRunDLL() {
    return getString("welroren.signature.mail.run.dll", null);
  }

  /** Checks certificates against revocation lists. */
  public boolean isCrlEnabled() {
    return getBoolean("welroren.crl.enabled", true);
  }

  /** Checks and requests time stamps. */
  public boolean isTimestampEnabled() {
    return getBoolean("welroren.timestamp.enabled", true);
  }

  /** Rejects an invalid signer certificate. */
  public boolean isValidCertRequired() {
    return getBoolean("welroren.valid.cert.required", true);
  }

  /** Verifies existing signatures before signing. */
  public boolean isVerifySignatures() {
    return getBoolean("welroren.verify.signatures", true);
  }

  /** Refuses a card whose transport PIN is still active. */
  public boolean isPasswordRequired() {
    // On by default, so a card still on its transport PIN is refused.
    return getBoolean("welroren.password.required", true);
  }

  /** Offers to run a verification again. */
  public boolean isRestartAllowed() {
    return getBoolean("welroren.restart.allowed", true);
  }

  /** Updates the trusted certificates online. */
  public boolean isCertStackUpdateEnabled() {
    // Off by default. When it is on, confirm.cert.stack.update (default true) still asks the user
    // first.
    return getBoolean("welroren.cert.stack.update.enabled", false);
  }

  /** Asks before an online update of the trusted certificates. */
  public boolean confirmCertStackUpdate() {
    return getBoolean("welroren.confirm.cert.stack.update", true);
  }

  /** URL of the trusted certificates. */
  public String getCertStackUrl() {
    // There is no default, so without the key there is no address to update from.
    return getString("welroren.cert.stack.url", null);
  }

  /** URL of the name of the trusted certificates file. */
  public String getCertStackNameUrl() {
    return getString("welroren.cert.stack.name.url", null);
  }

  /** URL of time stamp server i; the list ends at the first index without one. */
  public String getTimeStampServerUrl(int i) {
    // The index is appended to the key. For example, keys ending .0 and .1 with none ending .2
    // give two servers, and a gap at .1 hides .2 and every server after it.
    return getString("welroren.time.stamp.server.url." + i, null);
  }

  /** Label of time stamp server i. */
  public String getTimeStampServerLabel(int i) {
    return getString("welroren.time.stamp.server.label." + i, null);
  }

  /** User of time stamp server i. */
  public String getTimeStampServerUser(int i) {
    return getString("welroren.time.stamp.server.user." + i, null);
  }

  /** Password of time stamp server i. */
  public String getTimeStampServerPassword(int i) {
    // Like every key here, a password may come from the loaded properties or an applet parameter
    // unless the secure properties set it.
    return getString("welroren.time.stamp.server.password." + i, null);
  }

  /** TLS client certificate of time stamp server i. */
  public String getTimeStampServerTlsCertificate(int i) {
    return getString("welroren.time.stamp.server.tls.certificate." + i, null);
  }

  /** TLS key password of time stamp server i. */
  public String getTimeStampServerTlsKeyPassword(int i) {
    return getString("welroren.time.stamp.server.tls.key.password." + i, null);
  }

  /** TLS key alias of time stamp server i. */
  public String getTimeStampServerTlsAlias(int i) {
    return getString("welroren.time.stamp.server.tls.alias." + i, null);
  }

  /** TLS key store of time stamp server i. */
  public String getTimeStampServerTlsKeyStorePath(int i) {
    return getString("welroren.time.stamp.server.tls.key.store.path." + i, null);
  }

  /** Signs the requests to time stamp server i. */
  public boolean isTimeStampRequestSigned(int i, boolean defaultValue) {
    // The caller supplies the default, so it may differ for each server.
    return getBoolean("welroren.time.stamp.request.signed." + i, defaultValue);
  }

  /** Network timeout in milliseconds. */
  public int getConnectionSettings() {
    // The default 30000 ms is 30 seconds.
    return getInt("welroren.connection.settings", 30000);
  }

  /** Organisation at the verification server. */
  public String getOrgShortName() {
    return getString("welroren.org.short.name", null);
  }

  /** PIN account at the verification server. */
  public String getPinAccountId() {
    return getString("welroren.pin.account.id", null);
  }

  /** PIN of the PIN account. */
  public String getPinAccountPin() {
    return getString("welroren.pin.account.pin", null);
  }

  /** Offers soft keys. */
  public boolean isSoftKeyEnabled() {
    return getBoolean("welroren.soft.key.enabled", true);
  }

  /** Stores soft keys encrypted. */
  public boolean isSoftKeyEncrypted() {
    return getBoolean("welroren.soft.key.encrypted", true);
  }

  /** Offers the soft key when no card is found. */
  public boolean isSoftKeyFallback() {
    return getBoolean("welroren.soft.key.fallback", false);
  }

  /** Reads the stored soft key file. */
  public boolean isSoftKeyFileRelevant() {
    return getBoolean("welroren.soft.key.file.relevant", true);
  }

  /** Shows the extended soft key dialog. */
  public boolean isSoftKeyDialogEnabled() {
    return getBoolean("welroren.soft.key.dialog.enabled", false);
  }

  /** Offers cards only. */
  public boolean isCardOnlyMode() {
    return getBoolean("welroren.card.only.mode", false);
  }

  /** Searches cards when the dialog opens. */
  public boolean isCardSearchFirst() {
    // False opens the soft-key page first, with the key file from key.file.prefix.
    return getBoolean("welroren.card.search.first", true);
  }

  /** Interrupts the card search on cancel. */
  public boolean isInterruptOnCancel() {
    return getBoolean("welroren.interrupt.on.cancel", true);
  }

  /** Imports attribute certificates. */
  public boolean isAttributeCertsEnabled() {
    return getBoolean("welroren.attribute.certs.enabled", false);
  }

  /** Shows the button to attach attribute certificates. */
  public boolean isAttachButtonVisible() {
    return getBoolean("welroren.attach.button.visible", false);
  }

  /** Fetches certificates. */
  public boolean isCertFetchEnabled() {
    return getBoolean("welroren.cert.fetch.enabled", false);
  }

  /** Signs when the certificate is loaded. */
  public boolean isAutoSignAfterLoad() {
    return getBoolean("welroren.auto.sign.after.load", false);
  }

  /** Signs when the key is unlocked. */
  public boolean isAutoSignOnUnlock() {
    return getBoolean("welroren.auto.sign.on.unlock", false);
  }

  /** Lets the user choose the signer. */
  public boolean isSignerSelectionNeeded() {
    return getBoolean("welroren.signer.selection.needed", true);
  }

  /** Warns when few PIN attempts are left. */
  public boolean isPinWarningEnabled() {
    return getBoolean("welroren.pin.warning.enabled", true);
  }

  /** Fewest PIN attempts without a warning. */
  public int getPinWarningThreshold() {
    // The default is 3: three or more attempts left show no warning, two or fewer do.
    return getInt("welroren.pin.warning.threshold", 3);
  }

  /** Shows card details. */
  public boolean isCardDetailsShown() {
    return getBoolean("welroren.card.details.shown", false);
  }

  /** Offers to try again. */
  public boolean isRetryAllowed() {
    return getBoolean("welroren.retry.allowed", true);
  }

  /** Shows the sign button. */
  public boolean isSignEnabled() {
    return getBoolean("welroren.sign.enabled", true);
  }

  /** Shows the certificate attribute text field. */
  public boolean isTextFieldEnabled() {
    return getBoolean("welroren.text.field.enabled", false);
  }

  /** Offers a visible PDF signature. */
  public boolean isPdfAnnotationEnabled() {
    return getBoolean("welroren.pdf.annotation.enabled", true);
  }

  /** Opens the PDF signature dialog for PDFs without one. */
  public boolean isPdfAnnotationRequired() {
    return getBoolean("welroren.pdf.annotation.required", false);
  }

  /** Allows visible PDF signatures. */
  public boolean isAnnotationAllowed() {
    return getBoolean("welroren.annotation.allowed", true);
  }

  /** Shows the visible signature. */
  public boolean isAnnotationDisplayed() {
    return getBoolean("welroren.annotation.displayed", true);
  }

  /** Keeps the PDF signature dialog from signing by itself. */
  public boolean isAutoSignDisabled() {
    return getBoolean("welroren.auto.sign.disabled", false);
  }

  /** Shows the document name in the PDF signature dialog. */
  public boolean isDocumentNameShown() {
    return getBoolean("welroren.document.name.shown", true);
  }

  /** Inverts the page rotation of the visible signature. */
  public boolean isInvertPageRotation() {
    return getBoolean("welroren.invert.page.rotation", false);
  }

  /** Allows a link in the visible signature. */
  public boolean isLinkAllowed() {
    return getBoolean("welroren.link.allowed", true);
  }

  /** Allows a text note. */
  public boolean isTextAnnotationAllowed() {
    return getBoolean("welroren.text.annotation.allowed", true);
  }

  /** Warns when the visible signature covers text. */
  public boolean isOverlapWarningEnabled() {
    return getBoolean("welroren.overlap.warning.enabled", true);
  }

  /** Restricts the PDF signature settings. */
  public boolean isRestricted() {
    return getBoolean("welroren.restricted", false);
  }

  /** Level of the restriction; 30 or more hides the settings. */
  public int getRestrictionLevel() {
    // The default is 0. For example, 29 still shows the settings, while 30 and above hide them.
    return getInt("welroren.restriction.level", 0);
  }

  /** Language. */
  public String getLanguage() {
    // Together with getCountry, the default is language de for country DE.
    return getString("welroren.language", "de");
  }

  /** Country. */
  public String getCountry() {
    return getString("welroren.country", "DE");
  }

  /** Title of the own window. */
  public String getFrameTitle() {
    return getString("welroren.frame.title", "SecSigner");
  }

  /** Colours of tool tips. */
  public Color getToolTipBackground() {
    // Null when the key is absent. Both tool tip colours default this way.
    return getColor("welroren.tool.tip.background", null);
  }

  public Color getToolTipForeground() {
    return getColor("welroren.tool.tip.foreground", null);
  }

  /** Colour of certificate values. */
  public Color getTextValueColor() {
    return getColor("welroren.text.value.color", null);
  }

  /** Colour of the progress bar. */
  public Color getProgressColor() {
    return getColor("welroren.progress.color", null);
  }

  /** Extra space between rows. */
  public int getRowSpacing() {
    return getInt("welroren.row.spacing", 0);
  }

  /** Vertical shift of the signature controls. */
  public int getVerticalOffset() {
    return getInt("welroren.vertical.offset", 0);
  }

  /** Heights of the side menu. */
  public int getTopHeight() {
    // The default is 120 out of the default total of 450.
    return getInt("welroren.top.height", 120);
  }

  public int getTotalHeight() {
    return getInt("welroren.total.height", 450);
  }

  /** Heights of the verification steps. */
  public int getVerifyStep1Height() {
    // Each of the four steps defaults to 60, 240 in all.
    return getInt("welroren.verify.step1.height", 60);
  }

  public int getVerifyStep2Height() {
    return getInt("welroren.verify.step2.height", 60);
  }

  public int getVerifyStep3Height() {
    return getInt("welroren.verify.step3.height", 60);
  }

  public int getVerifyStep4Height() {
    return getInt("welroren.verify.step4.height", 60);
  }

  /** Options of the document viewer. */
  public int getViewerOptions() {
    return getInt("welroren.viewer.options", 0);
  }

  /** Shows documents raw. */
  public boolean isRawView() {
    return getBoolean("welroren.raw.view", false);
  }

  /** Shows the button to view a document. */
  public boolean isShowEnabled() {
    return getBoolean("welroren.show.enabled", true);
  }

  /** Allows printing. */
  public boolean isPrintEnabled() {
    return getBoolean("welroren.print.enabled", true);
  }

  /** Allows saving. */
  public boolean isSaveEnabled() {
    return getBoolean("welroren.save.enabled", true);
  }

  /** Opens documents in an external viewer. */
  public boolean isAutoShowExternal() {
    return getBoolean("welroren.auto.show.external", false);
  }
}
