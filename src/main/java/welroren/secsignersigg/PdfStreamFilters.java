/*
 * Decodes PDF stream data for the standard filter set. decode picks an implementation by full or
 * abbreviated filter name, and each decoder is a static method taking the encoded bytes and
 * returning the decoded ones. Flate data is inflated with java.util.zip.Inflater and, when the
 * decode parameters name a predictor, passed through PredictorInputStream. LZW and CCITT fax
 * decoding are handed to LzwDecoder and CcittDecoder. CCITT fax needs the image size and
 * parameters, so it is reached only through ccittFaxDecode. No state is kept between calls.
 */
package welroren.secsignersigg;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.zip.Inflater;

class PdfStreamFilters {

    /**
     * Six full filter names followed by their abbreviations in the same order; decode accepts both
     * spellings.
     */
    public final static String filterNames[] = {"ASCII85Decode", "ASCIIHexDecode", "FlateDecode",
            "LZWDecode", "RunLengthDecode", "CCITTFaxDecode",

            "A85", "AHx", "Fl", "LZW", "RL", "CCF"};

    /**
     * Names are matched exactly and case-sensitively; FlateDecode goes through decodeFlate with no
     * parameters, so no predictor is applied. Error offset -2 marks the filter that needs
     * parameters, -1 an unknown one.
     */
    public final static byte[] decode(byte[] content, String filter) throws ParseException {

        if (filter.equals("ASCII85Decode") || filter.equals("A85")) {
            return ascii85Decode(content);
        } else if (filter.equals("ASCIIHexDecode") || filter.equals("AHx")) {
            return asciiHexDecode(content);
        } else if (filter.equals("FlateDecode") || filter.equals("Fl")) {
            return decodeFlate(content);
        } else if (filter.equals("RunLengthDecode") || filter.equals("RL")) {
            return runLengthDecode(content);
        } else if (filter.equals("LZWDecode") || filter.equals("LZW")) {
            return decodeLzw(content);
        } else if (filter.equals("CCITTFaxDecode") || filter.equals("CCF")) {
            throw new ParseException("Filter " + filter + " is supported, but cant be handled using that method (required parameter are missed)", -2);
        } else throw new ParseException("Filter " + filter + " is not supported", -1);

    }

    public final static byte[] decodeLzw(byte content[]) {

        // Reading the first two bytes requires at least two bytes of input; the check only logs
        // and decoding goes ahead either way.
        if (content[0] == (byte) 0x00 && content[1] == (byte) 0x01) {
            Log.debug("LZW flavour (00 01 ...) is not supported");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LzwDecoder dec = new LzwDecoder(0, 0, 0, 0);
        try {
            // An IOException from LzwDecoder ends decoding, and the bytes written to out before it
            // are returned.
            dec.decode(content, out);
        } catch (IOException e) {
            // return whatever was decoded so far
        }

        return out.toByteArray();
    }

    public final static byte[] lzwDecode(byte content[], int bitspercomponent, int width, int height) {
        // The callers pass the predictor as bitspercomponent and not the number of colour
        // components, so the row size is not known here: every decoded byte is returned.
        if (height < 0 || width < 0) {
            // Zero sizes are accepted; only negative ones are rejected, before any decoding.
            throw new IllegalArgumentException("Invalid image dimensions: " + width + "x" + height);
        }
        return decodeLzw(content);
    }

    /**
     * Each length byte L controls what follows: 0 to 127 copies the next L+1 bytes, 129 to 255
     * repeats the next byte 257-L times, and 128 ends the data. Example: 02 41 42 43 FE 58 80
     * decodes to ABCXXX.
     */
    public final static byte[] runLengthDecode(byte in[]) {
        if (in == null) return null;

        int b0, b1, c, dupCount, i;
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        int len = in.length;
        for (int k = 0; k < len; k++) {
            b0 = in[k];
            // Java bytes are signed, so 256 is added to bring the value into 0 to 255.
            if (b0 < 0) b0 += 256;
            if (b0 == 128) {
                // in schleife abbrechen...
                k = len;
            } else if (b0 > 128) {
                dupCount = 257 - b0;

                // A run cut off by the end of input makes in[++k] throw
                // ArrayIndexOutOfBoundsException, which is not caught here.
                b1 = in[++k];
                for (i = 0; i < dupCount; i++)
                    out.write(b1);
            } else {
                dupCount = 1 + b0;
                for (i = 0; i < dupCount; i++) {
                    c = in[++k];
                    out.write(c);
                }
            }
        }

        byte[] output = null;
        try {
            out.close();
        } catch (IOException e) {
            // nothing to in in this case, data is already written
        }
        output = out.toByteArray();
        out = null;
        return output;
    }


    /**
     * Pairs of hex digits become bytes, other characters such as whitespace are skipped, and '>'
     * ends the data. Example: 48 65 6c> gives 0x48 0x65 0x6C, and an odd final digit is padded
     * with 0, so 7> gives 0x70.
     */
    public final static byte[] asciiHexDecode(byte content[]) throws ParseException {

        byte[] output = null;

        // decode from String
        StringBuffer inp = null;
        try {
            inp = new StringBuffer();
            // Lines are read with the platform default charset and joined without their line
            // breaks, so a digit pair may be split across lines.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(new ByteArrayInputStream(content))
            );
            String line = "";
            while ((line = in.readLine()) != null) {
                inp.append(line);
            }
            in.close();
            in = null;
        } catch (Exception e) {
            throw new ParseException("error reading stream data in asci-mode:" + e.getMessage(), -2);
        }
        char c;

        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length);
        StringBuffer bb = new StringBuffer(2);
        for (int i = 0, l = inp.length(); i < l; ) {
            c = inp.charAt(i++);

            if (((c >= '0') & (c <= '9')) | ((c >= 'a') & (c <= 'f')) | ((c >= 'A') & (c <= 'F'))) {
                bb.append(c);
                if (bb.length() == 2) {

                    out.write(Integer.parseInt(bb.toString(), 16));
                    bb = new StringBuffer();
                }
            }

            if (c == '>') {
                break;
            }
        }

