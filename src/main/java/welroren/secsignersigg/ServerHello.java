package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * The TLS server hello handshake message.
 * @msgen Handle a TLS Server Hello message.
 */
class ServerHello extends HandshakeMessage {
  /**
   * @semantics The current time in the form the TLS protocol requires. The integer
   * represents the unix time in seconds.
   */
  private long createdTime;
  
  /**
   * @semantics The 28 random bytes written after the time stamp.
   * @invariant clientRandom.length == 28
   */
  private byte[] clientRandom;

  /**
   * The random number that is necessary to compute the keys used in a TLS
   * connection. The first four bytes are the time stamp, the rest is the clientRandom.
   * @invariant serverRandom.length == 32
   */
  private byte[] serverRandom;

  /**
   * @semantics The session ID of the newly negotiated session.
   */
  private byte[] sessionId;

  /**
   * @semantics The selected cipher suite.
   */
  private int cipherSuite;

  /**
   * @semantics The renegotiation info. Can be null if there is no
   * renegotiation extension.
   */
  private byte[] renegotiationInfo;
  
  /**
   * @semantics The compression method.
   */
  private int compressionMethod;
  
  /**
   * @semantics The minor protocol version to be used on the connection.
   */
  private int protocolVersion;
  
  /**
   * @semantics The server name of the SNI extension or null if there is none.
   */
  private String serverName;
  
  /**
   * @msgen Initialize a new Server Hello handshake message from given information.
   */
  public ServerHello(byte[] clientRandom, byte[] sessionId, int cipherSuite, int protocolVersion, String serverName, byte[] renegotiationInfo) {
    // Seconds since the Unix epoch; only the low 32 bits are written later.
    this.createdTime = System.currentTimeMillis() / 1000;
    this.clientRandom = clientRandom;
    this.sessionId = sessionId;
    this.cipherSuite = cipherSuite;
    this.protocolVersion = protocolVersion;
    this.serverName = serverName;
    this.renegotiationInfo = renegotiationInfo;
  }

