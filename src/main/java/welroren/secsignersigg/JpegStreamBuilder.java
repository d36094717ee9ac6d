/*
 * Builds a complete JPEG stream around compressed strip data and decodes it to a Raster.
 * encodeJpeg writes the start marker, an APP0 segment, quantization and Huffman tables, an
 * optional restart interval and a frame header, then passes them with the strip to
 * buildJpegRaster; decodeRaster passes caller-supplied header bytes instead. buildJpegRaster adds
 * or patches the frame header, adds a scan header unless one is present, and appends the end
 * marker before readRaster decodes the result. Sampling factors and the restart interval set
 * beforehand shape later streams, and failures are logged and returned as null.
 */
package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

 class JpegStreamBuilder extends ImageCodec implements JpegCodec {

	/**
	 * Sampling factors for the first component when more than one band is written; 2 and 2 give
	 * the byte 0x22.
	 */
	private int horizontalSampling = 2, verticalSampling = 2;
	private int restartInterval = 0;

	public JpegStreamBuilder() {
	}

	/**
	 * Builds a Raster from a JPEG strip and its frame header data.
	 * 
	 * @return the decoded Raster, or null on failure
	 */
    public Raster decodeRaster(byte[] cs, int w, int h, int n, int m, int b, byte[] frameHeader, boolean bCMYK) {
		try {
			// frameHeader serves as the table and header bytes; buildJpegRaster adds a frame
			// header only if it has none.
			Raster data = buildJpegRaster(cs, frameHeader, w, h, n, bCMYK);
			return data;
		} catch (Exception e) {
			Log.exception(e);
		}
		return null;
	}

	public Raster encodeJpeg(byte[] strip, int width, int height, int bandCount, byte[][] qTables, byte[][] hUTables,
			byte[][] hLTables, boolean bCMYK) {
		int tableSum;
		ByteArrayOutputStream stream = new ByteArrayOutputStream(300000);
		try {
			// start of image
			stream.write(0xFF);
			stream.write(0xD8);
			// App0-APPn Markers - 
			stream.write(0xFF);
			stream.write(0xE0);
			// Length 8 covers its own two bytes plus the six that follow.
			stream.write(new byte[] { 0, 8, 0x4A, 0x46, 0x49, 0x46,	0, 0x01  });
			// Quantization Tables 
			for (int i = 0; i < qTables.length; i++) {
				stream.write(0xFF);
				stream.write(0xDB);
				// The length counts the two length bytes, the table id byte and the table, so a
				// 64-byte table gives 67; table i gets id i.
				stream.write((char) (qTables[i].length + 3) >>> 8 & 0xFF);
				stream.write((char) (qTables[i].length + 3) & 0xFF);
				stream.write(i);
				stream.write(qTables[i]);
				}

			// Huffman Tables
			byte xtables[][] = null, table[] = null;

			for (int x = 0; x < 2; x++) {
				xtables = x == 0 ? hUTables : hLTables;
				// Tables come in pairs: the even entry holds the 16 code counts and the odd entry
				// the values, whose size must equal tableSum for the length to be right. With 16
				// counts summing to 12 the length is 31, and pair 1 of hLTables gets id 0x11, with
				// x as the table class.
				for (int i = 0; i < xtables.length; i += 2) {
					stream.write(0xFF);
					stream.write(0xC4);
					tableSum = 0;
					table = xtables[i];
					for (int j = 0; j < 16; j++)
						tableSum += (table[j] & 0xFF);
					stream.write((char) (table.length + tableSum + 3) >>> 8 & 0xFF);
					stream.write((char) (table.length + tableSum + 3) & 0xFF);
					stream.write((i >> 1) | (x << 4));
					stream.write(table);
					table = xtables[i + 1];
					stream.write(table);
				}
			}
			// The restart interval segment is written only for a nonzero interval; its length
			// field is 4.
			if(restartInterval!=0){
			stream.write(0xFF);
			stream.write(0xDD);
			stream.write((byte)((4 >>> 8) & 0xFF));
			stream.write((byte)((4 & 0xFF)));
			stream.write((byte)(((this.restartInterval >>> 8) & 0xFF)));
			stream.write((byte)(((this.restartInterval & 0xFF)))); 
			}
			// buildJpegRaster finds this SOF0 marker and rewrites its width and height in place.
			stream.write(buildFrameHeader(width,height,bandCount));

			return buildJpegRaster(strip, stream.toByteArray(), width, height, bandCount, bCMYK);
		} catch (Exception e) {
			Log.exception(e);
			return null;
		}
	}

	private final Raster buildJpegRaster(byte[] strip, byte[] itc, int width, int height, int bandCount,
			boolean bCMYK) throws IOException {
		// scan header
		byte[] header = new byte[8 + (2 * bandCount)];
		int i = 0;
		header[i++] = (byte) 0xFF;
		header[i++] = (byte) 0xDA;
		// The scan header length is 6 plus 2 per band, so 3 bands give 12 and a 14-byte array;
		// band p uses component id p + 1 and table p for both DC and AC.
		short ll = (short) (6 + (2 * bandCount));
		header[i++] = (byte) (ll >>> 8 & 0xFF);
		header[i++] = (byte) (ll & 0xFF);
		header[i++] = (byte) bandCount;
		if (bandCount == 1) {
			header[i++] = (byte) 1;
			header[i++] = (byte) 0;
		} else {
			// One component entry is written for each band.
			for (int p = 0; p < bandCount; p++) {
				header[i++] = (byte) (p + 1);
				header[i++] = (byte) ((p << 4) | p);

			}
		}
		// Spectral range 0 to 63 with no successive approximation, as a baseline scan uses.
		header[i++] = 0;
		header[i++] = 63;
		header[i++] = 0;

		// check both native & gs-created Jpegs to see if scan header is already
		// present.
		// If so, skip adding scan header - it's already included in frame data.

		int scanStart = -1;
		// Both searches keep the first match; scanStart only decides below whether the built scan
		// header is written.
		for (int s = 0; s < itc.length; s++) {
			if ((itc[s] & 0xFF) == 0xFF && (itc[s + 1] & 0xFF) == 0xDA) {
				scanStart = s;
				break;
			}
		}

		int marker = -1;
		for (int s = 0; s < itc.length; s++) {
			if ((itc[s] & 0xFF) == 0xFF && (itc[s + 1] & 0xFF) == 0xC0) {
				marker = s;
				break;
			}
		}

		if (marker == -1) { // insert marker and accompanying elements
			// The built tmp array replaces itc, which is written below.
			byte[] tmp = new byte[itc.length + 10 + (3 * bandCount)];
			byte[] md = buildFrameHeader(width,height,bandCount);

			// write modified tmp to itc, leaving a space of md.length
			System.arraycopy(itc, 0, tmp, 0, itc.length);
			System.arraycopy(md, 0, tmp, itc.length, md.length);
			itc = tmp;
		} else { // just overwrite width/height data
			// Offsets past the marker: 2 and 3 hold the length, 4 the precision, 5 and 6 the
			// height, 7 and 8 the width, big-endian; sizes are cut to 16 bits.
			short tmp = (short) height;
			itc[marker + 5] = (byte) (tmp >>> 8 & 0xFF);
			itc[marker + 6] = (byte) (tmp & 0xFF);
			tmp = (short) width;
			itc[marker + 7] = (byte) (tmp >>> 8 & 0xFF);
			itc[marker + 8] = (byte) (tmp & 0xFF);
		}

		ByteArrayOutputStream fullImage = new ByteArrayOutputStream(itc.length + header.length + strip.length + 2);

		fullImage.write(itc);
		// merge itc, hdrsos & jpegstrip into fulljpeg
		if (scanStart >= 0 || (strip[0] == (byte) 0xFF && strip[1] == (byte) 0xDA)) {
			;
		} else {
			fullImage.write(header);
		}

		fullImage.write(strip);
		// End-of-image marker.
		fullImage.write(0xFF);
		fullImage.write(0xD9);

		return readRaster(fullImage.toByteArray(), null, bCMYK);
	}

	

	/**
	 * Decodes with ImageIO first and falls back to JpegDecoder when that read throws an
	 * IOException and leaves no raster.
	 */
	public Raster readRaster(byte[] fullJpg, byte[] colorSpace, boolean bCMYK) {
		Raster data = null;
		try {
		    BufferedImage bim = ImageIO.read(new ByteArrayInputStream(fullJpg));
			data = bim.getData();
			bim.flush();
			bim = null;
		} catch (IOException e) {
			Log.exception(e);
		}	

		if (data == null)
			data = new JpegDecoder().decodeRaster(fullJpg, null, false);

		return data;
	}

	private final byte[] buildFrameHeader(int width, int height, int bandCount) {
		
		ByteArrayOutputStream output = new ByteArrayOutputStream(20);
		output.write(0xFF);
		output.write(0xC0);
		// The frame header length is 8 plus 3 per band: 3 bands give 17, and 19 bytes in all with
		// the marker.
		short ll = (short) (8 + (3 * bandCount));
		output.write((byte) ((short) (ll >>> 8) & 0xFF));
		output.write((byte) ((short) (ll & 0xFF)));
		output.write((byte) 0x08);
		short tmp = (short) height;
		output.write((byte) (tmp >>> 8 & 0xFF));
		output.write((byte) (tmp & 0xFF));
		tmp = (short) width;
		output.write((byte) (tmp >>> 8 & 0xFF));
		output.write((byte) (tmp & 0xFF));
		output.write((byte) bandCount);
		// A single band is component 1 with sampling 17 (1 by 1) and quantization table 0; with
		// more bands only the first takes the configured sampling, and band i uses table i.
		if (bandCount == 1) {
			output.write(1);
			output.write(17);
			output.write(0);
		} else {
		for (int i = 0; i < bandCount; i++) {
			output.write((byte) (i + 1));
			if (i == 0)
				output.write((byte) ((horizontalSampling & 0x0F) << 4 | (verticalSampling & 0x0F)));
			else
				output.write(17);
			output.write((byte) i);
			}
		}
		return output.toByteArray();
	}
	/**
	 * Affects only frame headers built after the call.
	 */
	public void setSamplingFactors(int horizontal, int vertical){
		horizontalSampling=horizontal;
		verticalSampling=vertical;
	}
	/**
	 * Zero leaves out the restart interval segment.
	 */
	public void setRestartInterval(int i){
		restartInterval = i;
	}
}
