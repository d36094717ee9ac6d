package welroren.secsignersigg;

/**
 * OCSP data handed to a signature verification.
 */
interface OcspFeedback {
}
