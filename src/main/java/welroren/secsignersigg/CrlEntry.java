/*
 * Wraps a CRL sequence that has exactly three parts, the first a SEQUENCE. Length, encoding and
 * formatting all pass through to that sequence, so the output matches it.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A CRL carried in SignedData (crls [1]), kept as read for re-encoding.
 */
class CrlEntry extends Asn1Object implements Asn1Printable {

    private final Asn1Sequence crl;

    public CrlEntry(Asn1Sequence crl) throws ParseException {
        if (crl.size() != 3 || !(crl.get(0) instanceof Asn1Sequence))
            throw new ParseException("CRL is no SEQUENCE { tbsCertList, algorithm, signature }", 0);
        this.crl = crl;
    }

    @Override
    public long getBodyLength() {
        return crl.getBodyLength();
    }

    @Override
    public long getTotalLength() {
        // Overridden so the total length comes from the sequence's own header and body.
        return crl.getTotalLength();
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        crl.encodeTo(out);
    }

    @Override
    public String format(String indent, boolean firstLine) throws ParseException {
        return crl.format(indent, firstLine);
    }
}
