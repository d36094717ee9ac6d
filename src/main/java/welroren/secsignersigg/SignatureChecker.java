package welroren.secsignersigg;

import java.security.MessageDigest;

/**
 * Tells whether a certificate belongs to one of the maker's authorised signers, the only ones
 * whose signature on the component, its licence and its certificate stack is accepted.
 */
final class SignatureChecker {

    /**
     * SHA-256 fingerprints (hex) of the DER certificates of the authorised signers. The list is
     * fixed; it stays empty while the real list is not known, so every check fails.
     */
    private static final String[] AUTHORISED_SIGNERS = {};

    private SignatureChecker() {
    }

    /** @return whether the certificate is one of the authorised signers' */
    static boolean isTrustedSignature(Certificate certificate) {
        // A null certificate is never authorised.
        if (null == certificate)
            return false;
        String fingerprint;
        try {
            // Any failure, such as an encoding error, is logged and counts as not authorised
            // instead of being thrown.
            fingerprint = Hex.encode(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        } catch (Exception e) {
            Log.debug(e);
            return false;
        }
        // Compared ignoring case, so the list may hold upper- or lower-case hex.
        for (int i = 0; i < AUTHORISED_SIGNERS.length; i++)
            if (AUTHORISED_SIGNERS[i].equalsIgnoreCase(fingerprint))
                return true;
        return false;
    }
}
