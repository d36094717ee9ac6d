package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A low level PDF dictionary.
 */

class PdfDictionary extends PdfObject2 {

    //
    // Members...
    //
    private HashMap entries;
    private byte[] streamBytes;
    private byte[] decodedCache;
    private boolean decrypted;
    private boolean xrefOrObjStream; // special handling

    private boolean isImage;
    private PdfSignatureWriter document;
    private ByteRange imageRange;

    public PdfDictionary(PdfSignatureWriter document) {
        this.document = document;
        this.entries = new HashMap();
    }


    /**
     * If setStreamData fails, the given bytes are kept unchanged as the stream content, and this
     * call adds no Filter or Length entry.
     */
    public PdfDictionary(PdfSignatureWriter document, byte[] anyBytes, boolean isCompressed) {
        this(document);
        try {
            setStreamData(anyBytes, isCompressed);
        } catch (ParseException e) {
            Log.error("error assigning stream content: " + e.getMessage());
            streamBytes = anyBytes;
        }
    }

    /**
     * Constructor used by PDF parser.
     *
     * @throws ParseException
     */
    public PdfDictionary(StreamTokenizer t, PdfInput pdf,
                         PdfSignatureWriter doc, boolean isStream, boolean decrypted) throws ParseException {
        // Reads key/value pairs up to the closing ">>" and then, when isStream is set, the stream
        // data that follows.
        this(doc);
        this.decrypted = decrypted;

        isImage = false;

        while (true) {
            try {
                t.nextToken();
            } catch (IOException e) {
                Log.exception(e);
                throw new ParseException("Could not get the next token in dictionary: " + e.getMessage(), 0);
            }
            if (t.ttype == '>') {
                break;
            } else {
                // What kind of key do we get here?
                t.pushBack();
                PdfObject2 key = PdfObject2.parse(t, pdf, doc, false, false, decrypted);
                // If PDF file is correct, it has to a PDF name
                if (key instanceof PdfName) {
                    String name = ((PdfName) key).getName();
                    // Values of the O and U keys are parsed with insideHexString set, which turns
                    // a parenthesised string into a StandardSecurityHandler.
                    PdfObject2 aux = PdfObject2.parse(t, pdf, doc, false, name.equals("O") || name.equals("U"), decrypted);
                    // A repeated key replaces the earlier value.
                    this.entries.put(name, aux);
                } else {
                    throw new ParseException("Name in dictionary is not of type name, "
                            + "but " + key.getClass().getName(), 0);
                }
            }
        }
        try {
            t.nextToken();
        } catch (IOException e) {
            Log.exception(e);
            throw new ParseException("Could not get the second '>' in dictionary: " + e.getMessage(), 0);
        }
        if (t.ttype != '>') {
            throw new ParseException("PDF tokenizer found type " + t.ttype +
                    " instead of the the second '>' in dictionary.", 0);
        }

        // check stream type
        PdfObject obj = getResolved("Type");
        // Only ObjStm and XRef streams get their decoded bytes cached by getDecodedStream.
        if (obj != null && obj instanceof PdfName &&
                (obj.equals("ObjStm") || obj.equals("XRef"))) {
            xrefOrObjStream = true;
        }

        // check if Stream contains an image
        obj = getResolved("Subtype");
        // An image stream with a Length is not copied. Only its byte range in the file is
        // recorded.
        if (obj != null && obj.equals("Image") && get("Length") != null) {
            isImage = true;
            imageRange = new ByteRange();
        }

        // Is there a stream?
        if (isStream) {
            boolean endstreamFound = false;
            try {
                boolean wasS = false;
                // Skips bytes 0x00 to 0x20 after ">>". The mark is renewed before each read, so a
                // reset returns to the first non-whitespace byte.
                while (true) {
                    pdf.mark(1);
                    int c = pdf.read();
                    if (c == 's')
                        wasS = true;
                    else if (0 <= c && c <= 0x20)
                        continue;
                    break;
                }
                // Does stream exist?
                if (wasS) {
                    // If the bytes after 's' do not match, the stream counts as absent, and the
                    // reset at the end of the constructor rewinds the input.
                    if ('t' == pdf.read() && 'r' == pdf.read() && 'e' == pdf.read() && 'a' == pdf.read() && 'm' == pdf.read()) {
                        endstreamFound = true;
                        //I think we are at the start of the stream, but it's too imortant to
                        // be sure. If the stream does not start exactly here, the whole document
                        // will be broken.
                        pdf.mark(2);
                        int c = pdf.read();
                        if (c == '\r') {
                            if ('\n' != pdf.read())
                                pdf.reset();
                        } else {
                            if (c != '\n')
                                pdf.reset();
                        }
                        // The image range starts at the first data byte, after the end of line.
                        if (isImage) {
                            imageRange.setStart(pdf.getFilePointer());
                        }
                    }
                }
            } catch (Exception e) {
                Log.exception(e);
                throw new ParseException("Could not read the stream token after dictionary: " + e.getMessage(), 0);
            }


            // This is a stream!
            if (endstreamFound) {
                boolean ndstreamAccepted = false;
                PdfObject aux = (PdfObject) this.entries.get("Length");

                if (null == aux) {
                    throw new ParseException("There is no Length entry in dictionary for streamlength.", 0);
                } else {
                    int streamLength = 0;
                    if (aux instanceof PdfReference) {
                        // An indirect Length is resolved through the document and must be a
                        // PdfNumber.
                        PdfNumber number = (PdfNumber) doc.getObject(((PdfReference) aux).getObjectNumber()).getValue();
                        streamLength = number.intValue();
                    } else {
                        streamLength = ((PdfNumber) aux).intValue();
                    }

                    ByteArrayOutputStream streamBuffer =
                            new ByteArrayOutputStream();

                    // Read stream
                    try {
                        byte[] endstream = {101, 110, 100, 115, 116, 114, 101, 97, 109};
                        int match = 0;
                        int bytesRead = 0;

                        // The Length entry points beyond the end of the input
                        boolean lengthTooLong = streamLength < 0 || pdf.length() - pdf.getFilePointer() < streamLength;
                        if (!lengthTooLong) {
                            if (this.isImage) {
                                // Image data is skipped over, not read. Only the end of its range
                                // is stored.
                                pdf.seek(pdf.getFilePointer() + streamLength);
                                imageRange.setEnd(pdf.getFilePointer());
                            } else {
                                byte[] inBuffer = new byte[streamLength];
                                pdf.read(inBuffer);
                                streamBuffer.write(inBuffer);
                                bytesRead += streamLength;
                                inBuffer = null;
                            }
                            // Marks where the end keyword should begin, so a full match can rewind
                            // to it.
                            pdf.mark(endstream.length);
                        }

                        boolean partialMatch = false;
                        boolean endReached = false;
                        // Scans forward for the byte pattern in endstream. Bytes that match no
                        // part of it are not kept. A prefix that matched and then broke off is
                        // written to streamBuffer. On a full match the input is reset to the last
                        // mark, at the start of the keyword, so the tokenizer reads the keyword
                        // again below.
                        while (!endReached) { // lesen bis 'endstream'
                            int c = pdf.read();
                            // Input that ends before the keyword fails the whole dictionary.
                            if (c < 0)
                                throw new IOException("End of input reached before endstream");
                            if (c == endstream[match]) {
                                partialMatch = true;
                                match++;
                                if (match == endstream.length) {
                                    pdf.reset();
                                    endReached = true;
                                }
                            } else {
                                if (partialMatch) {
                                    streamBuffer.write(endstream, 0, match);
                                    partialMatch = false;
                                }
                                pdf.mark(endstream.length);
                                match = 0;
                            }
                            // bytesRead counts the Length bytes read above plus every scanned
                            // byte, including the keyword.
                            bytesRead++;
                        }

                        if (lengthTooLong) {
                            // Example, with k as the length of endstream: the data starts at
                            // offset 100 and the keyword at 160. bytesRead is then 60 + k,
                            // streamLength becomes 60, and the seek goes to 160 - (60 + k) + k =
                            // 100.
                            streamLength = bytesRead - endstream.length;  // Cut off EndStream
                            if (!this.isImage) {
                                // Marks the position just before the keyword, so reset returns
                                // there after the reread.
                                pdf.mark(0);
                                pdf.seek(pdf.getFilePointer() - bytesRead + endstream.length);
                                byte[] inBuffer = new byte[streamLength];
                                pdf.readFully(inBuffer);
                                pdf.reset();
                                // Only streamLength shrinks here. The whole buffer is still
                                // written, and the cut happens when streamBytes is built below.
                                while (inBuffer[streamLength - 1] == 0x0A || inBuffer[streamLength - 1] == 0x0D)  // Cut off trailing CRs and LFs
                                    --streamLength;
                                streamBuffer.reset();
                                streamBuffer.write(inBuffer);
                                inBuffer = null;


                            } else {
                                imageRange.setEnd(pdf.getFilePointer());
                            }
                        }
                    } catch (Exception e) {
                        Log.exception(e);
                        throw new ParseException("Could not read stream data, len=" + streamLength +
                                ": " + e.getMessage(), 0);
                    }

                    // Do not copy streams referring to an image.
                    if (!this.isImage) {
                        this.streamBytes = streamBuffer.toByteArray();
                        // Drops bytes beyond streamLength, such as partial-match fragments or
                        // trailing CR and LF. A streamLength of 0 or 1 leaves the buffer as it is.
                        if (this.streamBytes.length > streamLength && streamLength > 1) {
                            // Cut off trailing LFs
                            byte[] dummyBytes = this.streamBytes;
                            this.streamBytes = new byte[streamLength];
                            System.arraycopy(dummyBytes, 0, this.streamBytes, 0, streamLength);
                        }
                    }
                    streamBuffer = null;
                }

                // Stream end
                try {
                    t.nextToken();
                } catch (IOException e) {
                    Log.exception(e);
                    throw new ParseException("Could not get the endstream: " + e.getMessage(), 0);
                }
                // The tokenizer resumes just before the keyword, so the next word must be
                // endstream.
                if (t.ttype == StreamTokenizer.TT_WORD) {
                    if (false == t.sval.equals("endstream") && !(ndstreamAccepted && t.sval.equals("ndstream"))) {
                        throw new ParseException("Found \"" + t.sval + "\" instead of endstream.", 0);
                    }
                } else {
                    throw new ParseException("endstream is of type pdfObjTokenizer.ttype", 0);
                }
            }

            // No stream keyword was found. Rewind so the next token is read from the first byte
            // after the whitespace.
            if (this.streamBytes == null && !this.isImage) {
                try {
                    pdf.reset();
                } catch (Exception e) {
                    throw new ParseException("Stream.reset() failed in PDF dict.", 0);
                }
            }
        }
    }


