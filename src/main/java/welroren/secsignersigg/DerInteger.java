/*
 * Wraps a DER INTEGER body held as two's-complement big-endian bytes, built from raw content or
 * from a BigInteger, and writes it as a tag 2 header followed by the body.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;

class DerInteger extends Asn1Object implements Serializable {

    public DerInteger(byte[] content) {
        setValue(content);
    }

    /**
     * toByteArray gives the minimal two's-complement form, so 128 becomes {0x00, 0x80} with body
     * length 2, and toBigInteger reads it back as 128.
     */
    public DerInteger(BigInteger big) {
        value = big.toByteArray();
        setValue(value);
    }

    @Override
    public long getBodyLength() {
        return value.length;
    }

    @Override
    public long getTotalLength() {
        // Header size is measured by writing a header into a scratch buffer, then added to the
        // body length.
        try {
            ByteArrayOutputStream baosE = new ByteArrayOutputStream();
            long len = this.getBodyLength();
            len += Asn1Parser.writeHeader(baosE, 4, false, false, len);
            return len;
        } catch (IOException ioe) {
            throw new Error("IOException baosE: " + ioe.getMessage());
        }
    }

    @Override
    public void encodeTo(OutputStream stream) throws IOException {
        Asn1Parser.writeHeader(stream, 2, false, false, getBodyLength());
        stream.write(value);
    }

    public BigInteger toBigInteger() {
        return new BigInteger(value);
    }

    @Override
    public String format(String prefix, boolean append) {
        StringBuffer sb = new StringBuffer();
        if (append) {
            sb.append(prefix);
        }
        sb.append(new BigInteger(value).toString());
        return sb.toString();
    }
}
