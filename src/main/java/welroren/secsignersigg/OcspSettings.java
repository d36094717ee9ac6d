package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Image;
import java.util.Properties;

/**
 * Settings of the certificate checks, the card reader search, the document viewer and the skin.
 * Each getter reads one key of the properties (listed in the README, section "Settings"); when the
 * key is absent or its value cannot be read, the getter's default applies. The defaults keep every
 * check in force.
 */
class OcspSettings {

  private final Properties properties;

  public OcspSettings(Properties properties) {
    // A null Properties becomes an empty one, so every getter then returns its default.
    this.properties = null == properties ? new Properties() : properties;
  }

  /**
   * @return the value of the key, or null if it is not set
   */
  protected String get(String key) {
    // Every typed getter reads through this method, so a subclass overriding it changes the source
    // of all settings.
    return properties.getProperty(key);
  }

  /**
   * @return the value of the key; a key the settings do not name is read as given
   */
  public String getSetting(String key) {
    return get(key);
  }

  protected final String getString(String key, String defaultValue) {
    // Only an absent key gives the default; a present value is returned untrimmed.
    String v = get(key);
    return null == v ? defaultValue : v;
  }

  /** Only "true" and "false" (in any case) are read; any other value gives the default. */
  protected final boolean getBoolean(String key, boolean defaultValue) {
    String v = get(key);
    if (null != v) {
      // Surrounding spaces are ignored, so " TRUE " reads true; "yes" or "1" logs a warning and
      // gives the default.
      v = v.trim();
      if (v.equalsIgnoreCase("true")) {
        return true;
      }
      if (v.equalsIgnoreCase("false")) {
        return false;
      }
      Log.warn("Setting " + key + ": not a boolean: " + v);
    }
    return defaultValue;
  }

  protected final int getInt(String key, int defaultValue) {
    String v = get(key);
    if (null != v) {
      try {
        // Trimmed before parsing; a value outside the int range, a decimal such as "1.5" or a hex
        // value gives the default with a warning.
        return Integer.parseInt(v.trim());
      } catch (NumberFormatException e) {
        Log.warn("Setting " + key + ": not a number: " + v);
      }
    }
    return defaultValue;
  }

  protected final float getFloat(String key, float defaultValue) {
    String v = get(key);
    if (null != v) {
      try {
        // Float.parseFloat also accepts forms such as "NaN", "Infinity" or "2f", which are
        // returned as read.
        return Float.parseFloat(v.trim());
      } catch (NumberFormatException e) {
        Log.warn("Setting " + key + ": not a number: " + v);
      }
    }
    return defaultValue;
  }

  /** Colours are written as for {@link Color#decode}, e.g. #FF8000. */
  protected final Color getColor(String key, Color defaultValue) {
    String v = get(key);
    if (null != v) {
      try {
        // Color.decode reads the text as an integer, so "#FF8000", "0xFF8000" and "16744448" give
        // the same colour; a leading 0 reads octal, and bits above the 24 colour bits are dropped.
        return Color.decode(v.trim());
      } catch (NumberFormatException e) {
        Log.warn("Setting " + key + ": not a colour: " + v);
      }
    }
    return defaultValue;
  }

  /**
   * @return the key of {@link #getReaderName(int)}, for messages
   */
  public String getReaderKey(int i) {
    // Slot 2, for example, gives welroren.reader.name.2.
    return "welroren.reader.name." + i;
  }

  /** Checks certificates online by OCSP. */
  public boolean isOcspEnabled() {
    return getBoolean("welroren.ocsp.enabled", true);
  }

  /** Checks the signer certificate by OCSP. */
  public boolean isCheckSignerOcsp() {
    return getBoolean("welroren.check.signer.ocsp", true);
  }

  /** Checks the issuer certificate by OCSP. */
  public boolean isCheckIssuerOcsp() {
    return getBoolean("welroren.check.issuer.ocsp", true);
  }

  /** Checks the authority certificates by OCSP. */
  public boolean isCheckAuthorityOcsp() {
    return getBoolean("welroren.check.authority.ocsp", true);
  }

  /** Checks the authentication certificate of a card. */
  public boolean isCheckAuthCert() {
    return getBoolean("welroren.check.auth.cert", true);
  }

  /** Checks the decryption certificate of a card. */
  public boolean isCheckDecryptCert() {
    return getBoolean("welroren.check.decrypt.cert", true);
  }

  /** Greatest age of an OCSP response in seconds; 0 or less turns the age check off. */
  public int getTimeTolerance() {
    // 3600 seconds is one hour.
    return getInt("welroren.time.tolerance", 3600);
  }

