/*
 * Builds and holds one element tied to a PdfFont. The static factory maps a numeric type code to a
 * subclass, applies the enabled and locked flags, then calls load with the font; any load failure
 * turns the result into null. Subclasses override load, getArea and lookupName, whose base
 * versions do nothing or return null. A per-element HashMap cache may hold Area shapes, which
 * dispose resets before it drops the cache, the names and the data. The nested NumberStack keeps
 * parallel int, short and double arrays that grow together under one size counter.
 */
package welroren.secsignersigg;

import java.awt.geom.Area;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A basic PDF file element/object.
 *
 */
class PdfElement {

    /**
     * When false, exceptions thrown by load inside create are dropped without logging; create
     * returns null in either case.
     */
    private static boolean debugLogging = false;

    /**
     * version starts at 1, type is fixed by the constructor, and index stays 0 until setIndex is
     * called.
     */
    protected int type, index, version = 1;
    protected boolean enabled, locked, valid, closed;
    protected String name, names[];
    protected byte data[];
    /**
     * Holds arbitrary values; dispose resets any Area values in it before clearing it.
     */
    protected HashMap cache;

    /**
     * Creates a new PDF file element/object according to the parameters.
     * Returns <code>null</code> if the type is unknown or the element cannot be loaded.
     *
     * @param type the type of the PDF file element
     */
    public static final PdfElement create(PdfFont font, int type, boolean enabled, boolean locked, String name, byte data[]) {
        // Stays null for any type code not listed in the switch, such as 0 or 9, so create returns
        // null without calling load.
        PdfElement e = null;

        switch (type) {
            case 1:
                e = new PdfType1Element(type, name, data);
                break;
            case 2:
                e = new PdfType2Element(type, name, data);
                break;
            // Codes 3 and 8 share one subclass, as do 4 and 7 below; the code value itself is
            // still passed to the constructor.
            case 3:
            case 8:
                e = new PdfType3Element(type, name, data);
                break;
            case 4:
            case 7:
                e = new PdfType4Element(type, name, data);
                break;
            case 5:
                e = new PdfType5Element(type, name, data);
                break;
            case 6:
                e = new PdfType6Element(type, name, data);
                break;
        }
        if (null != e) {
            e.setEnabled(enabled);
            e.setLocked(locked);

            // The flags are already set when load runs; if load throws anything, the half-built
            // element is discarded and null is returned.
            try {
                e.load(font);
            } catch (Exception ex) {
                if (debugLogging) {
                    Log.exception(ex);
                }
                e = null;
            }
        }

        return e;
    }

    //
    // Constructor(s).
    //
    protected PdfElement(int type, String name, byte data[]) {
        this.type = type;
        this.name = name;
        this.data = data;

        // valid stays false unless a subclass sets it.
        enabled = valid = false;
        cache = new HashMap(30);
    }

    //
    // Member functions.
    //
    protected void load(PdfFont font) throws ParseException {
    }

    public int getType() {
        return type;
    }

    public boolean isValid() {
        return valid;
    }

    public String getName() {
        return name;
    }

    protected void setIndex(int index) {
        this.index = index;
    }

    protected void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Returns the shape for the PDF file element according
     * to the parameters.
     *
     * @return the shape, the default is <code>null</code>
     */
    public Area getArea(int size, String sid, String value, boolean isReplacement) {
        return null;
    }

    /**
     * Returns the glyph name that the program itself gives a character code.
     *
     * @return the name, the default is <code>null</code>
     */
    public String lookupName(int code) {
        return null;
    }

    public void dispose() {
        names = null;
        data = null;
        // Each Area value is reset to an empty shape, so any other holder of the same Area object
        // also sees it emptied.
        if (null != cache) {
            Collection vv = cache.values();
            Iterator it = vv.iterator();
            Object o;
            while (it.hasNext()) {
                o = it.next();
                if (o instanceof Area) {
                    ((Area) o).reset();
                }
            }
            cache.clear();
            vv.clear();
            vv = null;
            o = null;
        }
        // After dispose the cache is null, so dispose must be the last call made on the element.
        cache = null;
    }

    /**
     * A growable stack of numbers.
     *
     */
    protected class NumberStack {
        int[] ints;
        short[] shorts;
        double[] doubles;

        /**
         * size is shared by all three arrays, so each push takes the next index in its own array
         * and leaves that slot untouched in the other two.
         */
        int size, capacity, growthStep;
        ///////////////////////////////////////////////////////////////
        // size ... number of elements pushed onto the stack.
        // capacity ... number of elements fitting into the stack.
        // growthStep ... step size by which stack capacity is increased
        //              on overflow
        ///////////////////////////////////////////////////////////////

        public NumberStack(int initialCapacity) {
            ints = new int[initialCapacity];
            shorts = new short[initialCapacity];
            doubles = new double[initialCapacity];
            capacity = initialCapacity;
            size = 0;
            growthStep = 1000;
        }


        /**
         * Runs before every push; once size has reached capacity, all three arrays are reallocated
         * to capacity plus growthStep and their old contents are copied over.
         */
        private final void grow() {
            if (size >= capacity) {
                int oldCapacity = capacity;

                capacity += growthStep;
                int[] intTmpBuffer = ints;
                ints = new int[capacity];
                System.arraycopy(intTmpBuffer, 0, ints, 0, oldCapacity);

                short[] shortTmpBuffer = shorts;
                shorts = new short[capacity];
                System.arraycopy(shortTmpBuffer, 0, shorts, 0, oldCapacity);

                double[] doubleTmpBuffer = doubles;
                doubles = new double[capacity];
                System.arraycopy(doubleTmpBuffer, 0, doubles, 0, oldCapacity);

                updateGrowthStep();
            }
        }


        /**
         * Starting from 1000, the step becomes 4000 after the first grow, then 16000, then 18000,
         * 20000 and so on, so successive grows add 1000, 4000, 16000 and 18000.
         */
        private final void updateGrowthStep() {
            if (growthStep < 8000)
                growthStep <<= 2;
            else if (growthStep < 16000)
                growthStep <<= 1;
            else
                growthStep += 2000;
        }


        public void pushShort(short value) {
            grow();
            shorts[size++] = value;
        }


        public void pushInt(int value) {
            grow();
            ints[size++] = value;
        }


        /**
         * Decrements size and reads the ints slot with no check, so popping an empty stack throws
         * ArrayIndexOutOfBoundsException.
         */
        public int pop() {
            return ints[--size];
        }


        public int getInt(int x) {
            return ints[x];
        }


        /**
         * Returns the live backing array, whose length is capacity rather than size; grow replaces
         * it, so callers must fetch it again after pushing.
         */
        public int[] getInts() {
            return ints;
        }


        public short[] getShorts() {
            return shorts;
        }

    }

}
