package welroren.secsignersigg;

import java.io.InputStream;

/**
 * Makes a CMS signature of data, such as a time-stamp request to be sent signed.
 */
interface SignatureFactory {

  /**
   * @param data the data to sign, or null if stream gives it
   * @param stream the data to sign as a stream, or null
   * @param name the name of the data
   * @param dataType the kind of data (SecSignerConstants.SIGNDATATYPE_*)
   * @param embedded true if the data is embedded in the signature
   * @return the signature
   */
  byte[] signDocument(byte[] data, InputStream stream, String name, Integer dataType, boolean embedded)
      throws Exception;
}
