/*
 * List entry for one signer, labelled by the holder name, or else by the signerInfo issuer and
 * serial number, plus the signing time, and ordered by signing time.
 */
package welroren.secsignersigg;

import java.text.DateFormat;
import java.util.Date;

class SignerEntry
    implements Comparable
{
  private X500Name issuer;
  private IssuerAndSerialNumber signerInfo;
  private Date signingTime;
  private int index;

  /**
   * The holder argument is stored in the issuer field, which toString prefers over signerInfo.
   */
  public SignerEntry(X500Name holder, IssuerAndSerialNumber signerInfo, Date signingTime, int index)
  {
    this.issuer = holder;
    this.signingTime = signingTime;
    this.index = index;
    this.signerInfo = signerInfo;
  }

  public int getIndex()
  {
    return this.index;
  }

  public String toString()
  {
    String result;
    if(this.issuer == null)
    {
      try
      {
        result = this.signerInfo.getIssuer().getNameString() + ", SN=" + this.signerInfo.getSerialNumber();
      }
      catch(Exception e)
      {
        Log.error("signIssSN_SLR");
        Log.exception(e);
        result = "unknown";
      }
    }
    else
      result = this.issuer.getNameString();
    // Appends the signing time in the default locale, with a short date style and a long time
    // style.
    if(this.signingTime != null)
    {
      String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(this.signingTime);
      result += ", " + date;
    }
    return result;
  }

  /**
   * Entries without a signing time sort before timed ones; two untimed entries fall back to
   * comparing their toString text; a non-SignerEntry argument compares as equal, returning 0.
   */
  public int compareTo(Object o)
  {
    int result = 0;
    if(o instanceof SignerEntry)
    {
      SignerEntry s = (SignerEntry) o;
      if(null == this.signingTime)
      {
        if(null == s.signingTime)
        {
          result = toString().compareTo(s.toString());
        }
        else
        {
          result = -1;
        }
      }
      else if(null == s.signingTime)
      {
        result = 1;
      }
      else
      {
        result = this.signingTime.compareTo(s.signingTime);
      }
    }
    return result;
  }
}
