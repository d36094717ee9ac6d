package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;

class DerInteger extends Asn1Object implements Serializable {

    public DerInteger(byte[] content) {
        setContent(content);
    }

    public DerInteger(BigInteger big) {
        // Two's-complement big-endian bytes, the same form toBigInteger reads back.
        content = big.toByteArray();
        setContent(content);
    }

    @Override
    public long contentLength() {
        return content.length;
    }

    @Override
    public long encodedLength() {
        try {
            ByteArrayOutputStream baosE = new ByteArrayOutputStream();
            long len = this.contentLength();
            // Measures a header with tag 4 while write uses tag 2. The lengths match because the
            // header size depends only on the length.
            len += Asn1Parser.writeHeader(baosE, 4, false, false, len);
            return len;
        } catch (IOException ioe) {
            throw new Error("IOException baosE: " + ioe.getMessage());
        }
    }

    @Override
    public void write(OutputStream stream) throws IOException {
        Asn1Parser.writeHeader(stream, 2, false, false, contentLength());
        stream.write(content);
    }

    public BigInteger toBigInteger() {
        return new BigInteger(content);
    }

    @Override
    public String format(String prefix, boolean append) {
        StringBuffer sb = new StringBuffer();
        if (append) {
            sb.append(prefix);
        }
        sb.append(new BigInteger(content).toString());
        return sb.toString();
    }
}
