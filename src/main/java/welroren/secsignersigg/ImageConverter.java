/*
 * Provides static helpers that inspect, resize and recolour RenderedImage objects; the converting
 * ones usually return a new BufferedImage built on a fresh raster and colour model. Format checks
 * read the colour model's pixel size and the sample model's band count, and the same 1-bit
 * single-band test gates the resize and binarize paths. Binarizing goes through convertToBilevel,
 * which sends 8-bit single-band images to the gray ditherer and other non-bilevel images to the
 * general one. Both turn ImageByteConverter's one-byte-per-pixel output into a 1-bit packed image.
 * The methods share no state, so they may be called in any order.
 */
package welroren.secsignersigg;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

// Converts rendered images between color formats and resizes them.
abstract class ImageConverter
  implements ImageProcessor
{

    // Check if a RenderedImage has depth 1
    // args : <BR>
    //      ri : RenderedImage
    // return : <BR>
    //      true if ri has depth 1, false in all other cases
    public static boolean isBilevel(RenderedImage ri)
    {
        // Any exception, including one from a null ri or a missing colour or sample model, yields
        // false instead of propagating.
        try {
            ColorModel cm = ri.getColorModel();
            SampleModel sm = ri.getSampleModel();
            int size = cm.getPixelSize();
            int bands = sm.getNumBands();
            if( size == 1 && bands == 1 )
                return true;
            return false;
        }catch( Exception e ) {
            return false;
        }
    }

    // Check if a RenderedImage is in the CMYK colorspace
    // args :
    //      ri : RenderedImage
    // return :
    //      true if the colorspace is CMYK, false in all other cases
    public static boolean isCmyk(RenderedImage ri)
    {
	// A null image gives false; otherwise the image must supply a colour model.
	if (ri == null)
	    return false;
	
        ColorSpace cs = ri.getColorModel().getColorSpace();
        int type = cs.getType();
        if( type == ColorSpace.TYPE_CMYK )
            return true;
        return false;
    }

    public static boolean containsMarker(byte image[])
    {
        // Reports true for any non-negative code from the detector, whatever format that code
        // names.
        return ImageFormatDetector.detectFormat(image) > -1;
    }

    public static BufferedImage resizeImage(RenderedImage ri, double resize, boolean fast)
    {
	if(ri == null)
	    return null;
	
        // Sizes are truncated toward zero, so 101 pixels at 0.5 become 50.
        int newWidth = (int)((float)ri.getWidth() * resize);
        int newHeight = (int)((float)ri.getHeight() * resize);
        boolean filtered = !fast;
        // A requested scale above 0.9 always takes the drawing path, even when fast is false; for
        // example, 0.95 is never block-averaged.
        if( resize > 0.90000000000000002D )
            filtered = false;
        // When the scaled size collapses to zero, the shorter side is forced to 2 pixels and the
        // other side is recomputed from the new scale, which keeps the aspect ratio. For a 400x100
        // image at 0.001, the scale becomes 0.02 and the result is 8x2.
        if(newWidth < 1 || newHeight < 1) {
            if( ri.getWidth() <= ri.getHeight() ) {
                newWidth = 2;
                resize = (double)newWidth / (double)ri.getWidth();
                newHeight = (int)((float)ri.getHeight() * resize);
            } else {
                newHeight = 2;
                resize = (double)newHeight / (double)ri.getHeight();
                newWidth = (int)((float)ri.getWidth() * resize);
            }
        }
        ColorModel colormodel = ri.getColorModel();
        SampleModel samplemodel = ri.getSampleModel();
        int pixelSize = colormodel.getPixelSize();
        int numBands = samplemodel.getNumBands();
        // The BufferedImage types chosen below are 12 (TYPE_BYTE_BINARY) for 1-bit single-band
        // input, 10 (TYPE_BYTE_GRAY) for 8-bit single-band input, and 1 (TYPE_INT_RGB) for
        // everything else, so any alpha is dropped on the drawing path.
        int imageType = 1;
        BufferedImage result = null;
        if( pixelSize == 1 && numBands == 1 )
            imageType = 12;
        else
        if( pixelSize == 8 && numBands == 1 )
            imageType = 10;
        if( !filtered ) {
            // The drawing path scales with an affine transform onto a fresh image of the chosen
            // type and leaves interpolation to the Graphics2D defaults.
            result = new BufferedImage(newWidth, newHeight, imageType);
            Graphics2D scaledGraphics = result.createGraphics();
            if( ri instanceof BufferedImage )
                scaledGraphics.drawImage((BufferedImage)ri, AffineTransform.getScaleInstance(resize, resize), null);
            else
                scaledGraphics.drawRenderedImage(ri, AffineTransform.getScaleInstance(resize, resize));
            scaledGraphics.dispose();
            result.flush();
            return result;
        } else {
            BufferedImage source = null;
            // A BufferedImage that is not 1-bit is read directly. Bilevel and non-buffered images
            // are first redrawn at full size into a gray or RGB copy, so a filtered bilevel input
            // comes back as 8-bit gray.
            if( (ri instanceof BufferedImage) && imageType != 12 ) {
                source = (BufferedImage)ri;
            } else {
                if( imageType == 12 )
                    imageType = 10;
                source = new BufferedImage(ri.getWidth(), ri.getHeight(), imageType);
                Graphics2D graphics2d = source.createGraphics();
                graphics2d.drawRenderedImage(ri, new AffineTransform());
                graphics2d.dispose();
            }
            WritableRaster srcRaster = source.getRaster();
            DataBuffer srcBuffer = srcRaster.getDataBuffer();
            // The output raster is made compatible with the source raster and wrapped with the
            // source's colour model, so the result keeps the source's pixel layout rather than the
            // imageType chosen above.
            WritableRaster dstRaster = srcRaster.createCompatibleWritableRaster(newWidth, newHeight);
            DataBuffer dstBuffer = dstRaster.getDataBuffer();
            result = new BufferedImage(source.getColorModel(), dstRaster, false, null);
            int srcWidth = ri.getWidth();
            // Each output pixel averages a kernelSize-square block starting at (x*step, y*step).
            // With a requested scale of at most 0.9, step is at least about 1.11; a scale of 0.25
            // gives step 4 and a 4x4 block.
            double step = 1.0D / resize;
            int kernelSize = (int)step;
            // distance based weights for averaging each sampled block
            int weights[][] = new int[kernelSize][kernelSize];
            int weightSum = 0;
            for(int ky = 0; ky < kernelSize; ky++) {
                for(int kx = 0; kx < kernelSize; kx++) {
                    // For a 4x4 kernel, cell (0,0) gives 16+16-41 = -9 and weight 9, and cell
                    // (3,3) gives 1+1-41 = -39 and weight 39. The clamp on the next line keeps
                    // every weight at least 1.
                    weights[ky][kx] = (int)(Math.pow(ky - kernelSize, 2D) + Math.pow(kx - kernelSize, 2D) - 41D);
                    weights[ky][kx] = Math.max(Math.abs(weights[ky][kx]), 1);
                    weightSum += weights[ky][kx];
                }

            }

            int srcX = 0;
            int srcY = 0;
            int dstIndex = 0;
            int srcIndex = 0;
            // The type 1 path is reached when the source was itself a BufferedImage with int or
            // byte color data. A byte buffer here comes from a byte-interleaved BufferedImage,
            // with or without alpha.
            if( imageType == 1 ) {
                long sum0 = 0;
                long sum1 = 0;
                long sum2 = 0;
                long sum3 = 0;
                // Data type 0 is DataBuffer.TYPE_BYTE; any other buffer is read as one packed int
                // element per pixel.
                if( srcBuffer.getDataType() == 0 ) {
                    int bpp = srcRaster.getNumBands();
                    byte srcData[] = ((DataBufferByte)srcBuffer).getData();
                    byte dstData[] = ((DataBufferByte)dstBuffer).getData();
                    for(int y = 0; y < newHeight; y++) {
                        for(int x = 0; x < newWidth; x++) {
                            srcX = (int)(x * step);
                            srcY = (int)(y * step);
                            // The byte layout is read as bpp interleaved bytes per pixel, so the
                            // index is bpp*(y*width + x).
                            dstIndex = bpp * y * newWidth + x * bpp;
                            sum0 = sum1 = sum2 = sum3 = 0;
                            for(int dy = 0; dy < kernelSize; dy++) {
                                for(int dx = 0; dx < kernelSize; dx++) {
                                    // Source rows are srcWidth pixels apart, so each step of dy
                                    // down the block adds bpp*srcWidth bytes.
                                    srcIndex = bpp * (srcY + dy) * srcWidth + srcX * bpp + dx * bpp;
                                    sum0 += (srcData[srcIndex] & 0xff) * weights[dy][dx];
                                    sum1 += (srcData[srcIndex + 1] & 0xff) * weights[dy][dx];
                                    sum2 += (srcData[srcIndex + 2] & 0xff) * weights[dy][dx];
                                    // The fourth byte is summed and written only for four-byte
                                    // pixels, so three-byte layouts are read as three bytes each.
                                    if( bpp > 3 )
                                        sum3 += (srcData[srcIndex + 3] & 0xff) * weights[dy][dx];
                                }

                            }

                            // Dividing by weightSum gives the weighted mean, truncated; a uniform
                            // block of value 200 returns exactly 200.
                            dstData[dstIndex] = (byte)(sum0 / weightSum & 0xff);
                            dstData[dstIndex + 1] = (byte)(sum1 / weightSum & 0xff);
                            dstData[dstIndex + 2] = (byte)(sum2 / weightSum & 0xff);
                            if( bpp > 3 )
                                dstData[dstIndex + 3] = (byte)(sum3 / weightSum & 0xff);
                        }

                    }

                } else {
                    long rgb[] = new long[3];
                    // This path walks columns in the outer loop, but each pixel is written at
                    // index newWidth*y + x, so the loop order does not change the result.
                    for(int x = 0; x < newWidth; x++) {
                        for(int y = 0; y < newHeight; y++) {
                            srcX = (int)(x * step);
                            srcY = (int)(y * step);
                            sum0 = sum1 = sum2 = sum3 = 0;
                            for(int dy = 0; dy < kernelSize; dy++) {
                                for(int dx = 0; dx < kernelSize; dx++) {
                                    int pixel = srcBuffer.getElem(0, (srcY + dy) * srcWidth + srcX + dx);
                                    sum0 += (pixel & 0xff) * weights[dy][dx];
                                    // Channels are unpacked from a packed int at shifts 0, 8, 16
                                    // and 24 and repacked in the same order, so a top alpha byte
                                    // is kept.
                                    sum1 += (pixel >> 8 & 0xff) * weights[dy][dx];
                                    sum2 += (pixel >> 16 & 0xff) * weights[dy][dx];
                                    // The unsigned shift keeps the top byte in 0..255, so a set
                                    // high bit does not turn the fourth sum negative.
                                    sum3 += (pixel >>> 24) * weights[dy][dx];
                                }

                            }

                            rgb[0] = sum0 / weightSum;
                            rgb[1] = sum1 / weightSum;
                            rgb[2] = sum2 / weightSum;
                            // Each averaged channel stays within 0..255, so adding the shifted
                            // parts cannot carry into a neighbouring byte.
                            dstBuffer.setElem(0, newWidth * y + x, (int)(((sum3 / weightSum) << 24) + (rgb[2] << 16) + (rgb[1] << 8) + rgb[0]));
                        }

                    }

                }
            } else {
                // Reached for 8-bit gray sources and for bilevel input redrawn as gray; this
                // branch takes a plain unweighted mean instead of using the distance weights.
                if( imageType == 10 ) {
                    byte srcGray[] = ((DataBufferByte)srcBuffer).getData();
                    byte dstGray[] = ((DataBufferByte)dstBuffer).getData();
                    int grayX = 0;
                    int grayY = 0;
                    int grayIndex = 0;
                    double kernelArea = kernelSize * kernelSize;
                    for(int row = 0; row < newHeight; row++) {
                        for(int col = 0; col < newWidth; col++) {
                            grayX = (int)(col * step);
                            grayY = (int)(row * step);
                            grayIndex = row * newWidth + col;
                            int graySum = 0;
                            for(int dy = 0; dy < kernelSize; dy++) {
                                for(int dx = 0; dx < kernelSize; dx++) {
                                    graySum += srcGray[(grayY + dy) * srcWidth + grayX + dx] & 0xff;
                                }

                            }

                            // The block sum is divided by the block area and truncated; a 3x3
                            // block summing 1000 gives 111.
                            dstGray[grayIndex] = (byte)(int)(graySum / kernelArea);
                        }

                    }

                }

            }

            // Working references are cleared and the intermediate image flushed before the
            // averaged result is returned.
            weights = null;
            srcBuffer = null;
            srcRaster = null;
            dstBuffer = null;
            dstRaster = null;
            if( source != null ) {
                source.flush();
                source = null;
            }
        }
        return result;
    }

    public static RenderedImage toDefaultSize(RenderedImage ri)
    {
        // Binarizes without any scaling, passing fixed values as the two resolution arguments to
        // convertToBilevel.
        return convertToBilevel(ri, 301, 128);
    }

    // convert Image object to bilevel type
    // args : <BR>
    //	    ri : RenderedImage Object
    // return : <BR>
    //	    bilevel RenderedImage if ri is bilevel, binarized RenderedImage otherwise
    public static RenderedImage convertToBilevel(RenderedImage ri, int hRes, int vRes)
    {
        // ri must not be null. A 1-bit single-band image comes back as the same object, an 8-bit
        // single-band image goes to the gray ditherer, and everything else goes to the colour
        // ditherer.
        ColorModel cm = ri.getColorModel();
        SampleModel sm = ri.getSampleModel();
        int size = cm.getPixelSize();
        int bands = sm.getNumBands();
        if (size == 1 && bands == 1)
            return ri;
        if (size == 8 && bands == 1)
            return binarizeGrayImage(ri, hRes, vRes);
        return binarizeImage(ri, hRes, vRes);
    }
    
    public static RenderedImage binarizeImage(RenderedImage ri, int hRes, int vRes)
    {
	if(ri == null)
	    return null;
	
        ColorModel cm = ri.getColorModel();
        SampleModel sm = ri.getSampleModel();
        int size = cm.getPixelSize();
        int bands = sm.getNumBands();
        if (size == 1 && bands == 1)
            return ri;
        Raster raster = null;
        boolean invert = false;
        // A MultiPageDocument that reports itself bilevel is only redrawn into a type 12
        // (TYPE_BYTE_BINARY) image, with no dithering. Otherwise its inverted flag decides whether
        // the dithered values are flipped below.
        if (ri instanceof MultiPageDocument) {
            MultiPageDocument mis = (MultiPageDocument)ri;
            if (mis.isBilevel()) {
                BufferedImage image = new BufferedImage(ri.getWidth(), ri.getHeight(), 12);
                AffineTransform trans1 = new AffineTransform();
                Graphics2D gr = image.createGraphics();
                gr.drawRenderedImage(ri, trans1);
                gr.dispose();
                mis = null;
                cm = null;
                image.flush();
                return image;
            }
            invert = mis.isInverted();
        }
        // getData copies the whole image area into a new Raster, so its buffer is read without
        // touching ri's own data.
        raster = ri.getData(new Rectangle(0, 0, ri.getWidth(), ri.getHeight()));
        int type = raster.getTransferType();
        byte binarizedByteArray[] = null;
        // Transfer type 3 is TYPE_INT. Int pixels are unpacked to bytes before dithering, and
        // 16-bit samples (type 1, TYPE_USHORT) keep their high byte. Every other transfer type is
        // treated as byte data.
        if (type == 3) {
            DataBuffer dtb = raster.getDataBuffer();
            binarizedByteArray = ImageByteConverter.intsToBytes(((DataBufferInt)dtb).getData(), raster.getNumBands());
        } else if (type == 1) {
            short samples[] = ((DataBufferUShort)raster.getDataBuffer()).getData();
            binarizedByteArray = new byte[samples.length];
            // The arithmetic shift keeps the high byte of each sample; for 0xFF00 the cast yields
            // byte 0xFF.
            for (int i = 0; i < samples.length; i++)
                binarizedByteArray[i] = (byte)(samples[i] >> 8);
        } else {
            DataBuffer dtb = raster.getDataBuffer();
            binarizedByteArray = ((DataBufferByte)dtb).getData();
        }
        byte bwpalette[] = PaletteDefaults.blackWhite;
        // one band (16-bit gray) is dithered as gray, more bands as colour
        if (raster.getNumBands() == 1)
            binarizedByteArray = ImageByteConverter.ditherGray(binarizedByteArray, raster.getWidth(), raster.getHeight(), null, hRes, vRes);
        else
            binarizedByteArray = ImageByteConverter.ditherColor(binarizedByteArray, raster.getNumBands(), raster.getWidth(), raster.getHeight(), null, hRes, vRes);
        raster = null;
        cm = null;
        // The two-entry, 1-bit palette model uses the same black and white table for red, green
        // and blue.
        ColorModel bwcm = new IndexColorModel(1, 2, bwpalette, bwpalette, bwpalette);
        // Data type 0 with one band and one bit per pixel gives a byte-packed raster holding eight
        // pixels per byte.
        WritableRaster bwRaster = Raster.createPackedRaster(0, ri.getWidth(), ri.getHeight(), 1, 1, null);
        if (invert) {
            // The dithered array holds one byte per pixel in row-major order, so pixel (x, y) is
            // at x + y*width; with invert, each value v is stored as 255 - v.
            for (int x = 0; x < ri.getWidth(); x++)
            {
                for (int y = 0; y < ri.getHeight(); y++)
                {
                    bwRaster.setSample(x, y, 0, 255 - (binarizedByteArray[x + y * ri.getWidth()] & 0xFF));
                }

            }

        } else {
            for (int x = 0; x < ri.getWidth(); x++)
            {
                for (int y = 0; y < ri.getHeight(); y++)
            	{
                    bwRaster.setSample(x, y, 0, binarizedByteArray[x + y * ri.getWidth()]);
                }

            }

        }
        return new BufferedImage(bwcm, bwRaster, false, null);
    }
    
    public static RenderedImage toGrayscaleImage(RenderedImage ri)
    {
    	// ri must not be null. The cmykToRgb output must hold at least w*h bytes, because only
    	// that many are copied, as one 8-bit gray sample per pixel.
    	ColorModel cm = ri.getColorModel();
        int w = ri.getWidth();
        int h = ri.getHeight();
        byte colorByteArray[] = null;
        Raster raster = ri.getData(new Rectangle(0, 0, w, h));
        boolean invert = false;
        // Inversion is inferred from the colour space's class name containing "Inverted", not from
        // any flag on the image.
        if (cm.getColorSpace().getClass().getName().indexOf("Inverted") > -1)
            invert = true;
        colorByteArray = ImageByteConverter.cmykToRgb(raster, invert);
        cm = null;
        raster = null;
        ColorSpace cspace = ColorSpace.getInstance(1004);
        // Colour space 1004 is ColorSpace.CS_GRAY. Null bit sizes take the default of 8 bits, and
        // the trailing 1 and 0 are Transparency.OPAQUE and DataBuffer.TYPE_BYTE.
        cm = new ComponentColorModel(cspace, null, false, false, 1, 0);
        WritableRaster writableRaster = Raster.createWritableRaster(cm.createCompatibleSampleModel(w, h), new Point(0, 0));
        byte[] bwByteArray = ((DataBufferByte)writableRaster.getDataBuffer()).getData();
        System.arraycopy(colorByteArray, 0, bwByteArray, 0, bwByteArray.length);
        colorByteArray = null;
        bwByteArray = null;
        return new BufferedImage(cm, writableRaster, false, null);
    }
    
    public static RenderedImage binarizeGrayImage(RenderedImage ri, int hRes, int vRes)
    {
	if(ri == null)
	    return null;
	
        SampleModel sm = ri.getSampleModel();
        ColorModel cm = ri.getColorModel();
        int size = cm.getPixelSize();
        int bands = sm.getNumBands();
        if (size == 1 && bands == 1)
            return ri;
        int w = ri.getWidth();
        int h = ri.getHeight();
        Raster raster = null;
        DataBuffer dtb = null;
        boolean invert = false;
        // MultiPageDocument input is handled as in binarizeImage: a bilevel document is redrawn at
        // 1 bit and returned; otherwise its inverted flag is kept.
        if (ri instanceof MultiPageDocument) {
            MultiPageDocument mis = (MultiPageDocument)ri;
            if (mis.isBilevel()) {
                BufferedImage image = new BufferedImage(ri.getWidth(), ri.getHeight(), 12);
                AffineTransform trans1 = new AffineTransform();
                Graphics2D gr = image.createGraphics();
                gr.drawRenderedImage(ri, trans1);
                gr.dispose();
                mis = null;
                cm = null;
                image.flush();
                return image;
            }
            invert = mis.isInverted();
        }
        raster = ri.getData(new Rectangle(0, 0, w, h));
        byte colorByteArray[] = null;
        byte bwpalette[] = PaletteDefaults.blackWhite;
        // The dithered result is read below as one byte per pixel at index x + y*width.
        colorByteArray = ImageByteConverter.ditherRaster(raster, bwpalette, hRes, vRes);
        raster = null;
        ColorModel bwcm = new IndexColorModel(1, 2, bwpalette, bwpalette, bwpalette);
        WritableRaster bwRaster = Raster.createPackedRaster(0, ri.getWidth(), ri.getHeight(), 1, 1, null);
        // Samples are written through the packed sample model straight into the raster's data
        // buffer, one bit per pixel.
        sm = bwRaster.getSampleModel();
        dtb = bwRaster.getDataBuffer();
        if (invert) {
            for (int x = 0; x < ri.getWidth(); x++)
            {
                for (int y = 0; y < ri.getHeight(); y++)
                {
                    sm.setSample(x, y, 0, 255 - (colorByteArray[x + y * ri.getWidth()] & 0xFF), dtb);
                }

            }

        } else {
            for (int x = 0; x < ri.getWidth(); x++)
            {
                for (int y = 0; y < ri.getHeight(); y++)
            	{
                    sm.setSample(x, y, 0, colorByteArray[x + y * ri.getWidth()], dtb);
                }

            }

        }
        return new BufferedImage(bwcm, bwRaster, false, null);
    }
    
    /**
     * Inverts in place and returns the same array. Because byte arithmetic wraps, 255 - b equals
     * the bitwise complement: 10 becomes 245, and 0xFF becomes 0.
     */
    public static byte[] invertBytes(byte bytes[])
    {
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte)(255 - bytes[i]);

        return bytes;
    }
    
    public static RenderedImage invertColors(RenderedImage ri)
    {
        // ri must not be null. The result keeps ri's colour model and premultiplied flag but takes
        // every pixel from a new raster of the same layout.
        int w = ri.getWidth();
        int h = ri.getHeight();
        Raster srcRaster = ri.getData(new Rectangle(0, 0, w, h));
        WritableRaster wRaster = srcRaster.createCompatibleWritableRaster(w, h);
        int nX = wRaster.getMinX();
        int nY = wRaster.getMinY();
        // Transfer type 0 (TYPE_BYTE) inverts every byte of each row, including any alpha byte;
        // any other type is treated as int pixels.
        if (srcRaster.getTransferType() == 0)
        {
            byte byteArray[] = null;
            for (int y = nY; y < nY + h; y++)
            {
                // Passing the previous array back in lets getDataElements reuse it for each row of
                // w pixels.
                byteArray = (byte[])srcRaster.getDataElements(nX, y, w, 1, byteArray);
                byteArray = invertBytes(byteArray);
                wRaster.setDataElements(nX, y, w, 1, byteArray);
            }

        } else
        {
            Object intArray = null;
            for (int y = nY; y < nY + h; y++)
            {
                intArray = srcRaster.getDataElements(nX, y, w, 1, intArray);
                int ia[] = (int[])intArray;
                // The top byte is kept and the lower 24 bits are complemented, so 0xFF102030
                // becomes 0xFFEFDFCF.
                for (int i = 0; i < ia.length; i++)
                    ia[i] = ia[i] & 0xff000000 | ~ia[i] & 0xffffff;

                wRaster.setDataElements(nX, y, w, 1, intArray);
            }

        }
        ColorModel cm = ri.getColorModel();
        return new BufferedImage(cm, wRaster, cm.isAlphaPremultiplied(), null);
    }
    
    public static BufferedImage toInterleavedRgb(BufferedImage image)
    {
        // Builds an opaque sRGB model with 8 bits per channel (space 1000 is CS_sRGB) over a
        // three-band byte interleaved raster.
        ColorSpace colorSpace = ColorSpace.getInstance(1000);
        ColorModel cm = new ComponentColorModel(colorSpace, new int[]{
            8, 8, 8
        }, false, false, 1, 0);
        WritableRaster writableRaster = Raster.createInterleavedRaster(0, image.getWidth(), image.getHeight(), 3, null);
        Raster srcRaster = image.getData();
        // The copy takes width*height*3 bytes, so the array from invertToRgb must be at least that
        // long.
        byte bytes[] = ImageByteConverter.invertToRgb(srcRaster);
        byte bwByteArray[] = ((DataBufferByte)writableRaster.getDataBuffer()).getData();
        System.arraycopy(bytes, 0, bwByteArray, 0, bwByteArray.length);
        return new BufferedImage(cm, writableRaster, false, null);
    }
}
