/*
 * Adds to CardSession a check of whether the session is ready to sign.
 */
package welroren.secsignersigg;

interface ExtendedCardSession extends CardSession {
  boolean isReadyToSign() throws CardStatusException, SecPkiException;
}
