package welroren.secsignersigg;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * A JAR or ZIP file held in memory, handing out its entries by name ("dir/file.ext"). The JAR's
 * signature is not checked here.
 */
class ResourceJar {

  private final byte[] jarBytes;
  private final Map entries = new HashMap();

  /**
   * @param jarBytes the JAR or ZIP file
   * @throws IOException if the bytes hold no ZIP entries or cannot be read
   */
  public ResourceJar(byte[] jarBytes) throws IOException {
    if (null == jarBytes) {
      throw new IOException("No JAR data given.");
    }
    this.jarBytes = jarBytes;
    // ZipInputStream reads the local entry headers in order, without the central directory.
    ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jarBytes));
    try {
      for (ZipEntry ze; (ze = zin.getNextEntry()) != null;) {
        // Directories are skipped, so they are neither resources nor counted in the emptiness
        // check below.
        if (!ze.isDirectory()) {
          // Names are stored as in the archive, such as "gfx/a.gif". When a name appears twice,
          // the later entry's bytes win.
          entries.put(ze.getName(), zin.readAllBytes());
        }
      }
    } finally {
      zin.close();
    }
    // Bytes that are not a ZIP yield no entries rather than an error, and this check turns that
    // into one.
    if (entries.isEmpty()) {
      throw new IOException("No JAR/ZIP entries found in " + jarBytes.length + " bytes.");
    }
  }

  /**
   * Reads the JAR from a file.
   */
  public ResourceJar(String path) throws IOException {
    this(FileUtils.readFile(path));
  }

  /**
   * @return the bytes of the entry, or null if there is no such entry
   */
  public byte[] getResource(String name) {
    if (null == name) {
      return null;
    }
    // One leading slash is dropped, so "/gfx/a.gif" and "gfx/a.gif" find the same entry.
    return (byte[]) entries.get(name.startsWith("/") ? name.substring(1) : name);
  }

  public boolean hasResource(String name) {
    return null != getResource(name);
  }

  /**
   * @return a stream over the entry, or null if there is no such entry
   */
  public InputStream getResourceStream(String name) {
    byte[] data = getResource(name);
    // Each call gives a fresh stream, so callers read it independently.
    return null == data ? null : new ByteArrayInputStream(data);
  }

  /**
   * @return the entry decoded as an image (GIF, PNG, JPEG ...), or null if it is missing or no
   *         image
   */
  public Image getImage(String name) {
    byte[] data = getResource(name);
    if (null == data) {
      return null;
    }
    try {
      // ImageIO.read returns null for data it does not recognise, and that null is passed on.
      return ImageIO.read(new ByteArrayInputStream(data));
    } catch (IOException e) {
      Log.warn("Cannot read image " + name + ": " + e.getMessage());
      return null;
    }
  }

  /**
   * @return the whole JAR file as given
   */
  public byte[] getJarBytes() {
    // This is the array itself, not a copy.
    return jarBytes;
  }
}
