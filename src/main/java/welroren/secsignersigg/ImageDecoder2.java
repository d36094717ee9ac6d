/*
 * Declares an empty interface with no methods, which JpegDecoder implements.
 */
package welroren.secsignersigg;

interface ImageDecoder2
{
}