  /**
   * @msgen Parse message in given array and construct a server hello.
   * @param msg The message to parse.
   */
  public ServerHello(byte[] msg) throws TlsException {
    // Layout: 2 version bytes, 32 random bytes, a 1-byte session ID length, the ID, 2 suite bytes,
    // 1 compression byte, then optional extensions. With a 32-byte ID the suite is at 67 and 68
    // and the compression byte at 69.
    protocolVersion = HandshakeMessage.readMinorVersion(msg, false);
    
    serverRandom = new byte[32];
    System.arraycopy(msg, 2, serverRandom, 0, 32);
    int sessionIdLength = msg[34] & 0xFF;
    // A zero-length ID leaves sessionId null.
    if (0 != sessionIdLength) {
      sessionId = new byte[sessionIdLength];
      System.arraycopy(msg, 35, sessionId, 0, sessionIdLength);
    }
    cipherSuite = ((msg[35 + sessionIdLength] & 0xFF) << 8) | (msg[36 + sessionIdLength] & 0xFF);
    compressionMethod = msg[37 + sessionIdLength] & 0xFF;
    int pos = 38 + sessionIdLength;
    // Extensions are present only if bytes remain after the compression byte.
    if (msg.length > pos) {
      // message contains extensions. Handle them. One extension is the renegotiation indication.
      int eslen = ((msg[pos] & 0xFF) << 8) | (msg[pos + 1] & 0xFF);
      pos += 2;
      // Each extension is a 2-byte type, a 2-byte length and a body; the remaining length shrinks
      // by 4 plus the body length.
      while (eslen > 0) {
        int type = ((msg[pos] & 0xFF) << 8) | (msg[pos + 1] & 0xFF);
        int len = ((msg[pos + 2] & 0xFF) << 8) | (msg[pos + 3] & 0xFF);
        switch (type) {
        case 0x0000: { // Server Name Indication (SNI)
          // Only bodies longer than 5 bytes are parsed for names.
          if (len > 5) {
            int snilen = ((msg[pos + 4] & 0xFF) << 8) | (msg[pos + 5] & 0xFF);
            int p = 0;
            new LinkedList();
            // Each list entry is a 1-byte name type, a 2-byte length and the name, so p advances
            // by 3 plus the name length.
            while (p < snilen) {
              byte nameType = msg[pos + 6 + p];
              switch(nameType) {
              case 0x00: { // host name                 
                int l = ((msg[pos + 7 + p] & 0xFF) << 8) | (msg[pos + 8 + p] & 0xFF);
                byte[] hostNameBytes = new byte[l];
                System.arraycopy(msg, pos + 9 + p, hostNameBytes, 0, l);  // read in host name bytes.
                String hostName;
                try {
                  hostName = new String(hostNameBytes, "UTF-8");
                  // The first host name is kept; later ones are only logged.
                  if (null == serverName) {
                    serverName = hostName;
                  } else {
                    Log.warn("TLS server hello contains more than one DNS name. Ignoring " + hostName);
                  }
                } catch (Exception e) {
                  throw new TlsException(e.toString());
                }
                p += 3 + l;
              } break;
              default: {
                throw new TlsException("Unknown name type " + nameType + ". Hello=" + Hex.encode(msg));
              } 
              }
            }
          }
        } break;
        case 0xFF01: { // renegotiation extension
          // The renegotiation body holds a single length byte followed by that many bytes.
          int l = msg[pos + 4] & 0xFF;
          renegotiationInfo = new byte[l];
          System.arraycopy(msg, pos + 5, renegotiationInfo, 0, l);
        } break;
        // Unknown extensions are logged and skipped.
        default: Log.info("Received unknown extension type in TLS server hello: " + type);
        }
        // Advances past every extension by its declared length, whether or not it was understood.
        pos = pos + 4 + len;
        eslen = eslen - (4 + len);
      }
    }
  }
  
