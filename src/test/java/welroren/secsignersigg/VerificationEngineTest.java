/*
 * Tests the verification engine against artefacts made with Bouncy Castle. These are an RFC 4998
 * evidence record, detached CMS signatures checked through VerificationProcessor and reported
 * through VerificationReportCodec, and SignatureChecker's list of authorised signers. One root key
 * and certificate are created per class. validator builds a ChainValidator that trusts that root,
 * and tsa issues time stamps under it. host wraps a validator and an optional OCSP checker as the
 * TimestampService the processor consults.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.tsp.ers.ERSArchiveTimeStamp;
import org.bouncycastle.tsp.ers.ERSArchiveTimeStampGenerator;
import org.bouncycastle.tsp.ers.ERSByteData;
import org.bouncycastle.tsp.ers.ERSEvidenceRecord;
import org.bouncycastle.tsp.ers.ERSEvidenceRecordGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class VerificationEngineTest {

  private static final byte[] DOC = "Zu archivierendes Dokument".getBytes();

  /**
   * Shared by all tests and set once in makeRoot; the signer and TSA certificates the tests make
   * are issued under this root.
   */
  private static KeyPair rootKey;
  private static byte[] root;

  @BeforeAll
  static void makeRoot() throws Exception {
    rootKey = TestPki.rsa();
    root = TestPki.cert("CN=Test Root, C=DE", rootKey.getPublic(), "CN=Test Root, C=DE", rootKey.getPublic(),
        rootKey.getPrivate(), true, false);
  }

  /**
   * Trusts only the root certificate; each call returns a new instance.
   */
  private static ChainValidator validator() throws Exception {
    return new ChainValidator(TestPki.store(root));
  }

  /** A TSA with a time-stamping certificate under the test root. */
  private static TimeStampResponseGenerator tsa() throws Exception {
    KeyPair tsaKey = TestPki.rsa();
    byte[] tsaCert = TestPki.cert("CN=Test TSA, C=DE", tsaKey.getPublic(), "CN=Test Root, C=DE", rootKey.getPublic(),
        rootKey.getPrivate(), false, true);
    DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
    TimeStampTokenGenerator tg = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(digests)
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(tsaKey.getPrivate()), TestPki.jca(tsaCert)),
        digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), new ASN1ObjectIdentifier("1.2.3.4"));
    // The TSA certificate is placed in every token, so its chain to the root can be checked
    // without another source.
    tg.addCertificates(new JcaCertStore(Collections.singletonList(TestPki.jca(tsaCert))));
    return new TimeStampResponseGenerator(tg, TSPAlgorithms.ALLOWED);
  }

  /**
   * An evidence record of the oracle (RFC 4998: reduced hash tree over three documents, archive
   * time stamp of a TSA, then a time-stamp renewal) covers the document; a changed one it does not.
   */
  @Test
  void evidenceRecordCoversDocumentAndNotAChangedOne() throws Exception {
    DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
    TimeStampResponseGenerator tsa = tsa();
    TimeStampRequestGenerator rg = new TimeStampRequestGenerator();
    // Asks the TSA to include its certificate in the token.
    rg.setCertReq(true);

    ERSArchiveTimeStampGenerator g = new ERSArchiveTimeStampGenerator(
        digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)));
    // Three documents give a hash tree with several leaves, so the record for DOC needs a reduced
    // hash tree path.
    g.addData(new ERSByteData(DOC));
    g.addData(new ERSByteData("zweites Dokument".getBytes()));
    g.addData(new ERSByteData("drittes Dokument".getBytes()));
    // A single time stamp over the tree yields the archive time stamps, and the loop keeps the
    // evidence record that contains DOC.
    List<ERSArchiveTimeStamp> ats = g.generateArchiveTimeStamps(
        tsa.generate(g.generateTimeStampRequest(rg), BigInteger.ONE, new Date()));
    ERSEvidenceRecord oracle = null;
    for (ERSEvidenceRecord er : new ERSEvidenceRecordGenerator(digests).generate(ats))
      if (er.isContaining(new ERSByteData(DOC), new Date()))
        oracle = er;
    // The renewal adds a second archive time stamp, which is why two records are expected below;
    // BigInteger.TWO is its serial.
    oracle = oracle.renewTimeStamp(tsa.generate(oracle.generateTimeStampRenewalRequest(rg), BigInteger.TWO,
        new Date()));

    EvidenceRecord[] records = { new EvidenceRecord(new ByteArrayInputStream(oracle.getEncoded())) };
    // The validator has to build the TSA chain up to the test root; the nulls and zeros leave the
    // other inputs empty.
    VerificationDetails[] ok = EvidenceRecord.verify(records, null, 0, null, DOC, null, null, validator(), 0,
        new Vector());
    assertTrue(ok[0].isValid(), ok[0].getDescription());
    // The two records are the original archive time stamp and its renewal.
    assertEquals(2, ok[0].getRecords().length);
    // The last node on the path and the root node report states 1 and 3 respectively.
    assertEquals(1, ((HashTreeNode) ok[0].getPath().getLastPathComponent()).getState());
    assertEquals(3, ok[0].getRootNode().getState());

    byte[] changed = DOC.clone();
    // Flipping the lowest bit of the first byte changes the hash, so DOC's leaf no longer matches
    // the record.
    changed[0] ^= 1;
    VerificationDetails[] bad = EvidenceRecord.verify(records, null, 0, null, changed, null, null, validator(), 0,
        new Vector());
    assertFalse(bad[0].isValid());
  }

  private static TimestampService host(final ChainValidator validator) {
    return host(validator, null);
  }

  private static TimestampService host(final ChainValidator validator, final OcspChecker ocsp) {
    return new TimestampService() {
      public ChainValidator findEntry(Long id) {
        return validator;
      }

      public OcspChecker getProfile() {
        return ocsp;
      }

      public boolean isEnabled() {
        return false;
      }

      public boolean isValid() {
        return false;
      }
    };
  }

  /**
   * Runs VerificationProcessor with a trust host over the test root, naming the signature doc.p7s
   * and the document doc.txt; all other arguments keep fixed values.
   */
  private static VerificationResult verify(byte[] cms, byte[] document) throws Exception {
    return VerificationProcessor.verify(host(validator()), cms, null, "doc.p7s", document, null, "doc.txt", null,
        null, 0, null, false, true, 0, null, null, false, null, false, false, false, null);
  }

  /**
   * The verification run on a detached CMS signature of the oracle: valid with its report; a
   * changed document gives status 2 and a report saying so; an unknown issuer gives status 3; a
   * time stamp over other data and a failed OCSP check give a well-formed report saying so.
   */
  @Test
  void cmsSignatureVerifiesWithReportAndTamperingIsReported() throws Exception {
    KeyPair key = TestPki.rsa();
    byte[] cert = TestPki.cert("CN=Signer, C=DE", key.getPublic(), "CN=Test Root, C=DE", rootKey.getPublic(),
        rootKey.getPrivate(), false, false);
    CMSSignedDataGenerator g = new CMSSignedDataGenerator();
    g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate()), TestPki.jca(cert)));
    g.addCertificates(new JcaCertStore(Collections.singletonList(TestPki.jca(cert))));
    // Passing false makes the signature detached, so every verify call has to supply the document
    // separately.
    byte[] cms = g.generate(new CMSProcessableByteArray(DOC), false).getEncoded();

    VerificationResult ok = verify(cms, DOC);
    // Status 1 is the valid case; the error list becomes the failure text if it is not.
    assertEquals(1, ok.getStatus(), ok.getErrors().toString());
    String xml = VerificationReportCodec.encodeReportsXml(ok.getReports());
    assertTrue(xml.contains("<document_match>true</document_match>"), xml);
    assertTrue(xml.contains("<certificate_valid>true</certificate_valid>"), xml);
    assertTrue(xml.contains("<signature_valid>true</signature_valid>"), xml);
    // The other encoder renders the same reports as HTML.
    assertTrue(VerificationReportCodec.encodeReports(ok.getReports()).startsWith("<html>"));

    byte[] changed = DOC.clone();
    changed[1] ^= 1;
    VerificationResult bad = verify(cms, changed);
    // A one-bit change in the second byte gives status 2, with document match and signature
    // validity both false.
    assertEquals(2, bad.getStatus());
    String badXml = VerificationReportCodec.encodeReportsXml(bad.getReports());
    assertTrue(badXml.contains("<document_match>false</document_match>"), badXml);
    assertTrue(badXml.contains("<signature_valid>false</signature_valid>"), badXml);

    // Only the signer's own certificate is trusted, not the root that issued it, and this gives
    // status 3.
    VerificationResult untrusted = VerificationProcessor.verify(host(new ChainValidator(TestPki.store(cert))), cms,
        null, null, DOC, null, null, null, null, 0, null, false, true, 0, null, null, false, null, false, false,
        false, null);
    assertEquals(3, untrusted.getStatus());

    TimeStampRequestGenerator rg = new TimeStampRequestGenerator();
    rg.setCertReq(true);
    // A separately issued time stamp over the SHA-256 of DOC, passed in as an external stamp; the
    // report must then show timestamp_time_match as false.
    byte[] otherStamp = tsa().generate(rg.generate(
        TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(DOC)), BigInteger.ONE, new Date())
        .getEncoded();
    // Its check always returns false, so any OCSP check made through it fails.
    OcspChecker notGood = new OcspChecker(new Hashtable(), null, 0, null) {
      public boolean check(AbstractCertificate c, Certificate i, OcspResponse r, ChainValidator v) {
        return false;
      }
    };
    // Besides the stamp and the OCSP checker, two of the trailing boolean flags are set to true
    // here, unlike in the verify helper.
    VerificationResult failedChecks = VerificationProcessor.verify(host(validator(), notGood), cms, null, null, DOC,
        null, null, otherStamp, null, 0, null, false, true, 0, null, null, false, null, true, false, true, null);
    String failedXml = VerificationReportCodec.encodeReportsXml(failedChecks.getReports());
    // Parsing the XML proves that the report with failed checks is well-formed, because any parse
    // error fails the test.
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(failedXml)));
    assertTrue(failedXml.contains("<ocsp_check_valid>false</ocsp_check_valid>"), failedXml);
    assertTrue(failedXml.contains("<timestamp_time_match>false</timestamp_time_match>"), failedXml);
  }

  /** The authorised-signer list is empty: no certificate passes, so the self and licence checks fail closed. */
  @Test
  void signatureCheckerRefusesEveryCertificate() throws Exception {
    // Even the trusted root certificate is not accepted, and null is refused without an exception.
    assertFalse(SignatureChecker.isTrustedSignature(new Certificate(root)));
    assertFalse(SignatureChecker.isTrustedSignature(null));
  }
}
