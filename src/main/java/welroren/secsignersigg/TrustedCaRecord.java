/*
 * Persistent record of a trusted CA, a BaseEntity whose getPropertyNames returns a fixed list of
 * names while the record itself holds name, id, entries, OCSP URL and certificate class fields.
 */
package welroren.secsignersigg;

import java.util.Vector;

class TrustedCaRecord
    extends BaseEntity
{
  private static final long serialVersionUID = 100021L;
  /**
   * Static and shared by all records; getPropertyNames hands out this array itself.
   */
  private static final String[] fieldNames = new String[] {
      "TrustedCAID",
      "Name",
      "Description",
      "OCSPUrl",
      "ScheduleId",
      "SigContextTypeId"
  };

  private String name;
  private Long trustedCaId;
  private Vector entries;
  private String ocspUrl;
  private Long certClass;

  public TrustedCaRecord()
  {
  }

  @Override
  public String[] getPropertyNames()
  {
    return fieldNames;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return this.name;
  }

  public void setTrustedCaId(Long trustedCaId)
  {
    this.trustedCaId = trustedCaId;
  }

  public Long getTrustedCaId()
  {
    return this.trustedCaId;
  }

  /**
   * Stores the caller's Vector itself, so later changes to it affect this record.
   */
  public void setEntries(Vector entries)
  {
    this.entries = entries;
  }

  /** @return the URL of the CA's OCSP responder, or null */
  public String getOcspUrl()
  {
    return this.ocspUrl;
  }

  public void setOcspUrl(String ocspUrl)
  {
    this.ocspUrl = ocspUrl;
  }

  /** @return the class of the certificates the CA issues, or null */
  public Long getCertClass()
  {
    return this.certClass;
  }

  public void setCertClass(Long certClass)
  {
    this.certClass = certClass;
  }
}
