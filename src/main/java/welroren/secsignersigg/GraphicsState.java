/*
 * Holds the mutable drawing state for a PDF content stream: matrix, colour spaces and paints, line
 * style, opacity and clip. createColorSpace turns a PDF colour-space array into a PdfColorSpace,
 * dispatching on the family named by its first element and filling in profile, lookup, calibration
 * and function data through two helpers. Colours are read in whatever space is current, so a space
 * must be set before its colour. getStroke builds a Java2D stroke from the line settings scaled by
 * the matrix, and the clip methods narrow an Area by intersection.
 */
package welroren.secsignersigg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.Area;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of a series of PDF operations; painting, etc.
 */
class GraphicsState implements Cloneable {
    protected PdfColorSpace fillColorSpace;
    protected java.awt.Paint fillPaint;
    protected PdfColorSpace strokeColorSpace;
    protected java.awt.Paint strokePaint;
    protected int renderingIntent;
    protected float lineWidth;
    protected int lineJoin;
    protected int lineCap;
    protected float[] dashArray;
    protected int dashPhase;
    protected int miterLimit;
    /**
     * Stroking and non-stroking opacity start at 1.0 and change only through applyExtGState.
     */
    private float strokeAlpha;
    private float fillAlpha;
    /**
     * Current clip, null when unclipped; addClip narrows it in place and setPageHeight drops it
     * once it covers the page height.
     */
    private Area clip;
    /**
     * When set together with clip, getClipArea returns this area intersected with clip instead of
     * clip itself.
     */
    private Area pendingClip;
    private double scaleX;
    private double scaleY;
    private int clipRule;
    private float flatness;
    private boolean knockout;
    private boolean alphaIsShape;
    private boolean textKnockout;
    /** Tr: 0 fill, 1 stroke, 3 invisible */
    private int textRenderMode;
    /** the origin of the last image drawn */
    private double imageX;
    private double imageY;

    /**
     * Replaced wholesale through setCtm; getStroke reads only its first row to scale the line
     * width.
     */
    protected Matrix ctm; // Current Transform Matrix

    /**
     * The empty dash array makes getStroke build a solid stroke, and the zero miter limit is
     * raised to 1 when a stroke is built.
     */
    public GraphicsState() {
        this.ctm = Matrix.identity(3);
        this.strokePaint = Color.black;
        this.fillPaint = Color.black;
        this.strokeColorSpace = PdfColorSpace.forType(1);
        this.fillColorSpace = PdfColorSpace.forType(1);
        this.renderingIntent = 0;
        this.miterLimit = 0;
        this.lineWidth = 1;
        this.dashArray = new float[0];
        this.clipRule = 1;
        this.knockout = false;
        this.alphaIsShape = false;
        this.textKnockout = false;
        this.flatness = 0.02f;
        this.strokeAlpha = 1.0f;
        this.fillAlpha = 1.0f;
    }

    public Matrix getCtm() {
        return this.ctm;
    }

    /**
     * Stored by reference; a shallow clone shares the same Matrix object, so editing it in place
     * would change both states.
     */
    public void setCtm(Matrix ctm) {
        this.ctm = ctm;
    }

    public PdfColorSpace getFillColorSpace() {
        return fillColorSpace;
    }

    /**
     * With no array, createColorSpace returns forType's space for the family at once, skipping the
     * family-1 fallback.
     */
    public void setFillColorSpace(int colorSpaceFamily) {
        this.fillColorSpace = createColorSpace(colorSpaceFamily, null);
    }

    /**
     * The -1 family never survives a non-empty array, because createColorSpace reads the family
     * from its first element; an empty array yields the family-1 default.
     */
    public void setFillColorSpace(ArrayList colorSpaceArray) {
        this.fillColorSpace = createColorSpace(-1, colorSpaceArray);
    }

    /** Sets the fill colour space of the family from the colour space array. */
    public void setFillColorSpace(int colorSpaceFamily, ArrayList colorSpaceArray) {
        this.fillColorSpace = createColorSpace(colorSpaceFamily, colorSpaceArray);
    }

    public void setFillPaint(java.awt.Paint p) {
        this.fillPaint = p;
    }

    /**
     * Components are read in the fill space current at this moment, so setting the space
     * afterwards does not reinterpret them; the same holds for setStrokeColor.
     */
    public void setFillColor(float[] colors) {
        this.fillPaint = colorFromComponents(colors, false);
    }

    public java.awt.Paint getFillPaint() {
        return fillPaint;
    }

