/*
 * Signs a document through SecSignerSignUnit with a PKCS#12 soft key and checks the result with
 * Bouncy Castle. The test builds a root certificate and a signer certificate, then packs the
 * signer key and its chain into an in-memory PKCS#12 store. It wraps that store as a SoftCertCard
 * and hands it to the unit through onCardEvent, which has to happen before signRequest. Trust
 * comes from a TimestampService whose findEntry returns a validator over the test root for any id.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.Random;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

import welroren.cryptolib.SoftKey;

class SignUnitTest {

  /**
   * The document is signed and later supplied again as external content, because the signature is
   * detached.
   */
  private static final byte[] DOC = "Zu signierendes Dokument".getBytes();

  /** A sign unit with a PKCS#12 soft key signs a document (detached CMS); the oracle verifies it. */
  @Test
  void softKeySignUnitSignsAndTheSignatureVerifies() throws Exception {
    KeyPair rootKey = TestPki.rsa();
    byte[] root = TestPki.cert("CN=Test Root, C=DE", rootKey.getPublic(), "CN=Test Root, C=DE", rootKey.getPublic(),
        rootKey.getPrivate(), true, false);
    KeyPair key = TestPki.rsa();
    byte[] cert = TestPki.cert("CN=Unit Signer, C=DE", key.getPublic(), "CN=Test Root, C=DE", rootKey.getPublic(),
        rootKey.getPrivate(), false, false);
    KeyStore p12 = KeyStore.getInstance("PKCS12");
    // Loading with null initialises an empty keystore, which is required before setKeyEntry.
    p12.load(null, null);
    // The chain is ordered leaf first, then root. The same password protects the key and the
    // store, and it is given again to SoftCertCard and signRequest.
    p12.setKeyEntry("k", key.getPrivate(), "geheim1".toCharArray(),
        new java.security.cert.Certificate[] { TestPki.jca(cert), TestPki.jca(root) });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p12.store(out, "geheim1".toCharArray());

    final ChainValidator validator = new ChainValidator(TestPki.store(root));
    TimestampService trust = new TimestampService() {
      public ChainValidator findEntry(Long id) {
        return validator;
      }

      public OcspChecker getProfile() {
        return null;
      }

      public boolean isEnabled() {
        return false;
      }

      public boolean isValid() {
        return false;
      }
    };
    // No attribute certificates are found for any seed, and URLs resolve to themselves. The
    // remaining getters return null or zero.
    CertificateSource noAttributeCerts = new CertificateSource() {
      public AttributeCertificate[] getCardInfos(Certificate seed) {
        return new AttributeCertificate[0];
      }

      public String resolveUrl(String url, boolean rel) {
        return url;
      }

      public SessionCache getSessionCache() {
        return null;
      }

      public int getMaxFragmentLength() {
        return 0;
      }

      public Random getRandom() {
        return null;
      }

      public int getTimeout() {
        return 0;
      }
    };
    SecSignerSignUnit unit = new SecSignerSignUnit(0, null, noAttributeCerts, null, null, null, null, trust);
    // Hands the soft card to the unit in the way a card event would. From then on, the unit
    // exposes the signing certificate.
    unit.onCardEvent(new SoftCertCard(new SoftKey(out.toByteArray(), null), "geheim1"), null);
    assertNotNull(unit.getSignCert());

    SignatureSettings2 request = new SignatureSettings2(DOC);
    unit.signRequest(request, null, "geheim1", null, true);

    // After signRequest, the CMS signature bytes are read from the request through
    // getEncryptedKey.
    byte[] signature = request.getEncryptedKey();
    // DOC is supplied again because the CMS carries no content. The first signer is then verified
    // against the public key of the signer certificate.
    CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(DOC), signature);
    SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
    assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(TestPki.jca(cert))));
    assertNotNull(request.getEntries());
  }
}
