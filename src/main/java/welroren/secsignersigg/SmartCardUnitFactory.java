package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
   Creates smart card related objects: providers and sign units.
*/
abstract class SmartCardUnitFactory implements MailNotifier {


private CertificateSource          config;

/**
  Set of card reader provider interface objects.
*/
protected ReaderProviders   reader;
private SecSignerServerConnector factory;


protected SmartCardUnitFactory(CertificateSource config,
                               SecSignerServerConnector factory) {
  this.config  = config;
  this.factory = factory;
  Log.debug("Creating smart card unit factory.");
}


/**
   Inits the smart card providers with full driver paths.
   If <code>checkDrivers</code> is set, missing drivers or bad
   driver checksums cause an exception.
*/
protected void initReaderLibs(boolean checkDrivers) throws CardErrorException {

  String path = getDriverDir();

  // A trailing separator lets the library names be appended directly.
  if (!path.endsWith(File.separator)) path += File.separator;

  String pkcs11Name;
  String ctkName;
  String pcscName;
  // Only exact "Linux" and "Mac OS X" are matched; any other system gets the Windows DLL names.
  String sys = System.getProperty("os.name");
  String bitModel = System.getProperty("sun.arch.data.model");
  boolean is64Bit = false;
  boolean isWindows = false;
  if (null != bitModel) {
      // A missing data model property selects the 32-bit names.
      is64Bit = bitModel.equals("64");
  }
  if ("Linux".equals(sys)) {
      // No PKCS#11 library is used on Linux or macOS; the name stays null and is not prefixed.
      pkcs11Name = null;
      ctkName = is64Bit ? "libsecCtApiLux86_64.so" : "libsecCtApiLux86.so";
      pcscName = is64Bit ? "libsecpcsc64.so" : "libsecpcsc.so";
  } else if ("Mac OS X".equals(sys)) {
      pkcs11Name = null;
      ctkName = "libsecCtApiMacOSX.jnilib";
      pcscName = "libsecPcscMacOSX.jnilib";
  } else {
      pkcs11Name = is64Bit ? "secpkcs11_64.dll" : "secpkcs11.dll";
      ctkName = is64Bit ? "secctapi64.dll" : "secctapi.dll";
      pcscName = is64Bit ? "secpcsclib64.dll" : "secpcsclib.dll";
      isWindows = true;
  }

  if (null != pkcs11Name) pkcs11Name = path + pkcs11Name;
  ctkName    = path + ctkName;
  pcscName    = path + pcscName;

  // Without a config the plain file paths are used; isWindows is passed only for URL resolution.
  if (null != config) {
    pkcs11Name = config.resolveUrl(pkcs11Name, isWindows);
    ctkName    = config.resolveUrl(ctkName, isWindows);
    pcscName   = config.resolveUrl(pcscName, isWindows);
  }

  reader = new ReaderProviders(pkcs11Name, ctkName, pcscName);
  // Driver checking is optional; a failure raises error code 608.
  if (checkDrivers && !hasDrivers()) throw new CardErrorException(
          608, true,
          "Missing card reader driver file or bad driver checksum.");
}


/**
   Reports an error to the user.
*/
protected abstract void reportError(String message);


protected CertificateSource getConfig() {
  return config;
}


protected SecSignerServerConnector getFactory() {
  return factory;
}


/**
* Returns the path to the directory where the component must look for the driver files.
*/
protected abstract String getDriverDir();

protected abstract byte[] getSignedImage();


