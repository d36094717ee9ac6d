package welroren.secsignersigg;

/**
 * The TIFF header bytes: byte order mark and the magic number 42.
 */
interface ByteOrderMarks {

    /** "MM" and 42: big-endian (Motorola) byte order. */
    byte[] bigEndian = {0x4D, 0x4D, 0x00, 0x2A};

    /** "II" and 42: little-endian (Intel) byte order. */
    byte[] littleEndian = {0x49, 0x49, 0x2A, 0x00};
}
