package welroren.secsignersigg;

/**
 * Marks a PKCS#15 token that always uses PIN type 4 (format-2 PIN blocks) and PIN
 * reference 1.
 */
interface LegacyToken {
}