    public PdfColorSpace getStrokeColorSpace() {
        return strokeColorSpace;
    }

    public void setStrokeColorSpace(int colorSpaceFamily) {
        this.strokeColorSpace = createColorSpace(colorSpaceFamily, null);
    }

    public void setStrokeColorSpace(ArrayList colorSpaceArray)
    {
        this.strokeColorSpace = createColorSpace(-1, colorSpaceArray);
    }

    public void setStrokePaint(java.awt.Paint p) {
        this.strokePaint = p;
    }

    public void setStrokeColor(float[] colors) {
        this.strokePaint = colorFromComponents(colors, true);
    }

    public java.awt.Paint getStrokePaint() {
        return this.strokePaint;
    }

    /**
     * Operands are read by fixed index for each family, so a short array makes List.get throw
     * IndexOutOfBoundsException, and a first element that is not a String throws
     * ClassCastException. The family argument counts only when the array is null. A non-empty
     * array always produces a space from one branch, so only an empty array reaches the family-1
     * default at the end.
     */
    public final PdfColorSpace createColorSpace(int colorSpaceFamily, List colorSpaceArray) {
        PdfColorSpace result = null;

        int length = 0;
        if (colorSpaceArray == null) {
            return PdfColorSpace.forType(colorSpaceFamily);
        } else {
            length = colorSpaceArray.size();
            if (length > 0) {
                String typeName = null;
                typeName = (String)colorSpaceArray.get(0);
                colorSpaceFamily = PdfColorSpace.colorSpaceType(typeName);
                // Family 6 loads an ICC profile from the stream dictionary at index 1, plus an
                // optional N exponent from that dictionary.
                if (colorSpaceFamily == 6) {
                    result = PdfColorSpace.forType(colorSpaceFamily);
                    Object o = colorSpaceArray.get(1);
                    if (o != null && o instanceof PdfDictionary) {
                        PdfDictionary pd = (PdfDictionary)o;

                        // read icc profile
                        byte[] iccProfileBytes = null;
                        try {
                            // A ParseException while decoding is ignored and any other failure is
                            // only logged; either way result keeps the forType space without a
                            // Java colour space attached.
                            iccProfileBytes = pd.getDecodedStream();
                            ICC_Profile icc_profile = ICC_Profile.getInstance(iccProfileBytes);

                            ICC_ColorSpace icc = new ICC_ColorSpace(icc_profile);
                            result.setColorSpace(icc);
                        } catch (ParseException ioe) {
                            // ignore
                        } catch (Exception e) {
                            Log.error("error while loading icc profile from pdf for colorspace in object " + pd.getObjectNumber());
                        }

                        // N is read even when the profile failed to load, and it must be a
                        // PdfNumber2 or the cast throws ClassCastException.
                        PdfObject n = pd.get("N");

                        if (n != null) {
                            result.setFunctionExponent(((PdfNumber2)n).doubleValue());
                        }
                    }
                } else if (colorSpaceFamily == 7) {
                    // Family 7 takes a name at index 1, an integer maximum at index 2 and a lookup
                    // table at index 3, given either as a stream dictionary or as a string of hex
                    // numbers.
                    result = PdfColorSpace.forType(colorSpaceFamily);
                    Object o = colorSpaceArray.get(1);
                    if (o instanceof PdfName) {
                        result.setColorSpaceName(((PdfName)o).getName());
                    }
                    o = colorSpaceArray.get(2);
                    if (o instanceof PdfNumber) {
                        result.setMaxValue(((PdfNumber)o).intValue());
                    }
                    o = colorSpaceArray.get(3);
                    if (o instanceof PdfDictionary) {
                        // indexed colorspace with a lookup stream
                        try {
                            byte[] lookup = ((PdfDictionary)o).getDecodedStream();
                            // Each 3-byte group becomes one 24-bit int, high byte first: 0x12 0x34
                            // 0x56 gives 0x123456. The table has length/3 entries and the loop
                            // stops before a partial group, so 7 bytes give 2 entries and the last
                            // byte is dropped.
                            int[] table = new int[lookup.length / 3];
                            for (int p = 0, q = 0; p < lookup.length - 2; p += 3) {
                                table[q] = ((lookup[p] & 0xff) << 16) + ((lookup[p + 1] & 0xff) << 8) + (lookup[p + 2] & 0xff);
                                q++;
                            }
                            result.setLookupTable(table);
                        } catch (ParseException ioe) { }
                    } else if (o instanceof PdfString) {
                        // indexed colorspace with a lookup table as string of hex values
                        String lookup = ((PdfString)o).getValue();
                        // Each non-empty token is parsed as base 16, so ff gives 255; an empty
                        // token leaves 0 in its slot, and one unparsable token abandons the whole
                        // table because the catch skips setLookupTable.
                        String[] bytehex = StringUtil.splitOnAny(lookup, new char[]{' '});
                        int[] table = new int[bytehex.length];
                        try {
                            for (int i = 0; i < bytehex.length; i++) {
                                if (!bytehex[i].equals("")) {
                                    table[i] = Integer.parseInt(bytehex[i], 16);
                                }
                            }
                            result.setLookupTable(table);
                        } catch (Exception e) { }
                    } else if (o instanceof HexString) {
                        // a lookup table given as hex string is not handled
                    }
                } else if (colorSpaceFamily == 5){
                    // Family 5 is built by name rather than type, with a String name at index 1
                    // and an alternate space at index 2, given as a name String or as an array
                    // whose first element names it.
                    result = PdfColorSpace.forName(typeName);

                    result.setSeparationName((String)colorSpaceArray.get(1));

                    Object ali = colorSpaceArray.get(2);
                    if (ali instanceof String) {
                        result.setColorSpaceName((String)ali);
                    } else if (ali instanceof PdfArray) {
                        result.setColorSpaceName(((PdfArray)ali).get(0).toString());
                    }

                    // A four-element array carries the function dictionary at index 3; five or
                    // more put calibration entries at index 3 and the function at index 4. Shorter
                    // arrays keep only the names.
                    if (length == 4) {
                        PdfDictionary functionDict = null;

                        PdfObject f = (PdfObject)colorSpaceArray.get(3);
                        if (f instanceof PdfDictionary) {
                            functionDict = (PdfDictionary)f;
                        }

                        if (functionDict != null) {
                            applyFunctionEntries(result, functionDict);
                        }
                    } else if (length >= 5) {
                        Object o = colorSpaceArray.get(3);

                        if (o instanceof PdfDictionary) {
                            applyCalibrationEntries(result, (PdfDictionary)o);
                        }

                        o = colorSpaceArray.get(4);
                        if (o instanceof PdfDictionary) {
                            applyFunctionEntries(result, (PdfDictionary)o);
                        }

                    }
                } else if (colorSpaceFamily == 10 || colorSpaceFamily == 8) {
                    // Families 10 and 8 share a dictionary at index 1: its Range goes to the lab
                    // range and its other entries are read as calibration data.
                    result = PdfColorSpace.forType(colorSpaceFamily);

                    Object o = colorSpaceArray.get(1);
                    if (o != null && o instanceof PdfDictionary) {
                        // parse range and calibration entries
                        PdfDictionary dict = (PdfDictionary)o;
                        PdfArray pa = (PdfArray)dict.get("Range");

                        if (pa != null) {
                            result.setLabRange(pa.toFloatArray());
                        }

                        applyCalibrationEntries(result, dict);
                    }
                } else {
                    // other colorspaces only need their type
                    result = PdfColorSpace.forType(colorSpaceFamily);
                }
            }
        }

        if (result == null) {
            // no colorspace defined, use the default
            result = PdfColorSpace.forType(1);
        }

        return result;
    }

