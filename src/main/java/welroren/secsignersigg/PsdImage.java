package welroren.secsignersigg;

import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

class PsdImage extends MultiPageDocument {
	/**
	 * Default contructor to create an PSD image.
	 * 
	 */
public PsdImage(ColorModel colorModel, WritableRaster raster) {
	// Width and height come from the raster.
	super(raster.getWidth(), raster.getHeight());
	this.colorModel = colorModel;
	sampleModel = raster.getSampleModel();
	this.raster = raster;
}
/**
 * Returns the class name for PSDImage.
 */
@Override
public String getClassName() {
	return "welroren.image.psd.PSDImage"; 
}
 
@Override
public int getImageType() {
	// the PSD code of ImageFormatDetector
	return 5;
}

@Override
public String getMimeType() {
	// Returns the same MIME string for every instance.
	return "application/psd";
}
}
