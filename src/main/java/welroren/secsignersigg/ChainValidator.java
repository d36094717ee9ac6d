package welroren.secsignersigg;

import java.io.IOException;
import java.io.InvalidClassException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Vector;

/**
 * Builds and checks a certificate path from a leaf up to a self-signed root, using certificates
 * found in a CertificateStore. Results and reasons are reported through caller-supplied vectors.
 */
class ChainValidator {

  private CertificateStore store;
  private long creationTime = System.currentTimeMillis();

  private static final byte[] keyDigest4R = new byte[] {
   (byte)0xaf  ,  (byte)0xc6  ,  (byte)0x58  ,  (byte)0xbd  ,  
   (byte)0xaf  ,  (byte)0x43  ,  (byte)0x62  ,  (byte)0x3b  ,  
   (byte)0xee  ,  (byte)0x98  ,  (byte)0x54  ,  (byte)0x1e  ,  
   (byte)0x47  ,  (byte)0xef  ,  (byte)0xab  ,  (byte)0x94  ,  
   (byte)0x49  ,  (byte)0x6f  ,  (byte)0x57  ,  (byte)0xf7  ,  
   (byte)0x02  ,  (byte)0xd3  ,  (byte)0x2c  ,  (byte)0x2e  ,  
   (byte)0x8b  ,  (byte)0x1b  ,  (byte)0x01  ,  (byte)0xb2  ,  
   (byte)0xd7  ,  (byte)0xeb  ,  (byte)0xb7  ,  (byte)0x38
  };

  private static final byte[] keyDigest5R = new byte[] {
   (byte)0x2a  ,  (byte)0x17  ,  (byte)0xe6  ,  (byte)0xe4  ,  
   (byte)0xa1  ,  (byte)0xc6  ,  (byte)0xa9  ,  (byte)0xb5  ,
   (byte)0x69  ,  (byte)0xca  ,  (byte)0xaa  ,  (byte)0xba  ,  
   (byte)0xe5  ,  (byte)0xca  ,  (byte)0x6c  ,  (byte)0x58  ,  
   (byte)0x7c  ,  (byte)0xd9  ,  (byte)0x1f  ,  (byte)0xd7  ,  
   (byte)0xd4  ,  (byte)0x93  ,  (byte)0x92  ,  (byte)0x70  ,  
   (byte)0x8e  ,  (byte)0xe0  ,  (byte)0xe1  ,  (byte)0xde  ,  
   (byte)0x3b  ,  (byte)0xd4  ,  (byte)0x17  ,  (byte)0x3b
  };

  private static final byte[] keyDigest6R = new byte[] {
   (byte)0x3b  ,  (byte)0x29  ,  (byte)0x98  ,  (byte)0x13  ,  
   (byte)0x8a  ,  (byte)0xe6  ,  (byte)0xdb  ,  (byte)0x39  ,  
   (byte)0xf5  ,  (byte)0xbf  ,  (byte)0xfd  ,  (byte)0x36  ,  
   (byte)0x6d  ,  (byte)0xc4  ,  (byte)0x81  ,  (byte)0x11  ,  
   (byte)0x7d  ,  (byte)0x27  ,  (byte)0xc1  ,  (byte)0xaa  ,  
   (byte)0x36  ,  (byte)0x81  ,  (byte)0x2d  ,  (byte)0xaa  ,  
   (byte)0x73  ,  (byte)0x04  ,  (byte)0x29  ,  (byte)0x52  ,  
   (byte)0x62  ,  (byte)0x4e  ,  (byte)0x16  ,  (byte)0xf8
  };

  private static final byte[] keyDigest7R = new byte[] {
   (byte)0xe4  ,  (byte)0x8e  ,  (byte)0xad  ,  (byte)0x0c  ,  
   (byte)0x42  ,  (byte)0x9b  ,  (byte)0x0a  ,  (byte)0xf6  ,  
   (byte)0x64  ,  (byte)0x2c  ,  (byte)0xcf  ,  (byte)0x12  ,  
   (byte)0xe2  ,  (byte)0xdc  ,  (byte)0xab  ,  (byte)0x0a  ,  
   (byte)0xaf  ,  (byte)0x00  ,  (byte)0x68  ,  (byte)0xaa  ,  
   (byte)0x68  ,  (byte)0xcd  ,  (byte)0xb4  ,  (byte)0xc4  ,  
   (byte)0x8e  ,  (byte)0x3e  ,  (byte)0x42  ,  (byte)0x1c  ,  
   (byte)0x61  ,  (byte)0x34  ,  (byte)0xb7  ,  (byte)0xd9
  };

  private static final byte[] keyDigest8R = new byte[] {
   (byte)0x2d  ,  (byte)0x70  ,  (byte)0x7f  ,  (byte)0x8b  ,  
   (byte)0x72  ,  (byte)0x16  ,  (byte)0x8d  ,  (byte)0x93  ,  
   (byte)0xab  ,  (byte)0x81  ,  (byte)0xca  ,  (byte)0x5b  ,  
   (byte)0x96  ,  (byte)0x6e  ,  (byte)0x8a  ,  (byte)0xf1  ,  
   (byte)0x84  ,  (byte)0x52  ,  (byte)0x08  ,  (byte)0x93  ,  
   (byte)0x6f  ,  (byte)0x3b  ,  (byte)0x56  ,  (byte)0xff  ,  
   (byte)0x72  ,  (byte)0xe1  ,  (byte)0x28  ,  (byte)0x79  ,  
   (byte)0xdb  ,  (byte)0x3a  ,  (byte)0x67  ,  (byte)0x59
  };

  private static final byte[] keyDigest9R = new byte[] {
     (byte)0xd3  , (byte)0x18  , (byte)0xc2  , (byte)0xac  ,
     (byte)0x11  , (byte)0x1e  , (byte)0xb5  , (byte)0x1e  , 
     (byte)0x4a  , (byte)0x89  , (byte)0x37  , (byte)0x6c  , 
     (byte)0x58  , (byte)0x9b  , (byte)0xce  , (byte)0xe2  ,  
     (byte)0x35  , (byte)0x8b  , (byte)0xe2  , (byte)0x72  ,  
     (byte)0x50  , (byte)0x78  , (byte)0x4c  , (byte)0xc0  , 
     (byte)0xd6  , (byte)0x66  , (byte)0x85  , (byte)0xb3  ,  
     (byte)0xc0  , (byte)0x3b  , (byte)0xc5  , (byte)0x4c
  };

