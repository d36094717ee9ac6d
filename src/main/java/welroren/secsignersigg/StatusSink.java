/*
 * Single-method callback that receives a status text string.
 */
package welroren.secsignersigg;

interface StatusSink {
  void setMessage(String text);
}
