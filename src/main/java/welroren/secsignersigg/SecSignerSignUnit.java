package welroren.secsignersigg;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import welroren.cryptolib.SoftKey;

/**
 * SecSigner sign unit with either software K<sub>S</sub> or SE.
 */
class SecSignerSignUnit extends CardInfo {
  /**
   * SecSigner-specific "server-server" connector settings. Null if using a
   * "server-client" connection.
   */
  private SecSignerServerConnector serverConnector;

  /**
   * <em>SecSigner</em>-specific "server-client" connector to SecSigner client
   * application. Null if using a "server-server" connection.
   */
  private CertificateSource connector;

  /**
   * Exactly one of {@link #serverConnector} and {@link #connector} must be set.
   * This pointer will be set to the active connector object.
   */
  private HandshakeParams activeConnector;

  /**
   * The <em>SecSigner</em> sign unit parent object.
   */
  private SignUnitFactory signUnitFactory;

  /**
   * Certificate context for verification.
   */
  private CertStore verifierContext;

  /**
   * Revocation cache. Used when no validator provider is available.
   */
  private ChainValidator revocationCache;

  /**
   * Set when the attribute certificate of the signature certificate cannot be found or read.
   */
  private boolean hasError;

  /**
   * Construct a sign unit with any registered smart card reader.
   * 
   * @param searchScope
   *            Search scope for {@link #readerName} or null
   * @param readerName
   *            Reader name
   * @param slot
   *            Slot number
   * @param providers
   *            Reader loader and crypto provider list
   * @param hasPinPad
   *            A PIN pad is present at the reader
   * @param initialWidth
   *            Initial frame width
   * @param initialHeight
   *            Initial frame height
   * @param showSigTime
   *            Show signature time
   * @param showTimestamp
   *            Show timestamp
   * @param enforcePersistent
   *            Enforce persistent dialog boxes
   * @param directConnector
   *            SecSigner-specific "server-server" connector settings. Null if
   *            using a "server-client" connection.
   * @param connector
   *            <em>SecSigner</em>-specific "server-client" connector to
   *            SecSigner client application. Null if using a "server-server"
   *            connection.
   * @param showLabelAndViewer
   *            SignUnit details and certificate buttons
   * @param softCert
   *            Soft cert mode
   * @param requireValidCert
   *            Require valid certificate
   * @param requireAttrCert
   *            Require attribute certificate
   * @param label
   *            Sign unit name
   * @param statusSink
   *            Status sink
   * @param factory
   *            The <em>SecSigner</em> sign unit parent object
   * @param statusListener
   *            Status listener
   * @param inputListener
   *            Smart card input listener
   * @param extraListeners
   *            Further status listeners or null
   * @param insertionListener
   *            Smart card insertion listener
   * @param profileSource
   *            Profile source
   * @throws CardErrorException
   *             Card error or not exactly one connector set
   */
  protected SecSignerSignUnit(CardSearchState searchScope, String readerName,
      int slot, ReaderProviders providers, boolean hasPinPad,
      int initialWidth, int initialHeight, boolean showSigTime,
      boolean showTimestamp, boolean enforcePersistent,
      SecSignerServerConnector directConnector,
      CertificateSource connector, boolean showLabelAndViewer,
      boolean softCert, boolean requireValidCert, boolean requireAttrCert,
      String label, StatusSink statusSink, SignUnitFactory factory,
      CardEventListener statusListener, CardListener inputListener,
      StatusListener[] extraListeners,
      SmartCardInsertionCertListener insertionListener,
      ProfileSource profileSource) throws CardErrorException {

    /**
     * Create base card sign unit.
     */
    super(searchScope, readerName, connector == null, slot, providers,
        hasPinPad, initialWidth, initialHeight, showSigTime, showTimestamp,
        enforcePersistent, showLabelAndViewer, softCert, requireValidCert,
        requireAttrCert, label, statusSink, factory, statusListener,
        inputListener, extraListeners, insertionListener, profileSource);

    this.signUnitFactory = factory;
    this.serverConnector = directConnector;
    this.connector = connector;

    /**
     * Exactly one connector must be set.
     */
    final boolean bothConnectorUsed = (null == directConnector)
        ^ (null == connector);
    if (!bothConnectorUsed) {
      throw new CardErrorException(false,
          "Must set either SecSignerServer- or SecSigner-Connector");
    }
    // When directConnector is null, connector is the non-null one because of the XOR check above,
    // so activeConnector always refers to whichever connector was supplied.
    this.activeConnector = (null == connector) ? directConnector : connector;
  }

