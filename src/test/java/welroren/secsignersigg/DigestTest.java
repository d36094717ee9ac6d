/*
 * Tests the project's hashing: MessageImprint takes its digest from the algorithm OID, HashFactory
 * maps names and OIDs to engines, and imprint verification refuses MD5 depending on a date. The
 * JDK's MessageDigest is the reference; RIPEMD-160 is checked against a fixed vector.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class DigestTest {

  /**
   * Builds a MessageImprint SEQUENCE from an AlgorithmIdentifier holding only the OID and an OCTET
   * STRING. The stored hash is left empty because these tests use only the algorithm.
   */
  private static MessageImprint imprint(byte[] hashOid) throws Exception {
    Asn1Sequence alg = new Asn1Sequence(true);
    alg.add(new ObjectId(hashOid));
    Asn1Sequence seq = new Asn1Sequence(true);
    seq.add(alg);
    seq.add(new Asn1OctetString(new byte[0]));
    return new MessageImprint(seq);
  }

  /** A time-stamp imprint hashes a document with the algorithm its OID names. */
  @Test
  void messageImprintDigestsWithItsAlgorithm() throws Exception {
    byte[] doc = new byte[200];
    // Bytes are i*7 cut to eight bits, so the input is not uniform; byte 37 holds 259 mod 256,
    // which is 3.
    for (int i = 0; i < doc.length; i++) doc[i] = (byte) (i * 7);
    Object[][] cases = { { ObjectId.SHA1, "SHA-1" }, { ObjectId.SHA224, "SHA-224" },
        { ObjectId.SHA256, "SHA-256" }, { ObjectId.SHA384, "SHA-384" }, { ObjectId.SHA512, "SHA-512" },
        { ObjectId.MD5, "MD5" } };
    for (Object[] c : cases) {
      assertArrayEquals(MessageDigest.getInstance((String) c[1]).digest(doc),
          imprint((byte[]) c[0]).digest(doc), (String) c[1]);
    }
    // RIPEMD-160("abc"), from the algorithm's published test vectors
    assertEquals("8eb208f7e05d987a9b044a8e98c6b087f15a0bfc",
        Hex.encode(imprint(ObjectId.RIPEMD160).digest("abc".getBytes("US-ASCII"))).toLowerCase());
  }

  @Test
  void hashFactoryNamesAndUnknownAlgorithms() throws Exception {
    DigestEngine e = HashFactory.createByName("sha-224");
    assertEquals("SHA-224", e.getAlgorithmName());
    assertArrayEquals(MessageDigest.getInstance("SHA-224").digest(new byte[3]), e.hash(new byte[3]));
    assertEquals("RIPEMD-160", HashFactory.createByName("RIPEMD-160").getAlgorithmName());
    UnknownAlgorithmException x = assertThrows(UnknownAlgorithmException.class,
        () -> HashFactory.createByName("WHIRLPOOL"));
    assertEquals("Unknown hash algorithm name: WHIRLPOOL", x.getMessage());
    // An OID that names no hash algorithm is rejected just as an unknown name is.
    assertThrows(UnknownAlgorithmException.class,
        () -> HashFactory.createByOid(new ObjectId(ObjectId.RSA_ENCRYPTION)));
  }

  /** MD5 imprints are refused for dates from 2005 on, with message 6027; SHA-256 ones pass. */
  @Test
  void imprintAlgorithmSuitability() throws Exception {
    // One vector collects the messages of all four checks. It stays empty while SHA-256 and the
    // 2003 MD5 pass, so the MD5 refusal without a date leaves its 6027 at index 0.
    Vector checks = new Vector();
    imprint(ObjectId.SHA256).verify(null, checks);
    imprint(ObjectId.MD5).verify(new GregorianCalendar(2003, 0, 1).getTime(), checks);
    assertTrue(checks.isEmpty());
    assertThrows(ValidationException.class, () -> imprint(ObjectId.MD5).verify(null, checks));
    assertEquals(6027, ((ValidationMessage) checks.get(0)).getCode());
  }
}
