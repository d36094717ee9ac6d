package welroren.secsignersigg;

import java.security.SecureRandom;
import java.text.ParseException;

/**
 * ISO-9796-2 padding.
 * 
 */
final class
Iso9796Padding {
  
  
  /** Constructor. */
  public Iso9796Padding() {}
  
  
  /**
   * Add ISO-9796-2 padding to a hash message.
   * @param  hash  The hash message.
   * @param  byteLength  Modulus byte length.
   * @return The padded hash message.
   */
  static public byte[]
  pad(final byte[] hash, final int byteLength) {
    // byteLength must be at least hash length plus 10 (header, 8 random bytes, trailer), or
    // arraycopy fails.
    final byte[] paddedHash = new byte[byteLength];
    // The hash sits just before the trailer byte; e.g. byteLength 128 and a 20-byte hash fill
    // indexes 107 to 126.
    System.arraycopy(hash, 0, paddedHash, byteLength - hash.length - 1,
      hash.length);
    // Header byte; unpad requires its 0x40 and 0x20 bits set.
    paddedHash[0] = 0x60;
    paddedHash[byteLength - 1] = - 68;
    // Random bytes
    final SecureRandom random = new SecureRandom();
    final byte[] randBytes = new byte[8];
    random.nextBytes(randBytes);
    // Random bytes precede the hash; in the 128/20 example they fill indexes 99 to 106, and the
    // remaining middle bytes stay zero.
    System.arraycopy(randBytes, 0, paddedHash, byteLength - hash.length -
      1 - randBytes.length, randBytes.length);
    return paddedHash;
  }
  
  
  /**
   * Reverse ISO-9796-2 hash padding.
   * @param  paddedHash  Padded hash.
   * @param  messageLength  Original hash message length.
   * @return The unpadded hash.
   * @throws ParseException  Cannot unpad message.
   */
  static public byte[]
  unpad(final byte[] paddedHash, final int messageLength)
    throws ParseException {
    if (null == paddedHash) {
      throw new ParseException("ISO 9796-2 paddedhash is null", 0);
    }
    final int paddedLength = paddedHash.length;
    // Shorter input cannot hold a header, trailer and a hash byte.
    if (paddedLength < 3) {
      throw new ParseException("ISO 9796-2 paddedHash too short " +
        paddedLength, 0);
    }
    // Check first and last byte
    if ((paddedHash[0] & 0x40) != 0x40 ||
        paddedHash[paddedLength - 1] != - 68) {
      throw new ParseException("The padded hash is not padded using ISO " +
        "9796-2", 0);
    } else {
      // Bit 0x20 clear means total message recovery, which is not supported.
      if ((paddedHash[0] & 0x20) == 0) {
        throw new ParseException("Total recovery of ISO 9796-2 padding not " +
          "supported", 0);
      }
      // Undo padding
      final byte[] hash = new byte[messageLength];
      // messageLength is trusted; a value above paddedLength - 1 makes arraycopy throw.
      System.arraycopy(paddedHash, paddedLength - messageLength - 1, hash, 0,
        messageLength);
      return hash;
    }
  }
  
  
}
