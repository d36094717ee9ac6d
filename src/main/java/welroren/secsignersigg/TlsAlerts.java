package welroren.secsignersigg;

import java.io.IOException;

// Parses and encodes TLS alert messages.

abstract class TlsAlerts
{
  // Returns 0 for close_notify and the description for warning alerts.
  // Throws an exception for fatal alerts and for malformed alert data.
  public static int parseAlert(byte[] msg) throws TlsException {
    byte level=0, desc=0;
    boolean read = false;

    if( null != msg && msg.length == 2 ) {
      level = msg[0];
      desc = msg[1];
      read = true;
    }
    // Null input, or any length other than 2, is rejected before the level is read.
    if (!read)
      throw new TlsException("TLS Alert msg must have len 2");

    // Determine the human readable name of the alert.
    String name = null;
    switch (desc) {
      case 0:
        // close_notify: just return without throwing anything.
        return 0;
      case 10:
        name = "unexpected message";
        break;
      case 20:
        name = "bad record mac";
        break;
      case 21:
        name = "decryption failed";
        break;
      case 22:
        name = "record overflow";
        break;
      case 30:
        name = "decompression failure";
        break;
      case 40:
        name = "handshake failure";
        break;
      case 41:
        name = "client has no certificate (SSL)";
        break;
      case 42:
        name = "bad certificate";
        break;
      case 43:
        name = "unsupported certificate";
        break;
      case 44:
        name = "certificate revoked";
        break;
      case 45:
        name = "certificate expired";
        break;
      case 46:
        name = "certificate unknown";
        break;
      case 47:
        name = "illegal parameter";
        break;
      case 48:
        name = "unknown ca";
        break;
      case 49:
        name = "access denied";
        break;
      case 50:
        name = "decode error";
        break;
      case 51:
        name = "decrypt error";
        break;
      case 60:
        name = "export restriction";
        break;
      case 70:
        name = "protocol version";
        break;
      case 71:
        name = "insufficient security";
        break;
      case 80:
        name = "internal error";
        break;
      case 90:
        name = "user canceled";
        break;
      case 100:
        name = "no renegotiation";
        break;
      case 110:
        name = "unsupported extension";
        break;
      default:
        name = "unknown alert: "+desc;
    }

    // Log a warning or throw a fatal alert.
    if (level == 1) {
      Log.log("TLS warning: "+name, 10);
      return desc;
    } else {
      throw new TlsException("TLS fatal alert: "+name);
    }

  }


  // Encodes a TLS alert message into a byte array.
  public static byte[] encodeAlert(int desc, int level)
    throws IOException, TlsException {

    // The level is written first and the description second. Both are truncated to one byte.
    byte[] ret = new byte[2];
    ret[0] = (byte)level;
    ret[1] = (byte)desc;

    return ret;
  }

}