  /** Minor HTTP version of OCSP requests (HTTP/1.x). */
  public int getHttpVersion() {
    // The default 1 requests HTTP/1.1.
    return getInt("welroren.http.version", 1);
  }

  /** Sends OCSP requests through java.net instead of the own socket connection. */
  public boolean isSimpleConnection() {
    return getBoolean("welroren.simple.connection", false);
  }

  /** Days before the expiry of a certificate from which a warning is given; 0 gives none. */
  public int getCertCount() {
    // By default the warning starts 30 days ahead.
    return getInt("welroren.cert.count", 30);
  }

  /** Seconds between two revocation checks of an opened sign unit. */
  public int getCheckTimeoutSeconds() {
    // 86400 seconds is one day.
    return getInt("welroren.check.timeout.seconds", 86400);
  }

  /** Enters the PIN on the reader's pin pad where there is one. */
  public boolean isSecurePinEntry() {
    return getBoolean("welroren.secure.pin.entry", true);
  }

  /** Reads the certificate of a TeleSec card to choose its key type. */
  public boolean isTeleSecCertificateCheckEnabled() {
    return getBoolean("welroren.tele.sec.certificate.check.enabled", true);
  }

  /** Takes the advanced (elliptic curve) certificate of a TeleSec card. */
  public boolean useTeleSecAdvancedCertificate() {
    return getBoolean("welroren.use.tele.sec.advanced.certificate", false);
  }

  /** Searches CT-API card readers. */
  public boolean isCtApiEnabled() {
    return getBoolean("welroren.ct.api.enabled", true);
  }

  /** Searches PC/SC card readers. */
  public boolean isPcscEnabled() {
    return getBoolean("welroren.pcsc.enabled", true);
  }

  /** Treats a PKCS#11 reader as having a pin pad only while it is connected. */
  public boolean isPcscMode() {
    return getBoolean("welroren.pcsc.mode", true);
  }

  /** Searches PKCS#11 tokens. */
  public boolean isPkcs11Enabled() {
    return getBoolean("welroren.pkcs11.enabled", true);
  }

  /** Searches this CT-API reader type. */
  public boolean isCybJkEnabled() {
    return getBoolean("welroren.cyb.jk.enabled", true);
  }

  /**
   * Like isCybJkEnabled, each switch from here to isOmnikeyEnabled defaults to true, so its reader
   * type is only turned off by the value false.
   */
  public boolean isKaanEnabled() {
    return getBoolean("welroren.kaan.enabled", true);
  }

  public boolean isTowiEnabled() {
    return getBoolean("welroren.towi.enabled", true);
  }

  public boolean isOrgaEnabled() {
    return getBoolean("welroren.orga.enabled", true);
  }

  public boolean isCardMEnabled() {
    return getBoolean("welroren.card.m.enabled", true);
  }

  public boolean isChipPEnabled() {
    return getBoolean("welroren.chip.p.enabled", true);
  }

  public boolean isCherryEnabled() {
    return getBoolean("welroren.cherry.enabled", true);
  }

  public boolean isBitsNEnabled() {
    return getBoolean("welroren.bits.n.enabled", true);
  }

  public boolean isBitsCEnabled() {
    return getBoolean("welroren.bits.c.enabled", true);
  }

  public boolean isBitsFEnabled() {
    return getBoolean("welroren.bits.f.enabled", true);
  }

  public boolean isScmHealthEnabled() {
    return getBoolean("welroren.scm.health.enabled", true);
  }

  public boolean isGerTelEnabled() {
    return getBoolean("welroren.ger.tel.enabled", true);
  }

  public boolean isHypEnabled() {
    return getBoolean("welroren.hyp.enabled", true);
  }

  public boolean isCardStarMEnabled() {
    return getBoolean("welroren.card.star.m.enabled", true);
  }

  public boolean isOmnikeyEnabled() {
    return getBoolean("welroren.omnikey.enabled", true);
  }

  /** Card reader of slot i; slot 0 falls back to the default reader. */
  public String getReaderName(int i) {
    // There is no default: null when the key is absent.
    return getString(getReaderKey(i), null);
  }

  /**
   * Key file of the server's soft certificate unit i (SignUnitFactory, with the server's connector
   * and JAR); the list ends at the first index without one. The client's own soft key is
   * key.file.prefix / key.file.suffix of SignerSettings.
   */
  public String getSoftCertPath(int i) {
    // The index goes into the key, e.g. welroren.soft.cert.path.0; the three keys of one unit
    // share the same index.
    return getString("welroren.soft.cert.path." + i, null);
  }

  /** Certificate file of the server's soft certificate unit i. */
  public String getSoftCertKey(int i) {
    return getString("welroren.soft.cert.key." + i, null);
  }

