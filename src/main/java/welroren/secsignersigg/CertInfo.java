package welroren.secsignersigg;

import java.util.Date;

/**
 * The result of the revocation check of one certificate of a sign unit.
 */
class CertInfo {

  private final Date cacheDate;

  private final byte[] certificate;

  private final byte[] response;

  private final String info;

  private final boolean attributeCert;

  private final int revocationState;

  private final Integer index;

  private final String label;

  /**
   * @param cacheDate until when the result may be kept
   * @param certificate the DER encoding of the certificate checked
   * @param response the OCSP response, or null
   * @param info a description of the certificate
   * @param attributeCert true for a certificate without subject name (an attribute certificate)
   * @param revocationState 1 invalid, 2 online check without result, 3 revoked, 4 good, 7 not checked online
   * @param index the index of the certificate, or null
   * @param label the label of the sign unit
   */
  public CertInfo(Date cacheDate, byte[] certificate, byte[] response, String info, boolean attributeCert,
      int revocationState, Integer index, String label) {
    // The arrays are stored as passed; a later change by the caller shows through the getters.
    this.cacheDate = cacheDate;
    this.certificate = certificate;
    this.response = response;
    this.info = info;
    this.attributeCert = attributeCert;
    this.revocationState = revocationState;
    this.index = index;
    this.label = label;
  }

  public int getRevocationState() {
    // The codes are those of the constructor: 4 good, 3 revoked, 1 invalid, while 2 and 7 mean no
    // online result.
    return revocationState;
  }

  /** @return the OCSP response, or null */
  public byte[] getResponse() {
    return response;
  }
}
