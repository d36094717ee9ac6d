package welroren.secsignersigg;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * Base of every decoded image: one page held as a single tile in {@link #raster}. Documents of
 * several pages (TiffDocument) override the image methods to answer for their selected page.
 */
abstract class MultiPageDocument implements RenderedImage {

    protected ColorModel colorModel;
    protected SampleModel sampleModel;
    protected WritableRaster raster;
    protected int width;
    protected int height;
    /** TIFF compression code of the data the image was read from; 1 = none. */
    protected int compression = 1;
    /** Set when the decoder reported problems with the data. */
    protected boolean warnings;

    protected MultiPageDocument() {
    }

    protected MultiPageDocument(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** @return the class name of the image kind */
    public abstract String getClassName();

    /** @return the format code, as ImageFormatDetector.detectFormat gives it */
    public abstract int getImageType();

    public abstract String getMimeType();

    public int getCompression() {
        return compression;
    }

    public boolean hasWarnings() {
        return warnings;
    }

    /** @return true for one band of one bit per pixel */
    public boolean isBilevel() {
        // Whether the image is bilevel is decided by ImageConverter from this image.
        return ImageConverter.isBilevel(this);
    }

    /** @return true if sample value 0 stands for white */
    public boolean isInverted() {
        return false;
    }

    public int getPageCount() {
        return 1;
    }

    /**
     * The page index is ignored; a single-page document is its own page.
     */
    public RenderedImage getPage(int page) {
        return this;
    }

    public WritableRaster getWritableRaster() {
        return raster;
    }

    public boolean isTiled() {
        return false;
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean isEmpty() {
        // True until a subclass sets the raster; the raster methods below need one.
        return raster == null;
    }

    /** Drops decoded data that can be made again; nothing to drop here. */
    public void reset() {
    }

    public Vector getSources() {
        return null;
    }

    public Object getProperty(String name) {
        // No property is defined, whatever the name.
        return java.awt.Image.UndefinedProperty;
    }

    public String[] getPropertyNames() {
        return null;
    }

    public ColorModel getColorModel() {
        return colorModel;
    }

    public SampleModel getSampleModel() {
        return sampleModel;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMinX() {
        return 0;
    }

    public int getMinY() {
        return 0;
    }

    public int getNumXTiles() {
        return 1;
    }

    public int getNumYTiles() {
        return 1;
    }

    public int getMinTileX() {
        return 0;
    }

    public int getMinTileY() {
        return 0;
    }

    /**
     * One tile covers the whole image, so tile size equals image size.
     */
    public int getTileWidth() {
        return getWidth();
    }

    public int getTileHeight() {
        return getHeight();
    }

    public int getTileGridXOffset() {
        return 0;
    }

    public int getTileGridYOffset() {
        return 0;
    }

    public Raster getTile(int tileX, int tileY) {
        // The tile indices are ignored, and the live raster is returned, so writes to it change
        // the image.
        return getWritableRaster();
    }

    public Raster getData() {
        return getData(new Rectangle(getMinX(), getMinY(), getWidth(), getHeight()));
    }

    public Raster getData(Rectangle rect) {
        WritableRaster r = getWritableRaster();
        // Only the part of rect inside the raster is copied, and the copy keeps the source
        // coordinates of that part.
        Rectangle area = rect.intersection(r.getBounds());
        WritableRaster copy = r.createCompatibleWritableRaster(area.x, area.y, area.width, area.height);
        // The child keeps the parent's coordinates, so setRect puts the data at the same position
        // in the copy.
        copy.setRect(r.createChild(area.x, area.y, area.width, area.height, area.x, area.y, null));
        return copy;
    }

    public WritableRaster copyData(WritableRaster target) {
        WritableRaster r = getWritableRaster();
        // Without a target, one covering the whole raster is made.
        if (target == null)
            target = r.createCompatibleWritableRaster();
        Rectangle area = target.getBounds().intersection(r.getBounds());
        // A target that does not overlap the raster comes back unchanged.
        if (!area.isEmpty())
            target.setRect(r.createChild(area.x, area.y, area.width, area.height, area.x, area.y, null));
        return target;
    }
}
