package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes numbers most significant byte first into a {@link ByteArrayBuffer}, at a position that
 * can be moved back with {@link #seek(long)}. {@link LittleEndianStream} writes the other order.
 */
class BigEndianStream implements PositionalDataOutput {

  private final ByteArrayBuffer buffer;
  private final boolean littleEndian;
  private long position;

  public BigEndianStream(ByteArrayBuffer buffer) {
    this(buffer, false);
  }

  protected BigEndianStream(ByteArrayBuffer buffer, boolean littleEndian) {
    this.buffer = buffer;
    this.littleEndian = littleEndian;
    // A new stream starts at the buffer's current end, so it appends unless seek moves the
    // position back.
    this.position = buffer.getLength();
  }

  /** Writes the low count bytes of the value in this stream's byte order. */
  private void writeNumber(long value, int count) {
    byte[] b = new byte[count];
    for (int i = 0; i < count; i++) {
      // Byte i of the value, counting from the least significant, goes to index count-1-i here.
      // For example, writeShort(0x1234) gives 12 34, and 34 12 when little-endian.
      b[littleEndian ? i : count - 1 - i] = (byte) (value >>> (8 * i));
    }
    write(b, 0, count);
  }

  public void seek(long pos) throws IOException {
    // Only negative positions are rejected; a position past the buffer's length is accepted here.
    if (pos < 0) {
      throw new IOException("Negative position " + pos);
    }
    position = pos;
  }

  public long position() {
    return position;
  }

  public void close() {
  }

  public void write(int b) {
    writeNumber(b, 1);
  }

  public void write(byte[] b) {
    write(b, 0, b.length);
  }

  public void write(byte[] b, int off, int len) {
    buffer.writeAt((int) position, b, off, len);
    position += len;
  }

  public void writeBoolean(boolean v) {
    write(v ? 1 : 0);
  }

  public void writeByte(int v) {
    write(v);
  }

  public void writeShort(int v) {
    writeNumber(v, 2);
  }

  public void writeChar(int v) {
    writeNumber(v, 2);
  }

  public void writeInt(int v) {
    writeNumber(v, 4);
  }

  public void writeLong(long v) {
    writeNumber(v, 8);
  }

  public void writeFloat(float v) {
    writeInt(Float.floatToIntBits(v));
  }

  public void writeDouble(double v) {
    writeLong(Double.doubleToLongBits(v));
  }

  public void writeBytes(String s) {
    // Only the low byte of each char is written, as DataOutput.writeBytes does.
    for (int i = 0; i < s.length(); i++) {
      write(s.charAt(i));
    }
  }

  public void writeChars(String s) {
    for (int i = 0; i < s.length(); i++) {
      writeChar(s.charAt(i));
    }
  }

  /** Modified UTF-8 as DataOutputStream writes it (length always big-endian). */
  public void writeUTF(String s) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new DataOutputStream(bytes).writeUTF(s);
    write(bytes.toByteArray());
  }
}