  private static final byte[] keyDigest10R = new byte[] {
     (byte)0x4d  , (byte)0xc0  , (byte)0x89  , (byte)0x30  ,  
     (byte)0xaf  , (byte)0x4a  , (byte)0x4f  , (byte)0x84  ,  
     (byte)0x49  , (byte)0x69  , (byte)0xf0  , (byte)0x0b  ,  
     (byte)0xfb  , (byte)0x38  , (byte)0x48  , (byte)0x89  , 
     (byte)0x82  , (byte)0x52  , (byte)0xdc  , (byte)0xc2  ,  
     (byte)0x27  , (byte)0x74  , (byte)0xd6  , (byte)0xc7  ,  
     (byte)0x81  , (byte)0x99  , (byte)0xa6  , (byte)0x7a  ,  
     (byte)0x53  , (byte)0xad  , (byte)0x39  , (byte)0x7b
  };

  private static final byte[] keyDigest11R = new byte[] {
   (byte)0x2b  ,  (byte)0x49  ,  (byte)0x1f  ,  (byte)0xb2  ,  
   (byte)0x7c  ,  (byte)0x7e  ,  (byte)0xee  ,  (byte)0xdd  ,  
   (byte)0x2e  ,  (byte)0xeb  ,  (byte)0x22  ,  (byte)0xf5  ,  
   (byte)0x8c  ,  (byte)0xe7  ,  (byte)0x88  ,  (byte)0x64  ,  
   (byte)0x3d  ,  (byte)0x6b  ,  (byte)0x85  ,  (byte)0xb1  ,  
   (byte)0x62  ,  (byte)0x10  ,  (byte)0x40  ,  (byte)0x91  , 
   (byte)0xf5  ,  (byte)0xfa  ,  (byte)0xe7  ,  (byte)0x11  ,  
   (byte)0x77  ,  (byte)0x0c  ,  (byte)0xcb  ,  (byte)0xf3
  };

  private static final byte[] keyDigest12R = new byte[] {
 (byte)0x1c  ,(byte)0x74  ,(byte)0x57  ,(byte)0x31  ,  
 (byte)0xa0  ,(byte)0x42  ,(byte)0x08  ,(byte)0x93  ,  
 (byte)0xd8  ,(byte)0xd6  ,(byte)0x75  ,(byte)0x68  ,  
 (byte)0x80  ,(byte)0x8b  ,(byte)0x9e  ,(byte)0x6a  ,  
 (byte)0x0b  ,(byte)0x05  ,(byte)0xe1  ,(byte)0xad  ,  
 (byte)0xb0  ,(byte)0x4c  ,(byte)0xfb  ,(byte)0xd7  ,  
 (byte)0x18  ,(byte)0x92  ,(byte)0xa7  ,(byte)0x99  ,  
 (byte)0x2f  ,(byte)0x96  ,(byte)0x3e  ,(byte)0xa4
  };

  private static final byte[] keyDigest13R = new byte[] {
 (byte)0xcf  ,(byte)0x1e  ,(byte)0x78  ,(byte)0x8c  ,  
 (byte)0x1b  ,(byte)0xb3  ,(byte)0xd7  ,(byte)0x7b  ,
 (byte)0xa0  ,(byte)0xd5  ,(byte)0x9e  ,(byte)0x82  ,  
 (byte)0x56  ,(byte)0x0e  ,(byte)0x8a  ,(byte)0x7e  ,  
 (byte)0x23  ,(byte)0x83  ,(byte)0xf8  ,(byte)0xe4  ,  
 (byte)0x25  ,(byte)0x7a  ,(byte)0x5a  ,(byte)0xec  ,  
 (byte)0xa6  ,(byte)0x15  ,(byte)0x86  ,(byte)0xae  ,  
 (byte)0x49  ,(byte)0xb7  ,(byte)0xf1  ,(byte)0x06
  };

  private static final byte[] keyDigest14R = new byte[] {
 (byte)0xdf  ,(byte)0x13  ,(byte)0x85  ,(byte)0xcb  ,  
 (byte)0xb8  ,(byte)0xe9  ,(byte)0x5b  ,(byte)0x55  ,  
 (byte)0x13  ,(byte)0xfb  ,(byte)0x6f  ,(byte)0xfb  ,  
 (byte)0xec  ,(byte)0xb0  ,(byte)0xf5  ,(byte)0x5f  ,  
 (byte)0xdd  ,(byte)0x1c  ,(byte)0x40  ,(byte)0xae  ,  
 (byte)0xd0  ,(byte)0xf5  ,(byte)0x15  ,(byte)0x37  , 
 (byte)0x47  ,(byte)0x85  ,(byte)0xe4  ,(byte)0x0f  ,  
 (byte)0xff  ,(byte)0x20  ,(byte)0x7b  ,(byte)0xb7
  };

  /**
   * Constructor.
   * @param store the CertificateStore used for searching potential CA certificates.
   */
  public ChainValidator(CertificateStore store) {
    this.store = store;
  }

  /**
   * Adds some supplementary certificates to the internal CertificateStore.
   * @param supplCerts the supplementary certificates to add.
   */
  public void addCertificates(Certificate[] supplCerts) {
    store.checkCertificates(supplCerts);
  }

  /**
   * Returns the CertificateStore of this ChainValidator.
   * @return the CertificateStore.
   */
  public CertificateStore getStore() {
    return this.store;
  }

  /**
   * Returns a list of issuer certificates in the store for an certificate.
   * @param owner the issuer name of the certificate.
   * @param auth the authority key id.
   * @return a list of issuer certificates in the store.
   */
  public Certificate[] findCertificates(X500Name owner, AuthorityKeyId auth)
    throws IOException {
    /* Look up the issuer by issuer name and serial number, by key identifier
     * and by name only.
     */
    byte[] key = null;
    X500Name issuer = null;
    BigInteger serialNumber = null;
    if (null != auth) {
      key = auth.getKeyIdentifier();
      issuer = auth.getCertIssuer();
      serialNumber = auth.getCertSerialNumber();
    }
    Certificate[] certs1 = null;
    if ( null != issuer ) {
      // The issuer-and-serial lookup encodes the serial number as its two's-complement byte array.
      CertIdentifier certIdent = new CertIdentifier(issuer, serialNumber.toByteArray());
      certs1 = this.store.getCertificates(certIdent);
    }
    Certificate[] certs2 = null;
    if ( null != key ) {
      CertIdentifier certIdent = new CertIdentifier(owner, key);
      certs2 = this.store.getCertificates(certIdent);
    }
    // The name-only lookup always runs, so a certificate without an authority key identifier can
    // still find its issuer.
    CertIdentifier certIdent = new CertIdentifier(owner, null);
    Certificate[] certs3 = this.store.getCertificates(certIdent);
    // merge list of certs without duplicated entries
    HashSet hashSet = new HashSet();
    if ( null != certs1 )
      hashSet.addAll(Arrays.asList(certs1));
    if ( null != certs2 )
      hashSet.addAll(Arrays.asList(certs2));
    if ( null != certs3 )
      hashSet.addAll(Arrays.asList(certs3));
    Certificate[] certs = (Certificate[])hashSet.toArray(new Certificate[hashSet.size()]);
    return certs;
  }

