package welroren.secsignersigg;

/**
 * A coder that builds or reads JPEG streams.
 */
interface JpegCodec {
}
