/*
 * Keeps a list of SignerInfo entries inside an Asn1Sequence and passes every encoding and length
 * call to that sequence. When built from a parsed sequence, it replaces each raw element with a
 * SignerInfo in place, so get can cast what it returns.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

class ElementList extends Asn1Object
    implements Asn1Printable {

    private Asn1Sequence contents;

    public ElementList() {
        contents = new Asn1Sequence(false);
    }

    /**
     * The given sequence becomes the backing store and is changed in place. An element that is
     * neither a SignerInfo nor an Asn1Sequence makes the cast throw ClassCastException.
     */
    public ElementList(Asn1Sequence sf)
    throws ParseException {
        contents = sf;

        // replace raw sequences by parsed signer infos
        int f = 0;
        for ( ; f < sf.size(); f++) {
            Asn1Object element =
                ((Asn1Object)sf.get(f));
            if (!(element instanceof SignerInfo))
                sf.set(
                    new SignerInfo(
                        (Asn1Sequence)element),
                    f);
        }

        return;
    }

    public void add(SignerInfo signerInfo)
    throws ParseException {
        contents.add(signerInfo);
        return;
    }

    public SignerInfo get(int n)
        throws ParseException {

        return (SignerInfo)contents.get(n);
    }

    public int size()
        throws ParseException {

        return contents.size();
    }

    @Override
    public byte[] getEncoded() throws IOException {
        return contents.getEncoded();
    }

    @Override
    public void encodeTo(OutputStream out)
    throws IOException {
        contents.encodeTo(out);
        return;
    }

    @Override
    public long getBodyLength() {
        return contents.getBodyLength();
    }

    @Override
    public long getTotalLength() {
        return contents.getTotalLength();
    }

    /**
     * Writes the entries between braces, each on its own line and indented four spaces deeper than
     * eintrag. The closing brace is always preceded by eintrag, whatever anfaenge says.
     */
    @Override
    public String format(
            String eintrag,
            boolean anfaenge)
    throws ParseException {
        String indent = eintrag + "    ";
        StringBuffer buffer = new StringBuffer();
        if (anfaenge)
            buffer.append(eintrag);
        buffer.append("{\n");
        int elemCount = size();
        for (int f = 0; f < elemCount; f++)
            buffer.append(
                get(f).format(indent, true) + '\n');

        buffer.append(eintrag + '}');

        return buffer.toString();
    }
}
