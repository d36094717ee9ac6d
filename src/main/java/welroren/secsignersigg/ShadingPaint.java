/*
 * Paints a PDF shading into Java2D rasters. The constructor reads the shading dictionary and
 * builds PdfFunction objects. createContext sets up an RGB colour model with alpha and maps the
 * axis end points into device space. getRaster then fills each requested block by evaluating a
 * function and running its output through the colour space converter. The class is both the Paint
 * and its own PaintContext, so the colour model and device points are shared fields that each
 * createContext call overwrites, and getRaster depends on createContext having run first.
 */
package welroren.secsignersigg;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.text.ParseException;

/**
 * Handles PDF shadings. Currently shading type 2 is supported
 */
class ShadingPaint implements Paint, PaintContext {
	private int shadingType;
	private String name;
	/**
	 * Axis or circle geometry: x0 y0 x1 y1 for type 2, and x0 y0 r0 x1 y1 r1 for type 3.
	 */
	private float[] coords;
	private float[] bbox;
	/**
	 * Extend entries for the start and the end of the shading.
	 */
	private boolean extendFlags[];
	private int colorSpaceType;
	private PdfColorSpace colorSpaceConverter;
	private float[] domain;
	/**
	 * Built only for type 2, and handed the functions array so that a type 3 stitching function
	 * can pick among them.
	 */
	private PdfFunction singleFunction;
	private PdfFunction[] functions;
	private ColorModel colorModel;
	/**
	 * Axis end points in device space, set by createContext.
	 */
	private Point2D startPoint, endPoint;
	public ShadingPaint(String name, PdfDictionary shadingDict,
			PdfSignatureWriter signatureWriter) throws ParseException {
		this.name = name;
		shadingType = ((PdfNumber) shadingDict.getResolved("ShadingType"))
				.intValue();
		coords = ((PdfArray) shadingDict.getResolved("Coords")).toFloatArray();
		if (coords == null) {
			coords = new float[] { 0, 0, 0, 0 };
		}
		// Type 3 circles need six numbers and other types four; fewer are rejected, for example a
		// radial shading with only four coordinates.
		int coordCount = shadingType == 3 ? 6 : 4;
		if (coords.length < coordCount) {
			throw new ParseException("shading " + name + " has " + coords.length
					+ " coordinates, expected " + coordCount, 0);
		}
		bbox = floats(shadingDict, "BBox");
		colorSpaceType = PdfColorSpace.colorSpaceType(((PdfName) shadingDict
				.getResolved("ColorSpace")).getName());
		colorSpaceConverter = PdfColorSpace.forType(colorSpaceType);
		PdfArray extendArray = (PdfArray) shadingDict.getResolved("Extend");
		extendFlags = new boolean[2];
		// Both Extend flags stay false unless the array has at least two entries.
		if (extendArray != null && extendArray.size() >= 2) {
			extendFlags[0] = ((PdfBoolean) extendArray.get(0)).value;
			extendFlags[1] = ((PdfBoolean) extendArray.get(1)).value;
		}
		PdfDictionary functionDict;
		PdfNumber fnType;
		functionDict = (PdfDictionary) shadingDict.getResolved("Function");
		domain = ((PdfArray) functionDict.getResolved("Domain")).toFloatArray();
		if (domain == null) {
			coords = new float[] { 0, 1 };
		}
		// singleFunction is built only for type 2; the axial raster evaluates it when it is a
		// stitching function, and functions[0] otherwise.
		if (shadingType == 2) {
			float encode[] = floats(functionDict, "Encode");
			float decode[] = floats(functionDict, "Decode");
			float bounds[] = floats(functionDict, "Bounds");
			float range[] = floats(functionDict, "Range");
			fnType = (PdfNumber) functionDict.getResolved("FunctionType");

			// A missing FunctionType counts as 0.
			int type = fnType != null ? fnType.intValue() : 0;
			singleFunction = new PdfFunction(type);
			singleFunction.setBounds(bounds);
			singleFunction.setRange(range);
			singleFunction.setDomain(domain);
			singleFunction.setEncode(encode);
			singleFunction.setDecode(decode);
		} else {
			Log
					.log("shading type=" + shadingType
							+ " is not supported: " + shadingDict, 50);
		}
		// A function without a Functions array is itself the only function; an empty array is
		// rejected, because both raster methods always evaluate functions[0].
		PdfArray functions = (PdfArray) functionDict.getResolved("Functions");
		if (functions != null && functions.size() == 0) {
			throw new ParseException("shading " + name + " has no functions", 0);
		}
		// One slot per Functions entry, or a single slot for the function dictionary itself.
		this.functions = new PdfFunction[functions == null ? 1 : functions.size()];
		for (int i = 0; i < this.functions.length; i++) {
			PdfDictionary func = functionDict;
			// An entry is an indirect reference or a direct dictionary.
			if (functions != null) {
				PdfObject entry = functions.get(i);
				func = (PdfDictionary) (entry instanceof PdfReference ? ((PdfReference) entry).resolve(signatureWriter) : entry);
			}
			float bounds[] = floats(func, "Bounds");
			float encode[] = floats(func, "Encode");
			float decode[] = floats(func, "Decode");
			float domain[] = floats(func, "Domain");
			float range[] = floats(func, "Range");
			PdfArray sizeArray = (PdfArray) func.getResolved("Size");
			int size[] = sizeArray != null ? sizeArray.toIntArray() : null;
			byte data[] = null;
			try {
				// A function without a decodable stream keeps null sample data.
				data = func.getDecodedStream();
			} catch (ParseException e) {
				// do nothing
			}
			PdfNumber bitsPerSample = (PdfNumber) func
					.getResolved("BitsPerSample");
			// BitsPerSample defaults to 8 when absent.
			int bps = bitsPerSample != null ? bitsPerSample.intValue() : 8;

			PdfNumber fType = (PdfNumber) func.getResolved("FunctionType");
			int fT = fType != null ? fType.intValue() : 0;

			this.functions[i] = new PdfFunction(fT);
			this.functions[i].setBounds(bounds);
			this.functions[i].setDomain(domain);
			this.functions[i].setDecode(decode);
			this.functions[i].setEncode(encode);
			this.functions[i].setRange(range);
			this.functions[i].setSize(size);
			this.functions[i].setSamples(data, bps);
			this.functions[i].setData(data);
			// the end values and the exponent of an exponential function
			this.functions[i].setC0(floats(func, "C0"));
			this.functions[i].setC1(floats(func, "C1"));
			PdfNumber2 exponent = (PdfNumber2) func.getResolved("N");
			if (exponent != null)
				this.functions[i].setExponent(exponent.doubleValue());
		}
		// a stitching function evaluates these sub-functions over the parts of its domain
		if (singleFunction != null)
			singleFunction.setFunctions(this.functions);
	}
	/** @return the numbers of an array entry, or null if the dictionary has no such entry */
	private static float[] floats(PdfDictionary dict, String key) throws ParseException {
		PdfArray array = (PdfArray) dict.getResolved(key);
		return array != null ? array.toFloatArray() : null;
	}
	public final Paint getPaint() {
		return this;
	}
	/**
	 * Reads the untransformed start point from the first two coordinates.
	 */
	private final Point2D getStartPoint() {
		return new Point2D.Float(coords[0], coords[1]);
	}
	private final Point2D getEndPoint() {
		return new Point2D.Float(coords[2], coords[3]);
	}
	/**
	 * The domain falls back to 0..1 when it is missing or shorter than two numbers.
	 */
	private final float getDomainStart() {
		if (domain != null && domain.length >= 2) {
			return domain[0];
		} else {
			return 0;
		}
	}
	private final float getDomainEnd() {
		if (domain != null && domain.length >= 2) {
			return domain[1];
		} else {
			return 1;
		}
	}
	/*
	 * Creates and returns a context used to generate the pattern.
	 */
	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
			Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
		// Four 8-bit samples per pixel, RGB plus non-premultiplied alpha, matching the len + 1
		// values per pixel that the raster methods write.
		colorModel = new ComponentColorModel(ColorSpace
				.getInstance(ColorSpace.CS_sRGB), new int[] { 8, 8, 8, 8 },
				true, false, getTransparency(), java.awt.image.DataBuffer.TYPE_BYTE);
		// Transforming the end points into device space lets the axial raster compare them
		// directly with device pixel coordinates.
		startPoint = xform.transform(getStartPoint(), null);
		endPoint = xform.transform(getEndPoint(), null);
		return this;
	}
	/*
	 * Always translucent.
	 */
	public int getTransparency() {
		return Transparency.TRANSLUCENT;
	}
	
	public void dispose() {
		// getColorModel returns null after this until createContext runs again.
		colorModel = null;
	}
	public ColorModel getColorModel() {
		return colorModel;
	}
	public Raster getRaster(int x, int y, int w, int h) {
		// Only types 2 and 3 get a raster; any other type returns null.
		switch (shadingType) {
		case 2:
			return getAxialRaster(x, y, w, h);
		case 3:
			return getRadialRaster(x, y, w, h);
		default:
			return null;
		}
	}
	private final Raster getAxialRaster(int x, int y, int w, int h) {
		ColorSpace xformCs = colorModel.getColorSpace();
		float x0 = (float) startPoint.getX();
		float y0 = (float) startPoint.getY();
		float x1 = (float) endPoint.getX();
		float y1 = (float) endPoint.getY();
		int len = xformCs.getNumComponents();
		int u;
		int v;
		int numFunctions = functions.length;
		float components[] = null;
		float vIn[] = new float[1];
		// Holds len colour values plus one alpha value per pixel, row by row; with sRGB len is 3,
		// so a 4 by 2 block needs 32 ints.
		int pix[] = new int[w * h * (len + 1)];
		for (v = 0; v < h; v++) {
			for (u = 0; u < w; u++) {
				float s = getDomainStart();
				float e = getDomainEnd();
				float i0;
				float xshift = x1 - x0;
				float yshift = y1 - y0;
				float lengthSq = (float) (Math.pow(xshift, 2) + Math.pow(yshift, 2));
				// projection of the pixel onto the axis, 0 at the start and 1 at the end point
				float the_i = (xshift * (x + u - x0) + yshift * (y + v - y0))
						/ lengthSq;
				// Pixels before the start or past the end take the domain end values, and those in
				// between are interpolated. With start (0,0), end (10,0) and domain 0..1, pixel x
				// 5 gives the_i 0.5 and i0 0.5, while pixel x 15 gives 1.5 and is clamped to 1.
				if (the_i < 0) {
					i0 = s;
				} else if (the_i > 1) {
					i0 = e;
				} else {
					i0 = s + (e - s) * the_i;
				}
				vIn[0] = i0;
				// singleFunction is non-null here, because getRaster takes this path only for type
				// 2, the one type the constructor builds it for.
				components = (singleFunction.getType() == 3 ? singleFunction : functions[0]).evaluate(vIn);
				if (colorSpaceType != 1) {
					// colour space type 1 needs no conversion
					components = colorSpaceConverter.convert(components);
				}
				// Components beyond the function's output length stay 0; values are scaled to
				// 0..255 by truncation, so 0.5 becomes 127.
				for (int j = 0; j < len && j < components.length; j++) {
					int ind = (v * w + u) * (len + 1);
					pix[ind + j] = (int) (components[j] * 255);
				}
				// alpha
				pix[(v * w + u) * (len + 1) + len] = 255;
			}
		}
		WritableRaster result = getColorModel().createCompatibleWritableRaster(w, h);
		result.setPixels(0, 0, w, h, pix);
		// The raster is built at the origin and then translated so its top-left corner sits at (x,
		// y) in device space.
		return result.createTranslatedChild(x, y);
	}
	private final Raster getRadialRaster(int x, int y, int w, int h) {
		ColorSpace xformCs = colorModel.getColorSpace();
		// Radial coordinates are read straight from coords, without the device transform.
		float x0 = coords[0];
		float y0 = coords[1];
		float r0 = coords[2];
		float x1 = coords[3];
		float y1 = coords[4];
		float r1 = coords[5];

		float d0 = getDomainStart();
		float d1 = getDomainEnd();

		int u, v;
		int len = xformCs.getNumComponents();
		// Pixels are filled in runs of eight that share one function evaluation. The loop bound w
		// + step, together with the k < w check, covers a last partial run: with w 20 the runs
		// start at 0, 8, 16 and 24, and the last one writes nothing.
		int step = 8;

		float t, xs, ys, rs, vIn[] = new float[1], components[] = null;
		float i = d0;
		int pix[] = new int[w * h * (len + 1)];
		for (v = 0; v < h; v++) {
			for (u = 0; u < w + step; u += step) {
				t = (i - d0) / (d1 - d0);
				xs = x0 + t * (x1 - x0);
				ys = y0 + t * (y1 - y0);
				rs = r0 + t * (r1 - r0);
				vIn[0] = t;
				// Every pixel here evaluates functions[0], never singleFunction.
				components = functions[0].evaluate(vIn);
				if (colorSpaceType != 1) {
					// colour space type 1 needs no conversion
					components = colorSpaceConverter.convert(components);
				}
				for (int k = u; k < u + step && k < w; k++) {
					int ind = (v * w + k) * (len + 1);
					for (int j = 0; j < len && j < components.length; j++) {
						pix[ind + j] = (int) (components[j] * 255);
					}
					// alpha
					pix[(v * w + k) * (len + 1) + len] = 255;
				}
			}
		}
		WritableRaster result = getColorModel().createCompatibleWritableRaster(w, h);
		result.setPixels(0, 0, w, h, pix);
		return result.createTranslatedChild(x, y);
	}
}
