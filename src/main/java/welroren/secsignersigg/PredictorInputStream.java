package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Undoes PNG (10-15) or TIFF (2) predictors row by row. Each row buffer begins with bytesPerPixel
 * zero bytes so that left neighbours of the first pixel read as 0.
 */
class PredictorInputStream extends InputStream {

  ByteArrayInputStream source;
  
  int predictor;
  
  int colors = 1;
  
  int bitsPerComponent = 8;
  
  int columns = 1;

  int bytesPerPixel = 0;
  
  int rowLength = 0;
  
  int readPosition = 0;
  
  byte currentRow[];
  
  byte previousRow[];
  
  boolean eof;
  
  /** 
   * Create an InputStream to handle predictor decoding.
   * 
   * @param data byte array holding the image data
   * @param predictor predictive function to use for decoding
   * @param decodeParms decoding parameters (Colors, BitsPerComponent, Columns)
   */
  public PredictorInputStream(byte[] data, int predictor, Map decodeParms) {
    this.source = new ByteArrayInputStream(data);
    this.predictor = predictor;

    if (decodeParms != null) {
      // retrieve decoding parameters
      try {
        String str = (String) decodeParms.get("Colors");
        if (str != null) {
          int value = Integer.parseInt(str);
          if (value > 0) {
            colors = value;
          }
        }
        str = (String) decodeParms.get("BitsPerComponent");
        if (str != null) {
          int value = Integer.parseInt(str);
          if (value > 0) {
            bitsPerComponent = value;
          }
        }
        str = (String) decodeParms.get("Columns");
        if (str != null) {
          int value = Integer.parseInt(str);
          if (value > 0) {
            columns = value;
          }
        }
      } catch (NumberFormatException nfe) {
      }
    }

    // Sizes are rounded up to whole bytes, e.g. 3 colours at 8 bits gives 3 bytes per pixel, and
    // 10 columns gives 30 bytes per row.
    long pixelBytes = ((long) colors * bitsPerComponent + 7) / 8;
    long rowBytes = ((long) columns * colors * bitsPerComponent + 7) / 8;
    // Rows that cannot fit the data, or would overflow an int, leave the stream empty from the
    // start.
    if (rowBytes > data.length || rowBytes + pixelBytes > Integer.MAX_VALUE) {
      // a row longer than the data can never be completed
      currentRow = new byte[0];
      previousRow = new byte[0];
      eof = true;
      return;
    }
    bytesPerPixel = (int) pixelBytes;
    rowLength = (int) (rowBytes + pixelBytes);
    currentRow = new byte[rowLength];
    previousRow = new byte[rowLength];
    decodeNextRow();
  }
  
  private final void decodeNextRow() {
    byte[] tmp;
    
    // swap buffers, avoid allocating a new array
    tmp = previousRow;
    // After the swap, the previous row holds the last decoded row, which Up, Average and Paeth
    // need.
    previousRow = currentRow;
    currentRow = tmp;
    
    int i, j;
    
    // local references to the row buffers
    byte[] curRow = this.currentRow;
    byte[] prevRow = this.previousRow;
    readPosition = bytesPerPixel;
    
    
    int predictor = this.predictor;
    
    // PNG predictors (10-15): the PNG filter type is given by the first byte of each row
    if (predictor >= 10) {
      try {
        predictor = (int) source.read();
      } catch (Exception exc) {
        Log.exception(exc);
      }
      if (predictor == -1) {
        // -1 indicates end of stream
        eof = true;
        return;
      }
      // A per-row type byte of 0-4 maps to 10-14, so type 1 selects Sub (11).
      predictor += 10;
    } else if (predictor >= 10) {
      // PNG predictors: skip the filter type byte of the row
      try {
        source.read();
      } catch (Exception exc) {
        Log.exception(exc);
      }
    }

    // process current row
    for (i = bytesPerPixel;  i < rowLength;) {
      int readBytes = 0;
      try {
        // Reads until the row is full; a partial final row sets eof and is discarded.
        readBytes = source.read(curRow, i, rowLength - i);
      } catch (Exception exc) {
        Log.exception(exc);
      }
      if (readBytes == -1) {
        // end of stream
        eof = true;
        return;
      }
      i += readBytes;
    }

    switch(predictor) {
    case 2:
      // TIFF
      int bytesPerComponent = (colors * bitsPerComponent + 7) / 8;
      for (i = bytesPerPixel; i < rowLength ; i++) {
        curRow[i] += curRow[i - bytesPerComponent];
      }
      break;
    case 11:
      // PNG sub
      for (i = bytesPerPixel; i < rowLength ; i++) {
        curRow[i] += curRow[i - bytesPerPixel];
      }
      break;
    case 12:
      // PNG up
      for (i = bytesPerPixel; i < rowLength ; i++) {
        curRow[i] += prevRow[i];
      }
      break;
    case 13:
      // PNG average
      for (i = bytesPerPixel; i < rowLength ; i++) {
        // The average uses unsigned values, and the byte addition wraps modulo 256.
        curRow[i] += ((curRow[i - bytesPerPixel] & 0xff) 
                    + (prevRow[i] & 0xff)) / 2;
      }
      break;
    case 14:
      // PNG Paeth
      int a = 0, b = 0, c = 0;
      for (i = bytesPerPixel; i < rowLength ; i++) {
        a = curRow[i - bytesPerPixel] & 0xff;
        b = prevRow[i] & 0xff;
        c = prevRow[i - bytesPerPixel] & 0xff;
        
        int p = a + b - c;
        int pa = p - a;
        int pb = p - b;
        int pc = p - c;

        // if |p-a| <= |p-b| and |p-a| <= |p-c|
        if (pa < 0) {
          pa = -pa;
        }
        if (pb < 0) {
          pb = -pb;
        }
        if (pc < 0) {
          pc = -pc;
        }
        if (pa <= pb && pa <= pc) {
          curRow[i] += a;
        } else if (pb <= pc) {
          curRow[i] += b;
        } else {
          curRow[i] += c;
        }
      }
      break;
    default:
      break;
    }
  }
  
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (eof) {
      return -1;
    }
    // A finished row triggers decoding of the next one. Reads never span two rows.
    if (readPosition == rowLength) {
      decodeNextRow();
      return read(b,  off, len);
    } else {
      if (len < 0 || len > rowLength - readPosition) {
        len = rowLength - readPosition;
      }
      System.arraycopy(currentRow, readPosition, b, off, len);
      readPosition += len;
      return len;
    }
  }


  @Override
  public int read() throws IOException {
    if (eof) {
      return -1;
    }
    if (readPosition >= rowLength) {
      decodeNextRow();
      return read();
    } else {
      return currentRow[readPosition++] & 0xFF;
    }
  }
  
  @Override
  public int available() {
    // Reports the undecoded source bytes left, not the decoded bytes.
    return source.available();
  }

  /**
   * Closes the underlying stream, ignoring errors.
   */
  @Override
  public void close() {
    try {
      this.source.close();
    } catch (Exception e) {
    }
  }

}
