package welroren.secsignersigg;

/** 
 * Base class of the TLS handshake messages.
 */
abstract class HandshakeMessage {
  
  /** Create a handshake message of the specified type with the given data. */
  public static HandshakeMessage createMessage (int type, byte [] data, 
    boolean is10, boolean isHandshake, boolean isTransformingReceipt)
    throws TlsException
  {
    switch (type)
    {
      case 1: 
        // The flag is passed as the SSLv2-layout indicator of the ClientHello parser.
        return new ClientHello (data, is10);
      case 2:
        return new ServerHello (data);
      case 11: 
        return new TlsCertificateMessage (data);
      case 13:
        return new TlsCertificateRequest (data, isTransformingReceipt);
      case 14: 
        return null; // server hello done has no body.
      case 15:
        return new TlsServerKeyExchange (data, isTransformingReceipt);
      case 16: 
        // For client key exchange the flag selects whether a two-byte length prefix precedes the
        // encrypted premaster.
        return new  ClientKeyExchange (data, isHandshake);
      case 20: 
        return new Finished (data);
  
      default:
        throw new TlsException ("Unknown handshake message type: " + type);
    } // end switch over handshake type
  } // end creator
  
  /** @return the minor TLS version of hello message data; the major version must be 3. */
  public static int readMinorVersion (byte [] data, boolean noLengthPresent) 
    throws TlsException
  {
    int offset = 0;
    if (noLengthPresent) {
      offset = 1;
    }
    // Two version bytes must exist past the offset, so the SSLv2 layout needs at least 3 bytes.
    if (data == null || data.length < 2 + offset) {
      throw new TlsException("EOF when reading TLS version.");
    } 
    byte majorVersion = data[offset];
    byte minorVersion = data[offset + 1];

    // major must be 3. The minorVersion is allowed to be any value.
    if (majorVersion != 3) {
      throw new TlsException("TLS version " + majorVersion + "." + minorVersion +
        " not supported.");
    }
    // Returned as a signed byte; minor values above 127 come back negative.
    return minorVersion;
  } // end minor version
}