  public int validate(AbstractCertificate cert, Date testDate, Vector messages,
                      Vector statusCertNames, boolean ignoreNotFlagged,
                      boolean checkNameConstraints,
                      boolean checkQualification)
  {
    // Status certificates and validation entries are not collected by this overload.
    return validate(cert, testDate, messages, statusCertNames, null, null, ignoreNotFlagged, checkNameConstraints, checkQualification);
  }

  /**
   * Validates all certificates up to a self-signed root certificate.
   *
   * @param cert The leaf certificate.
   * @param testDate The date at which the leaf certificate must be valid. If this parameter is set to null,
   *   the validity period of the leaf certificate is not checked.
   * @param messages This parameter will be used to return validation error messages, if an error occurs.
   * @param statusCertNames This parameter will be used to return the names of path certifcates for status processing.
   * @param checkNameConstraints <CODE>false</CODE>, if the leaf certificate must not contain name constraints.
   * @return <CODE>1</CODE>,  if the path can be validated, <CODE>0</CODE>, if the CA was unknown, else
   *  <CODE>-1</CODE>.
   */
  public int validate(AbstractCertificate cert, Date testDate, Vector messages,
                      Vector statusCertNames, Vector statusCerts, Vector valMessages, boolean ignoreNotFlagged,
                      boolean checkNameConstraints,
                      boolean checkQualification)
  {
    // Passing a null downloadFlag means the leaf's qualification is checked whenever
    // checkQualification is true.
    return validate(cert, testDate, messages,
                      statusCertNames, statusCerts, valMessages, ignoreNotFlagged,
                      checkNameConstraints,
                      checkQualification, null);
  }