    /**
     * Each key is optional, and an absent one leaves the space's current value; a key that holds a
     * non-array where an array is expected throws ClassCastException.
     */
    private final void applyCalibrationEntries(PdfColorSpace result, PdfDictionary dict) {
        PdfArray pa = (PdfArray)dict.get("WhitePoint");
                                if (pa != null) {
                                    result.setWhitePoint(pa.toFloatArray());
                                }

                                pa = (PdfArray)dict.get("BlackPoint");
                                if (pa != null) {
                                    result.setBlackPoint(pa.toFloatArray());
                                }

                                pa = (PdfArray)dict.get("Matrix");
                                if (pa != null) {
                                    result.setMatrix(pa.toFloatArray());
                                }

                                PdfObject o = dict.get("Gamma");
                                if (o != null) {
                                    if (o instanceof PdfArray) {
                                        result.setGamma(((PdfArray)o).toFloatArray());
                                    } else {
                                        // A single Gamma number is wrapped so setGamma always gets
                                        // an array: Gamma 2.2 becomes {2.2f}.
                                        float[] gamma = new float[1];
                                        gamma[0] = (float)((PdfNumber2)o).doubleValue();
                                        result.setGamma(gamma);
                                    }

                                }
    }

    /**
     * Every key is optional and skipped when absent, but numeric keys must be PdfNumber and array
     * keys PdfArray, or the casts throw ClassCastException.
     */
    private final void applyFunctionEntries(PdfColorSpace result, PdfDictionary functionDict) {
        PdfArray pa = (PdfArray)functionDict.get("Range");
                                if (pa != null) {
                                    result.setLabRange(pa.toFloatArray());
                                }

                                pa = (PdfArray)functionDict.get("Domain");
                                if (pa != null) {
                                    result.setFunctionEncode(pa.toFloatArray());
                                }

                                pa = (PdfArray)functionDict.get("Bounds");
                                if (pa != null) {
                                    result.setFunctionDecode(pa.toFloatArray());
                                }

                                pa = (PdfArray)functionDict.get("C0");
                                if (pa != null) {
                                    result.setFunctionC0(pa.toFloatArray());
                                }

                                pa = (PdfArray)functionDict.get("C1");
                                if (pa != null) {
                                    result.setFunctionC1(pa.toFloatArray());
                                }

                                pa = (PdfArray)functionDict.get("Size");
                                if (pa != null) {
                                    // Size is converted element by element to integers, so Size [2
                                    // 4] becomes {2, 4}.
                                    int[] size = new int[pa.size()];
                                    for (int i = 0; i < pa.size(); i++) {
                                        size[i] = ((PdfNumber)pa.get(i)).intValue();
                                    }
                                    result.setFunctionSize(size);
                                }

                                pa = (PdfArray)functionDict.get("Decode");
                                if (pa != null) {
                                    result.setFunctionDomain(pa.toFloatArray());
                                }

                                pa = (PdfArray)functionDict.get("Encode");
                                if (pa != null) {
                                    result.setFunctionRange(pa.toFloatArray());
                                }

                                PdfNumber pn = (PdfNumber)functionDict.get("FunctionType");
                                int functionType = -1;
                                if (pn != null) {
                                    result.setFunctionBits(pn.intValue());
                                }

                                pn = (PdfNumber)functionDict.get("Order");
                                if (pn != null) {
                                    result.setFunctionOrder(pn.intValue());
                                }

                                PdfObject n = functionDict.get("N");
                                if (n != null) {
                                    result.setFunctionExponent(((PdfNumber2)n).doubleValue());
                                }

                                pn = (PdfNumber)functionDict.get("BitsPerSample");
                                // Samples are taken as 8 bits wide when BitsPerSample is absent.
                                int bitsPerSample = 8;
                                if (pn != null) {
                                    bitsPerSample = pn.intValue();
                                }

                                byte[] bb = null;
                                try {
                                    // A ParseException leaves bb null, so no function bytes are
                                    // set.
                                    bb = functionDict.getDecodedStream();
                                } catch (ParseException ioe) {
                                }
                                if (bb != null) {
                                    try {
                                        // setFunctionBytesAt runs first, so if it throws, the raw
                                        // bytes are not stored either; the failure is logged with
                                        // the stream shown as UTF-8 text.
                                        result.setFunctionBytesAt(bb, bitsPerSample);
                                        result.setFunctionBytes(bb);
                                    } catch (Exception e) {
                                        try {
                                            Log.exception(e, "error getting separation colorspace stream: " + e.getMessage() + "  " + new String(bb, "UTF-8"));
                                        } catch (UnsupportedEncodingException uee) {
                                            throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
                                        }
                                    }
                                }
    }

