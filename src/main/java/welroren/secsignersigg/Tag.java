/*
 * Empty marker interface: it declares no methods, only a type.
 */
package welroren.secsignersigg;

interface Tag
{
}
