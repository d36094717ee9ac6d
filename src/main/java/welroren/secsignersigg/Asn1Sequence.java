package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Vector;

/**
 * ASN.1 SEQUENCE (tag 16) or SET (tag 17) of objects.
 */
class Asn1Sequence extends Asn1Object implements Asn1Printable {

    private final boolean isSequence;

    /**
     * Holds elements in the order they were added or parsed; a SET is sorted only while it is
     * encoded.
     */
    private final Vector elements = new Vector();

    /** @param isSequence true for a SEQUENCE, false for a SET */
    public Asn1Sequence(boolean isSequence) {
        this.isSequence = isSequence;
    }

    public void add(Asn1Object element) {
        elements.addElement(element);
    }

    /** Inserts element at index. */
    public void add(Asn1Object element, int index) {
        elements.insertElementAt(element, index);
    }

    /** Replaces the element at index. */
    public void set(Asn1Object element, int index) {
        elements.setElementAt(element, index);
    }

    public Asn1Object get(int index) {
        return (Asn1Object) elements.elementAt(index);
    }

    public int size() {
        return elements.size();
    }

    @Override
    public long getBodyLength() {
        // Sums the whole encodings of the elements, walking every nested level again on each call.
        long len = 0;
        for (int i = 0; i < size(); i++)
            len += get(i).getTotalLength();
        return len;
    }

    @Override
    public long getTotalLength() {
        long len = getBodyLength();
        try {
            // Tag 16 is used for a SET as well; both tags take one octet, so the header size is
            // the same.
            return len + Asn1Parser.writeHeader(new ByteArrayOutputStream(), 16, true, false, len);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** @return the DER encoding */
    @Override
    public byte[] getEncoded() {
        // Turns the checked exception into an unchecked one, so callers of a sequence need not
        // handle IOException.
        try {
            return super.getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException("Asn1Sequence: " + e.toString());
        }
    }

    /** Writes the DER encoding: the elements of a SET in ascending order of their encodings. */
    @Override
    public void encodeTo(OutputStream out) throws IOException {
        encodeTo(out, true);
    }

    /**
     * @param sorted whether the elements of a SET are sorted as DER asks; false writes them in
     * the order they were added (or parsed)
     */
    public void encodeTo(OutputStream out, boolean sorted) throws IOException {
        Asn1Parser.writeHeader(out, isSequence ? 16 : 17, true, false, getBodyLength());
        writeElements(out, sorted);
    }

    private void writeElements(OutputStream out, boolean sorted) throws IOException {
        // A SEQUENCE keeps its order, and a SET of fewer than two elements needs no sorting.
        if (isSequence || !sorted || size() < 2) {
            for (int i = 0; i < size(); i++)
                get(i).encodeTo(out);
            return;
        }
        byte[][] enc = new byte[size()][];
        for (int i = 0; i < enc.length; i++)
            enc[i] = get(i).getEncoded();
        // Sorting the encodings, not the elements, leaves the in-memory order of get(i) unchanged.
        java.util.Arrays.sort(enc, Asn1Sequence::compareEncodings);
        for (int i = 0; i < enc.length; i++)
            out.write(enc[i]);
    }

    /** X.690 11.6: octet-wise, the shorter padded with zero octets. */
    private static int compareEncodings(byte[] a, byte[] b) {
        // Example: 02 01 sorts before 02 01 05, because the shorter one is padded with 00.
        // Encodings that differ only by trailing zeros compare equal.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] & 0xff : 0;
            int y = i < b.length ? b[i] & 0xff : 0;
            if (x != y)
                return x - y;
        }
        return 0;
    }

    @Override
    public String format(String indent, boolean firstLine) throws ParseException {
        StringBuffer sb = new StringBuffer();
        if (firstLine)
            sb.append(indent);
        sb.append(isSequence ? "SEQUENCE {\n" : "SET {\n");
        for (int i = 0; i < size(); i++)
            sb.append(get(i).format(indent + "    ", true)).append('\n');
        sb.append(indent).append('}');
        return sb.toString();
    }
}
