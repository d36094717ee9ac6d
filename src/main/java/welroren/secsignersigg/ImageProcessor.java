/*
 * Empty interface with no members, implemented by ImageConverter as a type marker.
 */
package welroren.secsignersigg;

interface ImageProcessor
{
}