  /**
   * Validates all certificates up to a self-signed root certificate.
   *
   * @param cert The leaf certificate.
   * @param testDate The date at which the leaf certificate must be valid. If this parameter is set to null,
   *   the validity period of the leaf certificate is not checked.
   * @param messages This parameter will be used to return validation error messages, if an error occurs.
   * @param statusCertNames This parameter will be used to return the names of path certifcates for status processing.
   * @param checkNameConstraints <CODE>false</CODE>, if the leaf certificate must not contain name constraints.
   * @param downloadFlag if <CODE>true</CODE>, the qualification of the leaf certificate is not checked.
   * @return <CODE>1</CODE>,  if the path can be validated, <CODE>0</CODE>, if the CA was unknown, else
   *  <CODE>-1</CODE>.
   */
  public int validate(AbstractCertificate cert, Date testDate, Vector messages,
                      Vector statusCertNames, Vector statusCerts, Vector valMessages, boolean ignoreNotFlagged,
                      boolean checkNameConstraints,
                      boolean checkQualification, Boolean downloadFlag)
  {
    String subjectCn = "";
    String certType = describe(cert, valMessages);

    // Check validity period of certificate to check.
    if (null != testDate) {
        Date notBefore;
        Date notAfter;
        try {
            notBefore = getValidFrom(cert);
            notAfter = getValidUntil(cert);
        } catch (ParseException ex) {
            messages.addElement(ex.getMessage());
            statusCertNames.addElement(cert.toString());
            if (null != statusCerts) {
              statusCerts.addElement(cert);
            }
            return -1;
        }
        if (null != valMessages) {
            /* NOT_BEFORE */
            valMessages.addElement(new ValidationMessage(1, notBefore));
            /* NOT_AFTER */
            valMessages.addElement(new ValidationMessage(2, notAfter));
            /* TEST_DATE */
            valMessages.addElement(new ValidationMessage(3, testDate));
        }
        // Both ends are inclusive: a test date equal to notBefore or notAfter passes.
        if (testDate.after(notAfter) || testDate.before(notBefore)) {
            String[] msgArgs = { certType, "" + notBefore, "" + notAfter, "" + testDate };    
            messages.addElement(VerificationMessages.getMessage(90000100, msgArgs));    
            statusCertNames.addElement(cert.toString());
            if (null != statusCerts) {
              statusCerts.addElement(cert);
            }
            /* PATH_INVALIDITY_ERR */
            if (null != valMessages) {
              valMessages.addElement(new ValidationMessage(6000));
            }
            return -1;
        }
        else {
            if (null != valMessages) {
                /* PATH_VALIDITY_OK */
                valMessages.addElement(new ValidationMessage(5));
            }
        }
    }

    AbstractCertificate succCert = cert;
    int pathIndex = 0;

    // Validation messages of the matching issuer, added on the next pass.
    Vector succValMessages = null;
    try {
      for (boolean first = true;; first = false) {
        // On the first pass the certificate was already described into valMessages before the
        // loop, so null is passed here to avoid adding its entries twice.
        String succCertType = describe(succCert, (first) ? null : valMessages);
        // The validity-period entries produced while checking the previous issuer are appended
        // here. They land after that issuer's entries and before the next issuer's description.
        if ( null != succValMessages ) {
          ByteUtil.appendAll(succValMessages, valMessages);
        }
        // check flagging for issuer CAs
        if ( ! ignoreNotFlagged && succCert instanceof Certificate &&
          ! checkNotFlagged((Certificate)succCert, succCertType, statusCertNames, statusCerts, messages, valMessages))
        {
          return -1;
        }
        // Check name constraints only for first certificate, not for other certificates.
        if ( ! checkNameConstraints &&  first && succCert instanceof Certificate &&
          ! checkNameConstraints((Certificate)succCert, succCertType, statusCertNames, statusCerts, messages, valMessages))
        {
          return -1;
        }
        // Check qualification only for first certificate, not for other certificates.
        if (checkQualification ? ((null == downloadFlag) ? true : ! downloadFlag.booleanValue()) : false) {
          if ( first && succCert instanceof Certificate &&
            ! checkQualified((Certificate)succCert, succCertType, statusCertNames, statusCerts, messages, valMessages))
          {
            return -1;
          }
        }
        X500Name issuer = succCert.getIssuer();
        if (null != valMessages) {
          /* ISSUER_NAME */
          valMessages.addElement(new ValidationMessage(7, issuer.getNameString()));
        }
        Extension[] attrs = null;
        if ( succCert instanceof Certificate ) {
          attrs = succCert.getAttributesByOid(new ObjectId(ObjectId.AUTHORITY_KEY_ID));
        }
        AuthorityKeyId authKeyId = null;
        if ( null != attrs ) {
          // An authority key identifier that appears more than once makes the certificate corrupt.
          // A missing one is allowed, and the lookup then uses the name only.
          if (attrs.length != 1) {
            messages.addElement(VerificationMessages.getMessage(90000101,"auth"));
            statusCertNames.addElement(succCert.toString());
            if (null != statusCerts) {
              statusCerts.addElement(succCert);
            }
            /* CORRUPT_CERT_AUTH */
            if (null != valMessages) {
              valMessages.addElement(new ValidationMessage(6001));
            }
            return -1;
          }
          authKeyId = (AuthorityKeyId)attrs[0];
        }
        Certificate[] issuerCerts = findCertificates(issuer, authKeyId);
        // Check also SubjectKeyIdentifier if no certificates have been found:
        byte[] keyIdent = null;
        // The store is searched again by issuer name plus the subject key identifier, but only if
        // the name and authority-key lookups found nothing.
        if ( issuerCerts.length < 1 ) {
          if ( succCert instanceof Certificate ) {
            attrs = (Extension[])succCert.getAttributesByOid(new ObjectId(ObjectId.SUBJECT_KEY_ID));
            if ( null != attrs ) {
              if (attrs.length != 1) {
                messages.addElement(VerificationMessages.getMessage(90000101,"subject"));
                statusCertNames.addElement(succCert.toString());
                if (null != statusCerts) {
                  statusCerts.addElement(succCert);
                }
                /* CORRUPT_CERT_SUBJECT */
                if (null != valMessages) {
                  valMessages.addElement(new ValidationMessage(6002));
                }
                return -1;
              }
              keyIdent = ((ExtensionValue)attrs[0]).getValue();
            }
          }
          CertIdentifier certIdent = new CertIdentifier(issuer, keyIdent);
          // A null result here returns 0 (unknown CA). An empty array instead falls through to the
          // candidate loop, finds no issuer and returns -1.
          if ( ( issuerCerts = this.store.getCertificates(certIdent) ) == null ) {
            // The issuer was not in trusted list.
            String[] msgArgs = { succCertType, issuer.getNameString() };
            messages.addElement(VerificationMessages.getMessage(61000001, msgArgs));
            statusCertNames.addElement(succCert.toString());
            if (null != statusCerts) {
              statusCerts.addElement(succCert);
            }
            /* ISSUER_MISSING */
            if (null != valMessages) {
              valMessages.addElement(new ValidationMessage(6003));
            }
            return 0;
          }
        }
        Certificate issuerCert = null;
        int maxPathLength = 0;
        // Now try all matching issuer certificates:
        Vector statusCertNames2 = new Vector();
        Vector statusCerts2 = new Vector();
        Vector messages2 = new Vector();
        for( int i = 0; i < issuerCerts.length; i++ ) {
          // Fresh vectors for each candidate keep one candidate's messages apart from another's.
          Vector statusCertNames1 = new Vector();
          Vector statusCerts1 = new Vector();
          Vector messages1 = new Vector();
          Vector valMessages1 = new Vector();
          Vector succValMessages1 = new Vector();
          int[] maxPathLength1 = new int[1];
          Certificate candCert = issuerCerts[i];
          Log.debug("Checking potential issuer certificate " + candCert.getSubject().getNameString() + " with SN " + candCert.getSerialNumber());
          if ( ! checkIssuer(succCert,
                             candCert,
                             succCertType, maxPathLength1,
                             statusCertNames1, statusCerts1, messages1, valMessages1, succValMessages1))
          {
            /* Check next matching issuer. */
            Log.debug("Issuer cert \"" + candCert.getSubject().getNameString() + "\", SN=0x" +
              candCert.getSerialNumber().toString(16) + " with matching name does not match. Trying next.");
            /* Save status objects to old vector. */
            ByteUtil.appendAll(statusCertNames1, statusCertNames2);
            ByteUtil.appendAll(statusCerts1, statusCerts2);
            ByteUtil.appendAll(messages1, messages2);
            continue;
          }
          issuerCert = issuerCerts[i];
          maxPathLength = maxPathLength1[0];
          // Only the matching candidate's output is copied into the caller's vectors.
          ByteUtil.appendAll(statusCertNames1, statusCertNames);
          ByteUtil.appendAll(statusCerts1, statusCerts);
          ByteUtil.appendAll(messages1, messages);
          ByteUtil.appendAll(valMessages1, valMessages);
          // The matching candidate's validity-period entries are held back and added at the start
          // of the next pass.
          succValMessages = succValMessages1;
          /* Ready with the correct issuer. */
          break;
        } // end for i
        // Candidates existed but none verified, so this is reported as -1 with the collected
        // reasons rather than as an unknown CA.
        if ( null == issuerCert) {
          ByteUtil.appendAll(statusCertNames2, statusCertNames);
          ByteUtil.appendAll(statusCerts2, statusCerts);
          ByteUtil.appendAll(messages2, messages);
          if (null != valMessages) {
            /* ISSUER_MISSING */
            valMessages.addElement(new ValidationMessage(6003));
          }
          return -1;
        }
        Log.debug("Issuer cert \"" + issuerCert.getSubject().getNameString() + "\", SN=0x" +
          issuerCert.getSerialNumber().toString(16) + " matches.");
        attrs = null;      
        // If the succCert is self signed, we are done:
        if (succCert.equals(issuerCert)) {
          /* Check the fingerprint of known root certificates. */
          String subjectCheckName = issuerCert.getSubject().getCommonName();
          if ( null != subjectCheckName ) {
            byte[] keyDigestCheck = null;
            if ( subjectCheckName.startsWith("4R-CA") ) {
              keyDigestCheck = keyDigest4R;
            } else if ( subjectCheckName.startsWith("5R-CA") ) {
              keyDigestCheck = keyDigest5R;
            } else if ( subjectCheckName.regionMatches(true, 0, "6R-CA", 0, 5) ) {
              keyDigestCheck = keyDigest6R;
            } else if ( subjectCheckName.startsWith("7R-CA") ) {
              keyDigestCheck = keyDigest7R;
            } else if ( subjectCheckName.startsWith("8R-CA") ) {
              keyDigestCheck = keyDigest8R;
            } else if ( subjectCheckName.startsWith("9R-CA") ) {
              keyDigestCheck = keyDigest9R;
            } else if ( subjectCheckName.startsWith("10R-CA") ) {
              keyDigestCheck = keyDigest10R;
            } else if ( subjectCheckName.startsWith("11R-CA") ) {
              keyDigestCheck = keyDigest11R;
            } else if ( subjectCheckName.startsWith("12R-CA") ) {
              keyDigestCheck = keyDigest12R;
            } else if ( subjectCheckName.startsWith("13R-CA") ) {
              keyDigestCheck = keyDigest13R;
            } else if ( subjectCheckName.startsWith("14R-CA") ) {
              keyDigestCheck = keyDigest14R;
            }
            // A fingerprint is checked only for roots whose common name starts with one of the
            // listed prefixes. It is the digest of the whole encoded certificate. Any other
            // self-signed root is accepted without a fingerprint check.
            if ( null != keyDigestCheck ) {
              CertDecoder decoder = new CertDecoder();
              decoder.update(issuerCert.getEncoded());
              if ( ! ByteUtil.areEqual(decoder.digest(), keyDigestCheck)) {
                String errMsg = VerificationMessages.getMessage(90000103, succCertType);
                Log.error(errMsg);
                messages.addElement(errMsg);
                if (null != valMessages) {
                  valMessages.addElement(new ValidationMessage(6005));
                }
                return -1;
              }
            }
          }
          
          if (null != valMessages) {
            /* POT_TRUSTED_ROOT */
            valMessages.addElement(new ValidationMessage(24));
          }
          return 1;
        }
        // The accepted issuer becomes the subject of the next pass.
        succCert = issuerCert;
        // Check max path length:            
        if (pathIndex > maxPathLength) {
          messages.addElement(VerificationMessages.getMessage(90000104,"10"));
          if (null != valMessages) {
            /* MAX_PATH_EXCEEDED */
            valMessages.addElement(new ValidationMessage(6006));
          }
          return -1;
        }
        pathIndex++;
        // Try next certificate in path.
      } // End forever
    } catch (Exception ex) {
      if ( null == testDate )
        Log.error("testDate is null");
      Log.exception(ex);
      String detail = VerificationMessages.getMessage(90000105) +
        ": " +  succCert + " " + ex.toString();
      messages.addElement(detail);
      Log.error(detail);
      if (null != valMessages) {
        /* EXCEPTION_OCCURRED */
        valMessages.addElement(new ValidationMessage(6007));
      }
      return -1;
    }
  }

