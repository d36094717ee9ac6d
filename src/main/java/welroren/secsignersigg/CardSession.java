/*
 * Contract for a card session: start, then update and finalizeWith, each filling a destination
 * buffer from an input buffer, plus close and queries for open state, status and mode.
 */
package welroren.secsignersigg;

interface CardSession {
  void update(byte[] buffer, byte[] dst) throws CardStatusException, SecPkiException;
  void start() throws CardStatusException, SecPkiException;
  void finalizeWith(byte[] buffer, byte[] dst) throws CardStatusException, SecPkiException;
  void close() throws CardStatusException, SecPkiException;
  boolean isOpen();
  int getStatus();
  int getMode();
}
