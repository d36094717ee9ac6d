package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;

/**
 * Base of every DER value. getBodyLength/getBodyBytes are the content octets, getTotalLength/getEncoded
 * the whole tag-length-value encoding that encodeTo writes.
 */
abstract class Asn1Object implements Serializable {

    /** content octets, if the value keeps them */
    protected byte[] value;

    /** stream to read the content octets from, instead of value */
    protected transient InputStream valueStream;

    protected void setValue(byte[] value) {
        this.value = value;
    }

    protected void setValueStream(InputStream valueStream) {
        this.valueStream = valueStream;
    }

    /** @return the number of content octets */
    public abstract long getBodyLength();

    /** @return the number of octets of the whole encoding (header and content) */
    public long getTotalLength() {
        long len = getBodyLength();
        try {
            // Only the header's size is needed, so it is written into a throwaway stream. This
            // assumes a one-octet tag, so a value with tag number 31 or above must override.
            // Example: 200 content octets give a length of 81 C8, a 3-octet header and 203 in
            // total.
            return len + Asn1Parser.writeHeader(new ByteArrayOutputStream(), 4, false, false, len);
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream does not fail, so this is not expected to happen.
            throw new IllegalStateException(e.toString());
        }
    }

    /** Writes the whole DER encoding. */
    public abstract void encodeTo(OutputStream out) throws IOException;

    /** @return the whole DER encoding */
    public byte[] getEncoded() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encodeTo(out);
        return out.toByteArray();
    }

    /** @return the content octets, without tag and length */
    public byte[] getBodyBytes() throws IOException {
        // Returns the kept array itself, not a copy, so changes by the caller change this value.
        if (value != null)
            return value;
        byte[] all = getEncoded();
        // The header size is the difference between the whole encoding and the content length.
        // This holds only while getBodyLength matches what encodeTo writes.
        int header = (int) (all.length - getBodyLength());
        byte[] body = new byte[all.length - header];
        System.arraycopy(all, header, body, 0, body.length);
        return body;
    }

    /** @return whether the encoding is primitive (not constructed) */
    public boolean isPrimitive() {
        // Constructedness is judged by type: only classes that implement Asn1Printable count as
        // constructed.
        return !(this instanceof Asn1Printable);
    }

    /** @return a readable description; the default shows the content octets in hex */
    public String format(String indent, boolean firstLine) throws ParseException {
        StringBuffer sb = new StringBuffer();
        try {
            formatValue(getBodyBytes(), sb, indent, firstLine);
        } catch (IOException e) {
            throw new ParseException(e.toString(), 0);
        }
        return sb.toString();
    }

    /** Appends a hex dump of data, 16 octets a line. */
    protected void formatValue(byte[] data, StringBuffer sb, String indent, boolean firstLine) {
        if (data == null) {
            if (firstLine)
                sb.append(indent);
            sb.append("<null>");
            return;
        }
        for (int i = 0; i < data.length; i += 16) {
            if (i > 0)
                sb.append('\n');
            // Continuation lines are always indented, the first only when firstLine is set.
            // Example: 20 octets give a line of 16 and a line of 4. An empty array appends
            // nothing.
            if (i > 0 || firstLine)
                sb.append(indent);
            byte[] line = new byte[Math.min(16, data.length - i)];
            System.arraycopy(data, i, line, 0, line.length);
            sb.append(Hex.encode(line));
        }
    }

    @Override
    public String toString() {
        try {
            return format("", false);
        } catch (ParseException e) {
            // toString never throws; when formatting fails, it shows the class name and the
            // message instead.
            return getClass().getName() + ": " + e.getMessage();
        }
    }
}
