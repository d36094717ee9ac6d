package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads a PKCS #12 (PFX) soft key file with the JDK's key store: the certificate of each key
 * entry and the CA certificates of its chain. Also gives the PKCS #12 key derivation.
 */
class PkcsKeyReader {

    /**
     * One leaf certificate for each key entry that has a chain, in the order the key store lists
     * the aliases.
     */
    private final Vector certificates = new Vector();

    private final Vector caCertificates = new Vector();

    public PkcsKeyReader(InputStream in, String password)
            throws IOException, GeneralSecurityException, ParseException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(in, password.toCharArray());
        for (Enumeration aliases = store.aliases(); aliases.hasMoreElements();) {
            String alias = (String) aliases.nextElement();
            java.security.cert.Certificate[] chain = store.getCertificateChain(alias);
            // Trusted-certificate entries and keys without a chain are skipped. A file holding
            // only such entries gives two empty arrays.
            if (!store.isKeyEntry(alias) || null == chain || chain.length == 0)
                continue;
            // chain[0] is the key's own certificate. The rest of the chain goes to the CA list,
            // and duplicates across keys are kept.
            certificates.addElement(new Certificate(chain[0].getEncoded()));
            for (int i = 1; i < chain.length; i++)
                caCertificates.addElement(new Certificate(chain[i].getEncoded()));
        }
    }

    /** @return the certificates of the keys */
    public Certificate[] getCertificates() {
        return (Certificate[]) certificates.toArray(new Certificate[certificates.size()]);
    }

    /** @return the CA certificates of the keys' chains */
    public Certificate[] getCaCertificates() {
        return (Certificate[]) caCertificates.toArray(new Certificate[caCertificates.size()]);
    }

    /**
     * The PKCS #12 key derivation with SHA-1 (RFC 7292 appendix B.2).
     *
     * @param password the password octets (UTF-8)
     * @param id 1 for key, 2 for IV, 3 for MAC key material
     * @param bmpPassword whether the password is used as a BMPString with two zero octets at its
     *        end, as PKCS #12 asks; else the octets are used as they are
     * @param len the number of octets wanted
     */
    public static byte[] deriveKey(byte[] password, byte id, byte[] salt, int iterations, boolean bmpPassword,
            int len) {
        final int u = 20;
        final int v = 64;
        byte[] pw = password;
        if (bmpPassword) {
            // A BMPString is UTF-16BE. For example, "ab" becomes 00 61 00 62, and with the two
            // zero octets at the end pw has 6 octets.
            byte[] chars = new String(password, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_16BE);
            pw = new byte[chars.length + 2];
            System.arraycopy(chars, 0, pw, 0, chars.length);
        }
        byte[] d = new byte[v];
        java.util.Arrays.fill(d, id);
        // Salt and password are each repeated up to a multiple of v = 64 octets. An 8-octet salt
        // fills 64 and a 70-octet password fills 128, but an empty one stays 0, not 64.
        int sLen = salt.length == 0 ? 0 : v * ((salt.length + v - 1) / v);
        int pLen = pw.length == 0 ? 0 : v * ((pw.length + v - 1) / v);
        byte[] in = new byte[sLen + pLen];
        for (int i = 0; i < sLen; i++)
            in[i] = salt[i % salt.length];
        for (int i = 0; i < pLen; i++)
            in[sLen + i] = pw[i % pw.length];
        byte[] out = new byte[len];
        Sha1Digest sha1 = new Sha1Digest();
        // Each round yields u = 20 octets. For len 24 there are two rounds, and the second copies
        // only 4 octets.
        for (int pos = 0; pos < len; pos += u) {
            sha1.reset();
            sha1.update(d);
            sha1.update(in);
            byte[] a = sha1.digest();
            // An iteration count below 1 hashes once, the same as 1.
            for (int r = 1; r < iterations; r++)
                a = sha1.hash(a);
            System.arraycopy(a, 0, out, pos, Math.min(u, len - pos));
            // I_j = (I_j + B + 1) mod 2^(8v), B = A repeated to v octets
            for (int j = 0; j < in.length; j += v) {
                // The carry starts at 1 for the "+ 1". A carry out of the top octet is dropped,
                // which is the mod 2^(8v).
                int carry = 1;
                for (int k = v - 1; k >= 0; k--) {
                    // a[k % u] repeats the 20-octet A across the 64 octets of B.
                    carry += (in[j + k] & 0xff) + (a[k % u] & 0xff);
                    in[j + k] = (byte) carry;
                    carry >>>= 8;
                }
            }
        }
        return out;
    }
}
