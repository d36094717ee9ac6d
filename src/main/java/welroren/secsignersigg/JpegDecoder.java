/*
 * Decodes JPEG data into a raster plus a colour model. Either readImage (any ImageIO-readable
 * stream) or loadFromBytes (raw samples via decodeRaster) stores both in fields. getImageData and
 * toBufferedImage then wrap those fields, so one of the two loaders must run first. loadFromBytes
 * derives the colour model from the band count alone, assuming 8 bits per band.
 */
package welroren.secsignersigg;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

class JpegDecoder
    implements ImageDecoder2
{
	/**
	 * Set by readImage or loadFromBytes. Both stay null until one of them has run.
	 */
	private WritableRaster raster;
	private ColorModel colorModel;
	private static final byte[] ZIGZAG_ORDER = {0, 1, 5, 6, 14, 15, 27,28,   
	                                        2, 4, 7,13, 16, 26,29,42, 
	                                        3, 8, 12, 17, 25, 30,41, 43,
	                                        9, 11, 18, 24, 31, 40,44,53, 
	                                        10, 19, 23, 32, 39, 45, 52,54, 
	                                        20, 22, 33, 38, 46, 51, 55, 60, 
	                                        21, 34, 37, 47, 50, 56, 59, 61,
	                                        35, 36, 48, 49, 57, 58, 62, 63 };
	
	 private static final byte[] signatureBytes={(byte) 'I',(byte) 'C',(byte) 'C',(byte)'_',(byte) 'P',(byte) 'R',(byte) 'O',(byte)'F',(byte) 'I',(byte) 'L',(byte) 'E'};  
	public JpegDecoder()
    {
    }

    public BufferedImage readImage(InputStream stream)
        throws IOException
    {
    	
    	// ImageIO.read returns null when no registered reader recognises the stream. The null
    	// check turns that into an IOException.
    	BufferedImage image = ImageIO.read(stream);
		if (image == null)
			throw new IOException("couldnt read jpg-image from stream using ImageIO");
		colorModel = image.getColorModel();
		raster = image.getRaster();
		return image;
    }

    public void loadFromBytes(byte[] data)
        throws IOException
    {
		// With asBuffered false the raw samples come back without colour conversion. A failure
		// surfaces as null, not as an exception.
		Raster raster = decodeRaster(data,null,false);
		if (raster == null)
			throw new IOException("couldnt read jpg-image from data using sun-classes");
		ColorModel colorModel = null;
		int numBands = raster.getNumDataElements();
		// The band count alone selects the model. Example: 3 bands give opaque sRGB with numBits
		// {8,8,8}; 1 band gives gray; 4 bands give sRGB with alpha and TRANSLUCENT.
		numBands = raster.getNumBands();
		int dataType = raster.getTransferType();
		int transparency = numBands == 4 ? Transparency.TRANSLUCENT : Transparency.OPAQUE;
		int colorspace = numBands == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB;
		boolean hasAlpha = numBands == 4 ? true : false ;
		BufferedImage buf=null;
		int[] numBits = new int[numBands] ; 
		for(int i=0;i<numBits.length;i++)
			numBits[i]=8;
		
		// Alpha is not premultiplied, and the transfer type is taken from the raster, so
		// toBufferedImage can pair the two.
		colorModel = new ComponentColorModel(ColorSpace.getInstance(colorspace),numBits,hasAlpha,false,transparency,dataType);
		// toBufferedImage needs a WritableRaster. A writable result is kept as is; otherwise a
		// compatible writable raster of the same layout is created.
		if(raster instanceof WritableRaster)
			this.raster = (WritableRaster)raster;
		else
			this.raster = raster.createCompatibleWritableRaster();
		this.colorModel = colorModel;
    }
    
    
    /**
     * Decodes with javax.imageio. A tables-only stream, if given, is put in front of the
     * (abbreviated) data. Without asBuffered the raw samples are returned, without colour
     * conversion; null if decoding fails.
     */
    public Raster decodeRaster(byte[] data,byte[] decodeTableData, boolean asBuffered){
    	// The tables stream goes first, so the reader sees the tables before the abbreviated image
    	// data.
    	if(decodeTableData != null){
    		// a tables-only stream at the head of the input supplies the tables of the image
    		data = ByteUtil.concat(decodeTableData, data);
    	}
    	ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName("jpeg").next();
		try{
			reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
			Raster raster = null;
			// read(0) yields a decoded image whose raster is returned. readRaster skips building
			// an image and any colour conversion.
			if(asBuffered)
				raster = reader.read(0).getRaster();
			else
				raster = reader.readRaster(0, null);
			return raster;
		}catch(Exception e){
			Log.exception(e);
			return null;
		}finally{
			reader.dispose();
		}
    }
    
    public static boolean accepts(byte[] imageSignature)
	{
    	// Returns false for every signature.
    	return false;    	
	}
    
    public MultiPageDocument getImageData()
    {
    	// Wraps whatever colour model and raster the last loader stored.
    	return new JpegRasterImage(colorModel,raster);
    }

	public BufferedImage toBufferedImage() {
		
		// The stored raster is passed in directly, with isRasterPremultiplied false and no
		// properties.
		return new BufferedImage(colorModel,raster,false,null);
	}

}
