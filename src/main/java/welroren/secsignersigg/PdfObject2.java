/*
 * Reads one PDF object from a StreamTokenizer, choosing its kind from the first token: words
 * become numbers, references, booleans or null; '[' an array; '(' a string; '/' a name; '<' a
 * dictionary or a hex string. Parsing is recursive, since the PdfDictionary constructor calls
 * parse for each key and value. Lookahead tokens are pushed back so that the caller's next read
 * starts after this object. The base class also ties an object to its object and generation
 * numbers, and setting them triggers the overridable decrypt hook.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

abstract class PdfObject2 extends PdfObject implements Cloneable {

    /**
     * streamExpected matters only for a '<<' dictionary, insideHexString selects
     * StandardSecurityHandler for '(' strings, and decrypted is handed to the dictionary. Every
     * tokenizer IOException is logged and rethrown as a ParseException with offset 0.
     */
    public static PdfObject2 parse(StreamTokenizer st, PdfInput pdf,
                                   PdfSignatureWriter doc, boolean streamExpected, boolean insideHexString, boolean decrypted) throws ParseException {
        PdfObject2 obj = null;
        try {
            st.nextToken();
        } catch (IOException e) {
            Log.exception(e);
            throw new ParseException("PDF object tokenizer failed at first token: " + e.getMessage(), 0);
        }

        if (st.ttype == StreamTokenizer.TT_WORD) {
            // PdfNumber2.parse returns null for a word that is not a number, so a non-null result
            // starts the check for an 'a b R' reference.
            PdfNumber2 firstNum = PdfNumber2.parse(st.sval);
            if (null != firstNum) {
                try {
                    st.nextToken();
                } catch (IOException e) {
                    Log.exception(e);
                    throw new ParseException("Could not get the next token after number " + firstNum + ": " + e.getMessage(), 0);
                }

                if (st.ttype == StreamTokenizer.TT_WORD) {
                    PdfNumber2 secondNum = PdfNumber2.parse(st.sval);
                    if (null != secondNum) {
                        try {
                            st.nextToken();
                        } catch (IOException e) {
                            Log.exception(e);
                            throw new ParseException("PDF object tokenizer failed at " +
                                    "R " + e.getMessage(), 0);
                        }
                        // A reference is built only when the third token is the word R; for
                        // example '12 0 R' gives PdfReference(12, 0), while '12 0 obj' leaves obj
                        // null.
                        if (st.ttype == StreamTokenizer.TT_WORD) {
                            // Test for 'R'
                            String object = st.sval;
                            // Tets for reference
                            if (null == PdfNumber2.parse(object)) {
                                if ("R".equals(object)) {
                                    // Is it a reference?
                                    if (firstNum instanceof PdfNumber) {
                                        if (secondNum instanceof PdfNumber) {
                                            obj = new PdfReference(((PdfNumber) firstNum).intValue(), ((PdfNumber) secondNum).intValue());
                                        } else {
                                            throw new ParseException("second num of object ref has comma: " + secondNum, 0);
                                        }
                                    }
                                    // It is not a reference...
                                    else {
                                        throw new ParseException("first num of object ref has comma: " + firstNum, 0);
                                    }
                                }
                            }
                        }
                        // When no reference was built, the lookahead is pushed back and the first
                        // number alone becomes the result.
                        if (obj == null) {
                            st.pushBack();
                        }
                    }
                    if (obj == null) {
                        st.pushBack();
                        obj = firstNum;
                    }

                } else {
                    // A number followed by a non-word token, such as '5 ]', is returned alone, and
                    // the ']' is pushed back for the caller.
                    st.pushBack();
                    obj = firstNum;
                }
            } else if (st.sval.equals("true")) {
                obj = new PdfBoolean(true);
            } else if (st.sval.equals("false")) {
                obj = new PdfBoolean(false);
            } else if (st.sval.equals("null")) {
                obj = new PdfNull();
            } else {
                String object = st.sval;
                try {
                    // An unknown word always fails, and its UTF-8 bytes are added to the message
                    // in hex. UTF-8 is required on every Java platform, so the catch only converts
                    // the checked exception.
                    throw new ParseException("Do not know the type of string " +
                            object + " (" + Hex.encode(object.getBytes("UTF-8")) + ")", 0);
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException("JVM does not know " +
                            "UTF-8: " + e.getMessage());
                }
            }
        } else if (st.ttype == '[') {
            // Get array
            obj = new PdfArray(st, pdf, doc);
        } else if (st.ttype == '(') {
            // Get string
            if (insideHexString) {
                // The dictionary parser sets insideHexString for the values of keys O and U, so
                // those parenthesised strings become StandardSecurityHandler objects.
                obj = new StandardSecurityHandler(pdf, doc.getValid());
            } else {
                obj = new PdfString(pdf, doc.getValid(), insideHexString);
            }
        } else if (st.ttype == '/') {
            try {
                st.nextToken();
            } catch (IOException e) {
                Log.exception(e);
                throw new ParseException("Could not get the next token after '/': " + e.getMessage(), 0);
            }
            // The slash is put back in front of the name text, so '/Type' yields a PdfName built
            // from '/Type'.
            obj = new PdfName("/" + st.sval);
        } else if (st.ttype == '<') {
            try {
                st.nextToken();
            } catch (IOException e) {
                Log.exception(e);
                throw new ParseException("Could not get the next token after first '<': " + e.getMessage(), 0);
            }
            // Stream?
            if (st.ttype == '<') {
                // Get stream
                obj = new PdfDictionary(st, pdf, doc, streamExpected, decrypted);
            } else if (st.ttype == '>') {
                // '<>' gives an empty hex string.
                obj = new HexString("");
            } else if (st.ttype == StreamTokenizer.TT_WORD) {
                StringBuffer buff = new StringBuffer(st.sval);
                try {
                    st.nextToken();
                } catch (IOException e) {
                    Log.exception(e);
                    throw new ParseException("Could not get the next token after a hex string: " + e.getMessage(), 0);
                }
                // Word tokens are joined with no separator until '>', so the words 48 and 65 give
                // HexString '4865'; any other token type inside throws.
                while (st.ttype != '>') {
                    if (st.ttype == StreamTokenizer.TT_WORD) {
                        buff.append(st.sval);
                        try {
                            st.nextToken();
                        } catch (IOException e) {
                            Log.exception(e);
                            throw new ParseException("Could not get the next token " +
                                    "of a hex string: " + e.getMessage(), 0);
                        }
                    } else {
                        throw new ParseException("PDF tokenizer found type " + st.ttype + "='" +
                                (char) st.ttype + "' after hex string.", 0);
                    }
                }
                obj = new HexString(buff.toString());
            } else {
                throw new ParseException("PDF tokenizer found type " + st.ttype + "='" +
                        (char) st.ttype + "' after first '<'", 0);
            }
        }
        // nothing of the above. weird!
        else {
            throw new ParseException("PDF tokenizer found type " + st.ttype + "='" +
                    (char) st.ttype + "' at start of object", 0);
        }
        return obj;
    }

    //
    // Constructor(s).
    //
    public PdfObject2() {
        super();
    }

    /**
     * Set the object/generation number.
     *
     * @param objNum  the object number
     * @param genNum  the generation number
     */
    public void setObjectId(int objNum, int genNum) {
        // The numbers are stored before decrypt runs, since the PdfDictionary override passes them
        // to PdfDecryption.decryptData. Decrypt errors are only logged, so setObjectId never
        // throws.
        super.objectNumber = objNum;
        super.generationNumber = genNum;

        try {
            decrypt();
        } catch (ParseException e) {
            Log.error("stream data could not be decrypted: " + e.getMessage());
        }
    }

    /**
     * Implement content decryption here.
     *
     * @throws ParseException on errors during decryption
     */
    protected void decrypt() throws ParseException {
        // nothing to do - override as neccessary
    }

    /**
     * Copies this object.
     *
     * @return the deep copy, not <code>null</code>
     */
    @Override
    public abstract Object copy();

    /**
     * Writes this PDFObject to an OutputStream.
     *
     * @throws IOException may be thrown on i/o stream errors
     */
    @Override
    public abstract void write(OutputStream os) throws IOException;

    /**
     * Writes this PDFObject to an OutputStream.
     *
     * @throws IOException may be thrown on i/o stream errors
     */
    public void write(OutputStream os, boolean decrypt) throws IOException {
        // The default ignores the decrypt flag; PdfDictionary overrides this method to pass the
        // flag on to its entries and its stream.
        write(os);
    }

}
