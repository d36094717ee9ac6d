/*
 * Checks two helpers against hand-built input. The first is OID name lookup, backed by a
 * properties bundle packed into an in-memory JAR. The second is XML and HTML detection on byte
 * arrays. The jar helper builds a one-entry ZIP in memory, and its bytes are handed to
 * ResourceJar.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class ResourceJarOidTest {

  /**
   * Builds a ZIP holding a single entry whose text is encoded as ISO-8859-1. The try block closes
   * the ZIP stream before toByteArray, which is needed so that the ZIP's central directory is
   * written.
   */
  private static byte[] jar(String name, String content) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(name));
      zip.write(content.getBytes(StandardCharsets.ISO_8859_1));
    }
    return bytes.toByteArray();
  }

  /** OidResolver falls back from oid_de_CH to oid_de and reads the names from the resource JAR. */
  @Test
  void oidNamesComeFromTheLanguageBundleInTheJar() throws Exception {
    ResourceJar jar = new ResourceJar(jar("welroren/pkcs/oid/oid_de.properties",
        "2.5.4.3=commonName\n1.2.840.113549.1.1.11=sha256WithRSAEncryption\n"));
    // The JAR holds only a de bundle, so the de_CH request has to fall back to it. The result is
    // read back through static methods, not through the new instance.
    new OidResolver(jar, "de", "CH");
    assertTrue(OidResolver.isOidBundleLoaded());
    assertEquals("sha256WithRSAEncryption", OidResolver.lookupOid("1.2.840.113549.1.1.11"));
    assertEquals("commonName", OidResolver.lookupOid("2.5.4.3"));
    // An OID missing from the bundle is returned unchanged as its own name.
    assertEquals("1.2.3.4", OidResolver.lookupOid("1.2.3.4"));
  }

  /** Content detection looks only at the head of the data (first 20 bytes for XML, 100 for HTML). */
  @Test
  void contentDetectionLooksAtTheHeadOnly() {
    byte[] xml = "<?xml version=\"1.0\"?><a/>".getBytes(StandardCharsets.UTF_8);
    assertTrue(StringUtil.isXml(xml, "UTF-8"));
    // The 33-byte comment pushes the XML declaration past the first 20 bytes, so detection fails.
    assertFalse(StringUtil.isXml(("<!-- a comment of some length -->" + new String(xml, StandardCharsets.UTF_8))
        .getBytes(StandardCharsets.UTF_8), "UTF-8"));
    assertTrue(StringUtil.isHtml("  <html><body>x</body></html>".getBytes(StandardCharsets.UTF_8), null));
    // Two leading spaces before the tag are tolerated above. One hundred spaces put the tag
    // outside the inspected head, so detection fails; the encoding is given as null in both calls.
    assertFalse(StringUtil.isHtml((" ".repeat(100) + "<html>").getBytes(StandardCharsets.UTF_8), null));
  }
}
