/*
 * Holds one SEQUENCE of two UTF8Strings inside the outer object built at construction, and hands
 * every length, encoding and formatting call to that outer object, so the attribute encodes and
 * prints exactly as it does.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * The values of the signed attribute describing the signed document: a SET holding
 * SEQUENCE { mimeType UTF8String, contentType UTF8String }.
 */
class SenderDetails extends Asn1Object implements Asn1Printable {

    private final Asn1Sequence set = new Asn1Sequence(false);

    public SenderDetails(String mimeType, String contentType) {
        Asn1Sequence details = new Asn1Sequence(true);
        // The add order fixes the field order in the encoded SEQUENCE: mimeType first, then
        // contentType.
        details.add(new Utf8String(mimeType));
        details.add(new Utf8String(contentType));
        set.add(details);
    }

    @Override
    public long getBodyLength() {
        // Lengths come from the same object that encodeTo writes, so they match the bytes written.
        return set.getBodyLength();
    }

    @Override
    public long getTotalLength() {
        return set.getTotalLength();
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        set.encodeTo(out);
    }

    @Override
    public String format(String indent, boolean firstLine) throws ParseException {
        return set.format(indent, firstLine);
    }
}
