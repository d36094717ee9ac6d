/*
 * Runs the library's OCSP checker, time-stamp requester and TLS client against responders started
 * in this JVM on a loopback HTTP server with an ephemeral port. start creates a root key and
 * certificate and, issued by that root, an OCSP responder certificate with the OCSP-signing
 * extended key usage and a TSA certificate. The static mode field selects how the /ocsp and /tsa
 * handlers answer; each test sets it before the call, and the TSA handler records what it saw in
 * authorization. The handlers run on server threads, which is why mode and authorization are
 * volatile. The TLS test starts its own HTTPS server with client authentication and stops it
 * before it returns.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.isismtt.ISISMTTObjectIdentifiers;
import org.bouncycastle.asn1.isismtt.ocsp.CertHash;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * OCSP, time-stamp and TLS clients against responders in this JVM on 127.0.0.1 (Bouncy Castle
 * answers as the OCSP responder and the TSA, the JDK as the TLS server).
 */
class NetClientsTest {

  static {
    // The own TLS client offers only RSA key exchange suites, which this JDK disables by default.
    String disabled = Security.getProperty("jdk.tls.disabledAlgorithms");
    // Only the exact "TLS_RSA_*," entry is removed, and a property without it stays as it was; the
    // static initializer runs before any test opens a connection.
    Security.setProperty("jdk.tls.disabledAlgorithms", disabled.replace("TLS_RSA_*,", ""));
  }

  /**
   * The payload every time-stamp test sends and then verifies the returned token against.
   */
  private static final byte[] DATA = "Zu stempelnde Daten".getBytes();

  private static KeyPair rootKey, responderKey, tsaKey;

  private static byte[] root, responder, tsa;

  private static HttpServer http;

  private static String ocspUrl, tsaUrl;

  /** what the responders answer next */
  private static volatile String mode = "good";

  /**
   * The TSA's last Authorization header, or over HTTPS the client certificate's subject; null when
   * a plain request carried no header.
   */
  private static volatile String authorization;

  @BeforeAll
  static void start() throws Exception {
    rootKey = TestPki.rsa();
    // Self-issued: subject and issuer share the same name and key.
    root = TestPki.cert("CN=Net Root, C=DE", rootKey.getPublic(), "CN=Net Root, C=DE", rootKey.getPublic(),
        rootKey.getPrivate(), true, false);
    responderKey = TestPki.rsa();
    // Carries id-kp-OCSPSigning, which lets the checker accept this signer; the unauthorised mode
    // answers with a certificate that lacks it.
    responder = issue("CN=Responder, C=DE", responderKey, KeyPurposeId.id_kp_OCSPSigning);
    tsaKey = TestPki.rsa();
    tsa = TestPki.cert("CN=Net TSA, C=DE", tsaKey.getPublic(), "CN=Net Root, C=DE", rootKey.getPublic(),
        rootKey.getPrivate(), false, true);
    // Port 0 takes a free port, read back below to build the URLs; a backlog of 0 leaves the
    // system default.
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/ocsp", NetClientsTest::ocsp);
    http.createContext("/tsa", NetClientsTest::tsa);
    http.start();
    ocspUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/ocsp";
    tsaUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/tsa";
  }

  @AfterAll
  static void stop() {
    http.stop(0);
  }

