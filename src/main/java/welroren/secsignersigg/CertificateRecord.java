/*
 * Persistent record of a certificate entry: a BaseEntity subclass that reports a fixed list of
 * property names through getPropertyNames and holds the encoded certificate bytes and the owning
 * CA id in mutable fields.
 */
package welroren.secsignersigg;

class CertificateRecord
    extends BaseEntity
{
  private static final long serialVersionUID = 100017L;
  /**
   * Static and shared by every record; getPropertyNames hands out this array itself, so writing
   * into the returned array changes the names for all instances.
   */
  private static final String[] fieldNames = new String[] {
      "TrustedCACert",
      "TrustedCAId",
      "Holder",
      "Issuer",
      "ValidFrom",
      "ValidUntil",
      "HashSubject",
      "Serialnumber",
      "RevocationDate",
      "RevocReasonTypeId",
  };

  protected Long caId;
  protected byte[] certificate;

  public CertificateRecord()
  {
  }

  @Override
  public String[] getPropertyNames()
  {
    return fieldNames;
  }

  public byte[] getCertificate()
  {
    return this.certificate;
  }

  public void setCertificate(byte[] certificate)
  {
    this.certificate = certificate;
  }

  public Long getCaId()
  {
    return this.caId;
  }

  public void setCaId(Long caId)
  {
    this.caId = caId;
  }
}
