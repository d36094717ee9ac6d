package welroren.secsignersigg;

import java.io.InputStream;
import java.util.Random;

/**
 * A timestamp request generator that signs its requests if a signer is given.
 */
class SigningTimestampRequester
    extends TimestampRequester
{
  /**
   * May be null; requests then go out unsigned.
   */
  private SignatureFactory signer;

  /**
   * Creates a signature timestamp requester.
   * @param signer The signer to use if timestamp requests are to be signed
   * @param timeStampUrl Used as an URI to obtain a timestamp.
   * @param proxy  Connection settings for the request.
   * @param timeout The network timeout.
   * @param rand Object that shall be used for nonce generation
   * @param username The username passed on with the timestamp request.
   * @param password The password passed on with the timestamp request.
   */
  public SigningTimestampRequester(SignatureFactory signer, String timeStampUrl,
                                   SessionCache proxy, int timeout, Random rand, String username, String password)
  {
    // Stores the connection settings; this class adds only the signing hook.
    super(timeStampUrl, proxy, timeout, rand, username, password);
    this.signer = signer;
  }

  /**
   * Signs the timestamp request <code>tsRequest</code> with the signer held by
   * this object. Without a signer, the request is returned unchanged.
   * @param tsRequest The yet unsigned timestamp request value
   * @return The signed timestamp request.
   * @throws SecPkiException If signing fails.
   */
  @Override
  protected byte[] signRequest(byte[] tsRequest) throws SecPkiException
  {
    byte[] signedRequest = tsRequest;
    if(this.signer != null)
      try
      {
        // Sign the timestamp request
        signedRequest = this.signer.signDocument(tsRequest, (InputStream) null,
            "TimestampRequest", SecSignerConstants.SIGNDATATYPE_BINARY, true);
      }
      catch(Exception e)
      {
        Log.exception(e);
        // Any signing failure becomes a SecPkiException, so no unsigned request is sent when a
        // signer was set.
        throw new SecPkiException("Timestamp req sign failed: " + e);
      }
    return signedRequest;
  }
}
