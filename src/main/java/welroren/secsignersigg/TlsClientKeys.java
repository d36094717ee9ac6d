package welroren.secsignersigg;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * The key for TLS client authentication: the private key from a key store (PKCS#12, or JKS for a
 * ".jks" file) and the certificate chain from a certificate file (DER or PEM, user certificate
 * first).
 */
class TlsClientKeys {

  private final PrivateKey privateKey;

  private final byte[][] certificateChain;

  /**
   * @param aliases the aliases of the key to take, the first key entry found if null
   * @param certificatePath the certificate file
   * @param keyStorePath the key store file
   * @param keyPassword the password of the key store and the key
   */
  public TlsClientKeys(String[] aliases, String certificatePath, String keyStorePath, String keyPassword)
      throws IOException, GeneralSecurityException {
    // A null password becomes an empty one; the same password opens the store and the key.
    char[] pw = null == keyPassword ? new char[0] : keyPassword.toCharArray();
    // The store type depends only on the file extension, in any case; anything but ".jks" is read
    // as PKCS#12.
    KeyStore ks = KeyStore.getInstance(keyStorePath.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
    InputStream in = new FileInputStream(keyStorePath);
    try {
      ks.load(in, pw);
    } finally {
      in.close();
    }
    String alias = null;
    // The loop stops at the first key entry that matches, in the store's own order; certificate
    // entries are skipped.
    for (Enumeration e = ks.aliases(); e.hasMoreElements() && null == alias;) {
      String a = (String) e.nextElement();
      if (ks.isKeyEntry(a) && (null == aliases || Arrays.asList(aliases).contains(a))) {
        alias = a;
      }
    }
    if (null == alias) {
      throw new GeneralSecurityException("No key " + (null == aliases ? "" : Arrays.asList(aliases) + " ")
          + "in " + keyStorePath);
    }
    privateKey = (PrivateKey) ks.getKey(alias, pw);
    in = new FileInputStream(certificatePath);
    try {
      // Certificates are read in file order, so the file must start with the user certificate.
      Collection certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
      certificateChain = new byte[certs.size()][];
      int i = 0;
      for (Iterator c = certs.iterator(); c.hasNext();) {
        certificateChain[i++] = ((java.security.cert.Certificate) c.next()).getEncoded();
      }
    } finally {
      in.close();
    }
    // An empty certificate file is rejected, so the chain always holds the user certificate.
    if (0 == certificateChain.length) {
      throw new GeneralSecurityException("No certificate in " + certificatePath);
    }
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  /** @return the DER encodings of the certificates, the user certificate first */
  public byte[][] getCertificateChain() {
    return certificateChain;
  }
}