  public void writeTo(OutputStream out) throws IOException, TlsException {
    out.write(2); // server hello
    // Body length without extensions: 2 version, 32 random, 1 ID length, the ID, 2 suite and 1
    // compression bytes; a 32-byte ID gives 70. sessionId must not be null here.
    int len = 2 + 32 + 1 + sessionId.length + 2 + 1;
    byte[] extensionBytes = null;
    // if we have extensions that need to be send we have to create the extension bytes
    // and widen the length of the overall message. The extension block starts with the length
    // of all extension data calculated here.
    if ((serverName != null) || (renegotiationInfo != null)) {
      int extensionLen = 0;
      byte[] sniHeaderBytes = null;
      
      // SNI extension
      if (serverName != null) {
        
        int l = 0;

        // calculate sni data length
        byte[] hostNameBytes = serverName.getBytes("UTF-8");
        // Plus 3 for the name type byte and the 2-byte name length.
        l += hostNameBytes.length + 3;
        // build extension stream
        ByteArrayOutputStream sniHeader = new ByteArrayOutputStream();
        // extension type server name
        sniHeader.write(0);
        sniHeader.write(0);
        // Adds 2 for the list length field. Example: an 11-byte host name gives l = 14, sniExtLen
        // = 16 and a 20-byte extension.
        int sniExtLen = l + 2;
        sniHeader.write((sniExtLen >> 8) & 0xFF);
        sniHeader.write(sniExtLen & 0xFF);
        int sniPayloadLen = l;
        sniHeader.write((sniPayloadLen >> 8) & 0xFF);
        sniHeader.write(sniPayloadLen & 0xFF);
        // name type host name
        sniHeader.write(0);
        // write host name
        l = hostNameBytes.length;
        sniHeader.write((l >> 8) & 0xFF);
        sniHeader.write(l & 0xFF);
        sniHeader.write(hostNameBytes);
        sniHeaderBytes = sniHeader.toByteArray();
        // length total
        extensionLen += sniHeaderBytes.length;
      }
      
      byte[] renegotiationIndication = null;
      if (renegotiationInfo != null) {
        int renegotiationLength = renegotiationInfo.length;  // only one length byte
        // Its length must fit in the single length byte.
        if (renegotiationLength > 255) {
          throw new TlsException("Renegotiated connection info is too long: " + renegotiationLength);
        }
        ByteArrayOutputStream rh = new ByteArrayOutputStream();
        rh.write(0xFF);
        rh.write(1);

        // The extension body is the one length byte plus the info.
        int extLen = renegotiationLength + 1;
        rh.write((extLen >> 8) & 0xFF);
        rh.write(extLen & 0xFF);
        rh.write(renegotiationLength); 
        rh.write(renegotiationInfo);
        renegotiationIndication = rh.toByteArray();
        // length total
        extensionLen += renegotiationIndication.length;
      }
      
      // Plus 2 for the length prefix of the extension block.
      len += extensionLen + 2;
      
      // Build extensions data which will be written to stream after the length has been written.
      ByteArrayOutputStream ehbOut = new ByteArrayOutputStream();
      ehbOut.write((extensionLen >> 8) & 0xFF);
      ehbOut.write(extensionLen & 0xFF);
      if (sniHeaderBytes != null) ehbOut.write(sniHeaderBytes);
      if (renegotiationIndication != null) ehbOut.write(renegotiationIndication);
      extensionBytes = ehbOut.toByteArray();
    }

    // 24-bit body length after the handshake type byte, followed by major version 3 and the minor
    // protocolVersion.
    out.write((len >> 16) & 0xFF);
    out.write((len >> 8) & 0xFF);
    out.write(len & 0xFF);
    out.write(0x03);
    
    // protocol version
    out.write(protocolVersion);
    
    // server random number = time 4 byte. 28 byte of client rnd
    int time1 = (int) ((createdTime >> 24) & 0x00FFL);
    int time2 = (int) ((createdTime >> 16) & 0x00FFL);
    int time3 = (int) ((createdTime >> 8) & 0x00FFL);
    int time4 = (int) (createdTime & 0x00FFL);
    // The low 32 bits of the time are written big-endian and become the first four bytes of
    // serverRandom.
    out.write(time1);
    out.write(time2);
    out.write(time3);
    out.write(time4);
    boolean gotRandom = false;
    // clientRandom must be exactly 28 bytes, otherwise the message is rejected.
    if (null != clientRandom) {
      if (clientRandom.length == 28) {
        // got client random and write to stream
        out.write(clientRandom);
        gotRandom = true;
        
        // serverRandom is only set here or by the parsing constructor; before writeTo runs,
        // getServerRandom returns null for a message built from fields.
        serverRandom = new byte[32];
        serverRandom[0] = (byte) time1;
        serverRandom[1] = (byte) time2;
        serverRandom[2] = (byte) time3;
        serverRandom[3] = (byte) time4;
        System.arraycopy(clientRandom, 0, serverRandom, 4, 28);
      }
    }
    if (!gotRandom) {
      throw new TlsException("rnd must be 28 bytes.");
    }
    
    // session id
    out.write((byte) sessionId.length);
    out.write(sessionId);
    
    // cipher suite
    out.write((cipherSuite >> 8) & 0xFF);
    out.write(cipherSuite & 0xFF);
    // no compression
    out.write(0);
    
    // Extensions, if any, follow the compression byte.
    if (extensionBytes != null) out.write(extensionBytes);
  }
  
  public byte[] getServerRandom() {
    return serverRandom;
  }

  public byte[] getSessionId() {
    return sessionId;
  }

  public int getCipherSuite() {
    return cipherSuite;
  }

  public byte[] getRenegotiationInfo() {
    return renegotiationInfo;
  }

  public int getProtocolVersion() {
    return protocolVersion;
  }
}
