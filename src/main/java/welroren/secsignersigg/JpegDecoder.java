package welroren.secsignersigg;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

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

class JpegDecoder
    implements ImageDecoder2
{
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
		Raster raster = decodeRaster(data,null,false);
		if (raster == null)
			throw new IOException("couldnt read jpg-image from data using sun-classes");
		ColorModel colorModel = null;
		int numBands = raster.getNumDataElements();
		numBands = raster.getNumBands();
		int dataType = raster.getTransferType();
		int transparency = numBands == 4 ? Transparency.TRANSLUCENT : Transparency.OPAQUE;
		int colorspace = ColorSpace.CS_sRGB;
		boolean hasAlpha = numBands == 4 ? true : false ;
		BufferedImage buf=null;
		int[] numBits = new int[numBands] ; 
		for(int i=0;i<numBits.length;i++)
			numBits[i]=8;
		
		colorModel = new ComponentColorModel(ColorSpace.getInstance(colorspace),numBits,hasAlpha,false,transparency,dataType);
		if(raster instanceof WritableRaster)
			this.raster = (WritableRaster)raster;
		else
			this.raster = raster.createCompatibleWritableRaster();
		this.colorModel = colorModel;
    }
    
    
    public Raster decodeRaster(byte[] data,byte[] decodeTableData, boolean asBuffered){
    	JPEGDecodeParam decodeParam = null;
    	
    	if(decodeTableData != null){
    		JPEGImageDecoder tmp = JPEGCodec.createJPEGDecoder(new ByteArrayInputStream(decodeTableData));
    		try{
    			tmp.decodeAsRaster();
    			decodeParam = tmp.getJPEGDecodeParam();
    		}catch(Exception e){
    			Log.warn("error while decoding jpeg tables: "+e.getMessage());
    		}
    	}
    	    	    	
    	ByteArrayInputStream stream = new ByteArrayInputStream(data);
		JPEGImageDecoder decoder = (decodeParam==null) ? JPEGCodec.createJPEGDecoder(stream) : JPEGCodec.createJPEGDecoder(stream,decodeParam);
		
		try{
			BufferedImage img = null;
			Raster raster = null;
			if(asBuffered){
				img = decoder.decodeAsBufferedImage();
				raster = img.getRaster();
			}
			else
				raster = decoder.decodeAsRaster();
			return raster;
		}catch(Exception e){
			Log.exception(e);
			return null;
		}
		
    	
    }
    
    public static boolean accepts(byte[] imageSignature)
	{
    	return false;    	
	}
    
    public MultiPageDocument getImageData()
    {
    	return new JpegRasterImage(colorModel,raster);
    }

	public BufferedImage toBufferedImage() {
		
		return new BufferedImage(colorModel,raster,false,null);
	}

}