  /**
   * Returns true, if the subject certificate has been issued by the issuer certificate.
   * The signature, the CA property of the issuer and the validity periods are checked.
   * @param subCert the subject certificate.
   * @param issuerCert the issuer certificate.
   * @return <CODE>true</CODE> = the subCert has been issued by the issuerCert; else <CODE>false</CODE>.
   * @throws IOException if data could not be processed.
   */
  public boolean isIssuedBy(AbstractCertificate subCert, Certificate issuerCert) throws IOException {
    Vector statusCertNames = new Vector();
    Vector statusCerts = new Vector();
    Vector messages = new Vector();
    Vector valMessages = new Vector();
    Vector succValMessages = new Vector();
    String certType = describe(subCert, (Vector)null);
    // Passing null for maxPathLen means the path length limit is not returned. All messages are
    // collected locally and discarded; only the boolean result reaches the caller.
    return checkIssuer(subCert, issuerCert, certType, (int[])null,
                       statusCertNames, statusCerts, messages, valMessages, succValMessages);
  }

  // Internal methods:

  /**
   * Verifies, if the signature of a subject certificate has been verified by the issuer certificate.
   * The start of the subject's validity period must lie within the validity period of the issuer.
   * @param subCert The certificate to check.
   * @param issuerCert The potential issuer certificate.
   * @param certType Describes this certificate (for use in error messages).
   * @param maxPathLen This parameter will be used to return the maxPathLength of issuerCert, if not null.
   * @param statusCertNames This parameter will be used to return the names of path certifcates for status processing.
   * @param messages This parameter will be used to return validation error messages, if an error occurs.
   * @param valMessages This parameter will be used to return validation protocoll messages.
   * @param succValMessages This parameter will be used to return the validity period protocoll messages.
   * @return <CODE>true</CODE>, if the issuerCert is the issuer of subCert; else <CODE>false</CODE>.
   * @throws IOException if data could not be processed.
   */
  private final boolean checkIssuer(AbstractCertificate subCert, Certificate issuerCert, String certType,
                                    int[] maxPathLen,
                                    Vector statusCertNames, Vector statusCerts, Vector messages, Vector valMessages, Vector succValMessages)
    throws IOException
  {
    // Check that our successor cert has the issuer's AuthorityKeyIdentifier:
    if ( subCert instanceof Certificate && !checkAuthorityKey((Certificate)subCert, issuerCert, certType, statusCertNames, statusCerts, messages, valMessages) ) {
      return false;
    }
    byte[] certSig = null;
    // The signature is checked after the authority key identifier comparison, so a mismatched
    // identifier rejects a candidate without verifying anything.
    if ( ! subCert.verifySignature(issuerCert)) {
      messages.addElement(VerificationMessages.getMessage(90000108, new String[] {
        certType, issuerCert.getSubject().getNameString() }));
      statusCertNames.addElement(subCert.toString());
      if (null != statusCerts) {
        statusCerts.addElement(subCert);
      }
      /* CERT_INVALID_SIG */
      if (null != valMessages) {
        valMessages.addElement(new ValidationMessage(6011));
      }
      return false;
    } else {
      String reason;
      // Check, if this is a self-signed certificate:
      boolean selfSigned = subCert.equals(issuerCert);
      String[] issuerMsgArgs = { certType, issuerCert.getSubject().getNameString() };    
      int fmtErr;
      if (selfSigned) {
        // Self-signed certificate:
        reason = VerificationMessages.getMessage(61000003, certType);
        fmtErr = 27;
      } else {
        // NO self-signed certificate:
        reason = VerificationMessages.getMessage(61000002, issuerMsgArgs);
        fmtErr = 20;
      }
      /* CERT_SELF_SIGNED or CERT_VALID_SIG */
      if (null != valMessages) {
        valMessages.addElement(new ValidationMessage(fmtErr));
      }
      // Check, if this issuer certificate is a CA certificate ( PathLengthConstraint >= 0):
      int maxPathLength = 0;
      // A certificate that cannot act as a CA yields -1. This rejects it as an issuer even though
      // its signature verified.
      try {
        maxPathLength = getPathLengthLimit(issuerCert);
        if (null != maxPathLen && maxPathLen.length > 0)
          maxPathLen[0] = maxPathLength;
      } catch (InvalidClassException ex) {
        messages.addElement(ex.getMessage());
        statusCertNames.addElement(subCert.toString());
        if (null != statusCerts) {
          statusCerts.addElement(subCert);
        }
        /* CORRUPT_CERT */
        if (null != valMessages) {
          valMessages.addElement(new ValidationMessage(6009));
        }
        return false;
      }
      if (maxPathLength < 0) {
        // This certificate can no CA cert but has been used to sign a subject cert ==> ERROR:
        messages.addElement(VerificationMessages.getMessage(90000107, "" + issuerCert.getSubject()));
        statusCertNames.addElement(subCert.toString());
        if (null != statusCerts) {
          statusCerts.addElement(subCert);
        }
        /* ISSUER_IS_NO_CA */
        if (null != valMessages) {
          valMessages.addElement(new ValidationMessage(6010));
        }
        return false;
      }
      // Ready with checking a CA with valid maxpathLength and matching digital signature.
      //
      // Check validity period of subcert againt period of issuer cert:
      Date dateFrom;
      try {
        dateFrom = getValidFrom(subCert);
      } catch (ParseException ex) {
        messages.addElement(ex.getMessage());
        statusCertNames.addElement(subCert.toString());
        if (null != statusCerts) {
          statusCerts.addElement(subCert);
        }
        return false;
      }
      /* VALIDITY_CHECKED */
      if (null != valMessages) {
        valMessages.addElement(new ValidationMessage(14));
      }
      Date caNotBefore;
      Date caNotAfter;
      try {
        caNotBefore = getValidFrom(issuerCert);
        caNotAfter = getValidUntil(issuerCert);
      } catch (ParseException ex) {
        messages.addElement("CA cert invalid: " + ex.getMessage());
        statusCertNames.addElement(issuerCert.toString());
        if (null != statusCerts) {
          statusCerts.addElement(issuerCert);
        }
        return false;
      }
      // Self-signed certificates add no period entries, because the subject and the issuer are the
      // same certificate.
      if ( ! selfSigned && null != succValMessages) {
        /* NOT_BEFORE */
        succValMessages.addElement(new ValidationMessage(1, caNotBefore));
        /* NOT_AFTER */
        succValMessages.addElement(new ValidationMessage(2, caNotAfter));
        /* TEST_DATE */
        succValMessages.addElement(new ValidationMessage(3, dateFrom));
      }
      // Only the subject's start of validity must lie within the issuer's period. The subject's
      // end date is not compared with the issuer's.
      if (dateFrom.after(caNotAfter) || dateFrom.before(caNotBefore)) {
        String[] msgArgs = {
          VerificationMessages.getMessage(61000005) + "'" + issuerCert.getSubject().getNameString() + "'",
          "" + caNotBefore, "" + caNotAfter, "" + dateFrom };    
        messages.addElement(VerificationMessages.getMessage(90000100, msgArgs));
        statusCertNames.addElement(subCert.toString());
        if (null != statusCerts) {
          statusCerts.addElement(subCert);
        }
        /* PATH_INVALIDITY_ERR */
        if (null != succValMessages) {
          succValMessages.addElement(new ValidationMessage(6000));
        }
        return false;
      }            
      // Good result:
      if (! selfSigned) {
        if (null != succValMessages) {
          /* PATH_VALIDITY_OK */
          succValMessages.addElement(new ValidationMessage(5));
        }
      }
      // The success reason is added to messages as well, so messages does not hold only errors.
      messages.addElement(reason);
      Log.debug(reason);
      statusCertNames.addElement(subCert.toString());
      if (null != statusCerts) {
        statusCerts.addElement(subCert);
      }
      return true;
    } // end else (signature valid)
  } // end checkIssuer
  
