/*
 * Turns color component arrays from a PDF color space into RGB floats in 0..1 and into AWT Colors.
 * An instance is made from a numeric type code, given directly or found by matching a name in
 * colorSpaceType. The type picks both the AWT ColorSpace used for conversion and the mapping
 * branch in convert. Setters load parameters such as white point, gamma, Lab range, lookup table
 * and sampled function data before convert is called, and the function setters pass straight
 * through to one PdfFunction. One Hashtable per instance caches ICC and Lab results, keyed by
 * packed integer components.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.util.Hashtable;

class PdfColorSpace {

	/**
	 * Lab a* and b* clamp bounds in the order a min, a max, b min, b max; mapLab also subtracts
	 * the two minimums to build its cache key.
	 */
	private float[] labRange = {-100, 100, -100, 100};
	/**
	 * Multiplies the CalGray and Lab components; its three entries go to the three output slots in
	 * order.
	 */
	private float[] whitePoint = {0, 1, 0};
	private float[] blackPoint = {0, 0, 0};
	private float[] gamma = {1, 1, 1};
	private float[] matrix = {1, 0, 0, 0, 1, 0, 0, 0, 1};

	private String separationName;
	private String colorSpaceName = "DeviceRGB"; // default colorspace is DeviceRGB
	private int colorSpaceType;

	private int[] lookupTable;
	private int[] maxValues;

	/**
	 * Shared by mapIccBased and mapLab; entries hold either cloned float arrays or packed RGB
	 * Integers.
	 */
	private Hashtable cache;

	/**
	 * Read only by mapSeparation; every function setter below forwards to this object.
	 */
	private PdfFunction function = new PdfFunction(0);

	/**
	 * Target of toRGB in mapCalGray, mapIccBased and mapLab; set from the type in the constructor
	 * and replaceable through setColorSpace.
	 */
	private ColorSpace colorSpace;

	private static boolean debugEnabled = false;

	private PdfColorSpace(int colorSpaceType) {
		cache = new Hashtable();
		this.colorSpaceType = colorSpaceType;
		this.colorSpace = toAwtColorSpace(this.colorSpaceType);
	}

	public static PdfColorSpace forType(int type) {
		return new PdfColorSpace(type);
	}

	public static PdfColorSpace forName(String name) {
		// A leading slash is dropped before the lookup, so "/DeviceCMYK" yields type 2.
		if (name.startsWith("/")) {
			name = name.substring(1);
		}
		int type = colorSpaceType(name);
		return new PdfColorSpace(type);
	}

	public void setColorSpace(ColorSpace colorSpace) {
		if (colorSpace != null) this.colorSpace = colorSpace;
	}

	public int getType() {
		return colorSpaceType;
	}

	/**
	 * Gray for types 3 and 8, CIEXYZ for 9 and 10, and sRGB for every other code including -1.
	 */
	public static ColorSpace toAwtColorSpace(int type) {
		switch (type) {
			case 3:
			case 8: return ColorSpace.getInstance(ColorSpace.CS_GRAY);
			case 9:
			case 10: return ColorSpace.getInstance(ColorSpace.CS_CIEXYZ);
			default: return ColorSpace.getInstance(ColorSpace.CS_sRGB);
		}
	}

	/**
	 * Null input gives black. Types without their own case, such as 1, fall to the default branch,
	 * which copies three or four components (dropping the fourth) or spreads one gray value; any
	 * other length leaves rgb null, which toColor turns into white.
	 */
	public float[] convert(float[] values) {
		if (values == null)
			return new float[]{0, 0, 0};
		float[] rgb = null;
		switch (colorSpaceType) {
			case 6: {
				rgb = mapIccBased(values);
				break;
			}
			case 8: rgb = mapCalGray(values); break;
			default: {
				int n = values.length;
				if (n == 4) {
					float r = values[0];
					float g = values[1];
					float b = values[2];
					float a = values[3];
					rgb = new float[]{r, g, b};
				} else if (n == 3) {
					float r = values[0];
					float g = values[1];
					float b = values[2];
					rgb = new float[]{r, g, b};
				} else if (n == 1) {
					float g = values[0];
					rgb = new float[]{g, g, g};
				}
				break;
			}
			case 7: {
				rgb = mapIndexed(values);
				break;
			}
			case 3: {
				if (values.length > 0) {
					float g = values[0];
					// Values above 1 are read on a 0..255 scale, so 128 becomes about 0.502; empty
					// input gets a fixed dark gray.
					if (g > (float)1) {
						g = g / 255;
					}
					rgb = new float[]{g, g, g};
				} else {
					rgb = new float[]{0.2509f, 0.2509f, 0.2509f};
				}
				break;
			}
			case 5: {
				rgb = mapSeparation(values);
				break;
			}
			case 2: {
				rgb = cmykToRgb(values);
				break;
			}
			case 10: {
				rgb = mapLab(values);
				break;
			}
		}
		return rgb;
	}

	/**
	 * Color's float constructor needs each component in 0..1, so an out-of-range result from
	 * convert makes it throw.
	 */
	public Color toColor(float[] values) {
		float[] rgb = convert(values);
		if (rgb == null) {
			return Color.white;
		}
		if (rgb.length == 0) {
			return Color.white;
		}
		if (rgb.length == 1) {
			return new Color(rgb[0], rgb[0], rgb[0]);
		}
		return new Color(rgb[0], rgb[1], rgb[2]);
	}

	private final float[] mapSeparation(float[] sample) {
		// The function output is used even for types other than 0, 2, 3 and 4, which are only
		// logged; a null output is treated as black.
		float[] rgb = function.evaluate(sample);
		int functionType = function.getType();
		if (functionType != 0) {
			if (functionType != 2 &
					functionType != 3 &
					functionType != 4) {
				Log.info("cannot map " + (separationName != null ? separationName : "separated " + colorSpaceName) + " into rgb");
				Log.info("unknown function type " + functionType + " for mapping separation colorspot into rgb colorspace");
			}
		}
		if (rgb == null)
			rgb = new float[]{0, 0, 0};
		// The alternate space comes from colorSpaceName, not colorSpaceType: a CMYK alternate
		// converts four outputs, and a Lab alternate goes through mapLab.
		switch (PdfColorSpace.colorSpaceType(colorSpaceName)) {
			case 2:
				if (rgb.length == 4) {
					rgb = cmykToRgb(rgb);
				}
				// For the Black separation, a CMYK result that is not gray is forced to black.
				if ((separationName != null) && separationName.equals("Black")) {
					if ((rgb[0] != rgb[1]) || (rgb[0] != rgb[2])) {
						Log.info("sampled seperation color doesnt match pantone name '" + separationName + "'");
						rgb = new float[]{0, 0, 0};
					}
				}
				break;
			case 10:
				// mapLab needs the CIEXYZ space for its toRGB step, so that space is swapped in
				// for the call and the previous one restored afterwards.
				ColorSpace saved = colorSpace;
				colorSpace = toAwtColorSpace(10);
				rgb = mapLab(rgb);
				colorSpace = saved;
				break;
		}
		return rgb;
	}

	private final float[] mapCalGray(float[] values) {
		float[] sample = new float[3];
		// Raises the single gray component to gamma[0] and scales it by each white point entry,
		// giving a triple for colorSpace.toRGB.
		float tempD = (float) Math.pow(values[0], gamma[0]);
		sample[0] = whitePoint[0] * tempD;
		sample[1] = whitePoint[1] * tempD;
		sample[2] = whitePoint[2] * tempD;
		float[] rgb = colorSpace.toRGB(sample);
		return rgb;
	}

	private final float[] mapIccBased(float[] value) {
		int n = value.length;
		float[] values = new float[n];
		int[] intValues = new int[value.length];
		// Builds the cache key from the components in reverse order at 0..255 scale, so input {1,
		// 0, 0} reverses to {0, 0, 255} and gives key 255.
		for (int i = 0; i < n; i++) {
			values[n - i - 1] = value[i];
			intValues[n - i - 1] = (int) (value[i] * 255);
		}
		float[] rgb;
		// A single component is copied to all three channels without conversion or caching.
		if (value.length == 1) {
			rgb = new float[]{value[0], value[0], value[0]};
		} else if ((n == 3) && (cache.get(iccKey(intValues)) != null)) {
			// Cached arrays are cloned on store and on read, so callers cannot change a cached
			// entry; only three-component inputs are cached.
			rgb = ((float[]) cache.get(iccKey(intValues))).clone();
		} else {
			if (colorSpace instanceof ICC_ColorSpace) {
				rgb = colorSpace.toRGB(value);
			} else {
				// A space that is not ICC-based falls back to the CMYK formula, which reads four
				// components.
				rgb = cmykToRgb(value);
			}
			if (value.length == 3) {
				cache.put(iccKey(intValues), rgb.clone());
			}
		}
		return rgb;
	}

	/**
	 * Packs three values as 8-bit fields; values above 255 would overlap neighbouring fields.
	 */
	private static Integer iccKey(int[] v) {
		return new Integer((v[0] << 16) + (v[1] << 8) + v[2]);
	}

	private final float[] mapIndexed(float[] sample) {
		float rgb[] = new float[3];
		// Rounds the index and clamps it into the table, so -3 maps to entry 0 and anything past
		// the end maps to the last entry; setLookupTable must have been called first.
		int index = Math.round(sample[0]);
		if (index < 0) {
			index = 0;
		}
		if (index >= lookupTable.length) {
			index = lookupTable.length - 1;
		}
		int rgbbits = lookupTable[index];
		// Entries are packed as 0xRRGGBB, so 0xFF8000 gives about {1.0, 0.502, 0.0}.
		rgb[0] = ((rgbbits >> 16) & 0xFF) / 255.0f;
		rgb[1] = ((rgbbits >> 8) & 0xFF) / 255.0f;
		rgb[2] = (rgbbits & 0xFF) / 255.0f;
		return rgb;
	}

	private final float[] mapLab(float[] value) {
		// Inputs without exactly three components are treated as gray, with values above 1 read on
		// a 0..255 scale.
		if (value.length != 3) {
			if (value[0] > 1) {
				return new float[]{value[0] / 255, value[0] / 255, value[0] / 255};
			} else {
				return new float[]{value[0], value[0], value[0]};
			}
		}
		float l = value[0];
		float a = value[1];
		float b = value[2];
		// L* is clamped to 0..100 and a*, b* to labRange, which keeps each part of the packed
		// cache key inside its field.
		if (l < 0) {
			l = 0;
		} else if (l > 100) {
			l = 100;
		}
		if (a < labRange[0]) {
			a = labRange[0];
		} else if (a > labRange[1]) {
			a = labRange[1];
		}
		if (b < labRange[2]) {
			b = labRange[2];
		} else if (b > labRange[3]) {
			b = labRange[3];
		}
		// With the default range, L 50, a 0, b 0 gives keys 50, 100 and 100, packed as 3302500;
		// fractions are truncated, so nearby colors share one entry.
		int lKey = (int) l;
		int aKey = (int) (a - labRange[0]);
		int bKey = (int) (b - labRange[2]);

		// Position im Cache
		Integer key = new Integer((lKey << 16) + (aKey << 8) + bKey);
		Object cacheValue = (Object) cache.get(key);
		int r = 0,
				g = 0,
				blue = 0;
		if (cacheValue != null) {
			int intValue = ((Integer) cacheValue).intValue();
			r = (intValue >> 16) & 0xff;
			g = (intValue >> 8) & 0xff;
			blue = intValue & 0xff;

		} else {
			// l*, a* oder b* berechnen
			float ll = (l + 16) / 116;
			float aa = ll + (a / 500);
			float bb = ll - (b / 200);
			float[] rgb = new float[]{aa, ll, bb};
			// Converts to X, Y, Z relative to the white point: an f above 6/29 is cubed, and below
			// that the linear segment 108/841 times (f minus 4/29) is used. For L 50, f is 66/116,
			// about 0.569, so Y is whitePoint[1] times about 0.184.
			for (int i = 0; i < 3; i++) {
				if (rgb[i] >= (float) 6 / 29) {
					{
						rgb[i] = whitePoint[i] * rgb[i] * rgb[i] * rgb[i];
					}
				} else {
					rgb[i] = (whitePoint[i]) * ((float) 108 / 841) * (rgb[i] - (float) 4 / 29);
				}
			}
			float[] sample = colorSpace.toRGB(rgb);
			// Scaling to bytes and clamping means both the cached and the returned color are
			// quantised to steps of 1/255.
			r = clampByte((int) (sample[0] * 255));
			g = clampByte((int) (sample[1] * 255));
			blue = clampByte((int) (sample[2] * 255));
			// und Wert im Cache speichern
			cache.put(key, new Integer((r << 16) + (g << 8) + blue));
		}
		return new float[]{(float) r / 255, (float) g / 255, (float) blue / 255};
	}

	private final int clampByte(int value) {
		if (value < 0) {
			value = 0;
		}
		if (value > 255) {
			value = 255;
		}
		return value;
	}

	private final float[] cmykToRgb(float[] cmyk) {
		float[] rgb = new float[3];
		// Each channel is one minus the sum of its ink and black, capped at 1, so C 0.2 with K 0.5
		// gives red 0.3, and any sum above 1 gives 0.
		rgb[0] = 1 - Math.min((float) 1, cmyk[0] + cmyk[3]);
		rgb[1] = 1 - Math.min((float) 1, cmyk[1] + cmyk[3]);
		rgb[2] = 1 - Math.min((float) 1, cmyk[2] + cmyk[3]);
		return rgb;
	}

	/* ********************************************
	************* parameter setters ************
	******************************************* */
	public void setSeparationName(String separationName) {
		this.separationName = separationName;
	}

	public void setColorSpaceName(String colorSpaceName) {
		this.colorSpaceName = colorSpaceName;
	}

	/**
	 * A non-positive maximum becomes 255, and the value is handed to the function as a
	 * one-dimensional sample size.
	 */
	public void setMaxValue(int maxValue) {
		this.maxValues = new int[1];
		this.maxValues[0] = ((maxValue > 0) ? maxValue : 0xFF);
		function.setSize(maxValues);
	}

	/**
	 * The function receives the range even when it is null, while the local labRange keeps its
	 * previous value in that case.
	 */
	public void setLabRange(float[] range) {
		if (range != null)
			this.labRange = range;
		function.setLabRange(range);
	}

	/**
	 * The array is stored by reference, so later changes made by the caller affect conversions;
	 * null keeps the default.
	 */
	public void setWhitePoint(float[] whitePoint) {
		if (whitePoint != null)
			this.whitePoint = whitePoint;
	}

	public void setBlackPoint(float[] blackPoint) {
		if (blackPoint != null)
			this.blackPoint = blackPoint;
	}

	public void setGamma(float[] gamma) {
		if (gamma != null)
			this.gamma = gamma;
	}

	public void setMatrix(float[] matrix) {
		if (matrix != null)
			this.matrix = matrix;
	}

	public void setFunctionBytesAt(byte[] bytes, int at) {
		function.setSamples(bytes, at);
	}

	public void setFunctionBytes(byte[] bytes) {
		function.setData(bytes);
	}

	public void setFunctionDomain(float[] domain) {
		function.setDomain(domain);
	}

	public void setFunctionRange(float[] range) {
		function.setRange(range);
	}

	public void setFunctionC0(float[] c0) {
		function.setC0(c0);
	}

	public void setFunctionC1(float[] c1) {
		function.setC1(c1);
	}

	public void setFunctionEncode(float[] encode) {
		function.setEncode(encode);
	}

	public void setFunctionDecode(float[] decode) {
		function.setDecode(decode);
	}

	public void setFunctionSize(int[] size) {
		function.setSize(size);
	}

	public void setFunctionExponent(double exponent) {
		function.setExponent(exponent);
	}

	/**
	 * A null table is ignored, so any earlier table stays in place.
	 */
	public void setLookupTable(int[] table) {
		if (table != null) {
			this.lookupTable = table;
		}
	}

	public void setFunctionBits(int bitsPerSample) {
		function.setBitsPerSample(bitsPerSample);
	}

	public void setFunctionOrder(int order) {
		function.setOrder(order);
	}

	/* ***************************************
	************** static methods **************
	**************************************** */
	public static int colorSpaceType(String name) {
		// Null gives -1. The tests are substring matches taken in order, so the first match wins,
		// and only names not caught by the RGB, CMYK or G tests reach the later branches; an
		// unmatched name gives -1.
		if (name == null) {
			return -1;
		}
		if ((name.indexOf("DeviceRGB") != -1) | (name.indexOf("RGB") != -1)) {
			return 1;
		}
		if ((name.indexOf("DeviceCMYK") != -1) | (name.indexOf("CMYK") != -1)) {
			return 2;
		}
		if ((name.indexOf("DeviceGray") != -1) | (name.indexOf("G") != -1)) {
			return 3;
		}
		if (name.indexOf("Separation") != -1) {
			return 5;
		} else if (name.indexOf("ICCBased") != -1) {
			return 6;
		} else if (name.indexOf("DeviceN") != -1) {
			return 4;
		} else if (name.indexOf("Indexed") != -1) {
			return 7;
		} else if (name.indexOf("CalGray") != -1) {
			return 8;
		} else if (name.indexOf("CalRGB") != -1) {
			return 9;
		} else if (name.indexOf("Lab") != -1) {
			return 10;
		} else if (name.indexOf("Pattern") != -1) {
			return 11;
		} else {
			return -1;
		}
	}

}
