/*
 * Holds the inputs and options for signing one document in mutable fields with plain getters and
 * setters, none of which validate or copy their arguments. Arrays, vectors and other objects are
 * kept by reference, so a caller that alters an array after handing it over alters these settings
 * too. Construction picks the document source: either a stream, kept as the credentials, or a byte
 * array, kept as the data; the other of the two then stays null.
 */
package welroren.secsignersigg;

import java.util.Vector;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * This class encapsulates document specific signature settings.
 */
class SignatureSettings2
{
  private byte[] data;
  private DocumentStream credentials;
  private byte[] hash;
  private byte[] signature;
  private byte[] certificate;
  private byte[] timestamp;
  private byte[] archiveHash;
  private byte[] documentHash;
  private byte[] signatureValue;
  private boolean hashOnly = false;
  private byte[] encryptedKey;

  private String profile;
  private String reason;
  private String location;
  private Vector entries;

  /**
   * Default returned by getSelectionMode until setSelectionMode replaces it; a null passed in is
   * stored and returned as is.
   */
  private String selectionMode = "autoselect";
  /**
   * Visible by default; only setVisible turns it off.
   */
  private boolean visible = true;
  private byte[] extra;
  private boolean checked = false;
  private boolean enabled = false;
  /**
   * Starts at 0; setLevel accepts any int, negative ones included.
   */
  private int level = 0;
  private String name;
  private String owner;
  private String title;
  private XPathTransformFilter[] transforms;
  private PDFAnnotationDataItem annotation;
  /**
   * Private and assigned by no method of this class, so isReady always reports false.
   */
  private boolean ready;
  /**
   * Boxed and never assigned here, so getTimeoutMillis returns null rather than a number.
   */
  private Long timeoutMillis;

  /**
   * Like ready, never set by this class, so isValid returns false.
   */
  private boolean valid = false;
  private String subject;
  private String contentType;
  private String fileName;

  /**
   * Only the stream is set; data and hash stay null, so getData returns null for settings built
   * this way.
   */
  public SignatureSettings2(DocumentStream docStream)
  {
    this.credentials = docStream;
  }

  /**
   * Despite the parameter name, the bytes go into data, not hash, so getHash stays null until
   * setHash is called.
   */
  public SignatureSettings2(byte[] hash)
  {
    this.data = hash;
  }

  public byte[] getData()
  {
    return this.data;
  }

  public DocumentStream getCredentials()
  {
    return this.credentials;
  }

  /**
   * Replaces the hash array by reference; passing null clears it.
   */
  public void setHash(byte[] docHash)
  {
    this.hash = docHash;
  }

  public byte[] getHash()
  {
    return this.hash;
  }

  public byte[] getSignature()
  {
    return this.signature;
  }

  public byte[] getCertificate()
  {
    return this.certificate;
  }

  public byte[] getTimestamp()
  {
    return this.timestamp;
  }

  public byte[] getArchiveHash()
  {
    return this.archiveHash;
  }

  public byte[] getDocumentHash()
  {
    return this.documentHash;
  }

  public byte[] getSignatureValue()
  {
    return this.signatureValue;
  }

  public void setHashOnly(boolean hashOnly)
  {
    this.hashOnly = hashOnly;
  }

  public boolean isHashOnly()
  {
    return this.hashOnly;
  }

  public void setEncryptedKey(byte[] encryptedKey)
  {
    this.encryptedKey = encryptedKey;
  }

  public byte[] getEncryptedKey()
  {
    return this.encryptedKey;
  }

  /**
   * Protected, so readable only from this package and subclasses; profile has no setter here and
   * starts null.
   */
  protected String getProfile()
  {
    return this.profile;
  }

  public void setReason(String reason)
  {
    this.reason = reason;
  }

  public String getLocation()
  {
    return this.location;
  }

  public void setLocation(String location)
  {
    this.location = location;
  }

  public String getReason()
  {
    return this.reason;
  }

  public void setSelectionMode(String selectionMode)
  {
    this.selectionMode = selectionMode;
  }

  public String getSelectionMode()
  {
    return this.selectionMode;
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  public boolean isVisible()
  {
    return this.visible;
  }

  public byte[] getExtra()
  {
    return this.extra;
  }

  public void setExtra(byte[] bytes)
  {
    this.extra = bytes;
  }

  public void setChecked(boolean isChecked)
  {
    this.checked = isChecked;
  }

  public boolean isChecked()
  {
    return this.checked;
  }

  public void setEnabled(boolean isEnabled)
  {
    this.enabled = isEnabled;
  }

  public boolean isEnabled()
  {
    return this.enabled;
  }

  public void setLevel(int level)
  {
    this.level = level;
  }

  public int getLevel()
  {
    return this.level;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return this.name;
  }

  public void setOwner(String owner)
  {
    this.owner = owner;
  }

  public String getOwner()
  {
    return this.owner;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public String getTitle()
  {
    return this.title;
  }

  public void setTransforms(XPathTransformFilter[] filter)
  {
    this.transforms = filter;
  }

  public XPathTransformFilter[] getTransforms()
  {
    return this.transforms;
  }

  /**
   * Keeps the given raw Vector itself; elements are not type-checked and later changes to it show
   * through getEntries.
   */
  public void setEntries(Vector entries)
  {
    this.entries = entries;
  }

  public Vector getEntries()
  {
    return entries;
  }

  public void setAnnotation(PDFAnnotationDataItem annotation)
  {
    this.annotation = annotation;
  }

  public PDFAnnotationDataItem getAnnotation()
  {
    return this.annotation;
  }

  public boolean isReady()
  {
    return ready;
  }

  public Long getTimeoutMillis()
  {
    return this.timeoutMillis;
  }


  public boolean isValid()
  {
    return this.valid;
  }

  public void setSubject(String subject)
  {
    this.subject = subject;
  }

  public String getSubject()
  {
    return this.subject;
  }

  public String getContentType()
  {
    return this.contentType;
  }

  public void setContentType(String contentType)
  {
    this.contentType = contentType;
  }

  public String getFileName()
  {
    return this.fileName;
  }

  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }
}