    private final Color colorFromComponents(float[] colors, boolean strokeColor) {
        PdfColorSpace cs = strokeColor ? strokeColorSpace : fillColorSpace;
        return cs.toColor(colors);
    }

    /**
     * Width is the line width scaled by the matrix's first row, using m[0][0], or m[0][1] when
     * that is zero, so only one factor applies even if x and y are scaled differently. Example:
     * width 2 with m[0][0] = 0.5 gives a 1-unit stroke.
     */
    public Stroke getStroke() {
        // get scaling factor (assume uniform scaling)
        double[][] m = ctm.values;

        float width = this.lineWidth;

        if (m[0][0] != 0) {
            width *= (float) m[0][0];
        } else if (m[0][1] != 0) {
            width *= (float) m[0][1];
        }

        // A negative factor would give a negative width, which BasicStroke rejects with
        // IllegalArgumentException.
        if (width < 0) {
            width = -width;
        }

        // BasicStroke rejects a miter limit below 1, so the limit is raised and stored back in the
        // field, which also affects later calls.
        if (miterLimit < 1) {
            miterLimit = 1;
        }

        Stroke answer;
        // BasicStroke rejects an empty dash array because all of its lengths count as zero, so a
        // solid line takes the dashless constructor. lineCap and lineJoin are passed unchanged and
        // must be valid BasicStroke constants.
        if (dashArray.length > 0) {
            answer = new BasicStroke(width, lineCap, lineJoin, miterLimit, dashArray, dashPhase);
        } else {
            answer = new BasicStroke(width, lineCap, lineJoin, miterLimit);
        }
        return answer;
    }

