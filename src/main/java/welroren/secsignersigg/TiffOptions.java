package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Options of the TIFF writer (TiffWriter2). The defaults write uncompressed, little-endian
 * strips of 8 rows.
 */
class TiffOptions {

    /** 0x4D4D002A ("MM", 42) writes big-endian; any other value little-endian. */
    int byteOrder;
    /** TIFF compression code: 1 none, 4 CCITT G4, 5 LZW, 8 Deflate, 32773 PackBits. */
    int compression = 1;
    /** TiffField entries written in addition to the image's own. */
    Collection extraFields = new ArrayList();
    /**
     * 1 stores the samples of a pixel together (chunky).
     */
    int planarConfiguration = 1;
    /**
     * Null by default, so no page is reported.
     */
    PixelSetter progressSetter;
    int rowsPerStrip;
    /**
     * 0 by default.
     */
    int tileWidth;
    boolean addDateTime;
    boolean convertToBilevel;
    boolean padDirectory;
    boolean preserveRaw;
    boolean useRawData;
    private int width;
    private int height;

    public TiffOptions() {
    }

    public int getByteOrder() {
        return byteOrder;
    }

    public int getCompression() {
        return compression;
    }

    public Collection getExtraFields() {
        // This is the live collection; adding to it changes these options.
        return extraFields;
    }

    public int getPlanarConfiguration() {
        return planarConfiguration;
    }

    /** @return the listener told of each written page, or null */
    public PixelSetter getProgressSetter() {
        return progressSetter;
    }

    /** @return rows per strip; 0 or less gives the writer's default of 8 */
    public int getRowsPerStrip() {
        return rowsPerStrip;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public boolean isAddDateTime() {
        return addDateTime;
    }

    public boolean isConvertToBilevel() {
        return convertToBilevel;
    }

    public boolean isPadDirectory() {
        return padDirectory;
    }

    /** @return true to keep the CCITT coded strips of pages read from a file as they are */
    public boolean isPreserveRaw() {
        return preserveRaw;
    }

    /** @return true to write the stored strips of every page as they are */
    public boolean isUseRawData() {
        return useRawData;
    }

    /** Switches keeping the coded strips of loaded pages (see isPreserveRaw) on or off. */
    public void setEnabled(boolean enabled) {
        // Only preserveRaw is set; useRawData stays as it is.
        preserveRaw = enabled;
    }

    /** Size of the page being written. */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
