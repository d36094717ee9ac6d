package welroren.secsignersigg;

/**
 * Base of the image coders.
 */
abstract class ImageCodec {
}
