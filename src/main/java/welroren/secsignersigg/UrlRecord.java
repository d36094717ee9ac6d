/*
 * Record for one URL of a trusted CA with its CA id and URL type id, printed and sorted by the URL
 * string alone.
 */
package welroren.secsignersigg;

class UrlRecord
    extends BaseEntity
    implements Comparable
{
  private static final long serialVersionUID = 100008L;
  private static final String[] fieldNames = new String[] {
      "trustedCAId",
      "trustedCAURLTypeId",
      "url",
  };

  private Long caId;
  private Long urlTypeId;
  protected String url;

  public UrlRecord()
  {

  }

  @Override
  public String[] getPropertyNames()
  {
    return fieldNames;
  }

  public void setCaId(Long caId)
  {
    this.caId = caId;
  }

  public void setUrlTypeId(Long urlTypeId)
  {
    this.urlTypeId = urlTypeId;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  public String toString()
  {
    return this.url;
  }

  /**
   * Compares url strings lexicographically and case-sensitively; any non-UrlRecord argument ranks
   * this record after it by returning 1, and a null url on either side throws
   * NullPointerException.
   */
  public int compareTo(Object o)
  {
    int result;
    if(!(o instanceof UrlRecord))
      result = 1;
    else
    {
      UrlRecord p = (UrlRecord) o;
      result = this.url.compareTo(p.url);
    }
    return result;
  }
}