  /** Key password of the server's soft certificate unit i. */
  public String getSoftCertLabel(int i) {
    return getString("welroren.soft.cert.label." + i, null);
  }

  /** Directory of the card reader drivers; null puts them under the user's home. */
  public String getDriverDirectoryPath() {
    return getString("welroren.driver.directory.path", null);
  }

  /** Name of the driver directory under the user's home. */
  public String getDriverDirectoryName() {
    return getString("welroren.driver.directory.name", ".secsigner");
  }

  /** File of a JAR whose resources override the server JAR. */
  public String getJarOverrideName() {
    return getString("welroren.jar.override.name", null);
  }

  /** Language of the OID names of the server JAR. */
  public String getOidResourceName() {
    return getString("welroren.oid.resource.name", "de");
  }

  /** Country of the OID names of the server JAR. */
  public String getOidBundleName() {
    return getString("welroren.oid.bundle.name", "DE");
  }

  /** Width of the document dialog. */
  public int getDialogWidth() {
    return getInt("welroren.dialog.width", 700);
  }

  /** Height of the document dialog. */
  public int getDialogHeight() {
    return getInt("welroren.dialog.height", 600);
  }

  /** Background of the document dialog. */
  public Color getBackgroundColor() {
    return getColor("welroren.background.color", Color.white);
  }

  /** Font size of text documents. */
  public int getFontSize(int defaultValue) {
    // The caller supplies the default, so an absent key keeps the caller's own size.
    return getInt("welroren.font.size", defaultValue);
  }

  /** Scroll step of the viewer; 0 or less keeps the default. */
  public int getScrollIncrement() {
    return getInt("welroren.scroll.increment", 0);
  }

  /** Shows the pages of a document one below the other. */
  public boolean isContinuousScroll() {
    return getBoolean("welroren.continuous.scroll", false);
  }

  /** Shows two pages side by side. */
  public boolean isDoublePage() {
    return getBoolean("welroren.double.page", false);
  }

  /** Zoom of a document type, e.g. welroren.zoom.pdf; 0 or less fits the page. */
  public float getZoom(String type) {
    // The type is appended as given, so "pdf" reads welroren.zoom.pdf; the default is 1.0.
    return getFloat("welroren.zoom." + type, 1.0f);
  }

  /** Resets the zoom when the page changes. */
  public boolean isZoomResetOnPageChange() {
    return getBoolean("welroren.zoom.reset.on.page.change", false);
  }

  /** XML view: 0 source, 1 formatted, 2 second mode. */
  public int getXmlViewMode() {
    return getInt("welroren.xml.view.mode", 0);
  }

  /** Scaling hint of images (java.awt.Image.SCALE_*). */
  public int getImageScaleHint() {
    // Stored as the int value of the java.awt.Image constant, so the file must hold the number,
    // not the constant's name.
    return getInt("welroren.image.scale.hint", Image.SCALE_SMOOTH);
  }

  /** Rendering hint of images: 0 quality, 1 speed. */
  public int getImageRenderHint() {
    return getInt("welroren.image.render.hint", 0);
  }

  /** Shows JPEG images. */
  public boolean isExtendedImageSupport() {
    return getBoolean("welroren.extended.image.support", true);
  }

  /** Validates PDF documents when they are shown. */
  public boolean isValidationEnabled() {
    return getBoolean("welroren.validation.enabled", true);
  }

  /** Draws a square focus mark on image buttons. */
  public boolean useSquareFocus() {
    return getBoolean("welroren.use.square.focus", false);
  }

  /** Colour of the focus mark of buttons. */
  public Color getButtonAccentColor() {
    // Defaults to null, so callers must handle an unset colour; the same holds for the other
    // colour getters without a default argument.
    return getColor("welroren.button.accent.color", null);
  }

  /** Writes button texts in capitals. */
  public boolean isUppercaseButtons() {
    return getBoolean("welroren.uppercase.buttons", false);
  }

  /** Writes label texts in capitals. */
  public boolean isUppercaseLabels() {
    return getBoolean("welroren.uppercase.labels", false);
  }

  /** Uses the bold standard font. */
  public boolean isBoldStandardFont() {
    return getBoolean("welroren.bold.standard.font", false);
  }

  /** Size of the standard font. */
  public int getStandardFontSize() {
    return getInt("welroren.standard.font.size", 12);
  }

  /** Size of the label font. */
  public int getLabelFontSize() {
    return getInt("welroren.label.font.size", 12);
  }

  /** Size of the button font; 0 takes the standard size. */
  public int getButtonFontSize() {
    // The default 0 leaves the size to the standard font size.
    return getInt("welroren.button.font.size", 0);
  }

  /** Size of the header font. */
  public int getHeaderFontSize() {
    return getInt("welroren.header.font.size", 14);
  }

