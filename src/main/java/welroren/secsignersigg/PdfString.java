package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * A literal PDF string "( ... )". The value holds one char per byte as read; a string made from
 * Java text with setEncoding("UTF-16") is written as FE FF and UTF-16BE bytes.
 */
class PdfString extends PdfObject2 {

    /**
     * This holds one char per byte (0 to 255), except after setEncoding("UTF-16"), when it holds
     * Java text.
     */
    protected String value;

    private String encoding;

    /** true while the value still holds encrypted bytes; they are decrypted once the object number is known */
    private boolean encrypted;

    public PdfString(String value) {
        this.value = value;
    }

    /**
     * Reads the string after its opening '(' up to the balanced ')', resolving the escapes.
     *
     * @param encrypted true if the document is encrypted; the value is then decrypted once its
     *        object id is set
     * @param raw true for values that are never encrypted (the O and U keys)
     */
    public PdfString(InputStream in, boolean encrypted, boolean raw) throws ParseException {
        StringBuffer sb = new StringBuffer();
        // The caller has already consumed the opening '(', hence depth 1. Unescaped inner
        // parentheses must balance and stay in the value.
        int depth = 1;
        try {
            int c = in.read();
            while (true) {
                if (c < 0) {
                    throw new ParseException("PDF string has no closing parenthesis", 0);
                }
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    if (--depth == 0) {
                        break;
                    }
                } else if (c == '\\') {
                    c = in.read();
                    switch (c) {
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case '\r':
                            // line continuation, CR or CR LF
                            c = in.read();
                            // The byte after a lone CR is not part of the escape; continue hands
                            // it to the loop without reading past it.
                            if (c != '\n') {
                                continue;
                            }
                            break;
                        // A backslash before LF joins the lines and adds nothing.
                        case '\n':
                            break;
                        default:
                            // This takes up to three octal digits, e.g. \101 gives 65. The mask
                            // keeps one byte, so \777 gives 255.
                            if (c >= '0' && c <= '7') {
                                int octal = c - '0';
                                c = in.read();
                                for (int i = 1; i < 3 && c >= '0' && c <= '7'; i++) {
                                    octal = octal * 8 + (c - '0');
                                    c = in.read();
                                }
                                sb.append((char) (octal & 0xFF));
                                // c already holds the byte after the digits, so the read below is
                                // skipped.
                                continue;
                            }
                            // A backslash at the end of input goes back to the loop, which then
                            // fails for the missing ')'.
                            if (c < 0) {
                                continue;
                            }
                            // Any other escaped byte stands for itself, as in \( \) \\, and the
                            // backslash is dropped.
                            sb.append((char) c);
                    }
                    c = in.read();
                    continue;
                }
                sb.append((char) c);
                c = in.read();
            }
        } catch (IOException e) {
            throw new ParseException("PDF string could not be read: " + e.getMessage(), 0);
        }
        this.value = sb.toString();
        // Values marked raw are never decrypted.
        this.encrypted = encrypted && !raw;
    }

    /**
     * @return the text; a value starting with the UTF-16 byte order mark FE FF is decoded
     */
    public String getValue() {
        // The BOM is checked only for byte values; a string set to UTF-16 already holds its text.
        if (encoding == null && value.length() >= 2 && value.charAt(0) == 0xFE && value.charAt(1) == 0xFF) {
            byte[] b = ByteUtil.toBytes(value);
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
        }
        return value;
    }

    /** @return the bytes as they are written */
    public byte[] getBytes() {
        if (encoding == null) {
            return ByteUtil.toBytes(value);
        }
        return ByteUtil.concat(new byte[] { (byte) 0xFE, (byte) 0xFF }, value.getBytes(StandardCharsets.UTF_16BE));
    }

    /**
     * @param encoding "UTF-16" to write the text as UTF-16BE with byte order mark
     */
    public void setEncoding(String encoding) {
        // Any other encoding name goes back to one byte per char.
        this.encoding = "UTF-16".equals(encoding) ? encoding : null;
    }

    @Override
    protected void decrypt() throws ParseException {
        // Decryption needs the object number, so it waits until the id is set. Clearing the flag
        // stops a second decryption.
        if (encrypted && getObjectNumber() > 0) {
            value = ByteUtil.fromBytes(PdfDecryption.decryptString(getBytes(), getObjectNumber(), getGenerationNumber()));
            encrypted = false;
        }
    }

    @Override
    public void write(OutputStream stream) throws IOException {
        byte[] b = getBytes();
        stream.write('(');
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '(' || b[i] == ')' || b[i] == '\\') {
                stream.write('\\');
                stream.write(b[i]);
            } else if (b[i] == '\r') {
                stream.write('\\');
                stream.write('r');
            } else {
                stream.write(b[i]);
            }
        }
        stream.write(')');
    }

    @Override
    public Object copy() {
        PdfString copy = new PdfString(value);
        copy.encoding = encoding;
        copy.encrypted = encrypted;
        copy.setObjectId(objectNumber, generationNumber);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by the bytes as written, so the same text with and without UTF-16 encoding
        // differs.
        return o instanceof PdfString && ByteUtil.areEqual(getBytes(), ((PdfString) o).getBytes());
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return getValue();
    }
}
