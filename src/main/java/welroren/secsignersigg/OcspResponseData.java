package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 * A stored OCSP response for a certificate, handed to a signature verification.
 */
class OcspResponseData implements OcspFeedback {

  private Certificate certificate;

  private OcspResponse2 response;

  /**
   * Both fields stay null until setResponse, so the getters return null before it.
   */
  public OcspResponseData() {
  }

  /**
   * @param certDer the DER encoding of the certificate the response is about
   * @param ocspDer the DER encoding of the OCSP response
   * @throws ParseException if either cannot be read
   */
  public void setResponse(byte[] certDer, byte[] ocspDer) throws IOException, ParseException {
    // The certificate is parsed first; if it fails, neither field changes.
    certificate = new Certificate(certDer);
    response = new OcspResponse2(ocspDer);
  }

  /** @return the certificate the response is about, or null */
  public Certificate getCertificate() {
    return certificate;
  }

  /** @return the stored response, or null */
  public OcspResponse2 getResponse() {
    return response;
  }
}