  /** Smallest size a button text is shrunk to. */
  public int getMinFontSize() {
    return getInt("welroren.min.font.size", 8);
  }

  /** Shrinks button texts that do not fit. */
  public boolean isScaleFontAllowed() {
    return getBoolean("welroren.scale.font.allowed", true);
  }

  /** Writes bold button texts that do not fit in plain. */
  public boolean isBoldToPlainAllowed() {
    return getBoolean("welroren.bold.to.plain.allowed", true);
  }

  /** Uses the standard font for labels when there is no label font. */
  public boolean useStandardFontForLabels() {
    return getBoolean("welroren.use.standard.font.for.labels", true);
  }

  /** Shift of button texts from the middle, in pixels. */
  public int getTextBaselineOffset() {
    return getInt("welroren.text.baseline.offset", 0);
  }

  /** Colour of button texts. */
  public Color getTextColor() {
    return getColor("welroren.text.color", Color.black);
  }

  /** Colour of button texts under the mouse; null keeps the text colour. */
  public Color getOverTextColor() {
    return getColor("welroren.over.text.color", null);
  }

  /** Colour of texts drawn by the skin. */
  public Color getDefaultTextColor(Color defaultValue) {
    return getColor("welroren.default.text.color", defaultValue);
  }

  /** Writes button texts in bold. */
  public boolean isBoldButtons() {
    return getBoolean("welroren.bold.buttons", true);
  }

  /** Gap between the lines of a select label. */
  public int getSelectLineGap() {
    return getInt("welroren.select.line.gap", 2);
  }

  /** Padding of labels. */
  public int getLabelPaddingLeft() {
    return getInt("welroren.label.padding.left", 4);
  }

  /**
   * Right padding defaults to the same 4 as the left; top and bottom default to 2.
   */
  public int getLabelPaddingRight() {
    return getInt("welroren.label.padding.right", 4);
  }

  public int getLabelPaddingTop() {
    return getInt("welroren.label.padding.top", 2);
  }

  public int getLabelPaddingBottom() {
    return getInt("welroren.label.padding.bottom", 2);
  }

  /** Colour of select label texts. */
  public Color getSelectTextColor(Color defaultValue) {
    return getColor("welroren.select.text.color", defaultValue);
  }

  /** Colour of select label texts under the mouse. */
  public Color getSelectHighlightTextColor() {
    return getColor("welroren.select.highlight.text.color", null);
  }

  /** Colour of disabled select label texts. */
  public Color getDisabledSelectTextColor() {
    return getColor("welroren.disabled.select.text.color", null);
  }

  /** Colour of the image-backed select labels. */
  public Color getSelectBorderColor(Color defaultValue) {
    return getColor("welroren.select.border.color", defaultValue);
  }

  /** Colour of label texts. */
  public Color getLabelTextColor(Color defaultValue) {
    return getColor("welroren.label.text.color", defaultValue);
  }

  /** Writes highlighted select labels in bold. */
  public boolean isBoldSelectHighlight(boolean defaultValue) {
    return getBoolean("welroren.bold.select.highlight", defaultValue);
  }

  /** Writes select labels in bold. */
  public boolean isBoldSelectText(boolean defaultValue) {
    return getBoolean("welroren.bold.select.text", defaultValue);
  }

  /** Keeps a numeric prefix ("1.") in select label texts. */
  public boolean isKeepNumericPrefix() {
    return getBoolean("welroren.keep.numeric.prefix", false);
  }

  /** Padding of select labels. */
  public int getSelectPaddingLeft() {
    return getInt("welroren.select.padding.left", 4);
  }

  public int getSelectPaddingRight() {
    return getInt("welroren.select.padding.right", 4);
  }

  public int getSelectPaddingTop() {
    return getInt("welroren.select.padding.top", 2);
  }

  public int getSelectPaddingBottom() {
    return getInt("welroren.select.padding.bottom", 2);
  }

  /** Writes labels with an image in bold. */
  public boolean isBoldLabelWithImage() {
    return getBoolean("welroren.bold.label.with.image", false);
  }

  /** Size of separators. */
  public int getSeparatorWidth() {
    return getInt("welroren.separator.width", 1);
  }

  public int getSeparatorHeight() {
    return getInt("welroren.separator.height", 1);
  }

  /** Colour of header texts. */
  public Color getHeaderTextColor() {
    return getColor("welroren.header.text.color", Color.black);
  }

  /** Place of the header text. */
  public int getHeaderTextX() {
    return getInt("welroren.header.text.x", 10);
  }

  /**
   * The default place is (10, 20).
   */
  public int getHeaderTextY() {
    return getInt("welroren.header.text.y", 20);
  }
}
