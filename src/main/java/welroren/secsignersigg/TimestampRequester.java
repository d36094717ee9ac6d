package welroren.secsignersigg;

import java.math.BigInteger;
import java.util.Random;

/**
 * A signature timestamp request generator.
 */
class TimestampRequester
{
  /**
   * Random source for the 80-bit nonce of each request.
   */
  private Random random;

  // Value of URL to obtain Timestamp
  private String url = null;

  // Username passed on with the timestamp request
  private String username;

  // Password passed on with the timestamp request
  private String password;

  // Connection settings passed on with the timestamp request
  private SessionCache proxy;

  // The network timeout.
  private int timeout;

  /**
   * Creates a time stamp requester.
   * @param timeStampUrl Used as an URI to obtain a timestamp.
   * @param proxy Connection settings for the request.
   * @param timeout The network timeout.
   * @param rand Object that shall be used for nonce generation
   * @param username
   * @param password
   */
  public TimestampRequester(String timeStampUrl, SessionCache proxy,
                              int timeout, Random rand, String username, String password)
  {
    this.url = timeStampUrl;
    this.username = username;
    this.password = password;
    this.random = rand;
    this.proxy = proxy;
    this.timeout = timeout;
  }

  /**
   * Builds a timestamp request for either the data or a hash of it (exactly one must be non-null),
   * sends it and returns the encoded token.
   */
  public byte[] requestTimestamp(byte[] dataToBeStamped, byte[] hashToBeStamped) throws SecPkiException
  {
    if((dataToBeStamped == null) == (hashToBeStamped == null))
      throw new SecPkiException("Exactly one of dataToBeStamped and hashToBeStamped has to be set.");

    BigInteger nonceInt;
    try
    {
      // An 80-bit nonce lies between 0 and 2^80 - 1.
      nonceInt = new BigInteger(80, this.random);
    }
    catch(Exception e)
    {
      // Fall back to the system time if the random generator fails.
      Log.info("nonce random error, using system time instead: " + e);
      Log.exception(e);
      // The time-based nonce is predictable but lets the request go ahead.
      nonceInt = BigInteger.valueOf(System.currentTimeMillis());
    }
    byte[] tsRequest;
    try
    {
      // Hash the data unless a hash was given
      DigestEngine digestEngine = new CertDecoder();
      if(null == hashToBeStamped)
      {
        digestEngine.update(dataToBeStamped);
        hashToBeStamped = digestEngine.digest();
      }
      // The algorithm id comes from the same engine, so it must match the algorithm that made the
      // given hash.
      TimeStampReq tsr = new TimeStampReq(hashToBeStamped, digestEngine.getAlgorithmIdentifier(), nonceInt);
      tsRequest = tsr.getEncoded();
    }
    catch(Exception e)
    {
      Log.exception(e);
      throw new SecPkiException("Cannot build TS req: " + e);
    }
    // Let subclasses sign the request
    tsRequest = signRequest(tsRequest);
    // Send request ...
    Log.info("Requesting timestamp from " + this.url);
    byte[] tsResponse;
    try
    {
      // The hash and nonce are passed along, so the response can be matched to this request.
      tsResponse = TimeStampRequester.requestTimeStamp(tsRequest, hashToBeStamped,
          nonceInt, this.url, this.proxy, 3, this.timeout, this.username, this.password).getTimeStampToken().getEncoded();
      Log.info("Timestamp received.");
    }
    catch(Exception e)
    {
      Log.exception(e);
      throw new SecPkiException("Timestamp req send failed: " + e);
    }
    return tsResponse;
  }

  /**
   * Hook for signing the timestamp request <code>tsRequest</code>. This implementation
   * returns the request unchanged.
   * @param tsRequest The yet unsigned timestamp request value
   * @return The timestamp request to send.
   * @throws SecPkiException If the request cannot be signed.
   */
  protected byte[] signRequest(byte[] tsRequest) throws SecPkiException
  {
    return tsRequest;
  }
}
