/*
 * Builds sign units for smart card slots and soft certificates on top of the smart card factory.
 * The constructor can read the server JAR from a path, load its OID data, and set an override jar.
 * It then initialises the reader libraries, which can restore missing drivers from that JAR
 * through loadDriverBytes. getSignUnits walks slot indices until the settings have no reader
 * entry, then adds soft certificate units. The signUnits vector it shares with cancelSearch
 * doubles as a cancel signal: once cancelSearch sets it to null, the search stops adding units.
 */
package welroren.secsignersigg;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import welroren.cryptolib.SoftKey;

abstract class SignUnitFactory extends SmartCardUnitFactory
                        implements ValidationSource  {

/**
 * Source of the signed image and the driver bytes; while it is null, both return null.
 */
private ResourceJar serverJar;


private ResourceJar jarOverride;

private OcspSettings store;


/**
 * Non-null only while getSignUnits is running; cancelSearch clears it so a running search sees the
 * cancellation.
 */
private Vector signUnits;


public SignUnitFactory(OcspSettings trustedKeysData,
                         CertificateSource config,
                         SecSignerServerConnector factory,
                         boolean checkDrivers,
                         String jarPath)
                throws CardErrorException {

   super(config, factory);
   this.store = trustedKeysData;

  // Without a jar path, no server JAR is loaded, and drivers can come only from disk.
  if (null != jarPath) {
    ResourceJar jar = null;
    byte[] jarBytes;
    try {
      jarBytes = UrlContentLoader.readFile(jarPath);
      Log.info("Loaded the server's JAR file as resource JAR from the working directory.");
    } catch (Exception e) {
      Log.exception(e);
      // A read failure stops construction, so no half-built factory is returned.
      throw new CardErrorException(false, "Could not load SecSignerServer's JAR: " + e.getMessage());
    }
    try {
      loadJar(new ResourceJar(jarBytes));
      // The override jar is set only when the settings name one.
      String path = trustedKeysData.getJarOverrideName();
      if (null != path) {
        setJarOverride(new ResourceJar(path));
      }
    } catch (IOException ioe) {
      Log.exception(ioe);
      throw new CardErrorException(false,
              "Could not parse the content of the SecPKI server JAR: " + ioe.getMessage());
    }
  }

  // This runs after the JAR is loaded, so driver checks can restore missing files from it.
  initReaderLibs(checkDrivers);
}



  /**
     Constructs sign units for the smart card slots and returns them.
     Constructs sign units for the configured soft certificates, too.
  */
  public CardInfo[] getSignUnits(OcspSettings certHandler,
                           CardSearchState state,
                           String defaultReader,
                           boolean ignoreMissingSlots,
                           boolean checkOcspResponses,
                           int ocspConnectTimeout,
                           int ocspReadTimeout,
                           boolean signerSelf,
                           boolean addsignature,
                           boolean timeStamped,
                           boolean biosig,
                           boolean ltvPossible,
                           boolean useJarOverride,
                           boolean verifySoftDriverSignature,
                           String replicationCode,
                           StatusSink statusSink,
                           SignUnitCallback callback,
                           StatusListener statusListener,
                           SmartCardInsertionCertListener certificate,
                           ProfileSource profileStore) throws CardErrorException {


      CardInfo info;
      // One counter numbers the slots and then goes on through the soft units. With readers at
      // slots 0 and 1, the lookup at 2 finds nothing, and soft units take indices 2, 3 and so on.
      int index = 0;
      String reader;
      CardEventListener pin;


      signUnits = new Vector();
      while (true) {

        reader = certHandler.getReaderName(index);
        // The default reader fills in only for slot 0.
        if ( (null == reader) && (0 == index)) {
          reader = defaultReader;
        }
        // Without a reader entry the soft cert units are added and the search ends,
        // except for the first unit when missing slots are ignored.
        if ((null == reader) && !((0 == index) && ignoreMissingSlots)) {
          String msg = "No entry \"" + certHandler.getReaderKey(index) + "\" in property file. "
                       + index + " smart card readers configured.";
          // A missing entry at slot 0 means no reader is configured at all, so it is logged as an
          // error; a later gap is the normal end of the list.
          if (0 == index) Log.error(msg);
          else Log.debug(msg);

          // Soft units are built only when checkOcspResponses is set, and the loop stops at the
          // first soft index without a path.
          for (int softIndex = 0;
               checkOcspResponses && certHandler.getSoftCertPath(softIndex) != null;
               softIndex++) {
            // A soft unit that fails is logged and skipped, but the index still advances.
            try {
              Log.info("Initialising soft cert signature unit " + softIndex + "/" + index);
              String label = certHandler.getSoftCertLabel(softIndex);
              SecSignerSignUnit softUnit = new SecSignerSignUnit(certHandler.getSoftCertKey(softIndex),
                                  certHandler.getSoftCertPath(softIndex), label,
                                  biosig, ltvPossible, useJarOverride, index, getFactory(), this);
              Log.info("Soft cert signature unit " + softIndex + "/" + index + " ok.");
              signUnits.add(softUnit);
            } catch (Exception e) {
              Log.exception(e);
              Log.warn("Could not initialise soft cert signature unit " + softIndex + "/" + index + ": " + e);
            }
            index++;
          }
          // signUnits can already be null here if cancelSearch ran, which yields an empty array.
          Vector units = (null == signUnits) ? new Vector() : signUnits;
          CardInfo[] result = (CardInfo[])units.toArray(new CardInfo[units.size()]);
          // Cleared so that a later cancelSearch has no units to stop.
          signUnits = null;
          return result;
        }
        // Reset for each slot, so a slot without a callback gets no pin provider.
        pin    = null;

        if (null != callback) {
          pin = callback.getPinProvider(index);
        }

        try {
          info = new SecSignerSignUnit(state, reader, index,
                              super.reader, checkOcspResponses,
                              ocspConnectTimeout, ocspReadTimeout,
                              signerSelf, addsignature, timeStamped,
                              getFactory(), getConfig(),
                              biosig, ltvPossible, useJarOverride,
                              verifySoftDriverSignature, replicationCode, statusSink, this,
                              pin, callback, createListeners(callback, statusListener, index),
                              certificate, profileStore);
          // After cancelSearch has cleared the vector, each new unit triggers this exception. With
          // checkOcspResponses set, it is reported and the loop goes on, and the search ends with
          // an empty array.
          if (null == signUnits) throw new CardErrorException(
              false, "getSignUnits interrupted, because the search was canceled.");
          signUnits.add(info);
          // The unit is added before its reader starts, so cancelSearch can stop it during that
          // start.
          info.initCardReader();
        } catch (CardErrorException e) {
          Log.exception(e);
          String msg = "Could not initialise card reader " + index + ": " + e;
          Log.log(msg, 10);
          // With checkOcspResponses off, the first failing slot aborts the whole search; with it
          // on, the error goes to reportError and the next slot is tried.
          if (!checkOcspResponses) throw e;
          else reportError(msg);
        }

        index++;
      }

  }


  public CardInfo[] getSoftKeyUnits(SoftKey softKey,
                      String certPath,
                      SignUnitCallback callback,
                      StatusListener statusListener,
                      SmartCardInsertionCertListener certificate,
                      ProfileSource profileStore) throws CardErrorException {
      try {
        // Builds one unit at index 0 and feeds it a SoftCertCard at once, as if a card had been
        // inserted.
        int index = 0;
        SecSignerSignUnit info;
        CardEventListener pinProvider=null;
        if (null != callback) pinProvider = callback.getPinProvider(index);
        info = new SecSignerSignUnit( index, this, getConfig(), pinProvider, callback,
                createListeners(callback, statusListener, index), certificate, profileStore);
        SoftCertCard softKeyCreds = new SoftCertCard(softKey, certPath);
        info.onCardEvent(softKeyCreds, pinProvider);
        return new CardInfo[] {info};
      } catch (SecPkiException e) {
          Log.exception(e);
          // Errors from building or feeding the unit come back as CardErrorException, with a
          // different flag for a veto than for a SecPkiException.
          throw new CardErrorException(true, "Error at soft key init: " + e.getMessage());
      } catch (PropertyVetoException pve) {
          Log.exception(pve);
          throw new CardErrorException(false, "Veto at soft key init: " + pve.getMessage());
      }
  }

 private final StatusListener[] createListeners(SignUnitCallback callback,
                        StatusListener statusListener, int slotNumber) {
    // Listener order is the status listener, then the slot's removal listener. Null entries are
    // skipped, so the array has zero to two elements.
    LinkedList list = new LinkedList();
    if (null != statusListener) list.add(statusListener);

    CardEventListener pin = null;
    if (null != callback) {
      pin = callback.getPinProvider(slotNumber);
      StatusListener removalListener = callback.getRemovalListener(slotNumber);
      if (null != removalListener) list.add(removalListener);
    }
    return (StatusListener[])list.toArray(new StatusListener[0]);
  }


  public void cancelSearch() {
    Iterator iterator;
    CardInfo info;
    Log.info("Canceling all smart card search threads.");
    if (null != signUnits) {
      // The iterator is taken before the field is cleared, so all units found so far still get
      // stopSession.
      iterator = signUnits.iterator();
      signUnits = null;
      while (iterator.hasNext()) {
        info =  (CardInfo)iterator.next();
        Log.info("Canceling smart card search thread in sign unit " + info.toString());
        info.stopSession();
      }
    }
  }


  @Override
  protected String getDriverDir() {
    // A configured path is made absolute; without one, the driver directory name is placed under
    // the user's home.
    String driverDir = getValidationData().getDriverDirectoryPath();
    if (null == driverDir) {
       return getUserHome() + File.separator + getValidationData().getDriverDirectoryName();
    } else {
        String absolutePath = new File(driverDir).getAbsolutePath();
        return (null != absolutePath) ? absolutePath : driverDir;
    }
  }


  private static String getUserHome() {
    String home = null;
    String os = System.getProperty("os.name");
    // The OS name only has to contain "Windows". If USERPROFILE is unset or unreadable, user.home
    // is used.
    if (os.indexOf("Windows") >= 0) {
        // on Windows, the home path is taken from USERPROFILE
        try {
            home = System.getenv("USERPROFILE");
        } catch (Throwable ignore) {
            Log.error("Cannot query USERPROFILE: " + ignore.getMessage());
        }
    }
    return (home != null) ? home : System.getProperty("user.home");
  }


  /**
     Sets the server jar and initialises the OIDs from it.
  */
  protected void loadJar(ResourceJar jar) {
    this.serverJar = jar;
    // Both the OID resource name and the label bundle name come from the settings; the jar is kept
    // even if OID setup fails.
    String fileName = store.getOidResourceName();
    String labelResource = store.getOidBundleName();
    try {
      // The resolver instance is not stored; only its construction runs.
      new OidResolver(serverJar, fileName, labelResource);
    } catch (SecPkiException e) {
      Log.info("Cannot init OIDs: " + e);
    }
  }


  /**
     Returns the alternative resource jar.
  */
  public ResourceJar getCertificate() {
    return jarOverride;
  }


  /**
     Sets an alternative resource domain.
  */
  public void setJarOverride(ResourceJar loader) {
    this.jarOverride = loader;
  }


  @Override
  protected byte[] getSignedImage() {
    // The image is read from a fixed path inside the server JAR.
    return (null == serverJar) ?
      null :
      serverJar.getResource("welroren/pdf/resources/gfx/signed.jpg");
  }


  @Override
  protected byte[] loadDriverBytes(String path) {
    // Drivers are looked up under the "driver/" folder of the server JAR.
    return (null == serverJar) ? null : serverJar.getResource("driver/" + path);
  }


  @Override
  public OcspSettings getValidationData() {
    return store;
  }

    public ComponentFactory getTrustInfo() {
        return null;
    }

    @Override
    protected abstract void reportError(String message);
}
