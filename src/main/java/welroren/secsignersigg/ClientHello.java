package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * The TLS ClientHello handshake message. It can be built from its parameters
 * and written to a stream, or parsed from received hello data.
 * See RFC 2246 7.4.1.2.:
 *
 * <pre><code>
 * struct ClientHello {
 *   ProtocolVersion client_version;
 *   Random random;
 *   SessionID session_id;
 *   CipherSuite cipher_suites<2..2^16-1>;
 *   CompressionMethod compression_methods<1..2^8-1>;
 * } ClientHello;
 * </code></pre>
 */
class ClientHello extends HandshakeMessage
{ 
  /** The 32 bytes client random (time and random bytes). */
  private byte [] clientRandom;

  /** The minor TLS version. The major version is always 3. */
  private int minorVersion;
  
  /** The 28 random bytes of the client hello message. */
  private byte [] randomBytes;
  
  /** Unix time of the client clock. */
  private long gmtUnixTime;
  
  /** A session ID is only sent if the session is to be resumed. */
  private byte [] sessionId;
  
  /** List of two-byte cipher suites which the client wishes to use. */
  private int [] cipherSuites;
  
  /** The server name in a DNS name extension. */
  private String serverName;
    
  /** The hash algorithm picked from the client's signature algorithms extension. */
  private int hashAlgorithm = 2; // sha1
 
  
  /**
   * The original IP address of a client that is connected through a proxy.
   */
  private InetAddress clientAddress;
  
  /** The RI extension from RFC 5746. */
  private byte [] renegotiatedConnection;