  /**
   * Returns the validity period start date from a certificate.
   * This date may have been set by the CertificateDate attribute extension.
   * @param cert the certificate.
   * @return the validity period start date.
   * @throws ParseException, if the CertificateDate extension could not be processed.
   */
  private final Date getValidFrom(AbstractCertificate cert) throws ParseException {
    Date notBefore = cert.getNotBefore();
    // Is there a CertificateDate attribute extension?  
    Extension[] attrs = cert.getAttributesByOid(new ObjectId(ObjectId.CERT_GEN_DATE));
    if (null != attrs) {
      // A certificate carrying two generation dates is treated as unparseable rather than choosing
      // one of them.
      if (attrs.length != 1)
        throw new ParseException("Cert contains several dates of cert generation." , 0);
      // Take certGenDate instead of notBefore, if later:
      Date dateOfCertGen = ((CertificateDate)attrs[0]).getDate();
      // The start of the validity period is the later of notBefore and the certificate generation
      // date. For example, if notBefore is March 1 and the generation date is March 5, validity
      // starts on March 5.
      if (notBefore.before(dateOfCertGen))
        notBefore = dateOfCertGen;
    }
    return notBefore;
  }

  /**
   * Returns the validity period end date from a certificate.
   * This date will be the revocation date in case the certificate was revoked.
   * @param cert the certificate.
   * @return the validity period end date.
   * @throws ParseException, if the certificate was revoked for a reason other than 3, 4 or 5.
   */
  private final Date getValidUntil(AbstractCertificate cert) throws ParseException {
    Date notAfter = cert.getNotAfter();
	 Date revocationDate = cert.getValidationTime();
	 if ( revocationDate != null ) {
		 // The value read here is used as the revocation reason code. Only codes 3, 4 and 5 let
		 // the certificate stay usable up to its revocation date. A null code, or any other code,
		 // throws, so the path fails.
		 Integer reasonCode = cert.getPathIndex();
		 String reasonText = "The certificate was revoked at "+revocationDate+" with reason code " + reasonCode;
		 boolean keyNotCompromised = false;
		 if ( null != reasonCode ) {
			 switch ( reasonCode.intValue() ) {
			   case 3:
			   case 4:
			   case 5:
					  keyNotCompromised = true;
					  break;
			   default:
					  break;
			 }
		 }
		 if (!keyNotCompromised) {
			 reasonText += ". The signature date is NOT trustworthy, since the private key may have been compromised according to the revocation reason. Therefore the certificate cannot be accepted.";
			 throw new ParseException( reasonText , 0);
		 } else {
			 reasonText += ". The signatures of the checked certificates until the revocation are trustworthy, since the private key was not compromised according to the revocation reason.";
		 }
		 // The end of the validity period becomes the earlier of notAfter and the revocation date.
		 // A revocation after notAfter leaves notAfter unchanged.
		 if ( revocationDate.before(notAfter) )
			 notAfter = revocationDate;
	 }
    return notAfter;
  }
  
