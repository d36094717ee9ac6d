package welroren.secsignersigg;

/**
 * This class implements some basic functions for a bit field object which is internally based on a byte array.
 * Bits are numbered right to left, and start by zero.
 *
 */
abstract class BitFieldBase {

  private CertificateHolderAuthTemplate owner;
  private byte[] bits;

  protected BitFieldBase(CertificateHolderAuthTemplate owner, byte[] data) {
    this.owner=owner;
    bits=data;
  }

  protected void setBit(int bitNo, boolean set) {
    // Bit 0 is the least significant bit of the last byte; bit 9 is bit 1 of the second-to-last
    // byte.
    int byteIndex = bits.length-1-(bitNo/8);
    int bit = bitNo%8;
    if(set) {
      bits[byteIndex]|=(1<<bit);
    } else {
      // XOR with 0xff inverts the mask, so only the chosen bit is cleared.
      bits[byteIndex]&=(0xff^(1<<bit));
    }
  }

  public byte[] getBits() {
    return bits;
  }

}
