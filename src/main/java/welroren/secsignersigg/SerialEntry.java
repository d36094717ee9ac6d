/*
 * Serializable bean holding a name, which starts out null until setName is called.
 */
package welroren.secsignersigg;

import java.io.Serializable;

class SerialEntry
    implements Serializable
{
  /**
   * Fixed serial version for compatible serialized forms.
   */
  private static final long serialVersionUID = 100010L;

  private String name = null;

  private Boolean enabled = null;

  public SerialEntry()
  {
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return this.name;
  }
}
