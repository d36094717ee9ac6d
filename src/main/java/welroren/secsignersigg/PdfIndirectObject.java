package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.text.ParseException;

/**
 * Represents a PdfObject in the raw PDF file.  An indirect object is an object that the PDF refers to by object number
 * instead of having the object directly defined in the location that the PDF refers to the object.  Its purpose is so
 * that the same object may be referred to from more than one location in the PDF file.  An indirect object is always a
 * wrapper for an object directly defined in the file.
 */
class PdfIndirectObject extends PdfObject {
    // The object defined by this type
    private PdfObject2 value;

    /**
     * Reads "<num> <gen> obj", the value, then "endobj". Either number being missing or negative,
     * or a start tag other than "obj", throws ParseException.
     */
    public static PdfIndirectObject parseIndirectObject(PdfInput src, PdfSignatureWriter writer, boolean decrypt) throws ParseException {
        // read past "<objNum> <objRef> obj"
        StreamTokenizer st = new PdfLexer(src);
        try {
            st.nextToken();
        } catch (IOException ioe) {
            Log.exception(ioe);
            throw new ParseException("PDF object tokenizer failed at object number " + ioe.getMessage(), 0);
        }
        int objectNumber = -1;
        if (st.ttype == StreamTokenizer.TT_WORD) {
            PdfNumber2 o = PdfNumber2.parse(st.sval);
            if (o instanceof PdfNumber) {
                objectNumber = ((PdfNumber)o).intValue();
            }
        }
        if (objectNumber < 0) {
            throw new ParseException("PDF object tokenizer found type \"" + st.ttype +
                    "\"=\"" + st.sval + "\" where an object number was expected", 0);
        }
        try {
            st.nextToken();
        } catch (IOException ioe) {
            Log.exception(ioe);
            throw new ParseException("PDF object tokenizer failed at object generation " + ioe.getMessage(), 0);
        }
        int generationNumber = -1;
        if (st.ttype == StreamTokenizer.TT_WORD) {
            PdfNumber2 o = PdfNumber2.parse(st.sval);
            if (o instanceof PdfNumber) {
                generationNumber = ((PdfNumber)o).intValue();
            }
        }
        if (generationNumber < 0) {
            throw new ParseException("PDF object tokenizer found type \"" + st.ttype +
                    "\"=\"" + st.sval + "\" where an object generation was expected", 0);
        }
        try {
            st.nextToken();
        } catch (IOException ioe) {
            Log.exception(ioe);
            throw new ParseException("PDF object tokenizer failed at object start tag " + ioe.getMessage(), 0);
        }
        if (st.ttype != StreamTokenizer.TT_WORD) {
            throw new ParseException("PDF object tokenizer found type \"" + st.ttype +
                    "\"=\"" + st.sval + "\" where an object start tag was expected", 0);
        }
        String start = st.sval;
        if ("obj".equals(start)) {
            // all is well
        } else {
            throw new ParseException("Found \"" + start + "\" where \"obj\" was expected", 0);
        }
        // A ParseException from parsing the value propagates; the position in the input is then
        // wherever the tokenizer stopped.
        PdfObject2 pdfObject = PdfObject2.parse(st, src, writer, true, false, decrypt);
        PdfIndirectObject indirectObject = new PdfIndirectObject(pdfObject, objectNumber, generationNumber);
        // check for an "endobj"
        try {
            st.nextToken();
        } catch (IOException ioe) {
            Log.exception(ioe);
            throw new ParseException("PDF object tokenizer failed at endobj tag " + ioe.getMessage(), 0);
        }
        // A non-word token where "endobj" belongs is logged and tokens are skipped until "endobj"
        // appears. Reaching the end of input without finding it throws ParseException.
        if (st.ttype != StreamTokenizer.TT_WORD) {
            // for some PDFs, the endobj could be missing - log it, but don't throw an exception
            Log.error("PDF object tokenizer found type " + st.ttype + " where an endobj was expected (obj=" + objectNumber + ")");
            int oldtType = st.ttype;
            // scan until we find it
            while (!"endobj".equals(st.sval) && st.ttype != StreamTokenizer.TT_EOF) {
                try {
                    st.nextToken();
                } catch (IOException ioe) {
                    Log.exception(ioe);
                    throw new ParseException("PDF object tokenizer found type " + oldtType
                            + " where an endobj was expected (obj=" + objectNumber + ")", 0);
                }
            }
        }
        String end = st.sval;
        if ("endobj".equals(end)) {
            // do nothing
        } else {
            throw new ParseException("Found \"" + end + "\" where \"endobj\" was expected for object "
                    + objectNumber, 0);
        }
        return indirectObject;
    }

    /**
     * Takes the ids from the wrapped object. With null the ids keep their field defaults.
     */
    public PdfIndirectObject(PdfObject2 pdfObject) {
        this.value = pdfObject;
        if (pdfObject != null) {
            this.objectNumber = pdfObject.getObjectNumber();
            this.generationNumber = pdfObject.getGenerationNumber();
        }
    }

    /**
     * Writes these ids into the wrapped object as well, so both always agree.
     */
    public PdfIndirectObject(PdfObject2 pdfObject, int objectNumber, int generationNumber) {
        this.value = pdfObject;
        if (value != null) {
            value.setObjectId(objectNumber, generationNumber);
        }
        this.objectNumber = objectNumber;
        this.generationNumber = generationNumber;
    }

    public PdfObject2 getValue() {
        return value;
    }

    @Override
    public void write(OutputStream output) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append(objectNumber);
        sb.append(" ");
        sb.append(generationNumber);
        sb.append(" obj\n");
        output.write(sb.toString().getBytes("UTF-8"));
        if (value != null) {
            value.write(output);
        } else {
            // A null value is written as an empty dictionary so the output stays a valid object.
            output.write("<<>>\n".getBytes("UTF-8"));
        }
        output.write("\nendobj\n".getBytes("UTF-8"));
    }

    public void write(OutputStream output, boolean compress) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append(objectNumber);
        sb.append(" ");
        sb.append(generationNumber);
        sb.append(" obj\n");
        output.write(sb.toString().getBytes("UTF-8"));
        if (value != null) {
            value.write(output, compress);
        } else {
            output.write("<<>>\n".getBytes("UTF-8"));
        }
        output.write("\nendobj\n".getBytes("UTF-8"));
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(objectNumber);
        sb.append(" ");
        sb.append(generationNumber);
        sb.append(" obj");
        return sb.toString();
    }

    @Override
    public Object copy() {
        // Throws NullPointerException when the value is null.
        return new PdfIndirectObject((PdfObject2)value.copy(), objectNumber, generationNumber);
    }
}
