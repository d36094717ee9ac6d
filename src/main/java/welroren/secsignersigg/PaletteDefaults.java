package welroren.secsignersigg;

/**
 * Fixed byte tables of the image code: two-colour palettes and the leading bytes (signatures) by
 * which ImageFormatDetector tells the image formats apart.
 */
final class PaletteDefaults {

    /** Palette used when a dithering call passes none: entry 0 white, entry 1 black. */
    static final byte[] DEFAULT_PALETTE = {(byte) 0xFF, 0};

    /** Palette of a bilevel image: entry 0 black, entry 1 white. */
    static final byte[] blackWhite = {0, (byte) 0xFF};

    /** Start of every JPEG stream: the SOI marker. */
    static final byte[] jfifHeader = {(byte) 0xFF, (byte) 0xD8};

    /** Photoshop file signature "8BPS". */
    static final byte[] PSD_SIGNATURE = {'8', 'B', 'P', 'S'};

    /** TIFF, little-endian ("II", 42): format 0. */
    static final byte[] SIGNATURE_A = ByteOrderMarks.littleEndian;

    /** TIFF, big-endian ("MM", 42): format 0. */
    static final byte[] SIGNATURE_B = ByteOrderMarks.bigEndian;

    /** JPEG: format 1. */
    static final byte[] SIGNATURE_C = jfifHeader;

    /** PNG: format 3. */
    static final byte[] SIGNATURE_D = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};

    /** GIF 87a: format 2. */
    static final byte[] SIGNATURE_E = {'G', 'I', 'F', '8', '7', 'a'};

    /** GIF 89a: format 2. */
    static final byte[] SIGNATURE_F = {'G', 'I', 'F', '8', '9', 'a'};

    /** Windows bitmap "BM": format 4. */
    static final byte[] SIGNATURE_G = {'B', 'M'};

    /**
     * JPEG 2000 signature box: format 6, which the viewer shows as binary data unless extended
     * image support is switched on.
     */
    static final byte[] SIGNATURE_H = {0, 0, 0, 0x0C, 'j', 'P', ' ', ' ', 0x0D};

    /** Photoshop: format 5. */
    static final byte[] SIGNATURE_I = PSD_SIGNATURE;

    /**
     * Holds constants only. The two palettes order black and white oppositely, so taking one for
     * the other inverts a bilevel image. SIGNATURE_C and SIGNATURE_I are the same array objects as
     * jfifHeader and PSD_SIGNATURE, so writing into one changes the other.
     */
    private PaletteDefaults() {
    }
}
