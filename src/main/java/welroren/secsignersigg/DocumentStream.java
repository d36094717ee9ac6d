package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class contains an InputStream for reading data to be signed or an 
 * array of bytes holding read data. 
 *
 */
class
DocumentStream {

  //------------------------------------------ Variables

  private InputStream                   stream;
  /**
   * Data already read from the stream; null until set and after closeStream.
   */
  private byte[]                        data;


  //------------------------------------------ Methods

  public
  DocumentStream(final InputStream stream) {
    this.stream = stream;
  }


  public InputStream
  getStream() {
    return stream;
  }


  public void
  setData(final byte[] data) {
    this.data = data;
  }


  public byte[]
  getData() {
    return data;
  }


  public void
  closeStream()
    throws IOException {
    // Buffered data is dropped even if closing the stream then fails.
    data = null;
    stream.close();
  }


}
