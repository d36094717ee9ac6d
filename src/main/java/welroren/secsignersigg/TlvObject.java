package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

/**
 * Representation of a TLV object.
 */
class TlvObject {

  private int tag;
  private byte[] value;
  private byte[] trailer;

  public TlvObject(int newTag, byte[] newValue) {
    tag = newTag;
    value = newValue;
    trailer = null; // Not used in this direction.
  }

  public TlvObject(byte[] buffer) {

    // Decode the tag.
    int frontPtr = 0;
    checkAvailable(buffer, 0, 1);
    int b = buffer[0] & 0xff;
    // 0x5F, 0x7F and 0x9F start two-byte tags; every other first byte is a one-byte tag.
    if (b == 0x5F || b == 0x7F || b == 0x9F) {
      checkAvailable(buffer, 1, 1);
      tag = b << 8 | (buffer[1] & 0xff);
      frontPtr = 2;
    } else {
      tag = b;
      frontPtr = 1;
    }

    int valueLength;
    checkAvailable(buffer, frontPtr, 1);
    b=buffer[frontPtr];
    if((b & 0x80)>0) {
     // Using 'multi-byte format'.
      b&=0x7f; // Interprete bit 0-6 as a numeric value.
      // At most 4 length bytes fit an int; 4 bytes with the top bit set give a negative length,
      // which checkAvailable rejects.
      if (b > 4) {
        throw new IllegalArgumentException(
            "Unsupported TLV length field of " + b + " bytes.");
      }
      // Convert to integer length.
      valueLength = 0;
      frontPtr++;
      checkAvailable(buffer, frontPtr, b);
      for (int i=0;i<b;i++) {
        // Big-endian: bytes 0x01 0x00 give a length of 256.
        valueLength|= ((buffer[frontPtr+i]&0xff) << 8*(b-i-1));
      }
      frontPtr+=b;
    } else {
      // Length is <128 bytes, given in a single byte.
      valueLength=b;
      frontPtr++;
    }
    
    checkAvailable(buffer, frontPtr, valueLength);

    // Remaining bytes after the value form the trailer.
    int trailerLength = buffer.length - frontPtr - valueLength;

    value = new byte[valueLength];
    System.arraycopy(buffer, frontPtr, value, 0, value.length);
    if (trailerLength>0) {
      trailer=new byte[trailerLength];
      System.arraycopy(buffer, frontPtr+value.length, trailer, 0, trailerLength);
    }
  }

  private static void checkAvailable(byte[] buffer, int offset, int count) {
    // The subtraction avoids the int overflow that offset + count could cause.
    if (count < 0 || offset < 0 || offset > buffer.length
        || count > buffer.length - offset) {
      throw new IllegalArgumentException("TLV data truncated or invalid length.");
    }
  }

  public int getTag() {
    return tag;
  }

  public byte[] getValue() {
    return value;
  }

  /**
   * Allocates a new array and leaves the previous value array unchanged.
   */
  public void appendValue(byte[] next) {
    byte[] fresh = new byte[value.length + next.length];
    System.arraycopy(value, 0, fresh, 0, value.length);
    System.arraycopy(next, 0, fresh, value.length, next.length);
    value = fresh;
  }

  public byte[] encode() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    // Tag bytes.
    int b = tag >> 8;
    // Writes a high tag byte only if it is nonzero, so tags up to two bytes round-trip; a negative
    // tag would drop its high byte.
    if (0 < b) {
      bos.write(b);
    }
    bos.write(tag & 0xff);

    // Length bytes, most significant first.
    int length = value.length;
    // Short form up to 127 bytes; 0x81 or 0x82 prefixes give one or two length bytes, and 200
    // bytes encodes as 81 C8.
    if (length <= 0x7f) {
      // One length byte.
      bos.write(length);
    } else if (length <= 0xff) {
      // Length byte with a one-byte prefix.
      bos.write(0x81);
      bos.write(length);
    } else if (length <= 0xffff) {
      // Two length bytes.
      bos.write(0x82);
      bos.write(length >> 8);
      bos.write(length & 0xff);
    } else {
      throw new IllegalArgumentException(
          "Length > FFFFh not supported in CV certificates.");
    }

    bos.write(value, 0, value.length);
    return bos.toByteArray();
  }

  public byte[] getTrailer() {
    return trailer;
  }

}
