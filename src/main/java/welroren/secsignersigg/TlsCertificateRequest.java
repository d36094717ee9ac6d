package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

class TlsCertificateRequest extends HandshakeMessage
{

  private boolean useEcc;
  
  public TlsCertificateRequest(boolean useEcc) {
    this.useEcc = useEcc;
  }
  
  // Parses a received certificate request message.
  public TlsCertificateRequest (byte[] data, boolean useEcc)
    throws TlsException
  {
      this.useEcc = useEcc;
    
    if( data == null || data.length < 1 )
      throw new TlsException( "Cert request msg too short");
    int cliCertsCount = data[0] & 0xFF;
    // The count byte must not exceed the bytes that follow it. The CA list after the types is
    // never read.
    if( cliCertsCount > data.length - 1 )
      throw new TlsException( "Cert type count exceeds cert request msg");

    boolean rsaSignCC = false;
    boolean eccSignCC = false;
    for( int i=0; i<cliCertsCount; i++ ) {
      int certType = data[ i + 1] & 0xFF;
      // 1: rsa_sign, 64: ecdsa_sign
      if( 1 == certType )
        rsaSignCC = true;
      else if( 64 == certType )
        eccSignCC = true;
    }
    // The request is accepted if either RSA or ECDSA signing certificates are offered.
    if( !rsaSignCC && !eccSignCC )
      throw new TlsException( "TLS server does not accept neither RSA_SIGN nor ECDSA_SIGN client certificates.");

    // CertificateAuthorities are not used and not parsed at all.
  }

  public void writeTo (OutputStream out) throws IOException
  {
    out.write( 13 );

    // 3 certificate type bytes and 2 bytes for the empty CA list,
    // plus the signature algorithms if enabled.

    int length = 5;
    if (useEcc) {
      // This adds the two-byte algorithm list length plus three two-byte pairs, giving 13 bytes in
      // total.
      length += 8;
    }

    // Write the out length
    out.write( (length >> 16) & 0xFF );
    out.write( (length >> 8) & 0xFF );
    out.write( length & 0xFF );

    // 2 certificate types: rsa_sign and ecdsa_sign.
    out.write( 2 );
    out.write( 1 );
    out.write( 64 );

    // Signature algorithms: SHA-256/RSA, SHA-1/RSA, SHA-1/ECDSA.
    if (useEcc) {
      // The length is 6 (0,6), followed by the hash/signature pairs 4/1, 2/1 and 2/3.
      out.write(new byte[] { 0, 6, 4, 1, 2, 1, 2, 3 });
    }

    // 2 bytes as 0 length, cause we don't support CAs.
    out.write( (byte)0 );
    out.write( (byte)0 );
  }
}