  /** An end-entity certificate of the root, with the given extended key usage (or none). */
  private static byte[] issue(String subject, KeyPair key, KeyPurposeId usage) throws Exception {
    // The serial comes from nanoTime, so certificates issued in one run differ, and the validity
    // runs from a day before now to a day after.
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Net Root, C=DE"),
        BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 86400000L),
        new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), key.getPublic());
    // The extension is non-critical; a null usage gives a certificate without it.
    if (null != usage)
      b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(usage));
    return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKey.getPrivate())).getEncoded();
  }

  private static void answer(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
    ex.sendResponseHeaders(code, body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }

  /** OCSP responder: good, revoked, a wrong nonce, tryLater, or signed by a key not allowed to. */
  private static void ocsp(HttpExchange ex) throws java.io.IOException {
    try {
      OCSPReq req = new OCSPReq(ex.getRequestBody().readAllBytes());
      // The request is parsed first, so a malformed body gets a 500 even in tryLater mode.
      if (mode.equals("tryLater")) {
        // A tryLater answer carries only the status, with no signed body.
        answer(ex, 200, new OCSPRespBuilder().build(OCSPRespBuilder.TRY_LATER, null).getEncoded());
        return;
      }
      KeyPair key = responderKey;
      byte[] cert = responder;
      if (mode.equals("unauthorised")) {
        key = TestPki.rsa();
        // A fresh key whose root-issued certificate lacks the OCSP-signing usage: its chain is
        // valid, but it may not sign responses.
        cert = issue("CN=Responder, C=DE", key, null);
      }
      BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(new X500Name("CN=Responder, C=DE")));
      // The request's nonce is echoed back unless badNonce replaces it with a fixed 20-byte value
      // that the client did not send.
      Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
      if (mode.equals("badNonce"))
        nonce = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
            new DEROctetString(new byte[20]).getEncoded());
      b.setResponseExtensions(new Extensions(nonce));
      // Revoked an hour ago with reason code 1 (keyCompromise in CRLReason).
      CertificateStatus status = mode.equals("revoked") ? new RevokedStatus(new Date(System.currentTimeMillis()
          - 3600000L), 1) : CertificateStatus.GOOD;
      // The SHA-256 of the certificate under check goes into a CertHash extension attached to the
      // single response.
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(subjectCert);
      Extension certHash = new Extension(ISISMTTObjectIdentifiers.id_isismtt_at_certHash, false,
          new CertHash(new AlgorithmIdentifier(org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256), hash)
              .getEncoded());
      // Only the first CertID in the request gets an answer.
      b.addResponse(req.getRequestList()[0].getCertID(), status, new Date(), null, new Extensions(certHash));
      answer(ex, 200, new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
          b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate()),
              new X509CertificateHolder[] { new X509CertificateHolder(cert) }, new Date())).getEncoded());
    } catch (Exception e) {
      // Any failure in the handler, a bad request body included, is answered with 500 and the
      // exception text.
      answer(ex, 500, e.toString().getBytes());
    }
  }

  /** TSA: a time stamp, a rejection (status 2), one for another nonce, or HTTP 500. */
  private static void tsa(HttpExchange ex) throws java.io.IOException {
    try {
      // Read before the http500 check, so the header is recorded in every mode.
      authorization = ex.getRequestHeaders().getFirst("Authorization");
      if (mode.equals("http500")) {
        answer(ex, 500, new byte[0]);
        return;
      }
      TimeStampRequest req = new TimeStampRequest(ex.getRequestBody().readAllBytes());
      // Over HTTPS the recorded value becomes the client certificate's subject, which the TLS test
      // asserts instead of a header.
      if (ex instanceof HttpsExchange)
        authorization = ((X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0])
            .getSubjectX500Principal().getName();
      // badNonce rebuilds the request with nonce + 1, so the token carries a nonce other than the
      // one the client sent.
      if (mode.equals("badNonce"))
        req = new TimeStampRequestGenerator().generate(req.getMessageImprintAlgOID(), req.getMessageImprintDigest(),
            req.getNonce().add(BigInteger.ONE));
      TimeStampTokenGenerator tg = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(
          new JcaDigestCalculatorProviderBuilder().build()).build(new JcaContentSignerBuilder("SHA256withRSA")
          .build(tsaKey.getPrivate()), TestPki.jca(tsa)), new JcaDigestCalculatorProviderBuilder().build()
          .get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), new ASN1ObjectIdentifier("1.2.3.4"));
      // Putting the TSA certificate into the token lets the verifier build its chain to the root.
      tg.addCertificates(new JcaCertStore(Collections.singletonList(TestPki.jca(tsa))));
      // In rejected mode only SHA-512 imprints are allowed, so a request with any other imprint
      // algorithm gets a rejection instead of a token.
      java.util.Set allowed = mode.equals("rejected") ? Collections.singleton(TSPAlgorithms.SHA512)
          : TSPAlgorithms.ALLOWED;
      // Every token gets serial number 1.
      answer(ex, 200, new TimeStampResponseGenerator(tg, allowed).generate(req, BigInteger.ONE, new Date())
          .getEncoded());
    } catch (Exception e) {
      answer(ex, 500, e.toString().getBytes());
    }
  }

  /**
   * The certificate under OCSP check; each OCSP test assigns a fresh one before calling check, and
   * the ocsp handler hashes it.
   */
  private static byte[] subjectCert;

  /** Checks subjectCert at the responder; configured by issuer name as CertStore does. Null: no settings. */
  private static OcspResponse check(String newMode, Boolean simpleConnection) throws Exception {
    mode = newMode;
    // The responder entry is keyed by the issuer's name, as CertStore configures it.
    Hashtable configs = new Hashtable();
    SerialEntry entry = new SerialEntry();
    entry.setName(ocspUrl);
    Certificate subject = new Certificate(subjectCert);
    configs.put(new CertIdentifier(subject.getIssuer(), null), entry);
    Properties p = new Properties();
    // For null the property holds "null", but no settings object is built in that case.
    p.setProperty("welroren.simple.connection", "" + simpleConnection);
    OcspResponse response = new OcspResponse();
    // check must return true; a refusal surfaces as SecPkiException, which ocspRejections expects.
    assertTrue(new OcspChecker(configs, null, 5000, null == simpleConnection ? null : new OcspSettings(p)).check(subject, new Certificate(root),
        response, new ChainValidator(TestPki.store(root))));
    return response;
  }

  /** A good certificate passes over both connections, and without settings; its response with nonce and cert hash is kept. */
  @Test
  void ocspGoodCertificate() throws Exception {
    subjectCert = issue("CN=Holder, C=DE", TestPki.rsa(), null);
    // false and true choose the connection kind through the settings; null passes no settings at
    // all.
    for (Boolean simple : new Boolean[] { false, true, null }) {
      OcspResponse response = check("good", simple);
      // Status 0 for the good answer.
      assertEquals(0, response.getStatus());
      // producedAt must lie within the last minute, so the response comes from this run.
      assertTrue(new Date().getTime() - response.getProducedAt().getTime() < 60000);
    }
  }

  /** Revoked before the check date, a wrong nonce, tryLater and an unauthorised responder fail. */
  @Test
  void ocspRejections() throws Exception {
    subjectCert = issue("CN=Holder, C=DE", TestPki.rsa(), null);
    String[] modes = { "revoked", "badNonce", "tryLater", "unauthorised" };
    // Parallel arrays: mode i must fail with status codes[i] and a message containing texts[i].
    int[] codes = { 308, 319, 318, 311 };
    String[] texts = { "revoked on", "correct nonce", "tryLater", "not allowed to sign OCSP" };
    for (int i = 0; i < modes.length; i++) {
      final String m = modes[i];
      // Each case goes through the non-simple connection.
      SecPkiException e = assertThrows(SecPkiException.class, () -> check(m, false), m);
      assertEquals(codes[i], e.getStatus(), m + ": " + e.getMessage());
      assertTrue(e.getMessage().contains(texts[i]), e.getMessage());
    }
  }

  /** A time stamp from the TSA (with basic authentication) verifies for the data. */
  @Test
  void timeStampRequestedAndVerified() throws Exception {
    mode = "good";
    // A user name and password make the requester send basic authentication, which the handler
    // records.
    byte[] token = new TimestampRequester(tsaUrl, null, 5000, new SecureRandom(), "user", "secret")
        .requestTimestamp(DATA, null);
    // Expected header: Basic followed by the Base64 of the user name, a colon and the password.
    assertEquals("Basic dXNlcjpzZWNyZXQ=", authorization);
    TimeStampResponse ts = new TimeStampResponse(new ByteArrayInputStream(token));
    // The token must verify for DATA with a chain up to the test root.
    assertTrue(ts.verify(DATA, null, null, new ChainValidator(TestPki.store(root)), new Vector(), new Vector(),
        new Vector(), 60, false));
  }

  /** A wrong nonce, a rejection and an HTTP error of the TSA are refused. */
  @Test
  void timeStampErrors() throws Exception {
    // Parallel arrays: each mode must fail with a message containing the text at the same index.
    String[] modes = { "badNonce", "rejected", "http500" };
    String[] texts = { "wrong nonce", "Timestamp request failed", "code=500" };
    for (int i = 0; i < modes.length; i++) {
      mode = modes[i];
      // No credentials are sent in these requests.
      SecPkiException e = assertThrows(SecPkiException.class, () -> new TimestampRequester(tsaUrl, null, 5000,
          new SecureRandom(), null, null).requestTimestamp(DATA, null), modes[i]);
      assertTrue(e.getMessage().contains(texts[i]), e.getMessage());
    }
  }

  /**
   * A time stamp over https through the own TLS client, which authenticates with the key store
   * key when the server asks (TLS 1.2, RSA key exchange).
   */
  @Test
  void timeStampOverTlsWithClientAuthentication(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
    KeyPair serverKey = TestPki.rsa();
    byte[] server = TestPki.cert("CN=127.0.0.1, C=DE", serverKey.getPublic(), "CN=Net Root, C=DE",
        rootKey.getPublic(), rootKey.getPrivate(), false, false);
    KeyPair clientKey = TestPki.rsa();
    byte[] client = TestPki.cert("CN=TLS Client, C=DE", clientKey.getPublic(), "CN=Net Root, C=DE",
        rootKey.getPublic(), rootKey.getPrivate(), false, false);
    char[] pw = "pw".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, pw);
    ks.setKeyEntry("server", serverKey.getPrivate(), pw, new X509Certificate[] { TestPki.jca(server) });
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, pw);
    // The trust store holds only the root, so the server accepts only client certificates issued
    // by it.
    trust.setCertificateEntry("root", TestPki.jca(root));
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(ks, pw);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(trust);
    SSLContext ssl = SSLContext.getInstance("TLSv1.2");
    ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
      @Override
      public void configure(HttpsParameters p) {
        // Client authentication is required and only TLS 1.2 is offered, so the handshake fails
        // unless the client presents its certificate.
        javax.net.ssl.SSLParameters sp = ssl.getDefaultSSLParameters();
        sp.setNeedClientAuth(true);
        sp.setProtocols(new String[] { "TLSv1.2" });
        p.setSSLParameters(sp);
      }
    });
    // The same tsa handler serves HTTPS and records the client certificate's subject instead of a
    // header.
    https.createContext("/tsa", NetClientsTest::tsa);
    https.start();
    try {
      Path keyFile = dir.resolve("client.p12");
      KeyStore ck = KeyStore.getInstance("PKCS12");
      ck.load(null, pw);
      ck.setKeyEntry("tls", clientKey.getPrivate(), pw, new X509Certificate[] { TestPki.jca(client) });
      try (FileOutputStream out = new FileOutputStream(keyFile.toFile())) {
        // The client key and certificate go into a PKCS12 file under alias "tls", with the
        // password that TlsClientKeys is given below.
        ck.store(out, pw);
      }
      Path certFile = Files.write(dir.resolve("client.cer"), client);
      TlsClient tls = new TlsClient(new SecureRandom());
      // The alias list, certificate file, key file and password point at the files written above.
      tls.setCredentials(new TlsCredentials(new TlsClientKeys(new String[] { "tls" }, certFile.toString(),
          keyFile.toString(), "pw")));
      mode = "good";
      // The requester gets the TLS client's session cache instead of null, as in the plain HTTP
      // tests.
      byte[] token = new TimestampRequester("https://127.0.0.1:" + https.getAddress().getPort() + "/tsa",
          tls.getSessionCache(), 5000, new SecureRandom(), null, null).requestTimestamp(DATA, null);
      // getName returns the RFC 2253 form, last RDN first, hence C before CN.
      assertEquals("C=DE,CN=TLS Client", authorization);
      assertTrue(new TimeStampResponse(new ByteArrayInputStream(token)).verify(DATA, null, null,
          new ChainValidator(TestPki.store(root)), new Vector(), new Vector(), new Vector(), 60, false));
    } finally {
      // Stopping in finally frees the server's port even when an assertion fails.
      https.stop(0);
    }
  }
}
