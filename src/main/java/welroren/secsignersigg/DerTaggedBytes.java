/*
 * Holds raw bytes under a caller-chosen one-byte tag, always reports itself primitive, and writes
 * them as that tag's header followed by the bytes. format shows the bytes as UTF-8 text.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

class DerTaggedBytes extends Asn1Object implements Serializable {

    private byte tag;

    public DerTaggedBytes(byte[] data, byte tag) {
        setValue(data);
        this.tag = tag;
    }

    @Override
    public void encodeTo(OutputStream stream) throws IOException {
        Asn1Parser.writeHeader(stream, tag, false, false, value.length);
        stream.write(value);
    }

    @Override
    public long getBodyLength() {
        return value.length;
    }

    @Override
    public long getTotalLength() {
        // Total length is the body plus the header size, which is found by writing a header for
        // this body length into a scratch buffer.
        try {
            ByteArrayOutputStream baosD = new ByteArrayOutputStream();
            long len = this.getBodyLength();
            len += Asn1Parser.writeHeader(baosD, 4, false, false, len);
            return len;
        } catch (IOException ioe) {
            throw new Error("IOException baosD: " + ioe.getMessage());
        }
    }


    @Override
    public boolean isPrimitive() {
        return true;
    }

    @Override
    public String format(String prefix, boolean append) {
        StringBuffer sb = new StringBuffer();
        if (append) {
            sb.append(prefix);
        }
        try {
            // Bytes that are not valid UTF-8 are replaced rather than rejected, and the catch does
            // not trigger in practice because every JVM supports UTF-8.
            sb.append(new String(value, "UTF-8"));
        } catch(UnsupportedEncodingException uee) {
            throw new IllegalStateException("JVM does not know UTF-8: " + uee.getMessage());
        }
        return sb.toString();
    }
}
