package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ASN.1 BOOLEAN.
 */
class Asn1Boolean extends Asn1Object {

    public Asn1Boolean(boolean b) {
        setValue(new byte[] {(byte) (b ? 0xff : 0)});
    }

    /** @param content the one content octet as decoded (any non-zero value is true) */
    Asn1Boolean(byte[] content) {
        setValue(content);
    }

    public boolean getValue() {
        return value[0] != 0;
    }

    @Override
    public long getBodyLength() {
        return 1;
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        Asn1Parser.writeHeader(out, 1, false, false, 1);
        out.write(value);
    }

    @Override
    public String format(String indent, boolean firstLine) {
        return (firstLine ? indent : "") + getValue();
    }
}
