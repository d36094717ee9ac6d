/*
 * Views a two-element ASN.1 sequence as a mailbox of name and address, passes lengths and encoding
 * to the wrapped sequence, and formats it as the name followed by the address in angle brackets.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * The sender's mailbox of a signature: SEQUENCE { name, address }, both strings.
 */
class Mailbox extends Asn1Object implements Asn1Printable {

    private final Asn1Sequence sequence;

    public Mailbox(Asn1Sequence sequence) throws ParseException {
        // Only the number of elements is checked here, not their types.
        if (sequence.size() != 2)
            throw new ParseException("Mailbox is no SEQUENCE { name, address }", 0);
        this.sequence = sequence;
    }

    public String getName() throws ParseException {
        return sequence.get(0).format("", false);
    }

    public String getAddress() throws ParseException {
        return sequence.get(1).format("", false);
    }

    @Override
    public long getBodyLength() {
        return sequence.getBodyLength();
    }

    @Override
    public long getTotalLength() {
        return sequence.getTotalLength();
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        sequence.encodeTo(out);
    }

    @Override
    public String format(String indent, boolean firstLine) throws ParseException {
        // With firstLine true and indent "  ", the result is the indent, the name, a space and the
        // address in angle brackets; with firstLine false the indent is left out.
        return (firstLine ? indent : "") + getName() + " <" + getAddress() + ">";
    }
}
