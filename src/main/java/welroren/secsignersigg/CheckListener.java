package welroren.secsignersigg;

/**
 * Receives the messages of a certificate check.
 */
interface CheckListener {
}