    /**
     * Returns all the entries of the dictionary with their values as strings.
     *
     * @return not <code>null</code> but possibly empty map
     */
    public Map getEntries() {
        // Values are stored as their toString forms, so the map is a snapshot that later changes
        // to the dictionary do not affect.
        HashMap map = new HashMap();
        Iterator it = keyIterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            map.put(key, entries.get(key).toString());
        }
        return map;
    }

    /**
     * Returns a copy of all keys contained in this dictionary.
     *
     * @return this dictionary's keys, not <code>null</code>
     */
    public List keys() {
        // Returns a new list, so changing it does not change the dictionary.
        Set keySet = entries.keySet();
        ArrayList result = new ArrayList();
        result.addAll(keySet);
        return result;
    }

    /**
     * Returns a PDFObject associated with the key.
     */
    public PdfObject get(String key) {
        return (PdfObject) entries.get(key);
    }

    /**
     * Returns a PDFObject associated with the key, resolving references.
     */
    public PdfObject getResolved(String key) throws ParseException {
        // A reference the document cannot resolve is returned as the PdfReference itself, not as
        // null.
        PdfObject retVal = (PdfObject) entries.get(key);
        if (retVal != null) {
            if (retVal instanceof PdfReference) {
                int refNumber = ((PdfReference) retVal).getObjectNumber();
                PdfIndirectObject ref = document.getObject(refNumber);
                if (ref != null)
                    retVal = ref.getValue();
            }
        }
        return retVal;
    }

    /**
     * Removes a PDFObject associated with the key and returns this object.
     */
    public PdfObject remove(String key) {
        return (PdfObject) entries.remove(key);
    }

    /**
     * Returns the size of this dictionary.
     */
    public int size() {
        return entries.size();
    }

    /**
     * Returns the keys of this dictionary.
     */
    public Iterator keyIterator() {
        return entries.keySet().iterator();
    }

    /**
     * Returns true if this dictionary contains no entries.
     */
    public boolean isEmpty() {
        return size() < 1;
    }

    /**
     * Returns true if this dictionary contains an dictionary entry for the given key.
     *
     * @param key a key
     * @return true if the key is available, else false.
     */
    public boolean hasKey(String key) {
        // A key mapped to null counts as absent, here and in hasEntry.
        return get(key) != null;
    }


    /**
     * Associates the specified PDFObject with the specified key in this map
     * (optional operation).
     *
     * @param key   key with which the specified value is to be associated
     * @param value value to be associated with the specified key
     * @return previous value associated with specified key, or null if there
     * was no mapping for key.  (A null return can also indicate that
     * the map previously associated null with key, if the implementation
     * supports null values.)
     */
    public PdfObject put(String key, PdfObject value) {
        // Direct values still numbered 0 take this dictionary's object and generation number,
        // which also runs their decrypt. References keep their own numbers.
        if (!(value instanceof PdfReference)) {
            if (value instanceof PdfObject2) {
                PdfObject2 tempValue = (PdfObject2) value;
                if (tempValue.getObjectNumber() == 0) {
                    tempValue.setObjectId(this.getObjectNumber(), this.getGenerationNumber());
                }
            }
        }
        return (PdfObject) entries.put(key, value);
    }


    /**
     * Returns true if this dictionary contains the given dictionary entry.
     */
    public boolean hasEntry(String key) {
        return get(key) != null;
    }

    /**
     * Returns if this dictionary has stream data.
     */
    public boolean hasStreamData() {
        // A parsed image keeps only its range until decrypt copies the data out.
        if (this.isImage && imageRange != null)
            return true;
        return streamBytes != null;
    }

    /**
     * Returns the stream data.
     */
    public byte[] getStreamBytes() {
        if (this.isImage && imageRange != null) {
            // Each call copies the range out of the document bytes into a new array.
            byte[] imageBytes = new byte[imageRange.getLength()];
            System.arraycopy(document.pdfBytes, (int) imageRange.getStart(), imageBytes, 0, imageBytes.length);

            return imageBytes;
        }

        return streamBytes;
    }

    /**
     * Returns the number of bytes in this dictionary's stream.
     */
    public int getStreamLength() {
        if (this.isImage && imageRange != null) {
            return imageRange.getLength();
        }

        if (streamBytes == null)
            return 0;
        return streamBytes.length;
    }

    /**
     * Copy this dictionary.
     */
    @Override
    public Object copy() {
        PdfDictionary retVal = new PdfDictionary(document);

        //copy entries
        Iterator it = entries.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            PdfObject orig = (PdfObject) entries.get(key);
            retVal.entries.put(key, orig.copy());
        }

        //copy stream data
        if (this.streamBytes != null) {
            byte[] data = new byte[this.streamBytes.length];
            System.arraycopy(this.streamBytes, 0, data, 0, data.length);
            retVal.streamBytes = data;
        }

        // The copy keeps the image range, so it still reads from the same document bytes.
        if (this.isImage && this.imageRange != null) {
            retVal.isImage = true;
            retVal.imageRange = new ByteRange(this.imageRange.getStart(), this.imageRange.getEnd());
        }

        retVal.document = this.document;
        // Marked as decrypted before setObjectId, so the copied content is not decrypted a second
        // time.
        retVal.decrypted = true;

        retVal.setObjectId(super.objectNumber, super.generationNumber);

        return retVal;
    }

    /**
     * Decrypts the stream bytes.
     *
     * @throws ParseException on errors during decryption
     */
    @Override
    protected void decrypt() throws ParseException {
        // Runs at most once per object. The flag is set even when nothing was decrypted, for
        // example when document is null or not valid.
        if (!this.decrypted) {

            // Image streams are copied out of the document bytes once they are decrypted
            if (this.isImage && (document != null) && (document.getValid())) {
                // The decrypted image is kept in streamBytes and the range is dropped, so later
                // reads return decrypted data instead of the file bytes.
                streamBytes = PdfDecryption.decryptData(getStreamBytes(), getObjectNumber(), getGenerationNumber());
                imageRange = null;
                isImage = false;
            } else if (streamBytes != null && (document != null) && (document.getValid())) {
                streamBytes = PdfDecryption.decryptData(streamBytes, getObjectNumber(), getGenerationNumber());
            }
            this.decrypted = true;
        }
    }


    /**
     * Gets the decoded stream bytes of this dictionary.
     */
    public byte[] getDecodedStream() throws ParseException {
        if (null == getStreamBytes())
            return null;

        // Is it already decoded and can be returned aus cache?
        if (xrefOrObjStream && decodedCache != null)
            return decodedCache;

        // Decoded data contains decoded bytes
        byte[] decodedData = getStreamBytes();

        PdfObject filterObject = getResolved("Filter");

        //no filter -> return bytes
        if (null == filterObject) {
            if (xrefOrObjStream)
                decodedCache = decodedData;
            return decodedData;
        } else {
            String[] filters;
            // Filter is PdfName
            if (filterObject instanceof PdfName) {
                filters = new String[1];
                filters[0] = ((PdfName) filterObject).getName();
            }

            // Filter is PdfArray
            else if (filterObject instanceof PdfArray) {
                PdfArray array = (PdfArray) filterObject;
                filters = new String[array.size()];
                // A Filter array must hold only names, and the filters are applied in array order.
                for (int i = 0; i < array.size(); i++)
                    filters[i] = ((PdfName) array.get(i)).getName();
            }

            // Cannot be decoded
            else {
                throw new ParseException("Filter of PDF object is of type " +
                        filterObject.getClass().getName(), 0);
            }

            String filterName = null;
            // Decode all Filters
            try {
                //Get Decode parameters, first from DecodeParms, then from DP (abbreviation).
                PdfObject decodeParms = getResolved("DecodeParms");
                // A DecodeParms value that is not a single dictionary, such as an array, is not
                // used.
                if (decodeParms == null)
                    decodeParms = getResolved("DP");
                PdfDictionary decodeParamsDict = null;
                if (decodeParms != null && decodeParms instanceof PdfDictionary)
                    decodeParamsDict = (PdfDictionary) decodeParms;

                for (int i = 0; i < filters.length; i++) {
                    filterName = filters[i];

                    // A leading 0x0D before FlateDecode data is dropped before decoding.
                    if ((filterName.equals("FlateDecode")) && decodedData[0] == 0x0D) { // Invalid start of FlateDecode
                        // Remove 0x0D
                        byte[] dummyBuffer = new byte[decodedData.length - 1];
                        System.arraycopy(decodedData, 1, dummyBuffer, 0, dummyBuffer.length);
                        decodedData = dummyBuffer;
                    }

                    // Decode parameters are passed only for FlateDecode. Every other filter is
                    // decoded without them.
                    if (filterName.equals("FlateDecode") && decodeParamsDict != null)
                        decodedData = PdfStreamFilters.flateDecode(decodedData, decodeParamsDict);
                    else
                        decodedData = PdfStreamFilters.decode(decodedData, filterName);
                }
            } catch (Exception e) {
                Log.exception(e);
                // filterName names the filter that failed, or is null if the failure came before
                // the loop.
                throw new ParseException("Error decoding object " + super.objectNumber + " " + super.generationNumber + " obj using " +
                        filterName + ": " + e.getMessage(), 0);
            }

            if (xrefOrObjStream)
                decodedCache = decodedData;

            return decodedData;
        }
    }


    /**
     * Set the object/generation number.
     */
    @Override
    public void setObjectId(int objectNumber, int generationNumber) {
        // The new id is passed to every entry, each of which must be a PdfObject2, and each entry
        // is decrypted with it.
        super.setObjectId(objectNumber, generationNumber);
        // Set the object id in there content?
        Iterator it = entries.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            PdfObject2 orig = (PdfObject2) entries.get(key);
            orig.setObjectId(this.getObjectNumber(), this.getGenerationNumber());
        }
    }


    /**
     * Flate deflates the new content and puts it into the dictionary.
     *
     * @throws ParseException on errors
     */
    public void setStream(byte[] newBytes) throws ParseException {
        // Always compresses, and sets Filter to FlateDecode.
        setStreamData(newBytes, true);
    }

    /**
     * Puts the new content into the dictionary, flate deflated if wanted.
     *
     * @throws ParseException on errors during stream compressing
     */
    public void setStreamData(byte[] newBytes, boolean compressed) throws ParseException {
        // Deflate if wanted
        if (compressed) {
            // An existing Filter is replaced only when compressing. Uncompressed data keeps
            // whatever Filter is already present.
            this.streamBytes = FlateEncoder.deflate(newBytes);
            this.put("Filter", new PdfName("/FlateDecode"));
        } else {
            streamBytes = newBytes;
        }
        // Remove old Reference for length
        PdfObject aux = (PdfObject) this.entries.get("Length");
        // The indirect Length object is removed from the document, since Length is replaced by a
        // direct number.
        if (null != aux && aux instanceof PdfReference) {
            document.removeObject(((PdfReference) aux).getObjectNumber());
        }
        // Length is the byte count after compression, if any.
        this.put("Length", new PdfNumber(BigInteger.valueOf(streamBytes.length)));
    }

    /**
     * Writes this PDFObject to an OutputStream.
     *
     * @throws IOException may be thrown on I/O operations
     */
    @Override
    public void write(OutputStream stream) throws IOException {
        write(stream, false);
    }

    @Override
    public void write(OutputStream stream, boolean decrypt) throws IOException {
        stream.write("<< ".getBytes("UTF-8"));

        // Keys are written in HashMap order, one entry per line. Every value must be a PdfObject2.
        Iterator it = entries.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            PdfObject2 orig = (PdfObject2) entries.get(key);
            stream.write(("/" + key).getBytes("UTF-8"));
            stream.write(" ".getBytes("UTF-8"));
            orig.write(stream, decrypt);
            stream.write("\n".getBytes("UTF-8"));
        }
        stream.write(">>".getBytes("UTF-8"));


        byte[] outBuffer = getStreamBytes();
        if (null != outBuffer) {
            stream.write("\nstream\n".getBytes("UTF-8"));

            // With decrypt set, both the entries and the stream bytes go through PdfDecryption
            // before they are written.
            if (decrypt) {
                try {
                    byte[] encryptedContent = PdfDecryption.decryptString(outBuffer, getObjectNumber(), getGenerationNumber());
                    stream.write(encryptedContent);
                    encryptedContent = null;
                } catch (ParseException e) {
                    throw new IOException("error during dictionarys streamcontent encryption: " + e.getMessage());
                }
            } else {
                stream.write(outBuffer);
            }

            stream.write("\nendstream".getBytes("UTF-8"));
        }
    }

    @Override
    public String toString() {
        String content = this.getEntries().toString();
        // len is -1 when there are no streamBytes. A parsed image stream shows sc=false because
        // its data sits in imageRange.
        content += " sc=" + (this.streamBytes != null) + " len=" + (streamBytes != null ? (streamBytes.length) : -1);
        return content;
    }
}
