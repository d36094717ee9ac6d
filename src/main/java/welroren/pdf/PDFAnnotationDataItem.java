package welroren.pdf;

import java.io.Serializable;

/**
 * The visible appearance of a PDF signature: whether it is shown, where (position code), its
 * image, texts and link.
 */
public class PDFAnnotationDataItem implements Serializable {

  /**
   * A fixed version number: streams written before a field is added or removed still read, with
   * any new fields left at their defaults.
   */
  private static final long serialVersionUID = 1L;

  /**
   * All flags start false and all references null, so a new item reports the signature as not
   * shown until setPdfDisplayAnnotation(true).
   */
  private boolean pdfDisplayAnnotation;
  private boolean pdfTransparentBackground;
  private boolean pdfScaleSigImage;
  private boolean pdfSigImageText;
  private boolean pdfSigAnnotLabels;
  private boolean invertPageRotation;
  private String pdfSigLocation;
  private String pdfSigReason;
  private String pdfSigTextAnnot;
  private String pdfSigTextSizeAndPosition;
  private String pdfLinkUrl;
  /**
   * The default 0 lies in none of the ranges listed at getPdfSigPosition.
   */
  private int pdfSigPosition;
  /**
   * Both arrays are kept as given, not copied: changing the caller's array afterwards changes this
   * item.
   */
  private byte[] pdfSigImage;
  private byte[] pdfLinkImage;

  public PDFAnnotationDataItem() {
  }

  /** @return whether the signature is shown on the page */
  public boolean getPdfDisplayAnnotation() {
    return pdfDisplayAnnotation;
  }

  public void setPdfDisplayAnnotation(boolean b) {
    pdfDisplayAnnotation = b;
  }

  public boolean getPdfTransparentBackground() {
    return pdfTransparentBackground;
  }

  public void setPdfTransparentBackground(boolean b) {
    pdfTransparentBackground = b;
  }

  /** @return whether the signature image is scaled to the signature's box */
  public boolean isPdfScaleSigImage() {
    return pdfScaleSigImage;
  }

  public void setPdfScaleSigImage(boolean b) {
    pdfScaleSigImage = b;
  }

  /** @return whether the signature text is drawn beside the image */
  public boolean getPdfSigImageText() {
    return pdfSigImageText;
  }

  public void setPdfSigImageText(boolean b) {
    pdfSigImageText = b;
  }

  /** @return whether the signature texts get their captions */
  public boolean isPdfSigAnnotLabels() {
    return pdfSigAnnotLabels;
  }

  public void setPdfSigAnnotLabels(boolean b) {
    pdfSigAnnotLabels = b;
  }

  public boolean getInvertPageRotation() {
    return invertPageRotation;
  }

  public void setInvertPageRotation(boolean b) {
    invertPageRotation = b;
  }

  public String getPdfSigLocation() {
    return pdfSigLocation;
  }

  public void setPdfSigLocation(String s) {
    pdfSigLocation = s;
  }

  public String getPdfSigReason() {
    return pdfSigReason;
  }

  public void setPdfSigReason(String s) {
    pdfSigReason = s;
  }

  /** @return the text of a note added to the signature, or null */
  public String getPdfSignatureTextAnnot() {
    return pdfSigTextAnnot;
  }

  public void setPdfSigTextAnnot(String s) {
    pdfSigTextAnnot = s;
  }

  /** @return font size and place of the text, "ffhhvv": size, left and top in percent */
  public String getPdfSigTextSizeAndPosition() {
    return pdfSigTextSizeAndPosition;
  }

  public void setPdfSigTextSizeAndPosition(String s) {
    pdfSigTextSizeAndPosition = s;
  }

  public String getPdfLinkUrl() {
    return pdfLinkUrl;
  }

  public void setPdfLinkUrl(String s) {
    pdfLinkUrl = s;
  }

  /**
   * @return the place: 1 to 6 a place on the first page, 7 to 18 one on the last page, 10000 or
   *         more page * 10000 plus left and top in percent, below 0 the last page
   */
  public int getPdfSigPosition() {
    return pdfSigPosition;
  }

  public void setPdfSigPosition(int i) {
    pdfSigPosition = i;
  }

  /** @return the JPEG image of the signature, or null */
  public byte[] getPdfSigImage() {
    return pdfSigImage;
  }

  public void setPdfSigImage(byte[] b) {
    pdfSigImage = b;
  }

  /** @return the JPEG image of the link, or null */
  public byte[] getPdfLinkImage() {
    return pdfLinkImage;
  }

  public void setPdfLinkImage(byte[] b) {
    pdfLinkImage = b;
  }
}
