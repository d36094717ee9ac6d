/*
 * Declares twelve 32-byte arrays as interface fields, so each is implicitly public, static and
 * final: the references are fixed, but their bytes stay writable by any code.
 */
package welroren.secsignersigg;

interface KeyTables {
  byte[] keyTableA= new byte[32];
  byte[] keyTableB= new byte[32];
  byte[] keyTableC= new byte[32];
  byte[] keyTableD= new byte[32];
  byte[] keyTableE= new byte[32];
  byte[] keyTableF= new byte[32];
  byte[] keyTableG= new byte[32];
  byte[] keyTableH= new byte[32];
  byte[] keyTableI= new byte[32];
  byte[] keyTableJ= new byte[32];
  byte[] keyTableK= new byte[32];
  byte[] keyTableL= new byte[32];
}
