package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;

/** A very simple input stream wrapper for dealing with TLS records. */
class TlsInputStream extends InputStream {

  /** Data of the current record; null once the end of the stream is reached. */
  private byte [] buffer;
  
  /** If true, there is absolutely no more data to read with this instance. */
  private boolean endOfStream = false;

  /** Position in the used buffer. */
  private int position;
  
  private TlsSocket recordLayer;

  /**
   * Defines an input stream which reads the data of the records delivered by
   * the given record layer.
   */
  public TlsInputStream(TlsSocket recordLayer) {
    this.recordLayer = recordLayer;
    position = 0;
    // Starting with an empty buffer makes the first read fetch a record from the record layer.
    buffer = new byte[0];
  }

  /**
   * Reads a single byte from the stream or returns -1 if EOF is reached.
   */
  @Override
  public synchronized int read() throws IOException {
    if (endOfStream) {
      return -1;
    }
    try {
      if (position >= buffer.length) {
        buffer = recordLayer.read();
        position = 0;
        // A null record marks the end; endOfStream then makes every later read return -1 without
        // asking the record layer again.
        if (buffer == null) {
          endOfStream = true;
          return -1;
        }
      }
    } catch (TlsException ex) {
      throw new IOException("TLS: " + ex.getMessage());
    }
    // Masking returns 0..255 so a 0xff byte is not confused with end of stream.
    return (int) (buffer[position++] & 0xff);
  }

  /**
   * Fills a buffer with data from the record layer, at most the rest of the
   * current record.
   */
  @Override
  public synchronized int read(byte [] out, int start, int available)
    throws IOException {
    if (endOfStream) {
      return -1;
    }
    try {
      if (position >= buffer.length) {
        buffer = recordLayer.read();
        position = 0;
        if (buffer == null) {
          endOfStream = true;
          return -1;
        }
      }
    } catch (TlsException ex) {
      throw new IOException ("TLS: " + ex.getMessage());
    }
    // At most the rest of the current record is returned, so callers may get fewer bytes than
    // requested even when more records follow.
    int length = Math.min (available, buffer.length - position);
    System.arraycopy (buffer, position, out, start, length);
    position += length;
    return length;
  }
} // end class TlsInputStream
