/*
 * Carries the inputs and results of one signing or verification run as plain fields behind
 * SignatureSettings accessors. Several accessor pairs are aliases over one field, for example
 * document and dataToBeSigned or signature and signedData, so writing through either name changes
 * what both read. Per-signer verification reports live in two parallel arrays indexed up to
 * numberOfSigners, which setNumberOfSigners and addVerificationReports keep in step. OCSP
 * responses are held in a Hashtable keyed by the verification data. getDeepCopy builds a separate
 * record, serializing its structured fields, while copyValues copies references only.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * This class contains input or output parameters for signature creation
 * and verification. 
 *
 */
public class
SignatureRecord implements Serializable, SignatureSettings {

  //------------------------------------------ Variables

  private String                        signatureUrl;
  private String                        signatureFileName;
  private String                        documentUrl;
  private String                        documentFileName;
  private String                        documentFileNameExtension;
  /**
   * Backs getDocument, setDocument, getDataToBeSigned and setDataToBeSigned; getDeepCopy passes it
   * through ByteUtil.copyBytes, while copyValues shares the reference.
   */
  private byte[]                        document;
  /**
   * Set only through the setDocumentStream overloads or setDataToBeSignedStream; a null
   * InputStream leaves it null, which isInputStreamNull reports.
   */
  private DocumentStream                documentStream;
  /**
   * Count of filled report slots; addVerificationReports writes the next report at this index and
   * then increments it.
   */
  private int                           numberOfSigners;
  /**
   * Parallel with verificationReportsXml: index i holds the text and the XML report for signer i,
   * and every method here that replaces one of the two arrays replaces the other as well.
   */
  private String[]                      verificationReports;
  private String[]                      verificationReportsXml;
  private Integer                       documentType;
  private String                        charset;
  private byte[]                        oldSignature;
  /**
   * Shared by the signature and signedData accessor pairs.
   */
  private byte[]                        signature;
  /**
   * Shared by the signatureCiphered and cipheredData accessor pairs.
   */
  private byte[]                        signatureCiphered;
  private byte[]                        signatureDecrypted;
  /**
   * Shared by the documentCiphered and dataToSignCiphered accessor pairs.
   */
  private byte[]                        documentCiphered;
  private byte[]                        ocspResponseFirstSigner;
  /**
   * Maps a ByteArray wrapper of verification data to an OCSP response; because each call wraps the
   * bytes in a new ByteArray, lookups depend on ByteArray's equals and hashCode.
   */
  private Hashtable                     ocspResponses = new Hashtable();
  private byte[]                        timestamp;
  private byte[][]                      evidenceRecords;
  private String[]                      evidenceRecordFileNames;
  /**
   * Defaults to 0; the Integer setter also maps null to 0.
   */
  private int                           formatType = 0;
  private String                        signatureId;
  private String                        xmlDSigNameSpaceName;
  private String                        xmlDSigNodePath;
  private XPathTransformFilter[]        xmlDSigTransformFilters;
  /**
   * The three include flags are Boolean objects, so they can be null as well as true or false;
   * getDeepCopy keeps a null as null.
   */
  private Boolean                       includeDocument;
  private Boolean                       includeSignatureIntoPdf;
  private Boolean                       includeSignersCertificate;
  private String                        hashAlgorithm;
  private boolean                       pssPadding = false;
  private byte[]                        certificate;
  private PDFAnnotationDataItem         pdfAnnotation;
  private String                        signersProfessionInfo;
  private String                        description;

    /**
     * @see SignatureSettings#getDocumentUrl()
     */
  public String
  getDocumentUrl() {
    return documentUrl;
  }

    /**
     * @see SignatureSettings#setDocumentUrl(String)
     */
  public void
  setDocumentUrl(final String documentUrl) {
    this.documentUrl = documentUrl;
  }


    /**
     * @see SignatureSettings#getDataUrl()
     */
  public String
  getDataUrl() {
    // Reads the same documentUrl field as getDocumentUrl.
    return documentUrl;
  }


    /**
     * @see SignatureSettings#setDataUrl(String)
     */
  public void
  setDataUrl(final String documentUrl) {
    // Writes documentUrl, replacing any value set through setDocumentUrl.
    this.documentUrl = documentUrl;
  }


    /**
     * @see SignatureSettings#setDocumentFileName(String)
     */
  public void
  setDocumentFileName(final String documentFileName) {
    this.documentFileName = documentFileName;
  }
  

    /**
     * @see SignatureSettings#getDocumentFileName()
     */
  public String
  getDocumentFileName() {
    return documentFileName;
  }

  public void
  setDocumentFileNameExtension(final String documentFileNameExtension) {
    this.documentFileNameExtension = documentFileNameExtension;
  }
  
  
  public String
  getDocumentFileNameExtension() {
    return documentFileNameExtension;
  }

  
    /**
     * @see SignatureSettings#setSignatureUrl(String)
     */
  public void
  setSignatureUrl(final String signatureUrl) {
    this.signatureUrl = signatureUrl;
  }
  
  
    /**
     * @see SignatureSettings#getSignatureUrl()
     */
  public String
  getSignatureUrl() {
    return signatureUrl;
  }
  
  
    /**
     * @see SignatureSettings#setSignatureFileName(String)
     */
  public void
  setSignatureFileName(final String signatureFileName) {
    this.signatureFileName = signatureFileName;
  }
  
  
  /**
   * @see SignatureSettings#getSignatureFileName()
   */
  public String
  getSignatureFileName() {
    return signatureFileName;
  }

  
    /**
     * @see SignatureSettings#setDocument(byte[])
     */
  public void
  setDocument(final byte[] document) {
    this.document = document;
  }
  
  
    /**
     * @see SignatureSettings#getDocument()
     */
  public byte[]
  getDocument() {
    return document;
  }

  
    /**
     * @see SignatureSettings#setDataToBeSigned(byte[])
     */
  public void
  setDataToBeSigned(final byte[] document) {
    // Writes the document field, so it replaces bytes given through setDocument.
    this.document = document;
  }
  
  
    /**
     * @see SignatureSettings#getDataToBeSigned()
     */
  public byte[]
  getDataToBeSigned() {
    return document;
  }
  
  
  public void
  setDocumentStream(final DocumentStream documentStream) {
    // Takes an existing wrapper as is, including null.
    this.documentStream = documentStream;
  }
  
  
  public void
  setDocumentStream(final InputStream inputStream) {
    // A null stream clears the field instead of being wrapped, so isInputStreamNull then returns
    // true.
    documentStream =
        null == inputStream ? null : new DocumentStream(inputStream);
  }
  
  
  public boolean
  isInputStreamNull() {
    // Tests only whether the wrapper exists; the wrapped stream and its data are not examined.
    return (null == documentStream);
  }
  
  
  public DocumentStream
  getDocumentStream() {
    // Returns the same wrapper as getDataToBeSignedStream.
    return documentStream;
  }

    
    /**
     * @see SignatureSettings#setDataToBeSignedStream(java.io.InputStream)
     */
  public void
  setDataToBeSignedStream(final InputStream inputStream) {
    // Delegates to the InputStream overload, so null is handled the same way.
    setDocumentStream(inputStream);
  }

    
    /**
     * @see SignatureSettings#getDataToBeSignedStream()
     */
  public DocumentStream
  getDataToBeSignedStream() {
    // Same field as getDocumentStream; may be null.
    return documentStream;
  }

    
    /**
     * @see SignatureSettings#setDocumentType(Integer)
     */
  public void
  setDocumentType(final Integer documentType) {
    this.documentType = documentType;
  }


    /**
     * @see SignatureSettings#getDocumentType()
     */
  public Integer
  getDocumentType() {
    return documentType;
  }

  
    /**
     * @see SignatureSettings#setMimeType
     */
  public void
  setMimeType(final String mimeType) {
    // The mime type is not stored.
  }

  
    /**
     * @see SignatureSettings#setCharset(String)
     */
  public void
  setCharset(final String charset) {
    this.charset = charset;
  }
  
  
    /**
     * @see SignatureSettings#getCharset()
     */
  public String
  getCharset() {
    return charset;
  }

  
  /**
   * @see SignatureSettings#setOldSignature(byte[])
   */
  public void
  setOldSignature(final byte[] oldSignature) {
    this.oldSignature = oldSignature;
  }


  /**
   * @see SignatureSettings#getOldSignature()
   */
  public byte[]
  getOldSignature() {
    return oldSignature;
  }
  

    /**
     * @see SignatureSettings#setSignature(byte[])
     */
  public void
  setSignature(final byte[] signature) {
    this.signature = signature;
  }
  
  
    /**
     * @see SignatureSettings#getSignature()
     */
  public byte[]
  getSignature() {
    return signature;
  }
  

    /**
     * @see SignatureSettings#setSignedData(byte[])
     */
  public void
  setSignedData(final byte[] signature) {
    // Writes the signature field, so getSignature returns the same bytes.
    this.signature = signature;
  }
  
  
    /**
     * @see SignatureSettings#getSignedData()
     */
  public byte[]
  getSignedData() {
    return signature;
  }
  

  /**
   * @see SignatureSettings#setSignatureDecrypted(byte[])
   */
  public void
  setSignatureDecrypted(final byte[] signatureDecrypted) {
    this.signatureDecrypted = signatureDecrypted;
  }

  
  /**
   * @see SignatureSettings#getSignatureDecrypted()
   */
  public byte[]
  getSignatureDecrypted() {
    return signatureDecrypted;
  }
  
  
    /**
     * @see SignatureSettings#setSignatureCiphered(byte[])
     */
  public void
  setSignatureCiphered(final byte[] signatureCiphered) {
    this.signatureCiphered = signatureCiphered;
  }
  
  
    /**
     * @see SignatureSettings#getSignatureCiphered()
     */
  public byte[]
  getSignatureCiphered() {
    return signatureCiphered;
  }
  

    /**
     * @see SignatureSettings#setCipheredData(byte[])
     */
  public void
  setCipheredData(final byte[] signatureCiphered) {
    // Same field as setSignatureCiphered.
    this.signatureCiphered = signatureCiphered;
  }
  
  
    /**
     * @see SignatureSettings#getCipheredData()
     */
  public byte[]
  getCipheredData() {
    return signatureCiphered;
  }
  

    /**
     * @see SignatureSettings#setDocumentCiphered(byte[])
     */
  public void
  setDocumentCiphered(final byte[] documentCiphered) {
    this.documentCiphered = documentCiphered;
  }
  
  
    /**
     * @see SignatureSettings#getDocumentCiphered()
     */
  public byte[]
  getDocumentCiphered() {
    return documentCiphered;
  }

    
    /**
     * @see SignatureSettings#setDataToSignCiphered(byte[])
     */
  public void
  setDataToSignCiphered(final byte[] documentCiphered) {
    // Same field as setDocumentCiphered.
    this.documentCiphered = documentCiphered;
  }
  
  
    /**
     * @see SignatureSettings#getDataToSignCiphered()
     */
  public byte[]
  getDataToSignCiphered() {
    return documentCiphered;
  }


  /**
   * @see SignatureSettings#setOCSPResponseFirstSigner(byte[])
   */
  public void
  setOCSPResponseFirstSigner(final byte[] ocspResponse) {
    // Held apart from the ocspResponses table; setOCSPResponse does not touch it.
    ocspResponseFirstSigner = ocspResponse;
  }


  /**
   * @see SignatureSettings#getOcspResponseFirstSigner()
   */
  public byte[]
  getOcspResponseFirstSigner() {
    return ocspResponseFirstSigner;
  }
  
  
  /**
   * @see SignatureSettings#setOCSPResponse(byte[], byte[])
   */
  public void
  setOCSPResponse(final byte[] verificationData, final byte[] ocspResponse) {
    // A second call with equal verification data replaces the earlier response; a null response
    // makes Hashtable throw NullPointerException.
    ocspResponses.put(new ByteArray(verificationData), ocspResponse);
  }


  /**
   * @see SignatureSettings#getOcspResponse(byte[])
   */
  public byte[]
  getOcspResponse(final byte[] verificationData) {
    // Returns null when no response was stored for these bytes.
    return (byte[])ocspResponses.get(new ByteArray(verificationData));
  }


    /**
     * @see SignatureSettings#getNumberOfSigners()
     */
  public int
  getNumberOfSigners() {
    return numberOfSigners;
  }


    /**
     * @see SignatureSettings#setNumberOfSigners(int)
     */
  public void
  setNumberOfSigners(final int numberOfSigners) {
    this.numberOfSigners = numberOfSigners;
    // Arrays are rebuilt only when missing or of a different length, and rebuilding drops all
    // earlier reports; e.g. going from 2 to 3 signers leaves three null slots, while setting 3
    // again on length-3 arrays keeps them.
    if (null == verificationReports ||
      verificationReports.length != numberOfSigners) {
      // Both arrays get the same new length, so index i is valid in each.
      verificationReports = new String[this.numberOfSigners];
      verificationReportsXml = new String[this.numberOfSigners];
    }
  }


    /**
     * @see SignatureSettings#addVerificationReports(String, String)
     */
  public void
  addVerificationReports(final String verificationReport,
    final String verificationReportXml) {
    // With no signers counted yet, fresh one-element arrays replace whatever was there.
    if (numberOfSigners == 0) {
      verificationReports = new String[1];
      verificationReportsXml = new String[1];
    } else {
      // Grows each array by one, copying the first numberOfSigners entries; e.g. with 2 signers
      // both arrays become length 3 and the new reports go to index 2. The copy needs both arrays
      // to hold at least numberOfSigners entries, which setNumberOfSigners provides.
      final String[] helper1 = new String[numberOfSigners + 1];
      System.arraycopy(verificationReports, 0, helper1, 0, numberOfSigners);
      verificationReports = helper1;
      final String[] helper2 = new String[numberOfSigners + 1];
      System.arraycopy(verificationReportsXml, 0, helper2, 0, numberOfSigners);
      verificationReportsXml = helper2;
    }
    setVerificationReports(numberOfSigners, verificationReport,
      verificationReportXml);
    // Incremented last, so the index used above is the old count, and getVerificationReport then
    // returns the report just added.
    numberOfSigners++;
  }

  
    /**
     * @see welroren.secsignersigg.SignatureSettings#setVerificationReports(int, String, String)
     */
  public void
  setVerificationReports(final int index, final String verificationReport,
    final String verificationReportXml) {
    // The arrays must already exist through setNumberOfSigners or addVerificationReports, else a
    // NullPointerException is thrown; an index past their length throws
    // ArrayIndexOutOfBoundsException. numberOfSigners is not changed here.
    verificationReports[index] = verificationReport;
    verificationReportsXml[index] = verificationReportXml;
  }

  
    /**
     * @see SignatureSettings#getVerificationReport
     */
  public String
  getVerificationReport() {
    // Returns the report in the last counted slot, e.g. index 2 when numberOfSigners is 3, or null
    // when the count is 0.
    return (numberOfSigners > 0 ? verificationReports[numberOfSigners - 1] :
      null);
  }
  
  
    /**
     * @see SignatureSettings#getVerificationReport(int)
     */
  public String
  getVerificationReport(final int index) {
    // No bounds check: an index outside the array throws ArrayIndexOutOfBoundsException.
    return verificationReports[index];
  }


    /**
     * @see SignatureSettings#getVerificationReportXml
     */
  public String
  getVerificationReportXml() {
    // XML counterpart of getVerificationReport, reading the same slot numberOfSigners - 1.
    return (numberOfSigners > 0 ? verificationReportsXml[numberOfSigners - 1] :
      null);
  }
  
  
    /**
     * @see SignatureSettings#getVerificationReportXml(int)
     */
  public String
  getVerificationReportXml(final int index) {
    // Unchecked like getVerificationReport(int).
    return verificationReportsXml[index];
  }
  
  
    /**
     * @see SignatureSettings#setTimestamp(byte[])
     */
  public void
  setTimestamp(final byte[] timestamp) {
    this.timestamp = timestamp;
  }


    /**
     * @see SignatureSettings#getTimestamp()
     */
  public byte[]
  getTimestamp() {
    return timestamp;
  }

  
  /**
   * @see SignatureSettings#setEvidenceRecords(byte[][])
   */
  public void
  setEvidenceRecords(final byte[][] evidenceRecords) {
    // Stored as given; getDeepCopy passes it through ByteUtil.copyByteArrays, while copyValues
    // shares the outer array.
    this.evidenceRecords = evidenceRecords;
  }
  
  
  /**
   * @see SignatureSettings#getEvidenceRecords()
   */
  public byte[][]
  getEvidenceRecords() {
    return evidenceRecords;
  }

  
  /**
   * @see SignatureSettings#getEvidenceRecordFileNames()
   */
  public String[]
  getEvidenceRecordFileNames() {
    return evidenceRecordFileNames;
  }

  /**
   * @see SignatureSettings#setEvidenceRecordFileNames(String[])
   */
  public void
  setEvidenceRecordFileNames(final String[] evidenceRecordFileNames) {
    // Kept separately from evidenceRecords; nothing here checks that the two arrays have the same
    // length.
    this.evidenceRecordFileNames = evidenceRecordFileNames;
  }
  

    /**
     * @see SignatureSettings#setIncludeDocument(Boolean)
     */
  public void
  setIncludeDocument(final Boolean includeDocument) {
    // Stored without unboxing, so null, true and false stay distinct.
    this.includeDocument = includeDocument;
  }
    
    
    /**
     * @see SignatureSettings#getIncludeDocument()
     */
  public Boolean
  getIncludeDocument() {
    return includeDocument;
  }

  
    /**
     * @see SignatureSettings#setIncludeToBeSignedData(Boolean)
     */
  public void
  setIncludeToBeSignedData(final Boolean includeDocument) {
    // Same field as setIncludeDocument.
    this.includeDocument = includeDocument;
  }
    
    
    /**
     * @see SignatureSettings#getIncludeToBeSignedData()
     */
  public Boolean
  getIncludeToBeSignedData() {
    return includeDocument;
  }

    
    /**
     * @see SignatureSettings#setIncludeSignatureIntoPDF(Boolean)
     */
  public void
  setIncludeSignatureIntoPDF(final Boolean includeSignatureIntoPdf) {
    this.includeSignatureIntoPdf = includeSignatureIntoPdf;
  }
    
    
    /**
     * @see SignatureSettings#getIncludeSignatureIntoPDF()
     */
  public Boolean
  getIncludeSignatureIntoPDF() {
    return includeSignatureIntoPdf;
  }

    
  /**
   * @see SignatureSettings#setIncludeSignersCertificate(Boolean)
   */
  public void
  setIncludeSignersCertificate(final Boolean includeSignersCertificate) {
    this.includeSignersCertificate = includeSignersCertificate;
  }


  /**
   * @see SignatureSettings#getIncludeSignersCertificate()
   */
  public Boolean
  getIncludeSignersCertificate() {
    return includeSignersCertificate;
  }


    /**
     * @see SignatureSettings#setSignatureID(String)
     */
  public void
  setSignatureID(final String signatureId) {
    this.signatureId = signatureId;
  }
  
  
    /**
     * @see SignatureSettings#getSignatureID()
     */
  public String
  getSignatureID() {
    return signatureId;
  }

 
    /**
     * @see SignatureSettings#setXmlDSigNameSpaceName(String)
     */
  public void
  setXmlDSigNameSpaceName(final String xmlDSigNameSpaceName) {
    this.xmlDSigNameSpaceName = xmlDSigNameSpaceName;
  }
  
 
    /**
     * @see SignatureSettings#getXmlDSigNameSpaceName()
     */
  public String
  getXmlDSigNameSpaceName() {
    return xmlDSigNameSpaceName;
  }


    /**
     * @see SignatureSettings#setXmlDSigNodePath(String)
     */
  public void
  setXmlDSigNodePath(final String xmlDSigNodePath) {
    this.xmlDSigNodePath = xmlDSigNodePath;
  }
  
  
    /**
     * @see SignatureSettings#getXmlDSigNodePath()
     */
  public String
  getXmlDSigNodePath() {
    return xmlDSigNodePath;
  }


    /**
     * @see SignatureSettings#setXmlDSigTransformFilter(XPathTransformFilter[])
     */
  public void
  setXmlDSigTransformFilter(final XPathTransformFilter[] xmlDSigTransformFilters)
  {
    this.xmlDSigTransformFilters = xmlDSigTransformFilters;
  }
  
  
    /**
     * @see SignatureSettings#getXmlDSigTransformFilter()
     */
  public XPathTransformFilter[]
  getXmlDSigTransformFilter() {
    return xmlDSigTransformFilters;
  }


    /**
     * @see SignatureSettings#setSignatureFormatType(Integer)
     */
  public void
  setSignatureFormatType(final Integer signatureFormat) {
    // Unboxes the value and maps null to 0, the same value as the default.
    formatType = (null == signatureFormat ? 0 : signatureFormat.intValue());
  }


    /**
     * @see SignatureSettings#setSignatureFormatType(int)
     */
  public void
  setSignatureFormatType(final int signatureFormat) {
    // Takes any int; no range check against format types is made here.
    formatType = signatureFormat;
  }


    /**
     * @see SignatureSettings#getSignatureFormatType()
     */
  public int
  getSignatureFormatType() {
    return formatType;
  }


    /**
     * @see SignatureSettings#getHashAlgorithm()
     */
  public String
  getHashAlgorithm() {
    return hashAlgorithm;
  }
  
  
    /**
     * @see SignatureSettings#setHashAlgorithm(String)
     */
  public void
  setHashAlgorithm(final String hashAlgorithm) {
    this.hashAlgorithm = hashAlgorithm;
  }


    /**
     * @see SignatureSettings#setPssPadding(boolean)
     */
  public void
  setPssPadding(final boolean pssPadding) {
    this.pssPadding = pssPadding;
  }

  
    /**
     * @see SignatureSettings#isPssPadding()
     */
  public boolean
  isPssPadding() {
    return pssPadding;
  }


    /**
     * @see SignatureSettings#getCertificate()
     */
  public byte[]
  getCertificate() {
    return certificate;
  }

  
    /**
     * @see SignatureSettings#setCertificate(byte[])
     */
  public void
  setCertificate(final byte[] certificate) {
    this.certificate = certificate;
  }


    /**
     * @see SignatureSettings#setPDFAnnotation(PDFAnnotationDataItem)
     */
  public void
  setPDFAnnotation(final PDFAnnotationDataItem pdfAnnotation) {
    this.pdfAnnotation = pdfAnnotation;
  }
  
  
    /**
     * @see SignatureSettings#getPDFAnnotation()
     */
  public PDFAnnotationDataItem
  getPDFAnnotation() {
    return pdfAnnotation;
  }

  
  /**
   * @see SignatureSettings#setSignersProfessionInfo(String)
   */
  public void
  setSignersProfessionInfo(final String signersProfessionInfo) {
    this.signersProfessionInfo = signersProfessionInfo;
  }
    

  /**
   * @see SignatureSettings#getSignersProfessionInfo()
   */
  public String
  getSignersProfessionInfo() {
    return signersProfessionInfo;
  }
    

  /**
   * @see SignatureSettings#setDescription(String)
   */
  public void
  setDescription(final String description) {
    this.description = description;
  }
    

  /**
   * @see SignatureSettings#getDescription()
   */
  public String
  getDescription() {
    return description;
  }

    
    /**
     * @see SignatureSettings#getDeepCopy()
     */
  public SignatureRecord
  getDeepCopy()
    throws SecSignerException {
    // Starts from a new instance and assigns each field explicitly; a field left out here would
    // keep its default in the copy.
    SignatureRecord clone = new SignatureRecord();
    // Strings are immutable, so sharing them is enough.
    clone.signatureUrl = signatureUrl;
    clone.signatureFileName = signatureFileName;
    clone.documentUrl = documentUrl;
    clone.documentFileName = documentFileName;
    clone.documentFileNameExtension = documentFileNameExtension;
    clone.document = ByteUtil.copyBytes(document);
    clone.documentCiphered = ByteUtil.copyBytes(documentCiphered);
    clone.documentStream = documentStream;  // The stream is shared, not copied.
    clone.numberOfSigners = numberOfSigners;
    clone.verificationReports = StringUtil.cloneArray(verificationReports);
    clone.verificationReportsXml =
      StringUtil.cloneArray(verificationReportsXml);
    // A null documentType stays null in the copy; otherwise a new Integer with the same value is
    // made.
    if (null != documentType) {
      clone.documentType = new Integer(documentType.intValue());
    }
    clone.charset = charset;
    clone.signature = ByteUtil.copyBytes(signature);
    clone.oldSignature = ByteUtil.copyBytes(oldSignature);
    clone.signatureCiphered = ByteUtil.copyBytes(signatureCiphered);
    clone.signatureDecrypted = ByteUtil.copyBytes(signatureDecrypted);
    clone.ocspResponseFirstSigner = ByteUtil.copyBytes(ocspResponseFirstSigner);
    clone.timestamp = ByteUtil.copyBytes(timestamp);
    clone.evidenceRecords = ByteUtil.copyByteArrays(evidenceRecords);
    clone.evidenceRecordFileNames =
      StringUtil.cloneArray(evidenceRecordFileNames);
    clone.formatType = formatType;
    clone.signatureId = signatureId;
    clone.xmlDSigNameSpaceName = xmlDSigNameSpaceName;
    clone.xmlDSigNodePath = xmlDSigNodePath;
    // Each Boolean flag is recreated only when set, so null flags stay null.
    if (null != includeDocument) {
      clone.includeDocument = new Boolean(includeDocument.booleanValue());
    }
    if (null != includeSignatureIntoPdf) {
      clone.includeSignatureIntoPdf =
        new Boolean(includeSignatureIntoPdf.booleanValue());
    }
    if (null != includeSignersCertificate) {
      clone.includeSignersCertificate =
        new Boolean(includeSignersCertificate.booleanValue());
    }
    clone.hashAlgorithm = hashAlgorithm;
    clone.pssPadding = pssPadding;
    clone.certificate = ByteUtil.copyBytes(certificate);
    clone.signersProfessionInfo = signersProfessionInfo;
    clone.description = description;
    // The filter array, the annotation and the OCSP Hashtable are copied by serializing them, so
    // every object reachable from them must be Serializable; a failure surfaces as
    // SecSignerException and no copy is returned.
    clone.xmlDSigTransformFilters =
      (XPathTransformFilter[])copyByObjectStream(xmlDSigTransformFilters);
    clone.pdfAnnotation =
      (PDFAnnotationDataItem)copyByObjectStream(pdfAnnotation);
    // Serializing the Hashtable yields new ByteArray keys and new response arrays, so
    // setOCSPResponse on the copy does not affect this record.
    clone.ocspResponses = (Hashtable)copyByObjectStream(ocspResponses);
    return clone;
  }


    /**
     * @see SignatureSettings#copyValues(SignatureRecord)
     */
  public void
  copyValues(final SignatureRecord params) {
    // Assigns references only: arrays, the OCSP Hashtable, the stream and the other objects become
    // shared with params. So setOCSPResponse or setVerificationReports on either record is seen by
    // the other until one of them replaces that field. A null params throws NullPointerException.
    signatureUrl = params.signatureUrl;
    signatureFileName = params.signatureFileName;
    documentUrl = params.documentUrl;
    documentFileName = params.documentFileName;
    documentFileNameExtension = params.documentFileNameExtension;
    document = params.document;
    documentStream = params.documentStream;
    // The count is taken together with both report arrays, so it stays consistent with the arrays
    // it indexes.
    numberOfSigners = params.numberOfSigners;
    verificationReports = params.verificationReports;
    verificationReportsXml = params.verificationReportsXml;
    documentType = params.documentType;
    charset = params.charset;
    oldSignature = params.oldSignature;
    signature = params.signature;
    signatureCiphered = params.signatureCiphered;
    signatureDecrypted = params.signatureDecrypted;
    documentCiphered = params.documentCiphered;
    ocspResponseFirstSigner = params.ocspResponseFirstSigner;
    ocspResponses = params.ocspResponses;
    timestamp = params.timestamp;
    evidenceRecords = params.evidenceRecords;
    evidenceRecordFileNames = params.evidenceRecordFileNames;
    formatType = params.formatType;
    signatureId = params.signatureId;
    xmlDSigNameSpaceName = params.xmlDSigNameSpaceName;
    xmlDSigNodePath = params.xmlDSigNodePath;
    xmlDSigTransformFilters = params.xmlDSigTransformFilters;
    includeDocument = params.includeDocument;
    includeSignatureIntoPdf = params.includeSignatureIntoPdf;
    includeSignersCertificate = params.includeSignersCertificate;
    hashAlgorithm = params.hashAlgorithm;
    pssPadding = params.pssPadding;
    certificate = params.certificate;
    pdfAnnotation = params.pdfAnnotation;
    signersProfessionInfo = params.signersProfessionInfo;
    description = params.description;
  }
  
  
    // Creates a deep copy of a serializable object by serializing and
    // deserializing it.
    
  private final Object
  copyByObjectStream(final Object o)
    throws SecSignerException {
    try {
      // Writes the whole object graph to an in-memory buffer and reads it back as new instances; a
      // null argument comes back as null.
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      // The ObjectOutputStream is closed before the bytes are taken, which flushes its buffered
      // data into bo.
      ObjectOutputStream so = new ObjectOutputStream(bo);
      so.writeObject(o);
      so.close();
      ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
      ObjectInputStream si = new ObjectInputStream(bi);
      // Deserialization yields an Object, so callers cast it back to the field's type.
      return (Object)si.readObject();
    } catch (Exception e) {
      // Any failure, such as a member that cannot be serialized or a class that cannot be found,
      // is logged and rethrown with only its message carried over.
      Log.exception(e);
      throw new SecSignerException("Could not create a copy of a parameter: " +
        e.getMessage());
    }
  }
    
}