  /**
   * <em>SecSigner</em>-specific card container.
   * 
   * @param slot
   *            Slot number
   * @param factory
   *            The <em>SecSigner</em> sign unit parent object
   * @param connector
   *            <em>SecSigner</em>-specific "server-client" connector to
   *            SecSigner client application.
   * @param statusListener
   *            Status listener
   * @param inputListener
   *            Smart card input listener
   * @param extraListeners
   *            Further status listeners or null
   * @param insertionListener
   *            Smart card insertion listener
   * @param profileSource
   *            Profile source
   */
  public SecSignerSignUnit(int slot, SignUnitFactory factory,
      CertificateSource connector, CardEventListener statusListener,
      CardListener inputListener, StatusListener[] extraListeners,
      SmartCardInsertionCertListener insertionListener,
      ProfileSource profileSource) {
    // This constructor does not run the exactly-one check and leaves serverConnector null.
    // The supplied connector becomes the active connector.
    super((CardSearchState) null/* searchScope */, null/* readerName */,
        false/* createdAsSoftCert */,
        slot,
        null/* providers */, false/* hasPinPad */, 0/* initialWidth */,
        0/* initialHeight */, true/* showSigTime */, false/* showTimestamp */,
        false/* enforcePersistent */, false/* showLabelAndViewer */,
        true/* softCert */, true/* requireValidCert */,
        false/* requireAttrCert */, null/* label */, null/* statusSink */,
        factory, statusListener, inputListener, extraListeners,
        insertionListener, profileSource);
    this.signUnitFactory = factory;
    this.connector = connector;
    this.activeConnector = connector;
  }

  /**
   * Construct a sign unit with a software key.
   * 
   * @param caCert
   *            CA certificate location or null
   * @param pkcs8
   *            Key location
   * @param certificatePassword
   *            Key password
   * @param isRsa
   *            Select RSA alg
   * @param isSigg
   *            Perform SigG-specific steps
   * @param showLabelAndViewer
   *            SignUnit details and certificate buttons
   * @param signOid
   *            Signature algorithm selection
   * @param directConnector
   *            SecSigner-specific "server-server" connector settings
   * @param factory
   *            The <em>SecSigner</em> sign unit parent object
   * @throws SecPkiException
   *             Key store error
   * @throws IOException
   *             Cannot load key files
   */
  protected SecSignerSignUnit(String caCert, String pkcs8,
      String certificatePassword, boolean isRsa, boolean isSigg,
      boolean showLabelAndViewer, int signOid,
      SecSignerServerConnector directConnector, SignUnitFactory factory)
      throws SecPkiException, IOException {
    super(signOid, isRsa, isSigg, showLabelAndViewer, factory);

    this.signUnitFactory = factory;
    this.serverConnector = directConnector;

    // Only the server-server connector exists in software-key mode, so it becomes the active
    // connector without the exactly-one check. A null directConnector leaves activeConnector null.
    this.activeConnector = directConnector;

    SoftCertCard ks = new SoftCertCard(new SoftKey(
        UrlContentLoader.readFile(pkcs8), (caCert == null) ? null
            : UrlContentLoader.readFile(caCert)),
        certificatePassword);
    // PropertyVetoException is declared by initialize but is not expected when no listener is
    // passed. It is rethrown unchecked, so callers only see SecPkiException and IOException.
    try {
      onCardEvent(ks, (CardEventListener) null);
    } catch (PropertyVetoException e) {
      throw new IllegalStateException(
          "Null listener vetoed: " + e.getMessage());
    }
  }

  /**
   * @return false
   */
  @Override
  protected boolean needsCardCheck() {
    return false;
  }

