/*
 * Treats an encoded signed-data structure as a time-stamp token, checking its content type on
 * construction and exposing its TSTInfo, signer certificate and signer information. The TSTInfo
 * check runs lazily once, guarded by a flag, before the first read of the TSTInfo or signer
 * certificate; verification delegates to the signed data for signer 0.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

class TimeStampToken extends LiabilityChecker {

//FIELD:
  private SignerInfo cachedSignerInfo = null;

//FIELD:
  private boolean needsParse = true;


//CONSTRUCTOR:
  public TimeStampToken( Asn1Sequence tokenBytes )
    throws ParseException, IOException {

    // The superclass is handed the re-encoded bytes of the given sequence.
    super( tokenBytes.getEncoded());
    init();
  }


//METHOD:
  public void init()
    throws ParseException {

    checkDigestAlgorithm( ObjectId.TIME_STAMP_CONTENT_TYPE );
  }

//METHOD:
  public TstInfo getTstInfo()
    throws ParseException {

    // The flag is cleared only after a successful check, so a failing token is checked again on
    // each call.
    if ( needsParse )
      parseIfNeeded();
    return  (TstInfo)
      ( (SignedData) getSignedData()).getContentInfo().getTypedContent();
  }

//METHOD:
  public Certificate getSignerCertificate()
    throws ParseException {

    if ( needsParse )
      parseIfNeeded();
    return ((SignedData) getSignedData()).getSignerCertificate(0);
  }

//METHOD:
  public SignerInfo getTimeStampSignerInfo()
    throws ParseException {

    SignedData signedData = (SignedData) getSignedData();

    // check for any SignerInfo
    ElementList signerInfos = signedData.getSignerInfos();

    // A token must carry exactly one signer; none and more than one both fail, the latter
    // reporting the count.
    if ( (signerInfos == null) || (signerInfos.size() == 0) )
      throw new ParseException
        ("TimeStampToken contains no SignerInfo.", 0);

    if ( signerInfos.size() > 1 )
      throw new ParseException
        ("TimeStampToken contains " +
         signerInfos.size() + " SignerInfos.", 0);

    return  signedData.getSignerInfos().get( 0 );
  }

  /** Makes sure the token holds a readable TSTInfo; that is checked once. */
  private void parseIfNeeded()
    throws ParseException {

    if ( !( getSignedData().getContentInfo().getTypedContent() instanceof TstInfo ) )
      throw new ParseException( "TimeStampToken holds no readable TSTInfo.", 0 );
    needsParse = false;
  }

//METHOD:
  public boolean verify( Date incomingDate,
                         Vector validators )
    throws ParseException, ValidationException {

    try {
      return ((SignedData) getSignedData()).verify
        (0, incomingDate, true, false, validators);
    }
    catch ( IOException e ) {
      Log.exception( e );
      throw new ParseException("Error while verifying signature of " +
                                "TimeStampToken object: " + e.getMessage(), 0);
    }
  }
}
