package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

class TlsCertificateMessage extends HandshakeMessage
{
  // The certificate chain of the message.
  private Certificate[] certificates;

  // Creates a certificate message to be sent.
  public TlsCertificateMessage (Certificate[] certificates)
  {
    this.certificates = certificates;
  }

  // Parses received certificate message data.
  public TlsCertificateMessage (byte[] data) throws TlsException {

    Vector cs = new Vector();

    // The first three bytes give the big-endian length of the certificate list.
    if (data == null || data.length < 3) {
      throw new TlsException("Cert msg too short");
    }

    // The length of the certificate list.
    int length = (data[0] & 0xFF) << 16 |
      (data[1] & 0xFF) << 8 |
      (data[2] & 0xFF);
    if (length > data.length - 3) {
      throw new TlsException("Cert list length exceeds cert msg");
    }

    // The processed bytes counter
    int i = 3;

    // i begins at 3 and is compared with length, which does not count the 3-byte prefix. Because
    // of this, the last 3 bytes of the list may go unread.
    while (i < length) {

      if (i + 3 > data.length) {
        throw new TlsException("Cert length exceeds cert msg");
      }

      // The certificates length
      int k = (data[i] & 0xFF) << 16 |
        (data[i + 1] & 0xFF) << 8 |
        (data[i + 2] & 0xFF);
      // Each certificate's 3-byte length must fit inside the message, so arraycopy cannot overrun.
      if (k > data.length - i - 3) {
        throw new TlsException("Cert length exceeds cert msg");
      }

      // The certificate
      byte[] certData = new byte[k];

      // Copy the certificate data
      System.arraycopy(data, i + 3, certData, 0, k);

      // Add the processed certificate and the processed bytes count
      // to the certificates list
      try {
        cs.addElement(new Certificate(certData));
        i += k + 3;
      } catch (Exception ex) {
        throw new TlsException("Cert in cert msg not parsable: "+ex.getMessage());
      }
    }

    // Create an array with the certificates chain size
    int numcerts = cs.size();
    if (numcerts<1) {
      // An empty chain is only logged and yields an empty array.
      Log.log("Peer did not send any certs in cert msg", 50);
    }
    certificates = new Certificate[numcerts];

    // Add the certificates to the certificates list
    for (int idx = 0; idx < numcerts; idx++) {
      certificates[idx] = (Certificate) cs.elementAt(idx);
    }
  }

  // Public access to the certificates
  public Certificate[] getCertificates ()
  {
    return certificates;
  }

  // Serializes the certificates
  public void writeTo (OutputStream out)
    throws IOException
  {
    // Write out the content type
    out.write( 11 );

    // Encode the elements
    int count = 0, clen = 3;
    // clen starts at 3 to cover the inner list-length field. Each certificate adds its length plus
    // its own 3-byte prefix.
    if (certificates != null) {
      count = certificates.length;
      for (int idx = 0; idx < count; idx++) {
        byte[] b = certificates[ idx ].getEncoded();
        clen += b.length + 3;
      }
    }
    // Write out the length, big-endian 3 octet
    out.write( (clen>>16) & 0xFF );
    out.write( (clen>>8) & 0xFF );
    out.write( clen & 0xFF );
    // Write out the array size, big-endian 3 octet
    clen -= 3;
    out.write( (clen>>16) & 0xFF );
    out.write( (clen>>8) & 0xFF );
    out.write( clen & 0xFF );
    // Write out the certificates
    for (int idx = 0; idx < count; idx++) {
      byte[] b = certificates[ idx ].getEncoded();
      int len = b.length;
      // Write out the certificate length
      out.write( (len>>16) & 0xFF );
      out.write( (len>>8) & 0xFF );
      out.write( len & 0xFF );
      // ...and the actual certificate
      out.write( b );
    }
  }
}
