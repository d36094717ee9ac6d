/*
 * Evaluates PDF functions of types 0, 2, 3 and 4 from parameters that the setters fill in one by
 * one before evaluate is called. evaluate clips each input to its Domain pair, dispatches on the
 * type, then clips each output to Range, or to labRange when Range is unset. A type 3 function
 * hands its encoded input to one of the sub-functions given to setFunctions, and that sub-function
 * applies its own clipping. A type 4 function parses its program text on first use and caches the
 * tree in program, and setData clears that cache. Missing data, sizes, range or sub-functions, a
 * program that fails at run time, and an unknown type all give an empty array.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

/**
 * A PDF function (PDF 32000-1, 7.10) as colour spaces and shadings use it: type 0 (sampled,
 * multilinear interpolation), 2 (exponential), 3 (stitching, over the sub-functions handed to it)
 * and 4 (PostScript calculator).
 */
class PdfFunction {

    /**
     * Fixed at construction and read only by the switch in evaluate.
     */
    private final int type;
    private float[] domain;
    private float[] range;
    private float[] encode;
    private float[] decode;
    private float[] bounds;
    /**
     * c0 and c1 default to 0 and 1, so an exponential function without C0 and C1 maps x to x
     * raised to the exponent; the setters ignore null so that these defaults stay in place.
     */
    private float[] c0 = {0};
    private float[] c1 = {1};
    private float[] labRange;
    private int[] size;
    private byte[] data;
    /**
     * Width of one type 0 sample; it also fixes the largest raw value, 2^bits - 1, that Decode
     * maps from.
     */
    private int bitsPerSample = 8;
    private int order = 1;
    private double exponent = 1;
    /** the sub-functions of a type 3 function */
    private PdfFunction[] functions;
    /** the parsed program of a type 4 function */
    private List program;