        // und wenn die Zeichen-länge ein Problem ergibt:
        if (bb.length() == 1) {
            bb.append('0');
            out.write(Integer.parseInt(bb.toString(), 16));
        }
        try {
            out.close();
        } catch (IOException e) {
            // nothing to in in this case, data is already written
        }
        output = out.toByteArray();
        out = null;
        return output;
    }


    //
    // ASCII 85 DECODE
    //
    public final static byte[] ascii85Decode(byte[] content) throws ParseException {
        ByteArrayInputStream in = new ByteArrayInputStream(content);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Ascii85Group ag;
        do {
            ag = decodeAscii85Group(in);
            try {
                out.write(ag.getBytes());
            } catch (Exception e) {
                throw new ParseException("IOException in decodeASCII85Decode on BAOS: " + e.getMessage(), 0);
            }
        } while (!ag.isLast());
        return out.toByteArray();
    }

    /**
     * Reads up to five characters and returns their bytes: z at the start stands for four zero
     * bytes, ~> alone ends the data, and a group cut short by ~> gives one byte fewer than it has
     * characters.
     */
    private static Ascii85Group decodeAscii85Group(InputStream in) throws ParseException {

        int c0 = nextAscii85Char(in);
        if (c0 == 'z') {
            return new Ascii85Group(new byte[4], false);
        }

        int c1 = nextAscii85Char(in);
        if (c1 == 'z')
            throw new ParseException("ASCII85 group contains z at pos 1.", 0);
        int c2, c3, c4;
        // n counts output bytes, one per character after the first.
        int n = 1;
        if (c0 == '~') {
            if (c1 != '>')
                throw new ParseException("ASCII85 group contains ~ at pos 0 but '" + (char) c1 + "' at pos 2.", 0);
            return new Ascii85Group(new byte[0], true);
        }
        // Subtracting 33 turns the characters '!' to 'u' into digits 0 to 84.
        c0 -= 33;
        if (c1 != '~')
            c1 -= 33;
        else throw new ParseException("ASCII85 group contains ~ at pos 1.", 0);

        c2 = nextAscii85Char(in);
        if (c2 == 'z')
            throw new ParseException("ASCII85 group contains z at pos 2.", 0);
        c3 = nextAscii85Char(in);
        if (c3 == 'z')
            throw new ParseException("ASCII85 group contains z at pos 3.", 0);
        if (c2 == '~') {
            if (c3 != '>')
                throw new ParseException("ASCII85 group contains ~ at pos 3 but '" + (char) c3 + "' at pos 4.", 0);
            // Missing digits are filled with 84, the largest digit, so the leading bytes that are
            // kept come out right once the unused low bytes are dropped.
            c2 = c3 = c4 = 84;
        } else {
            c2 -= 33;
            c4 = nextAscii85Char(in);
            n++;
            if (c4 == 'z')
                throw new ParseException("ASCII85 group contains z at pos 4.", 0);
            if (c3 == '~') {
                if (c4 != '>')
                    throw new ParseException("ASCII85 group contains ~ at pos 4 but '" + (char) c3 + "' at pos 5.", 0);
                c3 = c4 = 84;
            } else {
                c3 -= 33;
                n++;
                if (c4 == '~') {
                    c4 = nextAscii85Char(in);
                    if (c4 != '>')
                        throw new ParseException("ASCII85 group contains ~ at pos 5 but '" + (char) (c3 + 33) + "' at pos 6.", 0);
                    c4 = 84;
                } else {
                    c4 -= 33;
                    n++;
                }
            }
        }
        // Base 85 with the most significant digit first. Example: s8W-! gives digits 82, 23, 54,
        // 12, 0 and the value 4294967295, that is FF FF FF FF.
        long nL = (((((long) c0 * 85 + c1) * 85 + c2) * 85 + c3) * 85 + c4);
        // Five digits can reach 84 × (85^4 + 85^3 + 85^2 + 85 + 1) = 4437053124, which does not
        // fit in 32 bits, so larger values are rejected.
        if (nL > 0xFFFFFFFFl)
            throw new ParseException("Value of ASCII85 group is too large: " + nL, 0);
        byte[] result = new byte[n];
        // Bytes come out big-endian, taking the top n of the four.
        for (int i = 0; i < n; i++)
            result[i] = (byte) ((nL >> (8 * (3 - i)) & 0xFF));
        // A group shorter than four bytes only comes from ~>, so it is marked last.
        return new Ascii85Group(result, n < 4);
    }

    /**
     * Skips NUL, tab, line feed, form feed, carriage return and space; end of input is an error.
     */
    private static int nextAscii85Char(InputStream in) throws ParseException {
        int cExcess = 0;
        do {
            try {
                cExcess = in.read();
            } catch (Exception e) {
                throw new ParseException("IOException in getNextAscii85NonWhitespaceChar:" + e.getMessage(), 0);
            }
            if (0 > cExcess)
                throw new ParseException("Premature ASCII85 input end", 0);
        } while ((cExcess == 0) || (cExcess == 9) || (cExcess == 10) || (cExcess == 12) || (cExcess == 13) || (cExcess == 32));
        // The characters '!' to 'u' are digits, and '>' lies within that range, so the end marker
        // passes this check.
        if ((cExcess < '!') || ((cExcess > 'u') && (cExcess != 'z') && (cExcess != '~')))
            throw new ParseException("Illegal ASCII 85 character: " + (char) cExcess, 0);
        return cExcess;
    }


    // FLATE DECODE
    public final static byte[] decodeFlate(byte[] content) throws ParseException {
        return flateDecode(content, null);
    }

    public final static byte[] flateDecode(byte[] in, PdfDictionary decodeParams) throws ParseException {
        // The first inflate call may retry once; its result already has any predictor applied.
        byte[] result = inflate(in, decodeParams, true);
        return result;
    }

    /**
     * Null input gives null. If the Inflater fails, the input is retried once without its last
     * byte; that second call passes allowRetry false, so it cannot retry again.
     */
    private final static byte[] inflate(byte in[], PdfDictionary decodeParams, boolean allowRetry) throws ParseException {
        if (in == null) return null;

        byte[] result = null;
        Inflater inf = new Inflater();
        inf.setInput(in);
        int len = in.length;
        ByteArrayOutputStream bb = new ByteArrayOutputStream(len);
        // define how many bytes we can enter (maximum are 500 kb)
        int buflen = Math.min(len, 500 * 1024);
        byte buf[] = new byte[buflen];
        int n = -1;

        try {

            // inflate the bytes
            while (!inf.finished()) {

                n = 0;

                // When the input is used up before the end of the compressed data, inflate returns
                // 0 and the check below ends the loop instead of repeating forever.
                n = inf.inflate(buf);
                bb.write(buf, 0, n);

                // nur zur sicherheit noch mal prüfen
                if (inf.getRemaining() == 0 && n == 0)
                    break;
            }
        } catch (Exception e) {
            // The Inflater is ended on both paths so its native resources are freed.
            inf.end();
            if (allowRetry) {
                Log.warn("Could not deflate stream content due to: " + e.getMessage() + ". Will try a second run without last byte.");
                byte[] shortened = new byte[in.length - 1];
                System.arraycopy(in, 0, shortened, 0, in.length - 1);
                try {
                    return inflate(shortened, decodeParams, false);
                } catch (Exception e2) {
                    Log.warn("Second try to deflate stream content failed too: " + e2.getMessage());
                }
            }
            Log.exception(e);
            // If the retry also fails, its error is only logged and the first run's error is the
            // one thrown.
            throw new ParseException("Decompress error in " + (allowRetry ? "first" : "second") + " run: " + e, 0);
        }

        inf.end();
        // fertig...
        result = bb.toByteArray();

        PdfNumber pn = null;
        int predictor = 1;
        if (decodeParams != null) {
            pn = (PdfNumber) decodeParams.get("Predictor");
            if (pn != null) predictor = pn.intValue();
        }
        if (predictor != 1) {
            try {
                // The decode parameter entries are passed on along with the predictor value.
                PredictorInputStream pis = new PredictorInputStream(result, predictor, decodeParams != null ? decodeParams.getEntries() : null);
                int ib;
                int position = 0;
                while (-1 != (ib = pis.read())) {
                    if (result != null) {
                        // Predicted bytes are written back over the inflated array from the front,
                        // and the array is then cut to the number read.
                        result[position] = (byte) ib;
                    }
                    position++;
                }
                pis.close();
                if (result != null) {
                    if (position != result.length) {
                        byte[] nb = new byte[position];
                        System.arraycopy(result, 0, nb, 0, position);
                        result = nb;
                    }
                }
            } catch (Exception e) {
                // errors while applying the predictor are only logged
                Log.exception(e, "error while applying predictor");
            }
        }
        return result;
    }


    /**
     * Decodes into a buffer of rows × ceil(columns/8) bytes, taking K, Rows, Columns and BlackIs1
     * from decodeParms; without them K is 0, rows is height, columns is 1728 and BlackIs1 is
     * false.
     */
    public final static byte[] ccittFaxDecode(byte byteArray[], int width, int height, PdfDictionary decodeParms) {

        int k, i;

        PdfObject kO = null;

        boolean blackIs1;
        int columns = 1728;
        int rows = height;

        byte[] byteArrayCCITTFax;

        int format = 3;
        // handle the decode params
        if (decodeParms != null) {
            kO = decodeParms.get("K");
        }
        if (kO != null) {
            k = ((PdfNumber) kO).intValue();
        } else k = 0;


        // The sign of K picks the format code passed to CcittDecoder: 0 gives 3, positive gives 2,
        // negative gives 4.
        if (k == 0) {
            format = 3;
        } else if (k > 0) {
            format = 2;
        } else if (k < 0) {
            format = 4;
        }

        if (decodeParms != null) {
            // kO is reused for each key; with decodeParms null it stays null, so every default
            // applies.
            kO = decodeParms.get("Rows");
        }
        if (kO != null) {
            rows = ((PdfNumber) kO).intValue();
        } else rows = height;

        if (decodeParms != null) {
            kO = decodeParms.get("Columns");
        }
        if (kO != null) {
            columns = ((PdfNumber) kO).intValue();
        }

        blackIs1 = false;
        if (decodeParms != null) {
            kO = decodeParms.get("BlackIs1");
        }
        if (kO != null) {
            blackIs1 = ((PdfBoolean) kO).value;
        }

        // Example: 1728 columns round up to 216 bytes per row, so 100 rows need 21600 bytes; the
        // long product lets an oversized result be caught before the cast.
        long faxSize = (long) rows * ((columns + 7L) >> 3);
        if (rows < 0 || columns < 0 || faxSize > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid CCITTFax dimensions: " + columns + "x" + rows);
        }
        byteArrayCCITTFax = new byte[(int) faxSize];

        CcittDecoder decoder = new CcittDecoder(columns, rows, 1, format);
        try {
            // A decoder failure is only logged, and the buffer keeps whatever the decoder wrote,
            // still subject to the inversion below.
            decoder.decode(byteArray, byteArrayCCITTFax);
        } catch (Exception e) {
            Log.exception(e);
            // in this case, we can only hope for the best.....
        }

        if (!blackIs1) {
            for (i = 0; i < byteArrayCCITTFax.length; i++) {
                // 255 - b flips every bit of the byte, so 0x0F becomes 0xF0.
                byteArrayCCITTFax[i] = (byte) (255 - (byteArrayCCITTFax[i]));
            }
        }

        return (byteArrayCCITTFax);

    }

}