  /**
   * Load attribute certificate for current signature certificate from the
   * connector or the attribute certificate directory.
   * 
   * @param sigCert
   *          The current signature certificate
   * @return Attribute certificates, empty if none found
   */
  @Override
  protected AttributeCertificate[] createAttributeCerts(
      Certificate sigCert) {

    AttributeCertificate ret = null;
    if (null != connector) {
      try {
        // The connector path returns directly. On CardErrorException it falls through with ret
        // still null, so the caller gets an empty array rather than an exception.
        return connector.getCardInfos(sigCert);
      } catch (CardErrorException e) {
        hasError = true;
        Log.warn("Signature certificate "
            + (softwareCard ? "for key in soft cert sign unit " : "on smart card in card reader ")
            + getReaderInfo()
            + " requests an attribute certificate, but SecSigner cannot parse them again.");
        // An empty array is returned on this error
      }
    } else {
      // Without a server connector there is no attribute certificate directory either.
      if (null == serverConnector) {
        Log.error("attrCert: signUnitSecSignerServerConnector is null");
      }

      final String attrCertDirectory = (null == serverConnector) ? null : serverConnector.getAttributeCertDirectory();
      if (null == attrCertDirectory) {
        hasError = true;
        Log.warn("Signature certificate "
            + (softwareCard ? "for key in soft cert sign unit " : "on smart card in card reader ")
            + getReaderInfo()
            + " requests an attribute certificate, but no attribute certificate directory was set in the property file.");
      } else {
        try {
          ret = AttributeCertFinder.findAttributeCert(new File(
              attrCertDirectory), sigCert);
        } catch (SecPkiException ex) {
          hasError = true;
          Log.exception(ex);
          Log.warn("Cannot read the attribute certificate for signature certificate "
              + (softwareCard ? " associated to sign unit "
                  : "on smart card in card reader ")
              + getReaderInfo()
              + " from path \""
              + attrCertDirectory + "\".");
        }
        // A null ret here covers both "not found" and a failed read that was already logged above.
        // In both cases hasError is set and an empty array results.
        if (null == ret) {
          Log.warn("No attribute certificate found for signature certificate "
              + (softwareCard ? " associated to sign unit "
                  : "on smart card in card reader ")
              + getReaderInfo()
              + " in path \""
              + attrCertDirectory
              + "\". "
              + ((null == sigCert)
                  ? "" : "The certificate SN=" + sigCert.getSerialNumber()
                      + " belongs to "
                      + sigCert.getSubject().getNameString()));
          hasError = true;
        } else {
          Log.info("Using attribute certificate for "
              + ((softwareCard ? "soft cert sign unit " : "card reader ")
                  + getReaderInfo() + ": " + ret.toString()));
        }
      }
    }
    // Callers always get a non-null array: empty when nothing was found, otherwise a single
    // element.
    if (null == ret) {
      return new AttributeCertificate[0];
    }
    return new AttributeCertificate[] {
        ret
    };
  }

  /**
   * Check revocation status of end entity's certificate.
   * 
   * @param subject
   *          Subject certificate
   * @param onlineCheck
   *          Request online check if true
   * @return Validation result record
   * @throws CardErrorException
   *           OCSP errors or no CA certificate found
   */
  @Override
  protected CertInfo createCertInfo(AbstractCertificate subject,
      boolean onlineCheck) throws CardErrorException {
    final Vector errors = new Vector();// not used
    final Vector stack = new Vector();// output: certificate chain
    final Vector paths = new Vector();// not used
    byte[] ocspBytes = null;
    Date cacheDate = subject.getNotAfter();
    final byte[] certBytes = subject.getEncoded();
    boolean target = true;
    int status;
    String info = "SN=" + subject.getSerialNumber();
    // Only full certificates carry a subject name. target stays true for other AbstractCertificate
    // kinds, such as attribute certificates, and is passed into the result.
    if (subject instanceof Certificate) {
      info += ", subject="
          + ((Certificate) subject).getSubject().getNameString();
      target = false;
    }
    info += ", issuer=" + subject.getIssuer().getNameString();
    switch (findEntry((Long) null).validate(subject, new Date(), errors, paths,
        stack, (Vector) null, this.lenient, checkSignature,
        false)) {
      // Only validation result 1 leads to a revocation check. Any other value is treated as an
      // error code and mapped to status 1.
      case 1:
        // Without an online check the status is 7 and no OCSP bytes are attached. An online check
        // starts at 2 and is refined by the OCSP response status below.
        status = onlineCheck ? 2 : 7;
        if (onlineCheck) {
          // The validator fills stack with the chain, subject first. Index 1 is the issuer, which
          // OCSP needs, so a chain of size 0 or 1 cannot be checked.
          if (!(1 < stack.size())) {
            throw new CardErrorException(true,
                "no CACert found -> OCSP not possible");
          }

          final Certificate cACert = (Certificate) stack.get(1);

          OcspResponse response = new OcspResponse();
          try {
            getProfile().check(subject, cACert, response, findEntry((Long) null));
          } catch (SecPkiException p) {
            // status 319 is tolerated, the response is evaluated anyway
            if (p.getStatus() != 319) {
              Log.exception(p);
              throw new CardErrorException(p.getStatus(), true,
                  p.getMessage());
            }
          }
          ocspBytes = response.getResponseBytes();
          switch (response.getStatus()) {
            // OCSP response status 0 maps to 4, 1 maps to 3. Any other response status keeps the
            // initial online status of 2.
            case 0:
              status = 4;
              break;
            case 1:
              status = 3;
              final Date prodDate = response.getProducedAt();
              // For response status 1, cacheDate switches from the certificate's notAfter to the
              // response's producedAt time, when one is present.
              if (null != prodDate) {
                cacheDate = prodDate;
              }
              break;
            default:
              break;
          }
        } else {
          Log.warn(
              "OCSP check required but disabled - SIGNATURES CREATED MAY NOT BE QUALIFIED");
        }

        break;
      default:
        // result is error code
        status = 1;
    }

    return new CertInfo(cacheDate, certBytes, ocspBytes, info,
        target, status, (Integer) null,
        getReaderInfo());
  }

