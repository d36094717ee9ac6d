package welroren.secsignersigg;

import java.io.InputStream;
import java.text.ParseException;

/**
 * A PDF string whose byte value is limited to 32 bytes.
 */
class StandardSecurityHandler extends PdfString {

  /**
   * Values longer than 32 bytes keep the first 32; shorter values are left unchanged.
   */
  public StandardSecurityHandler(InputStream in, boolean forceHex) throws ParseException {
    super(in, forceHex, true);

    // truncate to 32 bytes if longer
    byte[] data = ByteUtil.toBytes(value);
    if (data.length > 32) {
      byte[] newData = new byte[32];
      System.arraycopy(data, 0, newData, 0, 32);
      value = ByteUtil.fromBytes(newData);
    }
  }

}
