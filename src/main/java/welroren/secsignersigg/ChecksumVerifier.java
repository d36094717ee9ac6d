package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;

/**
 * Checks native card reader drivers against the SHA-256 values expected for their file names.
 * The table of expected values is a stand-in: the vendor's driver binaries and their checksums are
 * not available, so it is empty and every driver counts as unknown. An unknown driver fails the
 * check, and the caller then removes the file.
 */
final class ChecksumVerifier {

  /** Upper-case hex SHA-256 per driver file name. */
  private static final Map EXPECTED = Collections.EMPTY_MAP;

  private ChecksumVerifier() {
  }

  /**
   * @param in the driver's bytes (read to the end, not closed)
   * @param driverPath path of the driver; its file name selects the expected value
   * @return true only if the SHA-256 of the bytes equals the expected value
   */
  public static boolean verify(InputStream in, String driverPath) throws IOException {
    MessageDigest sha;
    try {
      sha = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IOException("SHA-256 not available: " + e.getMessage());
    }
    DigestInputStream din = new DigestInputStream(in, sha);
    // The whole stream is read first, so the digest covers every byte and the stream is consumed
    // even when no value is known.
    din.transferTo(java.io.OutputStream.nullOutputStream());
    Object expected = EXPECTED.get(ParsedUrl.getFileName(driverPath));
    // A file name without an entry fails the check.
    if (null == expected) {
      Log.warn("No checksum known for driver " + driverPath);
      return false;
    }
    // The map values must match Hex.encode output exactly, including its letter case.
    return expected.equals(Hex.encode(sha.digest()));
  }
}