  /**
   * Get CRL, OCSP and other verifier certificates.
   * 
   * @param longOfDesiredTime
   *          Desired time (if supported). Null for most current revocation
   *          state
   * @return Chain validator
   */
  @Override
  public ChainValidator findEntry(Long longOfDesiredTime) {
    // A configured validatorProvider takes precedence, and the desired time is only honoured
    // there. The local cache ignores longOfDesiredTime and always reflects the certificate stack
    // loaded at first use.
    if (profileSource instanceof TimestampService) {
      return ((TimestampService) profileSource).findEntry(longOfDesiredTime);
    }
    // Created once and reused. Later changes to the factory's certificate infos are not picked up,
    // because both this cache and the verifier context are built lazily only once.
    if (null == this.revocationCache) {
      this.revocationCache = new ChainValidator(
          getVerifierContext().loadCertStack());
    }
    return this.revocationCache;
  }

  /**
   * Lazily create the verifier context.
   * 
   * @return Verifier context
   */
  private final CertStore getVerifierContext() {
    if (null == this.verifierContext) {
      // getSignUnitFactory throws NullPointerException when no factory is set, so this fails for a
      // unit constructed without one.
      this.verifierContext = new CertStore(getSignUnitFactory().getCertificate());
    }
    return this.verifierContext;
  }

  /**
   * Create an OCSP checker for the active connector.
   * 
   * @return OCSP checker
   */
  public OcspChecker getProfile() {
    // the engine's checker, with the OCSP URLs of its loaded cert stack, where it is the profile source
    if (profileSource instanceof TimestampService) {
      return ((TimestampService) profileSource).getProfile();
    }
    // A new checker is built on every call, with this unit's settings (those of its factory).
    final OcspChecker foundEntry = new OcspChecker(getVerifierContext().getInfos(),
        activeConnector.getSessionCache(),
        activeConnector.getTimeout(), getOcspSettings());

    return foundEntry;
  }

  @Override
  protected long[] archiveHashes(byte[] timestampURL,
      byte[] timestampPolicy, byte[][] singleTimestampHash, byte[] chash,
      boolean isAuth) throws SecPkiException {
    // No timestamp tokens are produced by this sign unit, so callers receive null.
    return null;
  }

  @Override
  protected void storeHashes(byte[] timestampURL, byte[] timestampPolicy,
      long[] ti, String resultForLog) throws SecPkiException {

  }

  /**
   * Get the certificates of this sign unit.
   * 
   * @return The certificates or null if no sign unit factory is set
   */
  @Override
  public Certificate[] getIntermediateCerts() {
    // Returns null instead of delegating, whereas getSignUnitFactory throws for the same missing
    // factory.
    if (null == this.signUnitFactory) {
      return null;
    }
    return super.getIntermediateCerts();
  }

  /**
   * Get the <em>SecSigner</em> sign unit parent object.
   * 
   * @return The sign unit factory
   */
  private final SignUnitFactory getSignUnitFactory() {
    if (null == this.signUnitFactory) {
      throw new NullPointerException(
          "No sign unit factory available");
    }
    return this.signUnitFactory;
  }
}
