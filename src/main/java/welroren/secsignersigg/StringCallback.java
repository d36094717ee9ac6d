/*
 * Single-method callback that receives one string value.
 */
package welroren.secsignersigg;

interface StringCallback
{
  public void apply(String string);
}
