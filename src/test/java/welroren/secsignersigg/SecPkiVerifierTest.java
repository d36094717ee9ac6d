/*
 * Checks that SecPkiSignatureVerifier accepts a batch holding a detached SHA256withRSA CMS
 * signature made with Bouncy Castle over its document. It also checks that the verifier throws
 * SecPkiException once the stored document differs by one character. The signer certificate is
 * self-signed. The verifier's settings come only from caller properties naming an organisation and
 * a PIN account.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

class SecPkiVerifierTest {

  /**
   * Batch re-verification through the SecPKI stand-in: a detached signature with its document
   * passes; with a changed document the verifier throws, naming the failed check.
   */
  @Test
  void validSignaturePassesAndChangedDocumentIsRejected() throws Exception {
    KeyPair k = TestPki.rsa();
    // Subject and issuer use the same name and key, with ca and tsa both false, giving a
    // self-signed end-entity certificate.
    X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
        new ByteArrayInputStream(TestPki.cert("CN=Batch, C=DE", k.getPublic(), "CN=Batch, C=DE", k.getPublic(),
            k.getPrivate(), false, false)));
    CMSSignedDataGenerator g = new CMSSignedDataGenerator();
    g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(k.getPrivate()), x));
    g.addCertificates(new JcaCertStore(Collections.singletonList(x)));
    byte[] data = "Stapel-Dokument".getBytes();
    SignatureRecord record = new SignatureRecord();
    // Passing false makes the CMS detached: the content is not embedded, so the verifier has to
    // take the data from the record's document.
    record.setSignature(g.generate(new CMSProcessableByteArray(data), false).getEncoded());
    record.setDocument(data);

    Properties p = new Properties();
    p.setProperty("welroren.org.short.name", "ORG");
    p.setProperty("welroren.pin.account.id", "batch");
    p.setProperty("welroren.pin.account.pin", "1234");
    SecPkiSignatureVerifier verifier = new SecPkiSignatureVerifier(new SignerSettings(new ResourceProperties(p), null), null);
    verifier.verifySignatures(new SignatureRecord[] { record });

    // Only the last character changes, from t to x, so the digest no longer matches; the same
    // record object is verified again.
    record.setDocument("Stapel-Dokumenx".getBytes());
    SecPkiException e = assertThrows(SecPkiException.class, () -> verifier.verifySignatures(new SignatureRecord[] { record }));
    // The message doubles as the failure text, so a failed assertion shows what the verifier
    // reported.
    assertTrue(e.getMessage().contains("invalid"), e.getMessage());
  }
}
