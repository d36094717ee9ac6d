/*
 * Extends SignerSession with security setup, input checks, encrypted and record writes, reset and
 * finish steps, and queries for state, label, key length, block size and availability;
 * MediSignCard and ZodMediSignCard declare it.
 */
package welroren.secsignersigg;

interface SignatureCard extends SignerSession {
  void setupSecurity(byte[] key) throws CardStatusException, SecPkiException;
  boolean checkInput(CardSecurityLevel sw) throws CardStatusException, SecPkiException;
  boolean isReady();
  void writeEncrypted(byte[] key, byte[] data) throws CardStatusException, SecPkiException;
  void reset() throws CardStatusException, SecPkiException;
  void writeRecord(byte[] data, byte[] key) throws CardStatusException, SecPkiException;
  void finish() throws CardStatusException, SecPkiException;
  boolean isVerifiedState();
  boolean isPinSet();
  
  String getLabel();
  int getKeyLength();
  int getBlockSize2();
  boolean isAvailable() throws SecPkiException;
}
