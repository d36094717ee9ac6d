package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * GeneralName (RFC 5280): a CHOICE told apart by its context tag; [4] directoryName is an
 * explicitly tagged Name, [1] rfc822Name, [2] dNSName and [6] URI are implicit IA5Strings.
 */
class GeneralName extends Asn1Object implements Asn1Printable {

    private final TaggedObject choice;

    public GeneralName(TaggedObject choice) {
        this.choice = choice;
    }

    /** @return the directory name, or null for the other choices */
    public X500Name getName() throws ParseException {
        // Only [4] directoryName holds a Name; every other choice gives null.
        if (choice.getTagNo() != 4)
            return null;
        // The tag is explicit, so the inner Name SEQUENCE is unwrapped first.
        return new X500Name((Asn1Sequence) choice.getExplicit());
    }

    @Override
    public long getBodyLength() {
        return choice.getBodyLength();
    }

    @Override
    public long getTotalLength() {
        return choice.getTotalLength();
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        choice.encodeTo(out);
    }

    @Override
    public String format(String indent, boolean firstLine) throws ParseException {
        String start = firstLine ? indent : "";
        switch (choice.getTagNo()) {
        case 4:
            return start + getName().getNameString();
        case 1:
        case 2:
        case 6:
            try {
                // The implicit tag stands in place of IA5String (universal 22), so the body is
                // read as that type and shown as ASCII.
                return start + new String(choice.getImplicit(22).getBodyBytes(), StandardCharsets.US_ASCII);
            } catch (IOException e) {
                throw new ParseException(e.toString(), 0);
            }
        default:
            // Other choices are shown as the raw tagged object.
            return choice.format(indent, firstLine);
        }
    }
}
