/*
 * Represents a DER NULL, whose whole encoding is the fixed two bytes in NULL_ENCODING: the tag,
 * then a zero length with no body.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

class DerNull extends Asn1Object implements Serializable {

    public static final byte[] NULL_ENCODING =
            new byte[]{5, 0};

    public DerNull() {
        // no more data
    }

    @Override
    public long getBodyLength() {
        return 0;
    }

    @Override
    public long getTotalLength() {
        return 2L;
    }

    @Override
    public byte[] getEncoded() {
        // Returns the shared static array, not a copy, so changing the result would change every
        // later encoding.
        return NULL_ENCODING;
    }

    @Override
    public void encodeTo(OutputStream stream) throws IOException {
        stream.write(NULL_ENCODING);
    }

    @Override
    public byte[] getBodyBytes() {
        return new byte[0];
    }



    @Override
    public String format(String prefix, boolean append) {
        StringBuffer sb = new StringBuffer();
        if (append) {
            sb.append(prefix);
        }
        sb.append("<null>");
        return sb.toString();
    }
}
