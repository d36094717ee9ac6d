package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/** A very simple output stream that does i/o over the TLS record layer. */
class TlsOutputStream extends OutputStream {

  /** If true, this stream has been closed. */
  private boolean closed = false;
  
  private TlsSocket recordLayer;

  /**
   * Creates a new TLS output stream with the given record layer to write to.
   */
  public TlsOutputStream(TlsSocket recordLayer) {
    this.recordLayer = recordLayer;
  }

  /** Writes a single byte to the peer. */
  @Override
  public void write(int b) throws IOException {
    byte [] tmp = new byte[1];
    // Each single byte goes out as its own write to the record layer.
    tmp[0] = (byte) (b & 0x00FF);
    try {
      recordLayer.write(tmp);
    } catch (TlsException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Writes a part of a byte array to the peer.
   */
  @Override
  public void write(byte[] fragment, int offset, int count) throws IOException {
    byte [] toWrite = fragment;
    // Only copies when a sub-range is asked for; a full array is handed to the record layer as is.
    if(offset != 0 || count != fragment.length) {
      toWrite = new byte [count];
      System.arraycopy(fragment, offset, toWrite, 0, count);
    }
    try {
      recordLayer.write(toWrite);
    } catch (TlsException ex) {
      throw new IOException(ex.toString());
    }
  }
  
  /** Closes this stream and the connection of the record layer. */
  @Override
  public void close() throws IOException {
    closed = true;
    // Closing this stream closes the whole connection, which also ends the matching input stream.
    recordLayer.closeConnection(false);
  }
} // end of output stream