  /**
   * Creates a new ClientHello message to pass it to an output stream.
   * 
   * @param minorVersion the minor TLS version
   * @param rnd 28 random bytes
   * @param extendableSessionName the session to resume or null for a new one
   * @param cipherSuites the supported cipher suites
   * @param serverName name of the server to connect.
   * @param originalClientIpAddress IP addr of original client if there's a proxy
   * @param renegotiatedConnection the RI extension from RFC 5746
   */
  public ClientHello (int minorVersion, byte [] rnd, byte [] extendableSessionName, 
    int [] cipherSuites, String serverName, InetAddress originalClientIpAddress, 
    byte [] renegotiatedConnection) 
  {
    this.gmtUnixTime = System.currentTimeMillis ()/1000L;
    this.minorVersion = minorVersion;
    this.randomBytes = rnd;
    this.sessionId = extendableSessionName;
    this.cipherSuites = cipherSuites;
    this.serverName = serverName;
    this.clientAddress = originalClientIpAddress;
    this.renegotiatedConnection = renegotiatedConnection;
  }

  
  /** 
   * Parses a received ClientHello message.
   * @param data the hello data as defined in RFC 2246 7.4.1.2.
   * @param plainData true if the hello comes in the SSLv2 compatible layout
   * @throws TlsException if the hello data cannot be parsed
   */
  public ClientHello (byte [] data, boolean plainData) 
    throws TlsException 
  {
    // Checks that the major version is 3 and reads the minor version, at offset 1 for the SSLv2
    // layout and offset 0 otherwise.
    this.minorVersion = HandshakeMessage.readMinorVersion (data, plainData);
    
    if (plainData) {
      // SSLv2 compatible hello with three-byte cipher specs.
      minorVersion = data[2];

      // read the lengths of cipher specs, session id and challenge.
      int lengthPos = 3;
      // The SSLv2 layout has three two-byte lengths after the version, for cipher specs, session
      // id and challenge, ending at offset 9.
      checkBounds (lengthPos + 6, data.length);
      int cipherSuitesLength = 
        ((data[lengthPos] & 0xff) << 8) 
        | (data[lengthPos + 1] & 0xff);
      // SSLv2 cipher specs are three bytes each; a length that is not a multiple of 3 drops the
      // trailing bytes.
      int cipherSuitesCount = cipherSuitesLength / 3;
      int sessionLen = 
        ((data[lengthPos + 2] & 0xff) << 8) 
        | (data[lengthPos + 3] & 0xff);
      int rndLen =
        ((data[lengthPos + 4] & 0xff) << 8) 
        | (data[lengthPos + 5] & 0xff);
      
      // read the cipher suites of the data string.
      int csPos = lengthPos + 6;
      // Only up to 32 challenge bytes are copied, so a longer challenge needs just 32 bytes to be
      // present.
      checkBounds (csPos + cipherSuitesCount * 3 + sessionLen + Math.min (rndLen, 32),
        data.length);
      cipherSuites = new int [cipherSuitesCount];
      for (int i = 0; i < cipherSuitesCount; i++) {
        // Specs whose first byte is not zero are SSLv2-only suites and stay 0 in the array.
        if (data[csPos + i * 3] == (byte) 0) { // TLS cipher suites start with 0x00.
          cipherSuites[i] = 
            ((data[csPos + i * 3 + 1] & 0xff) << 8)
            | (data[csPos + i * 3 + 2] & 0xff);
        } // end if first byte per cipher suite is 0x00
      } // end for each suite
      
      // Read out the session ID.
      if (0 != sessionLen) {
        sessionId = new byte [sessionLen];
        System.arraycopy (data, csPos + cipherSuitesCount * 3, sessionId, 0, sessionLen);
      } // end if a session id is given.
      
      // the challenge is right-aligned into the 32 bytes client random.
      clientRandom = new byte [32];
      // A challenge longer than 32 bytes is truncated; shorter ones are right-aligned, so a 16
      // byte challenge fills clientRandom[16..31] and leaves the front zero.
      if (rndLen > 32) {
        rndLen = 32;
      }
      System.arraycopy (data, csPos + cipherSuitesCount * 3 + sessionLen, 
        clientRandom, 32 - rndLen, rndLen);
      return; // END SSLv2 handling with number-prefixed infos.
    }// end if plain data with no headers given.
    
    // Read out the random bytes - right from the start.
    checkBounds (35, data.length);
    clientRandom = new byte [32];
    System.arraycopy (data, 2, clientRandom, 0, 32);
    
    // Read out the session ID.
    int sessionLen = (data[34] & 0xff);
    // Besides the session id this also covers the two-byte cipher suites length at 35 and 36 plus
    // sessionLen.
    checkBounds (37 + sessionLen, data.length);
    if (0 != sessionLen) {
      sessionId = new byte [sessionLen];
      System.arraycopy (data, 35, sessionId, 0, sessionLen);
    } // end if a session id is given.
    
    // decode each of the cipher suites.
    int cipherSuitesLength = 
      ((data[35 + sessionLen] & 0xff) << 8) 
      | (data[36 + sessionLen] & 0xff);
    int csPos = 37 + sessionLen;
    // Despite its name this is the position of the compression methods length byte, later advanced
    // to the extensions.
    int extLength = csPos + cipherSuitesLength;
    int cipherSuitesCount = cipherSuitesLength / 2;
    // Ensures every cipher suite byte and the compression length byte at extLength lie within the
    // data.
    checkBounds (extLength + 1, data.length);
    cipherSuites = new int [cipherSuitesCount];
    for (int i = 0; i < cipherSuitesCount; i++) {
      cipherSuites[i] = 
        ((data[csPos + (i * 2)] & 0xff) << 8)
        | (data[csPos + 1 + (i * 2)] & 0xff);  
    } // end for each suite
    
    // skip the compression methods.
    int compressionMethodsLength = (data[extLength] & 0xff);
    // The compression method bytes are not checked here; a bad length is caught by the next bounds
    // check or ends parsing when nothing follows.
    extLength += 1 + compressionMethodsLength;
    
    // Parse the extensions: server name, signature algorithms,
    // renegotiation info and original client address.
    if (data.length > extLength) {
      checkBounds (extLength + 2, data.length);
      int expectedExtensionLength = 
        ((data[extLength] & 0xff) << 8) | (data[extLength + 1] & 0xff);
      extLength += 2; // now points to the first extension.
      // Extensions are read until the declared total is used up; a total that is smaller than the
      // real content ends the loop early.
      while (expectedExtensionLength > 0) {
        // Extension type.
        checkBounds (extLength + 4, data.length);
        int extensionType = 
          ((data[extLength] & 0xff) << 8) | (data[extLength + 1] & 0xff);
        // Data length.
        int extensionLength = 
          ((data[extLength + 2] & 0xff) << 8) | (data[extLength + 3] & 0xff);
        int extEnd = extLength + 4 + extensionLength;
        // Each extension must fit inside the data, and its inner fields are then checked against
        // extEnd so they cannot run into the next extension.
        checkBounds (extEnd, data.length);
        switch (extensionType) {
          case 0: { // Server name extension, RFC 3546
            // Five bytes is the list length plus one empty entry, so only a longer extension can
            // hold a name.
            if (extensionLength > 5) { // SNI has names.
              int snLength = 
                ((data[extLength + 4] & 0xff)  << 8)
                | (data[extLength + 5] & 0xff);
              int pos = 0;
              while (pos < snLength) {
                // name type, 0 is host name
                checkBounds (extLength + 7 + pos, extEnd);
                byte nameType = data[extLength + 6 + pos];
                switch (nameType) {

                  case (byte) 0 : { // 0x00 to indicate host name
                    // retrieve the length
                    checkBounds (extLength + 9 + pos, extEnd);
                    int nameLen = 
                      ((data[extLength + 7 + pos] & 0xff) << 8)
                      | (data[extLength + 8 + pos] & 0xff);
                    checkBounds (extLength + 9 + pos + nameLen, extEnd);
                    // create byte array out of name.
                    byte [] nameBytes = new byte [nameLen];
                    System.arraycopy (data, extLength + 9 + pos, nameBytes, 0, nameLen);
                    try {
                      // convert byte array name to java string
                      String newServerName = new String (nameBytes, "UTF-8");
                      // store first name entry or log warning.
                      if (null != this.serverName) {
                        // Only the first host name is kept; a later one is logged and dropped.
                        Log.warn("TLS client hello contains more than one DNS " +
                          "name. Ignoring " + newServerName);
                      } else {
                        this.serverName = newServerName;
                      }
                    } catch (Exception ex) {
                      throw new TlsException (ex.toString ());
                    }
                    // Each entry is one type byte, two length bytes and the name, hence nameLen +
                    // 3.
                    pos += nameLen + 3;
                  } break; // end handle host name type

                  // other name types are rejected.
                  default :
                    throw new TlsException("Unknown name type " + nameType 
                        + ". Hello=" + Hex.encode(data));
                } // end switch over server name type
              } // end sever name parsing
            } // end if more than 5 bytes extension length
          } break; // end case server name
          case 5: // certificate status request
            Log.debug("TLS client requests an OCSP response for the server's cerificate. Ignored.");
            break;
          case 10:
          case 11:
          case 35:
            break;
          // The client's list overrides the sha1 default; if no RSA pair with hash 2 or 4 is
          // offered, hashAlgorithm stays 0.
          case 13: { // signature algorithms, RFC 5246
            // pick the biggest of sha1 (2) and sha256 (4) paired with RSA (1).
            hashAlgorithm = 0;
            checkBounds (extLength + 6, extEnd);
            int algListLength = 
              ((data[extLength + 4] & 0xff) << 8) | (data[extLength + 5] & 0xff);
            int pos = 0;
            while (pos < algListLength) {
              checkBounds (extLength + 8 + pos, extEnd);
              int curHashAlgo = data[extLength + 6 + pos] & 0xff;
              int curSigAlgo = data[extLength + 7 + pos] & 0xff;
              pos += 2;
              // Pairs are hash then signature byte; only RSA (1) counts, so a list with sha256/RSA
              // and sha1/RSA yields 4.
              if (curSigAlgo == 1 && (hashAlgorithm < curHashAlgo 
                && (curHashAlgo == 2 || curHashAlgo == 4))) {
                hashAlgorithm = curHashAlgo;
              }
            }
            break;
          }
          case 65281: { // RFC 5746 renegotiation info ext.
            checkBounds (extLength + 5, extEnd);
            int riceLen = (data[extLength + 4] & 0xff);
            checkBounds (extLength + 5 + riceLen, extEnd);
            renegotiatedConnection = new byte [riceLen];
            System.arraycopy (data, extLength + 5, renegotiatedConnection,
              0, riceLen);
            break;
          } // end case RI

          case 33788: { // original client IP address
            checkBounds (extLength + 7, extEnd);
            byte addrType = data[extLength + 4];
            int addrLength = 
              ((data[extLength + 5] & 0xff) << 8) | (data[extLength + 6] & 0xff);
            checkBounds (extLength + 7 + addrLength, extEnd);
            byte[] addrBytes = new byte [addrLength];
            System.arraycopy(data, extLength + 7, addrBytes, 0, addrLength);
            switch(addrType) {
            
              case ((byte) 0) : { // IPv4
                if(addrBytes.length != 4)
                  throw new TlsException("The indicated original client IPv4 address must be 4 bytes long, not " +addrBytes.length);
                try {
                    this.clientAddress = Inet4Address.getByAddress(addrBytes);
                }
                catch(Exception ex) {
                  throw new TlsException("Indicated original client IPv4 address is invalid: "+ex.toString());
                }
              } break;// end IPv4
              
              case ((byte) 1) : { // IPv6              
                if(addrBytes.length != 16)
                  throw new TlsException("The indicated original client IPv6 address must be 16 bytes long, not " +addrBytes.length);
                try {
                    this.clientAddress = Inet6Address.getByAddress(addrBytes);
                }
                catch(Exception ex) {
                  throw new TlsException("Indicated original client IPv6 address is invalid: "+ex.toString());
                }
              } break; // end IPv6
              
              default :
                throw new TlsException("Unknown IP address type "+addrType+" in orginal client address. Hello="+Hex.encode(data));
            } // end switch over original client IP address type
          } break; // end case original client IP address
          
          default:
            Log.info("Received unknown extension type in TLS client hello: " + extensionType);
        } // end switch over extension type
        // Moves to the next extension; unknown or ignored types are skipped by their declared
        // length.
        extLength += 4 + extensionLength;
        expectedExtensionLength -= 4 + extensionLength;
      } // end while there's still extensions to read out
    } // end if extensions are present
  } // end analyzing fix and variable length

