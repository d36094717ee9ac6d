/*
 * Wraps a decoded raster and its color model as an image that reports type 1, the JPEG MIME type
 * and a fixed class name.
 */
package welroren.secsignersigg;

import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

 class JpegRasterImage extends MultiPageDocument{

	public JpegRasterImage(ColorModel cm, WritableRaster raster) {
		// Size comes from the raster, whose sample model is reused.
		super(raster.getWidth(), raster.getHeight());
		this.colorModel = cm;
		this.sampleModel = raster.getSampleModel();
		this.raster = raster;
	}


	@Override
	public int getImageType() {
		return 1;
	}

	@Override
	public String getMimeType() {
		return "image/jpeg";
	}
	@Override
	public String getClassName(){
		return "welroren.image.jpeg.JPEGImage";
	}
}