    public PdfFunction(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setDomain(float[] domain) {
        this.domain = domain;
    }

    public void setRange(float[] range) {
        this.range = range;
    }

    public void setEncode(float[] encode) {
        this.encode = encode;
    }

    public void setDecode(float[] decode) {
        this.decode = decode;
    }

    public void setBounds(float[] bounds) {
        this.bounds = bounds;
    }

    public void setC0(float[] c0) {
        if (c0 != null) this.c0 = c0;
    }

    public void setC1(float[] c1) {
        if (c1 != null) this.c1 = c1;
    }

    /** The output range used when the function has no Range of its own. */
    public void setLabRange(float[] labRange) {
        this.labRange = labRange;
    }

    public void setSize(int[] size) {
        this.size = size;
    }

    /** The stream data: samples of a type 0, the program text of a type 4 function. */
    public void setData(byte[] data) {
        this.data = data;
        // Clearing the cached parse makes calculate reparse the new text; otherwise a type 4
        // function would keep running the program parsed from the old data.
        this.program = null;
    }

    public void setFunctions(PdfFunction[] functions) {
        this.functions = functions;
    }

    public void setSamples(byte[] samples, int bitsPerSample) {
        this.data = samples;
        setBitsPerSample(bitsPerSample);
    }

    public void setBitsPerSample(int bitsPerSample) {
        // Zero and negative widths are ignored, so sample() reads at least one bit and the decode
        // maximum stays positive.
        if (bitsPerSample > 0) this.bitsPerSample = bitsPerSample;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setExponent(double exponent) {
        this.exponent = exponent;
    }

    /**
     * @param input one value per input dimension
     * @return the output values, clipped to the range; empty if the function cannot be evaluated
     */
    public float[] evaluate(float[] input) {
        // Clipping works on a copy, so the caller's array is left unchanged; inputs beyond the
        // last complete Domain pair pass through unclipped.
        float[] in = new float[input.length];
        for (int i = 0; i < in.length; i++) {
            in[i] = domain != null && domain.length >= 2 * i + 2 ? clip(input[i], domain[2 * i], domain[2 * i + 1]) : input[i];
        }
        float[] out;
        switch (type) {
            case 0: out = sampled(in); break;
            // Types 2 and 3 have one input, so only in[0] is used.
            case 2: out = exponential(in[0]); break;
            case 3: out = stitch(in[0]); break;
            case 4: out = calculate(in); break;
            default: out = new float[0];
        }
        // Range takes precedence over labRange, and with neither the outputs come back unclipped;
        // only outputs that have a complete pair are clipped.
        float[] r = range != null ? range : labRange;
        if (r != null) {
            for (int i = 0; i < out.length && 2 * i + 1 < r.length; i++) {
                out[i] = clip(out[i], r[2 * i], r[2 * i + 1]);
            }
        }
        return out;
    }

    private float[] exponential(float x) {
        // Extra entries in the longer of c0 and c1 are ignored. Example: x = 0.5, exponent 2, c0
        // {0}, c1 {1} gives 0 + 0.25 * (1 - 0) = 0.25.
        int n = Math.min(c0.length, c1.length);
        float[] out = new float[n];
        double xe = Math.pow(x, exponent);
        for (int i = 0; i < n; i++) {
            out[i] = (float) (c0[i] + xe * (c1[i] - c0[i]));
        }
        return out;
    }

    /** Type 0: the inputs are encoded into sample coordinates and interpolated linearly. */
    private float[] sampled(float[] in) {
        int m = in.length;
        float[] r = range != null ? range : labRange;
        // A range is required because its pair count fixes the number of outputs n and supplies
        // the default Decode.
        if (data == null || size == null || size.length < m || r == null) return new float[0];
        int n = r.length / 2;
        float[] e = new float[m];
        int[] lo = new int[m];
        float[] frac = new float[m];
        for (int i = 0; i < m; i++) {
            float d0 = domain != null ? domain[2 * i] : 0, d1 = domain != null ? domain[2 * i + 1] : 1;
            // Without Encode, the domain maps onto the whole sample grid from 0 to size - 1.
            float e0 = encode != null ? encode[2 * i] : 0, e1 = encode != null ? encode[2 * i + 1] : size[i] - 1;
            // Example: one input, size 3, domain 0..1 and input 0.25 give e = 0.5, lo = 0 and frac
            // = 0.5, so the output is the mean of samples 0 and 1.
            e[i] = clip(interpolate(in[i], d0, d1, e0, e1), 0, size[i] - 1);
            // Capping lo at size - 2 keeps lo + 1 inside the grid: with size 5 and e = 4.0, lo = 3
            // and frac = 1, so all the weight lands on the last sample. With size 1, lo = 0 and
            // frac = 0.
            lo[i] = Math.min((int) e[i], Math.max(0, size[i] - 2));
            frac[i] = e[i] - lo[i];
        }
        float[] out = new float[n];
        // Largest raw sample, 255 for 8 bits, which Decode maps to the upper end of its pair.
        double max = Math.pow(2, bitsPerSample) - 1;
        // sum over the 2^m corners of the cell around the point
        for (int corner = 0; corner < (1 << m); corner++) {
            double weight = 1;
            int index = 0;
            int stride = 1;
            for (int i = 0; i < m; i++) {
                // Bit i of corner picks the lower or upper grid point in dimension i, and the
                // weight multiplies frac or 1 - frac over all dimensions.
                boolean up = (corner >> i & 1) == 1;
                int k = Math.min(lo[i] + (up ? 1 : 0), size[i] - 1);
                weight *= up ? frac[i] : 1 - frac[i];
                // The first input varies fastest: index = k0 + k1*size0 + k2*size0*size1 and so
                // on, and each grid point holds n consecutive samples.
                index += k * stride;
                stride *= size[i];
            }
            // Corners with zero weight are skipped, which covers the clamped upper neighbour in a
            // dimension of size 1 and points lying exactly on a grid line.
            if (weight == 0) continue;
            for (int j = 0; j < n; j++) {
                out[j] += (float) (weight * sample(index * n + j));
            }
        }
        for (int j = 0; j < n; j++) {
            // Without Decode, the weighted raw value is mapped onto the output's range pair; e.g.
            // an 8-bit value of 51 with range 0..1 gives 0.2.
            float dec0 = decode != null ? decode[2 * j] : r[2 * j], dec1 = decode != null ? decode[2 * j + 1] : r[2 * j + 1];
            out[j] = interpolate(out[j], 0, (float) max, dec0, dec1);
        }
        return out;
    }

    /** @return the sample value at the index, read as bitsPerSample bits from the data */
    private double sample(int index) {
        // The bit offset is a long, so index * bitsPerSample does not overflow int before it is
        // split into a byte position.
        long bit = (long) index * bitsPerSample;
        long value = 0;
        for (int b = 0; b < bitsPerSample; b++, bit++) {
            int pos = (int) (bit >> 3);
            // Bits are read most significant first and may cross byte boundaries; bytes past the
            // end of data count as zero. Example: with 4-bit samples, index 1 is the low nibble of
            // byte 0.
            int v = pos < data.length ? data[pos] >> (7 - (int) (bit & 7)) & 1 : 0;
            value = value << 1 | v;
        }
        return value;
    }

    /** Type 3: the bounds pick the sub-function, and the input is encoded into its domain. */
    private float[] stitch(float x) {
        if (functions == null || functions.length == 0) return new float[0];
        float[] b = bounds != null ? bounds : new float[0];
        // k ends at the first bound greater than x, capped at the last sub-function, so an x equal
        // to a bound goes to the upper sub-function; with bounds {0.5}, x = 0.5 gives k = 1.
        int k = 0;
        while (k < functions.length - 1 && k < b.length && x >= b[k]) k++;
        // lo..hi is the subdomain of sub-function k. Example: domain 0..1, bounds {0.5} and x =
        // 0.75 give k = 1, lo = 0.5 and hi = 1; the default Encode 0..1 then passes 0.5 to
        // functions[1].
        float lo = k == 0 ? (domain != null ? domain[0] : 0) : b[k - 1];
        float hi = k < b.length ? b[k] : (domain != null ? domain[1] : 1);
        // Encode holds one pair per sub-function, and pair k is used; without Encode the pair is
        // 0..1.
        float e0 = encode != null ? encode[2 * k] : 0, e1 = encode != null ? encode[2 * k + 1] : 1;
        return functions[k].evaluate(new float[]{interpolate(x, lo, hi, e0, e1)});
    }

    /** Type 4: runs the PostScript calculator program on a stack holding the inputs. */
    private float[] calculate(float[] in) {
        if (data == null) return new float[0];
        if (program == null) {
            // ISO-8859-1 maps each byte to one char. The one-element array carries the read
            // position through the recursive calls.
            program = parse(new String(data, java.nio.charset.StandardCharsets.ISO_8859_1), new int[]{0});
        }
        ArrayList stack = new ArrayList();
        // The inputs are pushed in order, so the last input ends on top.
        for (int i = 0; i < in.length; i++) stack.add(new Double(in[i]));
        try {
            run(program, stack);
        } catch (RuntimeException e) {
            Log.warn("PostScript function failed: " + e);
            return new float[0];
        }
        // Whatever is left on the stack becomes the output, bottom first, with booleans as 1 or 0.
        float[] out = new float[stack.size()];
        for (int i = 0; i < out.length; i++) {
            Object o = stack.get(i);
            out[i] = o instanceof Boolean ? (((Boolean) o).booleanValue() ? 1 : 0) : ((Double) o).floatValue();
        }
        return out;
    }

    /** Parses the tokens up to the closing brace into numbers, operator names and sub-procedures. */
    private static List parse(String text, int[] pos) {
        List list = new ArrayList();
        int len = text.length();
        while (pos[0] < len) {
            char c = text.charAt(pos[0]);
            // Spaces and control characters only separate tokens.
            if (c <= ' ') {
                pos[0]++;
            } else if (c == '{') {
                pos[0]++;
                // The inner call consumes everything through its closing brace, so the outer loop
                // resumes after the nested procedure.
                list.add(parse(text, pos));
            } else if (c == '}') {
                pos[0]++;
                break;
            } else {
                // A token ends at whitespace or at a brace, so "{1 add}" splits correctly without
                // spaces around the braces.
                int start = pos[0];
                while (pos[0] < len && text.charAt(pos[0]) > ' ' && "{}".indexOf(text.charAt(pos[0])) < 0) pos[0]++;
                String token = text.substring(start, pos[0]);
                try {
                    // Tokens that Double.valueOf accepts become numbers; all others, true and
                    // false included, stay Strings for run to interpret.
                    list.add(Double.valueOf(token));
                } catch (NumberFormatException e) {
                    list.add(token);
                }
            }
        }
        // the whole program is one procedure in braces
        if (list.size() == 1 && list.get(0) instanceof List) return (List) list.get(0);
        return list;
    }

    private static void run(List proc, ArrayList s) {
        for (int i = 0; i < proc.size(); i++) {
            Object t = proc.get(i);
            // Numbers and procedures (Lists) are pushed as they are; a procedure runs only when if
            // or ifelse pops it.
            if (!(t instanceof String)) {
                s.add(t);
                continue;
            }
            String op = (String) t;
            if (op.equals("if")) {
                List p = (List) pop(s);
                // "bool proc if": the procedure is on top and the condition is below it.
                if (((Boolean) pop(s)).booleanValue()) run(p, s);
            } else if (op.equals("ifelse")) {
                List p2 = (List) pop(s);
                List p1 = (List) pop(s);
                // "bool proc1 proc2 ifelse" runs proc1 when the condition is true and proc2
                // otherwise.
                run(((Boolean) pop(s)).booleanValue() ? p1 : p2, s);
            } else if (op.equals("true") || op.equals("false")) {
                s.add(Boolean.valueOf(op.equals("true")));
            } else if (op.equals("pop")) {
                pop(s);
            } else if (op.equals("exch")) {
                Object b = pop(s), a = pop(s);
                s.add(b);
                s.add(a);
            } else if (op.equals("dup")) {
                s.add(s.get(s.size() - 1));
            } else if (op.equals("copy")) {
                // "n copy" duplicates the top n entries in their order; e.g. a b c 2 copy gives a
                // b c b c.
                int n = (int) num(pop(s));
                int base = s.size() - n;
                for (int k = 0; k < n; k++) s.add(s.get(base + k));
            } else if (op.equals("index")) {
                int n = (int) num(pop(s));
                // "n index" copies the entry n places below the top, so 0 index acts like dup.
                s.add(s.get(s.size() - 1 - n));
            } else if (op.equals("roll")) {
                int j = (int) num(pop(s));
                int n = (int) num(pop(s));
                if (n > 0) {
                    List top = new ArrayList(s.subList(s.size() - n, s.size()));
                    // "n j roll" moves entry k of the top n to position (k + j) mod n: a b c 3 1
                    // roll gives c a b, and floorMod wraps a negative j the other way.
                    for (int k = 0; k < n; k++) s.set(s.size() - n + Math.floorMod(k + j, n), top.get(k));
                }
            } else if (op.equals("not")) {
                Object a = pop(s);
                // On a boolean, not is logical; on a number it complements the integer part
                // bitwise, so 5 becomes -6.
                s.add(a instanceof Boolean ? (Object) Boolean.valueOf(!((Boolean) a).booleanValue()) : new Double(~(long) num(a)));
            } else if (op.equals("and") || op.equals("or") || op.equals("xor")) {
                Object b = pop(s), a = pop(s);
                // The lower operand's type chooses between the logical and the bitwise form.
                if (a instanceof Boolean) {
                    boolean x = ((Boolean) a).booleanValue(), y = ((Boolean) b).booleanValue();
                    s.add(Boolean.valueOf(op.equals("and") ? x & y : op.equals("or") ? x | y : x ^ y));
                } else {
                    long x = (long) num(a), y = (long) num(b);
                    s.add(new Double(op.equals("and") ? x & y : op.equals("or") ? x | y : x ^ y));
                }
            } else if (op.equals("eq") || op.equals("ne")) {
                Object b = pop(s), a = pop(s);
                // Two numbers compare by value, any other pair by equals, so a number never equals
                // a boolean.
                boolean eq = a instanceof Double && b instanceof Double ? num(a) == num(b) : a.equals(b);
                s.add(Boolean.valueOf(op.equals("eq") == eq));
            } else if (op.equals("gt") || op.equals("ge") || op.equals("lt") || op.equals("le")) {
                // b is the top operand, so "3 5 lt" yields true.
                double b = num(pop(s)), a = num(pop(s));
                boolean r = op.equals("gt") ? a > b : op.equals("ge") ? a >= b : op.equals("lt") ? a < b : a <= b;
                s.add(Boolean.valueOf(r));
            } else {
                // Every other name goes to arithmetic, which throws for a name it does not know.
                s.add(new Double(arithmetic(op, s)));
            }
        }
    }

    private static double arithmetic(String op, ArrayList s) {
        // add and mul are commutative, so the order in which the operands are popped does not
        // matter.
        if (op.equals("add")) return num(pop(s)) + num(pop(s));
        if (op.equals("mul")) return num(pop(s)) * num(pop(s));
        // b is the top of the stack; the unary operators below consume only b.
        double b = num(pop(s));
        if (op.equals("neg")) return -b;
        if (op.equals("abs")) return Math.abs(b);
        if (op.equals("sqrt")) return Math.sqrt(b);
        // Angles are in degrees, as in PostScript.
        if (op.equals("sin")) return Math.sin(Math.toRadians(b));
        if (op.equals("cos")) return Math.cos(Math.toRadians(b));
        if (op.equals("ln")) return Math.log(b);
        if (op.equals("log")) return Math.log10(b);
        // "base exponent exp": the exponent is on top and the base is below it.
        if (op.equals("exp")) return Math.pow(num(pop(s)), b);
        if (op.equals("floor")) return Math.floor(b);
        if (op.equals("ceiling")) return Math.ceil(b);
        // Halves round upward: 2.5 gives 3 and -2.5 gives -2.
        if (op.equals("round")) return Math.floor(b + 0.5);
        // Rounds toward zero: -2.7 gives -2.
        if (op.equals("truncate") || op.equals("cvi")) return b < 0 ? Math.ceil(b) : Math.floor(b);
        if (op.equals("cvr")) return b;
        // a is the operand below b, so binary results read as "a b op".
        double a = num(pop(s));
        if (op.equals("sub")) return a - b;
        if (op.equals("div")) return a / b;
        if (op.equals("idiv")) return (long) a / (long) b;
        // idiv and mod truncate both operands first, and the sign follows a: -7 3 idiv gives -2
        // and -7 3 mod gives -1.
        if (op.equals("mod")) return (long) a % (long) b;
        // "num den atan" gives degrees in [0, 360): 0 -1 atan gives 180, and -1 0 atan gives 270.
        if (op.equals("atan")) return (Math.toDegrees(Math.atan2(a, b)) + 360) % 360;
        // A positive count shifts left, a negative one shifts right with sign extension: 8 -2
        // bitshift gives 2.
        if (op.equals("bitshift")) return b >= 0 ? (long) a << (long) b : (long) a >> (long) -b;
        throw new IllegalArgumentException("unknown operator " + op);
    }

    private static Object pop(ArrayList s) {
        return s.remove(s.size() - 1);
    }

    private static double num(Object o) {
        return ((Double) o).doubleValue();
    }

    private static float interpolate(float x, float x0, float x1, float y0, float y1) {
        // Equal endpoints return y0 instead of dividing by zero.
        return x1 == x0 ? y0 : y0 + (x - x0) * (y1 - y0) / (x1 - x0);
    }

    private static float clip(float x, float lo, float hi) {
        // NaN passes through unchanged, because both comparisons are false for it.
        return x < lo ? lo : x > hi ? hi : x;
    }
}