  /**
   * Checks that a field ending at the given position lies within the limit.
   *
   * @param end the position right after the field
   * @param limit the number of bytes available
   * @throws TlsException if the field exceeds the limit
   */
  private static void checkBounds (int end, int limit)
    throws TlsException
  {
    if (end > limit) {
      throw new TlsException ("Malformed TLS client hello: " + end
        + " bytes needed, only " + limit + " available.");
    }
  }


  /**
   * Writes this ClientHello message to the output stream in a byte array format
   * defined in RFC 2246 section 7.4.1.2.
   * 
   * @param out where to write the hello record to
   * @throws IOException if writing to out fails
   * @throws TlsException if the random data is not 28 bytes long or the
   * renegotiation info is too long
   */
  public void writeTo (OutputStream out) 
    throws IOException, TlsException
  {
    out.write (1);
    
    // Each cipher suite takes two bytes on the wire, so 3 suites give csLen 6.
    int csLen = cipherSuites.length << 1;
    // Fixed part of the body: version, 32 byte random, session id length byte, suites length,
    // suites, and one compression method with its count byte.
    int dataLength = 2 + 32 + 1        + 2        + csLen        + 2  ;
    //               version rnd sid-len   csl       cs-bytes  compression

    // Build the server name extension such that it can be added later.
    int sniExtensionContent = 0;
    byte [] sniExtension = null;
    if (serverName != null) {
      byte[] topLevelNameBytes = serverName.getBytes ("UTF-8");
      // The list holds one entry of one type byte, two length bytes and the name; a name of 11
      // bytes gives 14, and the extension data is 16.
      int nameListLength = 3 + topLevelNameBytes.length;
      // extension-type: server name, 2 bytes
      ByteArrayOutputStream sniOut = new ByteArrayOutputStream();
      sniOut.write(0);
      sniOut.write(0);
      // extension_data length, 2 bytes
      sniOut.write(2 + nameListLength >> 8 & 0xff);
      sniOut.write(2 + nameListLength & 0xff);
      // server name list length, 2 bytes
      sniOut.write(nameListLength >> 8 & 0xff);
      sniOut.write(nameListLength & 0xff);
      //   name-type, 1 byte - fixed. This is Host name.
      sniOut.write(0);
      //   name length, 2 bytes
      sniOut.write(topLevelNameBytes.length >> 8 & 0xff);
      sniOut.write(topLevelNameBytes.length & 0xff);
      //   name bytes
      sniOut.write(topLevelNameBytes); 
      // Convert the data to a byte array.
      sniExtension = sniOut.toByteArray();
      // Despite its name this variable sums the bytes of all extensions, not just server name.
      sniExtensionContent += sniExtension.length;
    } // end if sni (was present).
    
    // The signature algorithms extension, see RFC 5246 7.4.1.4.1.
    byte [] signatureAlgoritmExtension = {
        0x00, 0x0D, 0x00, 0x08, 
        0x00, 0x06, 0x04, 0x01, 
        0x02, 0x01, 0x02, 0x03};
    sniExtensionContent += signatureAlgoritmExtension.length;
    
    // renegotiation info of the reneg. connection (if present).
    byte [] renegotiatedExtentionData = null;
    if (null != renegotiatedConnection) {
      int l = renegotiatedConnection.length;
      // The renegotiation info length is sent in a single byte, so it cannot exceed 255.
      if (l > 255) {
        throw new TlsException( "Renegotiated connection info too long: " + l);
      }
      ByteArrayOutputStream rideOutput = new ByteArrayOutputStream ();
      //extension type
      rideOutput.write (0xff);
      rideOutput.write (0x01);
      //extension data length
      rideOutput.write (l + 1  >> 8 & 0xff);
      rideOutput.write (l + 1       & 0xff);
      //extension data
      rideOutput.write (l);
      rideOutput.write (renegotiatedConnection);
      renegotiatedExtentionData = rideOutput.toByteArray ();
      // update the overall length of the extension content.
      sniExtensionContent += renegotiatedExtentionData.length;
    }
    
    // add the original client address if present.
    byte [] clientAddressExtension = null;
    if (null != this.clientAddress) {
      // Content is one type byte, two length bytes and the address: 7 for IPv4 and 19 for IPv6.
      int addressContentLen = 3 +
          this.clientAddress.getAddress().length;
      ByteArrayOutputStream cipOutput = new ByteArrayOutputStream();
      // extension type:
      cipOutput.write(131);
      cipOutput.write(252);
      // extension data length:
      cipOutput.write((addressContentLen >> 8) & 0xff);
      cipOutput.write((addressContentLen      ) & 0xff);
      // extension data:
      cipOutput.write(this.clientAddress instanceof Inet4Address ? 0 : 1);
      cipOutput.write((this.clientAddress.getAddress().length >> 8)& 0xff);
      cipOutput.write((this.clientAddress.getAddress().length)     & 0xff);
      cipOutput.write(this.clientAddress.getAddress());
      clientAddressExtension = cipOutput.toByteArray();
      sniExtensionContent += clientAddressExtension.length;
    }
    
    // At last: calculate data length and add the extension length header.
    dataLength += 2 + sniExtensionContent;
    
    /*
     * Create the extension datastream.
     */
    //   extensions length, 2 bytes
    ByteArrayOutputStream clientHelloExtensionsOut = new ByteArrayOutputStream();
    clientHelloExtensionsOut.write (sniExtensionContent >> 8 & 0xff);
    clientHelloExtensionsOut.write (sniExtensionContent & 0xff);
    // add the sni content that was done before.
    if (null != sniExtension)  {
      clientHelloExtensionsOut.write (sniExtension);
    }
    clientHelloExtensionsOut.write (signatureAlgoritmExtension);
    
    // renegotiation info of the reneg. connection (if present).
    if (null != renegotiatedExtentionData) {
      clientHelloExtensionsOut.write (renegotiatedExtentionData);
    }
    if (null != clientAddressExtension) {
	    clientHelloExtensionsOut.write(clientAddressExtension);
	  }
    byte [] clientHelloExtensionsD = clientHelloExtensionsOut.toByteArray ();
    if (null != sessionId) {
      // The session id length byte is already counted in the fixed part; only its content is added
      // here.
      dataLength += sessionId.length; // put session ID into data length.
    }
    //   three bytes message length - finally, hello length is known.
    out.write (dataLength >> 16 & 0xff);
    out.write (dataLength >>  8 & 0xff);
    out.write (dataLength       & 0xff);
    
    // write out fix data (version and time)
    out.write (3);
    out.write (minorVersion);
    // Only the low 32 bits of the Unix time are written, as the four leading bytes of the random.
    int tb3 = (int)(this.gmtUnixTime >> 24 & 0xff);
    int tb2 = (int)(this.gmtUnixTime >> 16 & 0xff);
    int tb1 = (int)(this.gmtUnixTime >>  8 & 0xff);
    int tb0 = (int)(this.gmtUnixTime       & 0xff);
    out.write (tb3);
    out.write (tb2);
    out.write (tb1);
    out.write (tb0);

    
    // The rnd bytes complete this portion.
    boolean rndOk = false;
    if (null != randomBytes && randomBytes.length == 28) {
      out.write (randomBytes);
      rndOk = true;
      // The kept client random is the 4 time bytes followed by the 28 random bytes, exactly as
      // written to the stream.
      clientRandom = new byte [32];
      clientRandom[0] = (byte) tb3;
      clientRandom[1] = (byte) tb2;
      clientRandom[2] = (byte) tb1;
      clientRandom[3] = (byte) tb0;
      System.arraycopy (randomBytes, 0, clientRandom, 4, 28); 
    }
    // The check comes after header, version and time are already written, so a bad random leaves a
    // partial message on the stream.
    if (!rndOk) {
      throw new TlsException( "rnd must be 28 bytes.");
    }

    
    // Fill the session ID
    if (null == sessionId) {
      out.write (0);
    } else {
      out.write ((byte) sessionId.length);
      out.write (sessionId);
    }

    
    // write out cipher suites length.
    out.write (csLen >> 8 & 0xff);
    out.write (csLen      & 0xff);

    // Write out the cipher suites. Length was calculated above.
    int l = csLen / 2;
    for (int i = 0; i < l; i++) {
      out.write (cipherSuites[i] >> 8 & 0x00FF);
      out.write (cipherSuites[i]      & 0x00FF);
    }
    
    // write out length of supported compression methods.
    out.write (1);

    // the only compression method: null.
    out.write (0);

    // write out the extensions to the stream, if any.
    if (null != clientHelloExtensionsD) {
      out.write (clientHelloExtensionsD);
    } // end if extensions are present
  }
  // end method writeTo
  
  /** @return the 32 bytes client random */
  public byte [] getClientRandom () {return this.clientRandom;}

  
  /** @return the cipher suites that this client proposes the server to use */
  public int [] getCipherSuites () {return this.cipherSuites;} // end of getter for cipher suites

  /** @return the session ID */
  public byte [] getSessionId () {return this.sessionId;}
  
  /** @return the minor version of the TLS protocol */
  public int getMinorVersion () {return this.minorVersion;}
  
  /** @return the server name being addressed */
  public String getServerName () {return this.serverName;}
  
   /** @return the original IP address of a proxied client. */
  public InetAddress getClientAddress () {return this.clientAddress;}
  
  /** @return the RI extension from RFC 5746 or null. */
  public byte [] getRenegotiatedConnection () {return this.renegotiatedConnection;}

} // end of class ClientHello
