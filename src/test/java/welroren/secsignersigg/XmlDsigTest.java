/*
 * Checks that XML signatures work between the project's XmlSignature and the JDK's
 * javax.xml.crypto DOM implementation, in both directions. One self-issued RSA key and certificate
 * are made before all tests and shared through static fields. jdkEnveloped produces a document
 * signed by the JDK, which XmlSignature then verifies. ownSignatureValidatesWithJdk builds a
 * signature with XmlSignature, signs its SignedInfo hash with the raw key, and has both the JDK
 * and XmlSignature validate the output. replace edits the signed bytes to show which changes break
 * verification.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import welroren.xml.XmlNameSpaceDef;
import welroren.xml.dsig.XPathTransformFilter;

class XmlDsigTest {

  /**
   * Namespace URI of XML-DSig, used to find the Signature element for the JDK's validation.
   */
  private static final String DSIG = XMLSignature.XMLNS;

  /**
   * The x:note text is subtracted by the XPath filter in ownSignatureValidatesWithJdk, while
   * x:item stays signed; the &amp; entity makes canonicalization escape the ampersand again.
   */
  private static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<doc xmlns:x=\"urn:x\" a=\"1\">\n  <x:item id=\"i1\">Text &amp; more</x:item>\n"
      + "  <x:note>may change</x:note>\n  <empty/>\n</doc>";

  private static KeyPair key;
  private static byte[] cert;

  @BeforeAll
  static void makeKey() throws Exception {
    // Subject and issuer share the name and the key, so the certificate is self-signed.
    key = TestPki.rsa();
    cert = TestPki.cert("CN=Xml Signer, C=DE", key.getPublic(), "CN=Xml Signer, C=DE", key.getPublic(),
        key.getPrivate(), false, false);
  }

  private static Document dom(byte[] xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Without namespace awareness, getElementsByTagNameNS and the JDK's unmarshalling would not
    // find elements in the signature namespace.
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
  }

  /**
   * The document is parsed by the project's XmlParser, and signature is an XPath to the signature
   * element; its prefix is ds for JDK output (set by setDefaultNamespacePrefix) and dsig for
   * XmlSignature output (the constructor's first argument).
   */
  private static boolean verify(byte[] xml, String signature) throws Exception {
    return new XmlSignature(XmlParser.parse(xml), signature).verify(0, null, null, false, new Vector());
  }

  static byte[] replace(byte[] xml, String from, String to) {
    String s = new String(xml, StandardCharsets.UTF_8);
    // Fails the test if the text to change is absent; otherwise an unchanged document would let an
    // assertTrue after a supposed change pass for nothing.
    assertTrue(s.contains(from));
    return s.replace(from, to).getBytes(StandardCharsets.UTF_8);
  }

  /** An enveloped RSA-SHA256 signature of the JDK over the document, with the certificate in KeyInfo. */
  static byte[] jdkEnveloped(byte[] document, KeyPair key, byte[] cert) throws Exception {
    Document doc = dom(document);
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    // URI "" selects the whole document, and the enveloped transform drops the Signature element
    // from what is digested.
    Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
        Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
    SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
        (C14NMethodParameterSpec) null), fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
        null), Collections.singletonList(ref));
    KeyInfoFactory kif = fac.getKeyInfoFactory();
    X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(cert));
    // The Signature element goes into the document element.
    DOMSignContext ctx = new DOMSignContext(key.getPrivate(), doc.getDocumentElement());
    ctx.setDefaultNamespacePrefix("ds");
    fac.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(
        Collections.singletonList(x509))))).sign(ctx);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    return out.toByteArray();
  }

  /**
   * An enveloped RSA-SHA256 signature of the JDK verifies, also over a character outside the BMP;
   * a changed text is rejected.
   */
  @Test
  void jdkEnvelopedSignatureVerifiesAndTamperingIsRejected() throws Exception {
    byte[] signed = jdkEnveloped(DOC.getBytes(StandardCharsets.UTF_8), key, cert);

    assertTrue(verify(signed, "//ds:Signature"));
    assertFalse(verify(replace(signed, "Text &amp; more", "Text &amp; mors"), "//ds:Signature"));
    // U+1D11E lies outside the BMP, so it is a surrogate pair in Java strings and four bytes in
    // UTF-8.
    assertTrue(verify(jdkEnveloped("<Rechnung><Text>Note &#x1D11E; A</Text></Rechnung>"
        .getBytes(StandardCharsets.UTF_8), key, cert), "//ds:Signature"));
  }

  /**
   * XmlSignature signs as CardInfo does (XPath enveloped transform, an XPath Filter 2.0 that
   * subtracts x:note, XAdES signed properties); the JDK validates it, and so does XmlSignature,
   * also after a change of the subtracted note, but not after a change of the item.
   */
  @Test
  void ownSignatureValidatesWithJdk() throws Exception {
    Element document = XmlParser.parse(DOC.getBytes(StandardCharsets.UTF_8));
    XmlSignature container = new XmlSignature("dsig", null, new CertDecoder(), "rsa", new Date());
    // The signature element is placed inside the document it signs, making the signature
    // enveloped.
    document.addChild(container.getSignatureElement());
    XPathTransformFilter[] filters = { new XPathTransformFilter("subtract", "//x:note",
        new XmlNameSpaceDef[] { new XmlNameSpaceDef("x", "urn:x") }) };
    container.addReference("", new CertDecoder(), true, filters);
    container.addSigningCertificate(new Certificate(cert), null);
    byte[] hash = container.getCanonicalSignedInfo(true);
    Signature rsa = Signature.getInstance("NONEwithRSA");
    rsa.initSign(key.getPrivate());
    // NONEwithRSA applies only PKCS#1 v1.5 padding, so the DigestInfo around the hash must be
    // built here.
    rsa.update(CryptoUtil.encodeDigestInfo(hash));
    container.sign(rsa.sign(), new Certificate(cert), null, null);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    Writer w = new OutputStreamWriter(bos, StandardCharsets.UTF_8);
    // The declaration names UTF-8 to match the writer's encoding.
    w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
    document.writeTo(w);
    w.close();
    byte[] signed = bos.toByteArray();

    Document doc = dom(signed);
    // The JDK resolves same-document references such as "#id" only through attributes registered
    // as IDs, and a DOM parsed without a schema has none, so every Id attribute is marked here.
    NodeList all = doc.getElementsByTagNameNS("*", "*");
    for (int i = 0; i < all.getLength(); i++) {
      org.w3c.dom.Element e = (org.w3c.dom.Element) all.item(i);
      if (e.hasAttribute("Id"))
        e.setIdAttribute("Id", true);
    }
    // The key selector hands over the public key directly, so the certificate in KeyInfo is not
    // used for this check.
    DOMValidateContext vc = new DOMValidateContext(KeySelector.singletonKeySelector(key.getPublic()),
        doc.getElementsByTagNameNS(DSIG, "Signature").item(0));
    assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(vc).validate(vc));

    assertTrue(verify(signed, "//dsig:Signature"));
    // The note is removed by the subtract filter before digesting, so changing it leaves the
    // digest unchanged.
    assertTrue(verify(replace(signed, "may change", "has changed"), "//dsig:Signature"));
    assertFalse(verify(replace(signed, "Text &amp; more", "Text &amp; mors"), "//dsig:Signature"));
  }
}
