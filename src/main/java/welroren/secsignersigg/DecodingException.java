package welroren.secsignersigg;

/**
 * Data could not be decoded.
 */
class DecodingException extends Exception {
}
