/*
 * Serializable record whose fields all start as null; url and timestamp are exposed through
 * getters.
 */
package welroren.secsignersigg;

import java.io.Serializable;

class ServiceRecord
    implements Serializable
{
  private static final long serialVersionUID = 100007L;

  private String code = null;
  private Integer version = null;
  private String url = null;
  private Long timestamp = null;

  public ServiceRecord()
  {
  }

  public String getUrl()
  {
    return this.url;
  }

  /**
   * Boxed Long, so callers must handle null.
   */
  public Long getTimestamp()
  {
    return this.timestamp;
  }
}
