/*
 * Checks the ASN.1 parser and encoders against a certificate from the running JDK's keytool and
 * against hand-written byte strings. makeCertificate runs once and fills the shared cert and der
 * that the first two tests read. Each check either compares with the JDK's own view of the
 * certificate or requires that parsing then encoding gives back the same bytes.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Asn1DerTest {

  private static X509Certificate cert;
  private static byte[] der;

  /** An EC certificate with key usage, made by the JDK's keytool. */
  @BeforeAll
  static void makeCertificate(@TempDir Path dir) throws Exception {
    File ks = dir.resolve("t.p12").toFile();
    // Taking keytool from java.home matches it to the running JDK. Its stderr is merged into
    // stdout and drained before waitFor, so a full pipe cannot stall the process.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "t", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
        "-dname", "CN=Erika Mustermann, O=Test Org, C=DE", "-ext", "KeyUsage=digitalSignature,keyCertSign",
        "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "changeit")
        .redirectErrorStream(true).start();
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(ks)) {
      store.load(in, "changeit".toCharArray());
    }
    cert = (X509Certificate) store.getCertificate("t");
    der = cert.getEncoded();
  }

  /** The JDK's certificate is read to the JDK's values and written back byte for byte. */
  @Test
  void certificateFromKeytoolParsesAndEncodesBack() throws Exception {
    Asn1Sequence certSeq = (Asn1Sequence) Asn1Parser.parse(der);
    assertArrayEquals(der, certSeq.getEncoded());
    Asn1Sequence tbs = (Asn1Sequence) certSeq.get(0);

    // The version sits in an explicit context tag, and the value 2 marks an X.509 v3 certificate.
    assertEquals(BigInteger.valueOf(2), ((DerInteger) ((TaggedObject) tbs.get(0)).getExplicit()).toBigInteger());
    assertEquals(cert.getSerialNumber(), ((DerInteger) tbs.get(1)).toBigInteger());

    AlgorithmIdentifier sigAlg = new AlgorithmIdentifier((Asn1Sequence) tbs.get(2));
    assertEquals(cert.getSigAlgOID(), sigAlg.getAlgorithm().toDottedString());
    assertTrue(sigAlg.getAlgorithm().matches(ObjectId.ECDSA_X962_3));

    X500Name issuer = new X500Name((Asn1Sequence) tbs.get(3));
    assertEquals("Erika Mustermann", issuer.getCommonName());
    assertEquals("CN=Erika Mustermann, O=Test Org, C=DE", issuer.getNameString());
    assertArrayEquals(cert.getIssuerX500Principal().getEncoded(), issuer.getEncoded());

    Asn1Sequence validity = (Asn1Sequence) tbs.get(4);
    assertEquals(cert.getNotBefore(), ((AsnTime) validity.get(0)).getTime());
    assertEquals(cert.getNotAfter(), ((AsnTime) validity.get(1)).getTime());

    // subjectPublicKeyInfo: AlgorithmIdentifier with the curve OID as parameters
    AlgorithmIdentifier keyAlg = new AlgorithmIdentifier((Asn1Sequence) ((Asn1Sequence) tbs.get(6)).get(0));
    assertEquals("1.2.840.10045.3.1.7", keyAlg.getParameters().toString());
    byte[] spki = cert.getPublicKey().getEncoded();
    // The key's getEncoded is SubjectPublicKeyInfo DER. Skipping its two header bytes, the tag and
    // a short-form length, reaches the AlgorithmIdentifier, which must match byte for byte over
    // its total length.
    assertArrayEquals(Arrays.copyOfRange(spki, 2, 2 + (int) keyAlg.getTotalLength()), keyAlg.getEncoded());
  }

  /** Key usage is a BIT STRING with unused bits; named bit 0 is the top bit of the first octet. */
  @Test
  void keyUsageBitsMatchTheJdk() throws Exception {
    Asn1Sequence tbs = (Asn1Sequence) ((Asn1Sequence) Asn1Parser.parse(der)).get(0);
    Asn1Sequence extensions = (Asn1Sequence) ((TaggedObject) tbs.get(7)).getExplicit();
    Asn1BitString keyUsage = null;
    for (int i = 0; i < extensions.size(); i++) {
      Asn1Sequence ext = (Asn1Sequence) extensions.get(i);
      if (((ObjectId) ext.get(0)).matches(ObjectId.KEY_USAGE)) {
        // The value is taken as the last element because the criticality flag between the OID and
        // the value may be absent.
        byte[] octets = ((Asn1OctetString) ext.get(ext.size() - 1)).getOctets();
        keyUsage = (Asn1BitString) Asn1Parser.parse(octets);
      }
    }
    boolean[] expected = cert.getKeyUsage();
    // Bits past the end of the JDK's array are expected to be unset.
    for (int bit = 0; bit < 9; bit++)
      assertEquals(bit < expected.length && expected[bit], keyUsage.isBitSet(bit), "bit " + bit);
  }

  /** Truncated data, bad unused-bit counts and private tags are rejected with ParseException. */
  @Test
  void badEncodingsAreRejected() throws Exception {
    assertThrows(ParseException.class, () -> Asn1Parser.parse(Arrays.copyOf(der, der.length - 1)));
    assertThrows(ParseException.class, () -> Asn1Parser.parse(Arrays.copyOf(der, 3)));
    // 030208FF claims 8 unused bits where at most 7 are possible, and C00100 carries a
    // private-class tag.
    assertThrows(ParseException.class, () -> Asn1Parser.parse(Hex.decode("030208FF")));
    assertThrows(ParseException.class, () -> Asn1Parser.parse(Hex.decode("C00100")));
  }

  /** Multi-byte tags, BER indefinite lengths and OID arcs over 127 as DER. */
  @Test
  void highTagsIndefiniteLengthsAndLargeArcs() throws Exception {
    // The low five bits of 7F are all set, so the tag number follows in the next byte: 0x21 is 33,
    // and the encoding must keep that form.
    byte[] app = Hex.decode("7F2103020105");
    TaggedObject tagged = (TaggedObject) Asn1Parser.parse(app);
    assertEquals(33, tagged.getTagNo());
    assertArrayEquals(app, tagged.getEncoded());

    // An indefinite SEQUENCE holding an indefinite OCTET STRING in the pieces 0102 and 03
    // re-encodes with definite lengths as one primitive OCTET STRING 010203.
    Asn1Sequence ber = (Asn1Sequence) Asn1Parser.parse(Hex.decode("308024800402010204010300000000"));
    assertArrayEquals(Hex.decode("30050403010203"), ber.getEncoded());

    // Arcs over 127 take base-128 bytes with the high bit as continuation: 86 48 is 6*128+72 =
    // 840, and 86 F7 0D is 6*16384+119*128+13 = 113549.
    ObjectId oid = (ObjectId) Asn1Parser.parse(Hex.decode("06062A864886F70D"));
    assertEquals("1.2.840.113549", oid.toDottedString());
    assertFalse(oid.matches(ObjectId.DATA));
    // The first subidentifier 88 37 is 8*128+55 = 1079. At 80 or more the first arc is 2, leaving
    // 1079-80 = 999 for the second.
    assertEquals("2.999.3", ((ObjectId) Asn1Parser.parse(Hex.decode("0603883703"))).toDottedString());
  }

  /** A time-stamp request is built as RFC 3161 DER; a hash of the wrong length is refused. */
  @Test
  void timeStampRequestIsDer() throws Exception {
    byte[] req = new TimeStampReq(new byte[32], new ObjectId(ObjectId.SHA256), BigInteger.valueOf(0x1234)).getEncoded();
    // The lengths add to 3D = 61: 3 for version 1, 2+49 for the MessageImprint (15 for the SHA-256
    // AlgorithmIdentifier with NULL, 34 for the hash), 4 for nonce 0x1234 and 3 for certReq TRUE.
    assertEquals("303D020101" + "3031300D06096086480165030402010500" + "0420" + "00".repeat(32) + "02021234" + "0101FF",
        Hex.encode(req));
    assertThrows(ParseException.class, () -> new TimeStampReq(new byte[20], new ObjectId(ObjectId.SHA256), null));
  }
}