  /**
	* Describes a certificate.
	* @param cert the certificate.
	* @param valMessages the validation message vector (set to null to suppress messages).
	* @return the description .
	*/
  private final String describe(AbstractCertificate cert, Vector valMessages) {
	 Certificate cert1 = null;
	 String str = ""; String startsWith = null;
	 if ( cert instanceof Certificate ) {
		 String subject = (cert1=(Certificate)cert).getSubject().getNameString();
		 str = " " + VerificationMessages.getMessage(90000109) +
														 " '" + subject+ "'";
		 startsWith = VerificationMessages.getMessage(61000004);
        if (null != valMessages) {
         /* M_CERT_SUBJECT_NAME */
          valMessages.addElement(new ValidationMessage(1000, subject));
        }
		// If the extensions cannot be read, the error is only logged, and the certificate is
		// described as a non-CA type.
		try {
		// Determine this cert as CA certificate (PathLengthConstraint >= 0), if possible:
		 if (0 <= getPathLengthLimit(cert1)) {
		   startsWith = VerificationMessages.getMessage(61000005) ;
		  }
		 } catch (InvalidClassException ex) {
        Log.exception(ex);
		 }
	 } else if ( cert instanceof AttributeCertificate ) {
			startsWith = VerificationMessages.getMessage(61000006);
        if (null != valMessages) {
          /* M_HOLDER_ISSUER */
          valMessages.addElement(new ValidationMessage(5003, ((AttributeCertificate)cert).getHolderIssuer()));
        }
	 }
	 // The description combines the type, the subject (for X.509 certificates) and the hexadecimal
	 // serial number.
	 String result = startsWith  + str +
                    ", SN=0x"+  cert.getSerialNumber().toString(16);
    if (null != valMessages) {
      /* TYPE */
      valMessages.addElement(new ValidationMessage(12, startsWith));
      /* SERIAL_NUMBER */
      valMessages.addElement(new ValidationMessage(13, cert.getSerialNumber().toString(16)));
    }
	 return result;
  }  

  /**
   * Check, if the AuthorityKeyIdentifier of the subCert contains the key identifier or issuer name of the issuerCert.
   * @param subCert the subject certificate to check.
   * @param issuerCert the issuer certificate.
   * @param certType description of the subject certificate.
   * @param statusCertNames This parameter will be used to return the names of path certifcates for status processing.
   * @param messages This parameter will be used to return validation error messages, if an error occurs.
   * @param valMessages This parameter will be used to return validation protocoll messages.
   * @return <CODE>true</CODE>, if the AuthorityKeyIdentifier of the subCert contains the key identifier or issuer name of the issuerCert;
   *   else <CODE>false</CODE>.
   * @throws IOException if data could not be processed.
   */
  private final boolean checkAuthorityKey(Certificate subCert, Certificate issuerCert, String certType, Vector statusCertNames, Vector statusCerts, Vector messages, Vector valMessages)
    throws IOException
  {
    // A subject without an authority key identifier always passes.
    Extension[] attrs = subCert.getAttributesByOid(new ObjectId(ObjectId.AUTHORITY_KEY_ID));
    if (null != attrs) {
      if (attrs.length != 1) {
        messages.addElement(VerificationMessages.getMessage(90000101,"auth"));
        statusCertNames.addElement(subCert.toString());
        if (null != statusCerts) {
          statusCerts.addElement(subCert);
        }
        /* CORRUPT_CERT_AUTH */
        if (null != valMessages) {
          valMessages.addElement(new ValidationMessage(6001));
        }
        return false;
      }
      AuthorityKeyId authKeyId = (AuthorityKeyId)attrs[0];
      // Compare, if the keyidentifier or issuer and serial number of the
      // authorityKeyId corresponds to the data of the issuer certificate:
      if (null != authKeyId.getCertIssuer() && null != authKeyId.getCertSerialNumber()) {
        // Compare issuer and serial number:
        if ( ! authKeyId.getCertIssuer().equals(issuerCert.getIssuer()) || 
        	 ! issuerCert.getSerialNumber().equals(authKeyId.getCertSerialNumber()))
        {
           // Name or serial numbers do not match:
           messages.addElement(VerificationMessages.getMessage(90000110, new String[] {
            certType, issuerCert.getSubject().getNameString() }));
          statusCertNames.addElement(subCert.toString());
          if (null != statusCerts) {
            statusCerts.addElement(subCert);
          }
          /* CIRC_PATH */
          if (null != valMessages) {
            valMessages.addElement(new ValidationMessage(6008));
          }
          return false;
        }
      } else if ( null != authKeyId.getKeyIdentifier() ) {
        // compare key identifier:
        Extension[] attrs2 = (Extension[])issuerCert.getAttributesByOid(new ObjectId(ObjectId.SUBJECT_KEY_ID));
        if ( null != attrs2 ) {
          if (attrs2.length != 1) {
            messages.addElement(VerificationMessages.getMessage(90000101,"subject"));
            statusCertNames.addElement(subCert.toString());
            if (null != statusCerts) {
              statusCerts.addElement(subCert);
            }
            /* CORRUPT_CERT_SUBJECT */
            if (null != valMessages) {
              valMessages.addElement(new ValidationMessage(6002));
            }
            return false;
          }
          ExtensionValue subjectKeyId = (ExtensionValue)attrs2[0];
          // Compare, if the keyidentifier does correspond to the data of the issuer:
          if ( null != subjectKeyId.getValue() && ! ByteUtil.areEqual(authKeyId.getKeyIdentifier(), subjectKeyId.getValue() )) {
            // Key identifiers do not match: 
            messages.addElement(VerificationMessages.getMessage(90000110, new String[] {
            certType, issuerCert.getSubject().getNameString() }));
            statusCertNames.addElement(subCert.toString());
            if (null != statusCerts) {
              statusCerts.addElement(subCert);
            }
            /* CIRC_PATH */
            if (null != valMessages) {
              valMessages.addElement(new ValidationMessage(6008));
            }
            return false;
          }
        }
      }
    }
    return true;
  } // checkAuthorityKey

