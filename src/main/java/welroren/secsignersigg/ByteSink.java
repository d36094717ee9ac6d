/*
 * Abstract byte sink: write single bytes, arrays or ranges, finish, and read a requested count
 * back through readBytes.
 */
package welroren.secsignersigg;

abstract class
ByteSink {

  public
  ByteSink() {}
  
  
  
  
  public abstract void
  writeByte(int b);
  
  
  
  
  public abstract void
  writeBytes(byte[] b);
  
  
  
  
  public abstract void
  writeRange(byte[] b, int start, int length);
  
  
  
  
  public abstract void
  finish();
  
  
  
  
  public abstract byte[]
  readBytes(int length);
  
  
}
