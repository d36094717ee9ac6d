package welroren.secsignersigg;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * A growable byte buffer that is written as an OutputStream and can also be written at any
 * earlier position (see {@link #writeAt}).
 */
class ByteArrayBuffer extends OutputStream {

  private byte[] data;
  private int length;

  public ByteArrayBuffer() {
    this(1024);
  }

  public ByteArrayBuffer(int capacity) {
    // A negative capacity becomes 0. ensureCapacity still grows from there, because it takes the
    // larger of min and double the size.
    data = new byte[Math.max(capacity, 0)];
  }

  @Override
  public void write(int b) {
    ensureCapacity(length + 1);
    data[length++] = (byte) b;
  }

  @Override
  public void write(byte[] b, int off, int len) {
    writeAt(length, b, off, len);
  }

  /**
   * Writes len bytes at position pos, overwriting what is there; a gap behind the end is filled
   * with zeros.
   */
  public void writeAt(int pos, byte[] b, int off, int len) {
    // Bytes past the old length were never written, so a gap reads as zeros.
    ensureCapacity(pos + len);
    System.arraycopy(b, off, data, pos, len);
    // Writing inside the content never shrinks it.
    length = Math.max(length, pos + len);
  }

  /**
   * @return the internal array (not copied); only the first {@link #getLength()} bytes count.
   */
  public byte[] getData() {
    return data;
  }

  public int getLength() {
    return length;
  }

  /**
   * @param copy false allows handing out the internal array when it holds exactly the content
   * @return the content
   */
  public byte[] toByteArray(boolean copy) {
    if (!copy && length == data.length) {
      // The caller then shares the buffer, and later writeAt calls change its result.
      return data;
    }
    return Arrays.copyOf(data, length);
  }

  private void ensureCapacity(int min) {
    if (min > data.length) {
      data = Arrays.copyOf(data, Math.max(min, data.length * 2));
    }
  }
}
