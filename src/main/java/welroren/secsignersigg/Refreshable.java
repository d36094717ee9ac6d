/*
 * Contract for objects that can be told to refresh themselves.
 */
package welroren.secsignersigg;

interface Refreshable
{
  public void refresh();
}