    public void setLineCap(int lineCap) {
        this.lineCap = lineCap;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setLineJoin(int lineJoin) {
        this.lineJoin = lineJoin;
    }

    public void setMiterLimit(int miterLimit) {
        this.miterLimit = miterLimit;
    }

    public int getTextRenderMode() {
        return textRenderMode;
    }

    public void setTextRenderMode(int textRenderMode) {
        this.textRenderMode = textRenderMode;
    }

    public void setImageX(double imageX) {
        this.imageX = imageX;
    }

    public void setImageY(double imageY) {
        this.imageY = imageY;
    }

    public void setScaleX(double scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(double scaleY) {
        this.scaleY = scaleY;
    }

    /**
     * Uses the clip passed in, or restores the caller's saved clip when it is null; the state's
     * own clip field is not read.
     */
    public void applyClip(Area clip, Shape savedClip, Graphics2D g) {
        if (clip != null) {
            g.setClip(clip);
        } else {
            g.setClip(savedClip);
        }
    }

    /**
     * Drops a clip at least as tall as the page: clip height 842 with agreedHeight 842 is cleared
     * and drawing becomes unclipped.
     */
    public void setPageHeight(int agreedHeight){
        if (this.clip != null &&
                this.clip.getBounds().getHeight() >= agreedHeight) {

            this.clip = null;
        }
    }

    /**
     * The first clip is kept by reference, so later intersections change the caller's Area object
     * in place.
     */
    public void addClip(Area clip) {
        if (this.clip == null) {
            // default to the clip
            this.clip= clip;
        } else {
            this.clip.intersect(clip);
            // An empty intersection would hide everything, so it is replaced by the new clip
            // alone: clips spanning y 0-100 and 200-300 leave just 200-300.
            if (this.clip.getBounds().getHeight() == 0) {
                this.clip = clip;
            }
        }
    }

    public void setClipArea(Area clip) {
        this.clip = clip;
    }

    /**
     * With both areas set, pendingClip itself is shrunk in place by the intersection and returned;
     * otherwise the clip is returned, possibly null.
     */
    public Area getClipArea() {
        Area answer = this.clip;

        if (pendingClip != null && clip != null) {
            pendingClip.intersect(clip);
            answer = pendingClip;
        }

        return answer;
    }

    public static RenderingHints getRenderingHints() {
        RenderingHints rh = new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        rh.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        rh.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        rh.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        rh.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        return rh;
    }

    /**
     * Object.clone makes a shallow copy, so the matrix, paints, colour spaces, dash array and clip
     * Area are shared with the original. addClip on a copy therefore intersects the shared Area in
     * place. Because the class is Cloneable, the catch is not reached in practice.
     */
    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (Exception e) {
        }
        return o;
    }

    public void setRenderingIntent(int renderingIntent) {
        this.renderingIntent = renderingIntent;
    }

    public int getRenderingIntent() {
        return renderingIntent;
    }

    public float getFillAlpha() {
        return fillAlpha;
    }

    public float getStrokeAlpha() {
        return strokeAlpha;
    }

    /**
     * References are resolved, and absent keys keep the current opacity. Each value is parsed from
     * its toString form, so 0.5 gives 0.5f and a non-numeric entry throws NumberFormatException.
     */
    public void applyExtGState(PdfDictionary extGState) throws ParseException {
        PdfObject strokingAlpha = extGState.getResolved("CA");
        if (strokingAlpha != null) {
            strokeAlpha = Float.parseFloat(strokingAlpha.toString());
        }

        PdfObject nonStrokingAlpha = extGState.getResolved("ca");
        if (nonStrokingAlpha != null) {
            fillAlpha = Float.parseFloat(nonStrokingAlpha.toString());
        }
    }
}
