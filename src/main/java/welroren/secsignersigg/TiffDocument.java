/*
 * Holds a multi-page TIFF as an ordered list of TiffImage pages and presents whichever page is
 * selected as one RenderedImage. Images from elsewhere are either merged page by page or encoded
 * into a new page whose ImageFileDirectory carries the TIFF tags for its pixel layout. A
 * current-page index, changed only by setResolution and reset, is shared by every image accessor;
 * each accessor re-selects that page and then delegates to it. Optional raw bytes can be attached
 * and read back by range, and toByteArray serializes the whole document through TiffWriter2.
 */
package welroren.secsignersigg;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Vector;

final class TiffDocument extends MultiPageDocument implements ByteOrderMarks, MultiPageImageSource {

    /**
     * Set directly by setSourceIndex, or overwritten with the merged document's value by
     * addDocument.
     */
    private int sourceIndex;
    private Vector pages;
    private int currentPage;
    /**
     * Optional source bytes; readBytes returns null while this is unset, and reset clears it.
     */
    private byte[] rawData;

    public TiffDocument() {
        pages = new Vector();
        currentPage = 0;
    }

    /**
     * Copies the range [startOffset, endOffset), clipped at the end of rawData; for example, with
     * 100 bytes, reading 90 to 120 gives len 30, which is clipped to 10 and returns bytes 90 to
     * 99.
     */
    public byte[] readBytes(long startOffset, long endOffset) {
        if (hasRawData()) {
            int offset = (int) startOffset;
            int len = (int) (endOffset - startOffset);
            if (startOffset + len > rawData.length)
                len = (int) (rawData.length - startOffset);
            byte[] rawDataChunk = new byte[len];
            try {
                System.arraycopy(rawData, offset, rawDataChunk, 0, rawDataChunk.length);
            } catch (Exception ex) {
                Log.info("_rawData.length: " + rawData.length + " startOffset: " + startOffset + " rawDataChunk.length: " + rawDataChunk.length);
                Log.exception(ex);
            }
            return rawDataChunk;
        }
        return null;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public boolean hasRawData() {
        return rawData != null;
    }

    /**
     * A TiffDocument contributes all its pages and a TiffImage is appended as-is; anything else is
     * encoded by convertToPage, and if that fails the image is dropped after logging.
     */
    public void addImage(RenderedImage renderedimage) {
        if (renderedimage instanceof TiffDocument)
            addDocument((TiffDocument) renderedimage);
        else if (renderedimage instanceof TiffImage)
            addPage((TiffImage) renderedimage);
        else
            try {
                addPage(convertToPage(renderedimage));
            } catch (TiffException ex) {
                Log.log("Could not add image to tiff document: " + ex.getMessage(), 0);
            }
    }

    public TiffImage convertToPage(RenderedImage image) throws TiffException {
        return encodePage(image, false);
    }

    /**
     * With drainFlag false, pixels are converted to a byte array that becomes the page data; with
     * drainFlag true, the page wraps the source raster instead.
     */
    public TiffImage encodePage(RenderedImage image, boolean drainFlag) throws TiffException {
        if (image == null)
            throw new TiffException("cannot convert null instance of RenderedImage");
        SampleModel samplemodel = image.getSampleModel();
        ColorModel colormodel = image.getColorModel();
        int n = samplemodel.getNumBands();
        int depth = colormodel.getPixelSize();
        boolean is3Bands = n >= 3 && depth >= 24;
        boolean seperated = false;
        // Only a color space that is not sRGB is tested for CMYK; CMYK pixels are converted to RGB
        // bytes below.
        if ((colormodel instanceof ColorModel)
                && !colormodel.getColorSpace().isCS_sRGB())
            seperated = ImageConverter.isCmyk(image);
        boolean bgrCS = false;
        if ((samplemodel instanceof ComponentSampleModel)) {
            int[] off = ((ComponentSampleModel) samplemodel).getBandOffsets();
            // A band order such as {2, 1, 0}, as in 3-byte BGR images, marks the bytes for a swap
            // to RGB order.
            if (off != null && off.length >= 3)
                bgrCS = off[0] == 2 && off[2] == 0;
        }
        byte[] buf = null;
        if (!drainFlag) {
            boolean alpha = n == 4 && depth == 32;
            if (seperated) {
                buf = ImageByteConverter.cmykToRgb(image.getData());
                // The converted bytes are inverted when the color space class name contains
                // "Inverted".
                if (colormodel.getColorSpace().getClass().getName().indexOf("Inverted") > -1)
                    buf = ImageConverter.invertBytes(buf);
            } else {
                try {
                    buf = ImageByteConverter.rasterToBytes(image.getData(), samplemodel, alpha);
                } catch (CausedIOException caused) {
                    throw new TiffException(caused.getMessage(), caused);
                }
                if (bgrCS && is3Bands)
                    buf = ImageByteConverter.swapChannels(buf);
            }
            // Alpha and CMYK pages were converted to three 8-bit samples, so n and depth are
            // rewritten to match. For example, a 4-band 32-bit image then takes the 3-band 24-bit
            // branch (photometric 2, 8,8,8) rather than the 4-band branch.
            if (alpha || seperated) {
                n = 3;
                depth = 24;
            }
        }
        // NewSubfileType, ImageWidth, ImageLength, Compression, StripOffsets,
        // PlanarConfiguration and ResolutionUnit tags
        ImageFileDirectory ifd = new ImageFileDirectory();
        TiffField ssff = new TiffField(254, 4, 1, 0);
        ifd.addField(ssff);
        TiffField swff = new TiffField(256, 3, 1, image.getWidth());
        ifd.addField(swff);
        TiffField shff = new TiffField(257, 3, 1, image.getHeight());
        ifd.addField(shff);
        TiffField scff = new TiffField(259, 3, 1, 1);
        ifd.addField(scff);
        // StripOffsets starts at 0 here; the page is a single strip, since RowsPerStrip below
        // equals the image height.
        TiffField soff = new TiffField(273, 4, 1, 0);
        ifd.addField(soff);
        TiffField spcff = new TiffField(284, 3, 1, 1);
        ifd.addField(spcff);
        TiffField sppwf = new TiffField(296, 3, 1, 2);
        ifd.addField(sppwf);
        // PhotometricInterpretation (262) and BitsPerSample (258) depend on the pixel layout
        if (n == 1 && depth == 1) {
            // Only entry 1 decides: the low (blue) byte of its RGB is taken. For example, white
            // 0xFFFFFFFF gives byte -1, abs 1, so photometric 1; black 0xFF000000 gives 0, so
            // photometric 0.
            byte[] mapbuf = new byte[2];
            mapbuf[0] = (byte) colormodel.getRGB(0);
            mapbuf[1] = (byte) colormodel.getRGB(1);
            int photo = Math.abs(mapbuf[1]);
            if (photo != 0)
                photo = 1;
            TiffField sfoff = new TiffField(262, 3, 1, photo);
            ifd.addField(sfoff);
            // Both branches give BitsPerSample equal to the depth, that is 1.
            TiffField sfff;
            if (photo == 0)
                sfff = new TiffField(258, 3, 1, depth);
            else
                sfff = new TiffField(258, 3, 1, depth);
            ifd.addField(sfff);
        } else if (n == 1 && depth == 8) {
            // A single 8-bit band is tagged as photometric 1 with BitsPerSample 8.
            TiffField sfff1 = new TiffField(262, 3, 1, 1);
            ifd.addField(sfff1);
            sfff1 = new TiffField(258, 3, 1, depth);
            ifd.addField(sfff1);
        } else if (n == 3 && depth == 24) {
            TiffField sfff2 = new TiffField(262, 3, 1, 2);
            ifd.addField(sfff2);
            TiffField tiffField1 = new TiffField(258, 3, 3, new short[]{8, 8, 8});
            ifd.addField(tiffField1);
        } else if (n == 3 && depth == 32) {
            TiffField sfff3 = new TiffField(262, 3, 1, 2);
            ifd.addField(sfff3);
            TiffField tiffField1 = new TiffField(258, 3, 3, new short[]{8, 8, 8});
            ifd.addField(tiffField1);
        } else if (n == 4 && depth == 32) {
            // Only reached with drainFlag true, because without it a 4-band 32-bit image counts as
            // alpha and is reduced to 3 bands above.
            TiffField sfff4 = new TiffField(262, 3, 1, 5);
            ifd.addField(sfff4);
            TiffField tiffField1 = new TiffField(258, 3, 4, new short[]{8, 8, 8, 8});
            ifd.addField(tiffField1);
        } else {
            // Any other layout is tagged as palette colour (3), with a single BitsPerSample equal
            // to the pixel depth and, for an indexed colour model, its ColorMap (320).
            TiffField sfff5 = new TiffField(262, 3, 1, 3);
            ifd.addField(sfff5);
            TiffField tiffField1 = new TiffField(258, 3, 1, depth);
            ifd.addField(tiffField1);
            if (colormodel instanceof IndexColorModel && depth <= 8) {
                IndexColorModel icm = (IndexColorModel) colormodel;
                // The ColorMap holds all reds, then all greens, then all blues, each 2^depth long;
                // depth 4 gives 16 entries per channel and 48 values. Slots beyond the model's map
                // size stay 0.
                int size = 1 << depth;
                short[] map = new short[3 * size];
                for (int i = 0; i < size && i < icm.getMapSize(); i++) {
                    // Multiplying by 257 widens an 8-bit component to 16 bits; 255 becomes 65535,
                    // stored in the short as the bit pattern 0xFFFF.
                    map[i] = (short) (icm.getRed(i) * 257);
                    map[size + i] = (short) (icm.getGreen(i) * 257);
                    map[2 * size + i] = (short) (icm.getBlue(i) * 257);
                }
                ifd.addField(new TiffField(320, 3, map.length, map));
            }
        }
        // Orientation, RowsPerStrip and SamplesPerPixel tags
        TiffField sffff = new TiffField(274, 3, 1, 1);
        ifd.addField(sffff);
        TiffField sfhff = new TiffField(278, 3, 1, image.getHeight());
        ifd.addField(sfhff);
        TiffField sfsff = new TiffField(277, 3, 1, n);
        ifd.addField(sfsff);
        TiffImage e;
        // StripByteCounts (279) comes from the encoded bytes or, failing that, the raster
        if (drainFlag || buf == null) {
            Raster raster = image.getData();
            // The byte count is then the size of the raster's data buffer, not of any converted
            // bytes.
            TiffField sfbff = new TiffField(279, 4, 1, raster.getDataBuffer().getSize());
            ifd.addField(sfbff);
            e = new TiffImage(this, ifd, image.getData(), colormodel, samplemodel);
        } else {
            TiffField sfbff = new TiffField(279, 4, 1, buf.length);
            ifd.addField(sfbff);
            e = new TiffImage(this, ifd, buf);
        }
        return e;
    }

    public void addPage(TiffImage page) {
        pages.add(page);
    }

    /**
     * The same page objects end up in both documents.
     */
    public void addDocument(TiffDocument other) {
        sourceIndex = other.getSourceIndex();
        pages.addAll(other.pages);
    }

    @Override
    public int getPageCount() {
        return pages.size();
    }

    @Override
    public void setResolution(int pageIndex) {
        // An index out of range is ignored without error. Before switching, the page that was
        // selected is reset, even when pageIndex equals the current page.
        if (pageIndex >= 0 && pageIndex < getPageCount()) {
            Object obj = pages.get(pageIndex);
            if (obj == null)
                throw new IllegalArgumentException("page " + pageIndex + " is null");
            if (!(obj instanceof TiffImage))
                throw new IllegalArgumentException("page " + pageIndex + " isn't a TIFFImage");
            if (currentImage() != null)
                currentImage().reset();
            currentPage = pageIndex;
        }
    }

    /**
     * Returns the selected page index; the page count comes from getPageCount().
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Returns null only when there are no pages; otherwise currentPage is in range, because
     * setResolution checks it and the only other place that changes it (reset) also empties the
     * list.
     */
    private final TiffImage currentImage() {
        if (pages.isEmpty())
            return null;
        else
            return (TiffImage) pages.get(currentPage);
    }

    @Override
    public RenderedImage getPage(int page) {
        // Reads the page by index without changing the selection; a bad index makes Vector.get
        // throw.
        return (TiffImage) pages.get(page);
    }

    public void setSourceIndex(int index) {
        sourceIndex = index;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    @Override
    public WritableRaster getWritableRaster() {
        ensurePageSelected();
        return currentImage().getWritableRaster();
    }

    public Iterator pageIterator() {
        return pages.iterator();
    }

    @Override
    public boolean isTiled() {
        ensurePageSelected();
        return currentImage().isTiled();
    }

    @Override
    public boolean isReadOnly() {
        ensurePageSelected();
        return currentImage().isReadOnly();
    }

    @Override
    public boolean isEmpty() {
        ensurePageSelected();
        return currentImage().isEmpty();
    }

    // Re-selects the current page, falling back to the first one when the index is out of range
    private final void ensurePageSelected() {
        // currentPage is normally in range, so this re-selects the same page. Through
        // setResolution, each accessor call therefore resets the selected page before reading it.
        if (currentPage > -1 && currentPage < getPageCount())
            setResolution(currentPage);
        else
            setResolution(0);
    }

    public int pageWidth() {
        ensurePageSelected();
        return currentImage().getWidth();
    }

    public int pageHeight() {
        ensurePageSelected();
        return currentImage().getHeight();
    }

    @Override
    public int getWidth() {
        return pageWidth();
    }

    @Override
    public int getHeight() {
        return pageHeight();
    }

    @Override
    public int getMinX() {
        ensurePageSelected();
        return currentImage().getMinX();
    }

    @Override
    public int getMinY() {
        ensurePageSelected();
        return currentImage().getMinY();
    }

    @Override
    public ColorModel getColorModel() {
        ensurePageSelected();
        return currentImage().getColorModel();
    }

    @Override
    public SampleModel getSampleModel() {
        ensurePageSelected();
        return currentImage().getSampleModel();
    }

    @Override
    public Raster getData() {
        ensurePageSelected();
        return currentImage().getData();
    }

    @Override
    public Raster getData(Rectangle rectangle) {
        ensurePageSelected();
        return currentImage().getData(rectangle);
    }

    @Override
    public Raster getTile(int i, int j) {
        ensurePageSelected();
        return currentImage().getTile(i, j);
    }

    @Override
    public String getClassName() {
        return "welroren.image.tiff.TIFFDocument";
    }

    @Override
    public int getImageType() {
        return 0;
    }

    @Override
    public String getMimeType() {
        return "image/tiff";
    }

    @Override
    public void reset() {
        // Disposes every non-null page, then empties the list, drops the raw bytes and selects
        // page 0.
        if (pages != null) {
            for (Iterator it = pages.iterator(); it.hasNext(); ) {
                TiffImage page = (TiffImage) it.next();
                if (page != null)
                    page.dispose(true);
            }

            pages.clear();
        } else {
            pages = new Vector(1);
        }
        rawData = null;
        currentPage = 0;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        TiffImage page;
        Iterator it = pageIterator();
        // Each page adds a header numbered from 1 and then its own text, e.g. "tiffimage: page
        // 1\n" followed by the page's string and "\n".
        for (int count = 0; it.hasNext(); result.append(page.toString()).append("\n")) {
            page = (TiffImage) it.next();
            result.append("tiffimage: page ").append(++count).append("\n");
        }

        return result.toString();
    }

    public byte[] toByteArray() throws ParseException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TiffOptions opts = new TiffOptions();
        opts.setEnabled(true);
        try {
            // Writing errors of type CausedException come back as a ParseException whose error
            // offset is 0.
            TiffWriter2.write(out, this, opts);
        } catch (CausedException ex) {
            throw new ParseException("" + ex, 0);
        }
        return out.toByteArray();
    }

    public int getDocumentType() {
        return 7;
    }
}
