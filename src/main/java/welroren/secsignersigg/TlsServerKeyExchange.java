package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

class TlsServerKeyExchange extends HandshakeMessage
{
  // The first key reference byte, -1 if absent.
  private int keyNumber;
  // The second key reference byte, -1 if absent.
  private int keyCounter;
  // The key data.
  private byte[] keyData;
  
  private boolean hasKeyRef;

  // Public access to the key data.
  public byte[] getKeyData ()
  {
    return keyData;
  }
  // Parses the received data.
  public TlsServerKeyExchange (byte[] data, boolean hasKeyRef)
    throws TlsException
  {
    this.hasKeyRef = hasKeyRef;
    
    int keyLen, keyPos, dataPos;
    // With a key reference, the key number and counter come first, so the minimum length is 4
    // instead of 2.
    if (data == null || data.length < (hasKeyRef ? 4 : 2)) {
      throw new TlsException( "key exchange msg too short");
    }
    if (hasKeyRef) {
      keyNumber = data[0] & 0xFF;
      keyCounter = data[1] & 0xFF;
      keyPos = 2;
      dataPos = 4;
    } else {
      keyNumber = -1;
      keyCounter = -1;
      keyPos = 0;
      dataPos = 2;
    }
    
    // The 2 byte key length.
    keyLen = ((data[keyPos] & 0xFF) << 8) | (data[keyPos + 1] & 0xFF);
    // Keys longer than 8196 bytes are rejected before any allocation.
    if( keyLen > 8196 )
      throw new TlsException( "key too long");
    // Any bytes after the key data are ignored.
    if( keyLen > data.length - dataPos )
      throw new TlsException( "key length exceeds key exchange msg");

    // Assign the data.
    keyData = new byte[ keyLen ];
    System.arraycopy( data, dataPos, keyData, 0, keyLen );
  }

  // Creates a message from the given key data.
  public TlsServerKeyExchange (byte[] data, boolean hasKeyRef, int keyNumber, int keyCounter)
  {
    this.keyData = data;
    this.keyNumber = keyNumber;
    this.keyCounter = keyCounter;
    this.hasKeyRef = hasKeyRef;
  }
  
  public int getKeyNumber() {
    return keyNumber;
  }
  
  public int getKeyCounter() {
    return keyCounter;
  }

  public void writeTo (OutputStream out)
    throws IOException, TlsException
  {
    // Write out the content type
    out.write( 15 );
    // get the length of the key
    int len = keyData.length;
    // For example, a 256-byte key with a key reference gives a body length of 260.
    len = len + 2 + (hasKeyRef ? 2 : 0);  // +2 for 2 byte key size, optional +2 for 2 byte keyRef
    // Write out the length, big-endian 3 octet
    out.write( (len>>16) & 0xFF );
    out.write( (len>>8) & 0xFF );
    out.write( len & 0xFF );
    // encode the keyRef
    if (hasKeyRef) {
      // Only the low byte of each value is written.
      out.write( keyNumber );
      out.write( keyCounter );
    }
    // encode the key size
    len = keyData.length;
    out.write( (len>>8) & 0xFF );
    out.write( len & 0xFF );
    // Encode the key itself
    out.write( keyData );
  }
  
}
