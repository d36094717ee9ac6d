/*
 * A DataOutput that can also seek to a position, report its position and close.
 */
package welroren.secsignersigg;

import java.io.DataOutput;
import java.io.IOException;

public interface
PositionalDataOutput extends DataOutput {
  
  
  void
  seek(long position)
    throws IOException;
  
  
  long
  position()
    throws IOException;
  
  
  void
  close()
    throws IOException;
  
  
}