  /**
   * Checks, if a certificate has been flagged.
   * @param cert the certificate to check.
   * @param certType description of the certificate.
   * @param statusCertNames This parameter will be used to return the names of path certifcates for status processing.
   * @param messages This parameter will be used to return validation error messages, if an error occurs.
   * @param valMessages This parameter will be used to return validation protocoll messages.
   * @return <CODE>true</CODE>, if the certificate is not flagged; else <CODE>false</CODE>.
   * @throws ParseException, if data could not be processed.
   */
  private final boolean checkNotFlagged(Certificate cert, String certType,
                                        Vector statusCertNames, Vector statusCerts, Vector messages, Vector valMessages)
     throws ParseException {
     // A flagged certificate fails validation; its description goes into the error message.
     if (cert.isFlagged()) {
       // the certificate is flagged:
       messages.addElement(VerificationMessages.getMessage(90000111,certType));
       statusCertNames.addElement(cert.toString());
       if (null != statusCerts) {
         statusCerts.addElement(cert);
       }
       /* CA_FLAGGED */
       if (null != valMessages) {
         valMessages.addElement(new ValidationMessage(5000));
       }
       return false;
     }
     return true;
  } // checkNotFlagged


  /**
   * Checks, if a certificate has name constraints.  
   * @param cert the certificate to check.
   * @param certType description of the certificate.
   * @param statusCertNames This parameter will be used to return the names of path certifcates for status processing.
   * @param messages This parameter will be used to return validation error messages, if an error occurs.
   * @param valMessages This parameter will be used to return validation protocoll messages.
   * @return <CODE>true</CODE>, if the certificate is ok; else <CODE>false</CODE>.
   * @throws ParseException, if data could not be processed.
   */
  private final boolean checkNameConstraints(Certificate cert, String certType,
                                        Vector statusCertNames, Vector statusCerts, Vector messages, Vector valMessages)
     throws ParseException {
     if (null != cert.getNameConstraints()) {
       // The certificate has name constraints:
       messages.addElement(VerificationMessages.getMessage(90000113,certType));
       statusCertNames.addElement(cert.toString());
       if (null != statusCerts) {
         statusCerts.addElement(cert);
       }
       /* NAME_CONSTRAINTS */
       if (null != valMessages) {
         valMessages.addElement(new ValidationMessage(5001));
       }
       return false;
     }
     return true;
  } // checkNameConstraints


  /**
   * Checks, if a certificate is qualified.
   * @param cert the certificate to check.
   * @param certType description of the certificate.
   * @param statusCertNames This parameter will be used to return the names of path certifcates for status processing.
   * @param messages This parameter will be used to return validation error messages, if an error occurs.
   * @param valMessages This parameter will be used to return validation protocoll messages.
   * @return <CODE>true</CODE>, if the certificate is qualified; else <CODE>false</CODE>.
   * @throws ParseException, if data could not be processed.
   */
  private final boolean checkQualified(Certificate cert, String certType,
                                        Vector statusCertNames, Vector statusCerts,
                                        Vector messages, Vector valMessages)
     throws ParseException {
     // Failure here adds a message, a status entry and, if requested, a validation entry, then
     // returns false.
     if (! cert.isQualified()) {
       // The certificate is not qualified:
       Log.debug("Certificate is not qualified: " + certType);
       messages.addElement(VerificationMessages.getMessage(10020104));
       statusCertNames.addElement(cert.toString());
       if (null != statusCerts) {
         statusCerts.addElement(cert);
       }
       /* CERT_QUALIFIED_ERROR */
       if (null != valMessages) {
         valMessages.addElement(new ValidationMessage(1010));
       }
       return false;
     }
     return true;
  } // checkQualified

  /**
   * Returns the max path length of a certificate.
   * @param cert the certificate.
   * @return <CODE>>=0</CODE>, the max path length, or <CODE>-1</CODE>, if this certificate can not be a CA certificate.
   * @throws InvalidClassException, if the basic constraints or key usage extension occurs more than once.
   */
  private final int getPathLengthLimit(Certificate cert) throws InvalidClassException {
    boolean ret = false;
    Integer pathLengthConstraint = null;
	 // More than one basic constraints extension is rejected by throwing, not by picking one.
	 // Callers map this exception to a corrupt-certificate result.
	 Extension[] attrs = cert.getAttributesByOid(new ObjectId(ObjectId.BASIC_CONSTRAINTS));
	 if ( null != attrs ) {
		 if (attrs.length != 1) 
			throw new InvalidClassException("Cert contains several basic contraints.");
		 BasicConstraints basicConstraints = (BasicConstraints)attrs[0];
      if ( basicConstraints.isCa()) {
		   ret = true;
         pathLengthConstraint = basicConstraints.getPathLenConstraint();
      }
    }
	 boolean usableKeyUsageSign = false;     
	 Extension[] keyUsage1 = cert.getAttributesByOid(new ObjectId(ObjectId.KEY_USAGE));
	 if ( keyUsage1 != null ) {
		 if (keyUsage1.length != 1)
			  throw new InvalidClassException("Cert contains several basic keyUsage extensions.");
		 if (((KeyUsage)keyUsage1[0]).isKeyCertSign())
			 usableKeyUsageSign = true;
	 }
	 // Certificates whose notBefore is before 1 January 2005 count as CA certificates on the
	 // keyCertSign key usage alone. Later certificates also need a basic constraints extension
	 // with the CA flag set.
	 if (cert.getNotBefore().before(new GregorianCalendar(2005, 0, 1).getTime())) {
	   // Certificates issued before 2005 need no basic constraints extension.
	 } else {
	   usableKeyUsageSign = usableKeyUsageSign && ret;
	 }
		 
	 // Worked values: a CA with path length 2 returns 2, a CA without a path length returns
	 // Integer.MAX_VALUE, and anything not usable for signing certificates returns -1. A
	 // certificate with no key usage extension always returns -1, even if basic constraints mark
	 // it as a CA.
	 if (usableKeyUsageSign)
		 return (null != pathLengthConstraint) ? pathLengthConstraint.intValue() : Integer.MAX_VALUE;
    return -1;
  }



} // class ChainValidator