 /**
  * Returns <code>true</code> iff all necessary card reader native libs
  * or dlls are present. Restores missing files and re-computes check sums.
  *
  * @return true if all necessary driver files are in place and have correct check sums.
  */
 public boolean hasDrivers() {
   // Both 32-bit and 64-bit files are checked whatever the running model. The && chain stops at
   // the first failing file, so later files are neither checked nor restored. Any exception yields
   // false.
   boolean result = false;
   try {
     String os=  System.getProperty("os.name");
    if ("Linux".equals(os)) {
         result = verifyDriverFile(getDriverDir() + File.separator + "libsecCtApiLux86.so") &&
                 verifyDriverFile(getDriverDir() + File.separator + "libsecCtApiLux86_64.so") &&
                 verifyDriverFile(getDriverDir() + File.separator + "libsecpcsc.so") &&
                 verifyDriverFile(getDriverDir() + File.separator + "libsecpcsc64.so");
    } else if ("Mac OS X".equals(os)) {
         result = verifyDriverFile(getDriverDir() + File.separator + "libsecCtApiMacOSX.jnilib") &&
                 verifyDriverFile(getDriverDir() + File.separator + "libsecPcscMacOSX.jnilib");
    } else {
      result = verifyDriverFile(getDriverDir() + File.separator + "secctapi.dll") &&
                verifyDriverFile(getDriverDir() + File.separator + "secctapi64.dll") &&
                verifyDriverFile(getDriverDir() + File.separator + "secpkcs11.dll") &&
                verifyDriverFile(getDriverDir() + File.separator + "secpkcs11_64.dll") &&
                verifyDriverFile(getDriverDir() + File.separator + "secpcsclib.dll") &&
                verifyDriverFile(getDriverDir() + File.separator + "secpcsclib64.dll");
    }
  } catch (Exception e) {
    Log.exception(e);
  }
  return result;
 }

 /**
  * Checks the in-place existence and check sum of a native driver file. If the file is missing on disk
  * but present in a jar file, it will be created.
  *
  * @param driverPath the path to the driver file. If the file does not exist, we check the jar resources.
  * @return true iff the file is present and has correct check sum, or if it can be read from a resource jar.
  */
  private final boolean verifyDriverFile(String driverPath) {
    // A missing file is restored from the resource jar. The checksum is then computed on the jar
    // bytes, not the written file, and a failed copy is only logged.
    boolean result = false;
    InputStream driverStream = null;
    File file = new File(driverPath);
    if (!file.exists()) {
      byte[] buffer = loadDriverBytes(StringUtil.toJarPath(driverPath));
      if (null == buffer) {
        Log.warn("Card reader driver file " + driverPath + " is missing.");
        return false;
      } else {
        driverStream = new ByteArrayInputStream(buffer);
        // copy file to component folder
        try {
          Log.warn("Will write driver from jar file to file '" + driverPath + "'.");
          UrlContentLoader.writeFile(driverPath, buffer);
        } catch (Exception e) {
          Log.warn("Cannot copy driver to '" + driverPath + "':" + e.getMessage());
          Log.exception(e);
        }
      }
    }
    try {
      if (null == driverStream) {
        driverStream = new FileInputStream(file);
      }
      result = ChecksumVerifier.verify(driverStream, driverPath);
      driverStream.close();
      // A file with a bad checksum is deleted. It is written again from the jar only if the jar
      // bytes pass the checksum.
      if (!result) {
        // delete wrong files.
        Log.warn("Wrong checksum for '" + driverPath + "'. Will delete the file.");
        file.delete();

        byte[] buffer = loadDriverBytes(StringUtil.toJarPath(driverPath));
        if (null != buffer) {
            InputStream jarStream = new ByteArrayInputStream(buffer);
            result = ChecksumVerifier.verify(jarStream, driverPath);
            jarStream.close();
            if (result) {
                UrlContentLoader.writeFile(driverPath, buffer);
                try {
                    Log.warn("Correct checksum for driver from jar file. Will write driver from jar file to file '" + driverPath + "'.");
                    UrlContentLoader.writeFile(driverPath, buffer);
                } catch (Exception e) {
                    Log.warn("Cannot copy driver to '" + driverPath + "':" + e.getMessage());
                    Log.exception(e);
                }
            }
        }
      }
    } catch (Exception ex) {
      String message = "Cannot compute checksum for " + driverPath + " :" + ex.toString();
      Log.warn(message);
    }
    return result;
  }


  /**
   * Returns the configuration settings.
   */
  protected abstract OcspSettings getValidationData();


  /** Messages of the sign units go to the user like errors. */
  public void sendMessage(String message) {
    reportError(message);
  }


  public OcspSettings getSettings() {
    return getValidationData();
  }


  /** No annotation data is given to the sign units. */
  public welroren.pdf.PDFAnnotationDataItem getMetadata() {
    return null;
  }


  /**
   * By default there is no resource jar, so missing drivers cannot be restored; subclasses supply
   * the bytes.
   */
  protected byte[] loadDriverBytes(String path) {
      return null;
  }

}
