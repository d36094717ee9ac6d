package welroren.secsignersigg;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.IOException;

/**
 * {@link PsdDecoder} decodes an image from the binary data of a psd image.
 */
class PsdDecoder {
	/**This array stores the decoded bytes.*/
private WritableRaster raster;
/**The color model for the raster*/
private ColorModel colorModel;

/**
 * The default constructor.
 */
public PsdDecoder() {}

/**
 * The main decoding method, reads from the stream, decodes it and 
 * fills the raster. If the image was compresse with run length,
 * unpackRle expands the readed bytes to an array which is
 * used to create an image.
 *
 * @param in Contains the binary information of the image.
 * @throws IOException if reading the data fails.
 * @throws PsdException if the header or the mode of the image is not supported.
 */
public void decode(PdfInput in) throws IOException, PsdException {
	
	in.getFilePointer();
	// Always reads from the start of the input, whatever the current position is.
	in.seek(0L);
	byte[] byteArray = new byte[4];
	in.readFully(byteArray);
	//ensure that the file starts with a right signature
	if(!ByteUtil.areEqual(byteArray, PaletteDefaults.PSD_SIGNATURE)) 
		throw new PsdException("image data has wrong header: "+Hex.encode(byteArray));

	//version
	in.readShort();
	// Skips 6 bytes after the version to reach the channel count.
	in.skip(6l);
	int channels = in.readShort();
	int height = in.readInt();
	int width = in.readInt();
	// These values size the raster and the row buffers, so they are checked before any allocation.
	if (channels <= 0 || height <= 0 || width <= 0)
		throw new PsdException("psd image has an invalid size: channels="+channels+" width="+width+" height="+height);
	//bit depth
	in.readShort();
	int colorType = in.readShort();
							
	switch(colorType) {
		case 1:
		  //8 bit grey
		  colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), 
										new int[] {8}, false, false, 
										ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
			break;
			
		case 3:
			//8 bit for each color
			colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), 
										new int[] {8, 8, 8}, false, false,
										ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
			break;
																					 
		default:
			throw new PsdException("psd images with mode "+colorType+" are ot supported");
	}
	
	// Only grey (1) and RGB (3) reach this point. The raster stores the channels interleaved.
	raster = 
		colorModel.createCompatibleWritableRaster(width, height);
	
	//read colormap size
	in.readInt();
	
	byte[] palette = null;
	if (colorType == 2) {
	//read the palette of indexed color model
		palette = new byte[768];
	in.readFully(palette);
	}
															 
	//skip the next section
	in.skipBytes(in.readInt());  
	
	//skip the following section
	in.skipBytes(in.readInt());
	
	//how are channel stored
	int channelStored = in.readShort();
	// An interleaved row holds width * channels bytes. For example, width 4 with 3 channels gives
	// 12.
	int bytesPerRow = width*channels;
	
	int k=0;
	//if the bytes are compressed
	if (channelStored == 1) 
	{
		//decode run length encoding
		int[] bytesPerChannel = new int[channels*height];
		int maxBytesPerChannel=0;
		for (int i=0; i < bytesPerChannel.length; i++) {
			bytesPerChannel[i] = in.readShort();
			if (bytesPerChannel[i] < 0)
				throw new PsdException("psd image has an invalid row length: "+bytesPerChannel[i]);
			if (bytesPerChannel[i] > maxBytesPerChannel) 
			maxBytesPerChannel = bytesPerChannel[i];
		}
		
		//this array stores an uncompressed row of one channel
		byte[] compressedRow = new byte[width];
		// Sized to the longest compressed row, so every row fits.
		byte[] uncompressedCompressedRow = new byte[maxBytesPerChannel];

		//stores the uncompressed
		DataBufferByte dataBufferByte = (DataBufferByte) raster.getDataBuffer();
		byte[] bb = dataBufferByte.getData();
		
		int h=0;
		for(int i=0; i < channels; i++) {
			h = i*height;
			for(int j=0; j < height; j++) {
				in.readFully(uncompressedCompressedRow, 0, bytesPerChannel[j+h]);
				unpackRle(uncompressedCompressedRow, compressedRow);
				// Scatters one channel's row into every channels-th byte, starting at offset i.
				for (int j2=0,k2=0; j2 < bytesPerRow; k2++) {
					bb[j*bytesPerRow+j2+i] = compressedRow[k2];
					j2 += channels;
				}
			}
		}
	} 
	else 
	{
		// k is 0 here, so off equals channels * width, one interleaved row.
		int off = bytesPerRow*height*k+channels*width ;
		byte[] byteRow = new byte[off];
		long beforeImageData = 0;
		k=0;

		DataBufferByte dataBufferByte = (DataBufferByte) raster.getDataBuffer();
		// the actual image data
		byte[] bb = dataBufferByte.getData();
		if ((channels == 1) && (colorType == 1)) {
		//a single grey channel is copied row by row
		while (k <= bb.length - off) {
			in.readFully(byteRow);
			System.arraycopy(byteRow, 0, bb, k, byteRow.length);
			k+=off;
			}
		}
		else 
		{
		//the channels are stored one after another, so the red, green
		//and blue bytes of a row are read from each channel and interleaved
		int sliceLen = width*height;
		byte[] redRow = new byte[width];
		byte[] greenRow = new byte[width];
		byte[] blueRow = new byte[width];
		while(k <= bb.length-off) {
			beforeImageData = in.getFilePointer();
			in.readFully(redRow);
			in.skipBytes(sliceLen - width);
			in.readFully(greenRow);
			in.skipBytes(sliceLen - width);
			in.readFully(blueRow);
			//move back in file 
			in.seek(beforeImageData+width);
			
			// Three bytes are written per pixel.
			for (int i2=0, k2=0; i2 < off && k2 < width; i2 += channels, k2++) {
					byteRow[i2] = redRow[k2];
					byteRow[i2 + 1] = greenRow[k2];
					byteRow[i2 + 2] = blueRow[k2];
					}
			System.arraycopy(byteRow, 0, bb, k, byteRow.length);
			k+=off;
			}
		}
	}
}

/**
 * Expands the runs of a run length compressed row.
 *
 * @param uncompressedCompressedRow    the run length compressed bytes
 * @param compressedRow    receives the uncompressed bytes
 */
private final void unpackRle(byte[] uncompressedCompressedRow, byte[] compressedRow) {
	int n;
	int k=0;
	int j=0;
	while (k < compressedRow.length) 
	{
		// n >= 0 copies n + 1 literal bytes. n from -127 to -1 repeats the next byte 1 - n times;
		// for example, -3 gives 4 copies. -128 writes nothing.
		if ((n = uncompressedCompressedRow[j++]) >= 0) 
		{    
		System.arraycopy(uncompressedCompressedRow, j, compressedRow, k, ++n);
		j += n;
		k += n;
		}
		else if (n != -128) 
		{
		byte fillByte = uncompressedCompressedRow[j++];
			int end = k - n + 1;
			while(k < end)
				compressedRow[k++] = fillByte;
			
		}
	}
}
/**
 * Interface to ask the Decoder for the resulting image.
 *
 * @return The image, which was build by the decoder
 */

public MultiPageDocument createImage() {
	// raster and colorModel are null until decode has finished.
	return new PsdImage(colorModel, raster);
}
}
