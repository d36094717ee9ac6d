package welroren.secsignersigg;

import java.util.Date;
import java.util.Vector;

/**
 * The outcome of an OCSP check that OcspChecker fills in: status, description lines, validation
 * messages, the response received and the revocation details.
 */
class OcspResponse {

  /** 0 accepted, 1 revoked, 2 unknown, else an error code of the check */
  private int status;

  private Vector description;

  /**
   * Created once and final; the checker and callers share this one vector.
   */
  private final Vector validationResults = new Vector();

  private Date checkDate;

  private byte[] responseBytes;

  private Date revocationDate;

  /**
   * Stays -1 until a reason is set.
   */
  private int revocationReason = -1;

  private boolean revokedAfterCheckDate;

  public OcspResponse() {
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  /** @param description the vector the checker adds its description lines to */
  public void setDescription(Vector description) {
    // Kept by reference, so lines the checker adds later show up in getMessages.
    this.description = description;
  }

  /** @return the description lines of the check, or null before a check */
  public Vector getMessages() {
    return description;
  }

  /** @return the vector the checker adds ValidationMessages to */
  public Vector getValidationResults() {
    return validationResults;
  }

  /** @return the date the certificate is checked for, or null for now */
  public Date getCheckDate() {
    return checkDate;
  }

  public void setValidationDate(Date date) {
    checkDate = date;
  }

  /** Keeps the response received, before it is verified. */
  public void setResponseData(byte[] data) {
    // Both setters write the same field, so whichever is called last decides what getResponseBytes
    // returns.
    responseBytes = data;
  }

  /** Keeps the response once it is verified. */
  public void setVerifiedResponseData(byte[] data) {
    responseBytes = data;
  }

  /** @return the OCSP response received, or null */
  public byte[] getResponseBytes() {
    return responseBytes;
  }

  /** @return producedAt of the response received, or null if there is none or it cannot be read */
  public Date getProducedAt() {
    try {
      // Parses the response again on each call. An unreadable response gives null, just like a
      // missing one.
      return null == responseBytes ? null : new OcspResponse2(responseBytes).getProducedAt();
    } catch (Exception e) {
      Log.debug("OCSP response not readable: " + e);
      return null;
    }
  }

  public void setRevocationDate(Date date) {
    revocationDate = date;
  }

  public void setRevocationReason(int reason) {
    revocationReason = reason;
  }

  /** @param after true if the certificate was revoked, but only after the check date */
  public void setRevokedAfterCheckDate(boolean after) {
    revokedAfterCheckDate = after;
  }
}
