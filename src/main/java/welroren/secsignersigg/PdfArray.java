/*
 * Holds an ordered list of PDF objects, built either from the tokenizer or by add calls, and
 * writes it back as bracketed, space-separated syntax. Setting the object id passes the id down to
 * the elements, and copy and write each recurse into them, handing PdfObject2 elements the decrypt
 * flag.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * A PDF array.
 */
class PdfArray extends PdfObject2 {

    /**
     * Holds PdfObject values; some are PdfObject2, which the methods below test for.
     */
    private final ArrayList items = new ArrayList();

    public PdfArray() {
    }

    /**
     * Reads the elements after the opening '[' up to the closing ']'.
     */
    public PdfArray(StreamTokenizer st, PdfInput in, PdfSignatureWriter doc) throws ParseException {
        while (true) {
            try {
                // Reads ahead one token only to spot the closing bracket or the end of input.
                st.nextToken();
            } catch (IOException e) {
                Log.exception(e);
                throw new ParseException("Could not get the next token in array: " + e.getMessage(), 0);
            }
            if (st.ttype == ']') {
                break;
            }
            if (st.ttype == StreamTokenizer.TT_EOF) {
                throw new ParseException("PDF array has no closing bracket", 0);
            }
            // Returns the token so the element parser starts at the element's first token.
            st.pushBack();
            items.add(PdfObject2.parse(st, in, doc, false, false, false));
        }
    }

    public void add(PdfObject o) {
        items.add(o);
    }

    public void add(PdfObject[] all) {
        for (int i = 0; i < all.length; i++) {
            items.add(all[i]);
        }
    }

    public PdfObject get(int index) {
        return (PdfObject) items.get(index);
    }

    public int size() {
        return items.size();
    }

    public boolean contains(PdfObject o) {
        return items.contains(o);
    }

    /** @return the values of the elements, which must be numbers */
    public float[] toFloatArray() {
        float[] result = new float[items.size()];
        for (int i = 0; i < result.length; i++) {
            // A non-number element makes the cast fail with ClassCastException.
            result[i] = (float) ((PdfNumber2) items.get(i)).doubleValue();
        }
        return result;
    }

    /** @return the values of the elements, which must be numbers */
    public int[] toIntArray() {
        int[] result = new int[items.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((PdfNumber2) items.get(i)).intValue();
        }
        return result;
    }

    /**
     * Passes the object id on to the elements, as their strings are encrypted with it.
     */
    @Override
    public void setObjectId(int objNum, int genNum) {
        // Elements take the array's object id because their strings are decrypted with it.
        super.setObjectId(objNum, genNum);
        for (int i = 0; i < items.size(); i++) {
            Object o = items.get(i);
            if (o instanceof PdfObject2) {
                ((PdfObject2) o).setObjectId(objNum, genNum);
            }
        }
    }

    @Override
    public void write(OutputStream os) throws IOException {
        write(os, false);
    }

    @Override
    public void write(OutputStream os, boolean decrypt) throws IOException {
        os.write('[');
        for (int i = 0; i < items.size(); i++) {
            // One space between elements, none before the first or after the last, e.g. "[1 0 R]".
            if (i > 0) {
                os.write(' ');
            }
            Object o = items.get(i);
            // Only PdfObject2 elements accept the decrypt flag; others are written as they are.
            if (o instanceof PdfObject2) {
                ((PdfObject2) o).write(os, decrypt);
            } else {
                ((PdfObject) o).write(os);
            }
        }
        os.write(']');
    }

    @Override
    public Object copy() {
        PdfArray copy = new PdfArray();
        for (int i = 0; i < items.size(); i++) {
            // Copies each element through its own copy, so changing the copy leaves this array
            // untouched.
            copy.items.add(((PdfObject) items.get(i)).copy());
        }
        // Setting the id after filling also passes it to the copied elements through the override
        // above.
        copy.setObjectId(objectNumber, generationNumber);
        return copy;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(items.get(i));
        }
        return sb.append(']').toString();
    }
}
