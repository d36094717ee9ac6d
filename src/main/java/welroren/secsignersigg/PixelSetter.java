package welroren.secsignersigg;

/**
 * Receives one float sample for two int coordinates.
 */
interface PixelSetter {

    void setSample( int y, int z, float w );
}
