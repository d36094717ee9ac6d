package welroren.secsignersigg;

import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

/**
 * PngImage is a representation of raw image data. 
 */
class PngImage extends MultiPageDocument { 
	/**
	 * Default contructor to create an PNG image.
	 * 
	 */
	public PngImage(ColorModel model, WritableRaster raster) {
		// The image size comes from the raster, not from the header values.
		super(raster.getWidth(), raster.getHeight());
		this.colorModel = model;
		sampleModel = raster.getSampleModel();
		this.raster = raster;
	}

	/**
	 * Returns the class name for PNGImage.
	 */
	@Override
	public String getClassName() {
		// Returns the same fixed name for every instance.
		return "welroren.image.png.PNGImage"; 
	}

	@Override
	public int getImageType() {
		return 3;
	}

	@Override
	public String getMimeType() {
		return "image/png";
	}
}
