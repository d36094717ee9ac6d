package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * An evidence record (RFC 4998): SEQUENCE { version INTEGER (1), digestAlgorithms SEQUENCE OF
 * AlgorithmIdentifier, cryptoInfos [0] OPTIONAL, encryptionInfo [1] OPTIONAL,
 * archiveTimeStampSequence SEQUENCE OF ArchiveTimeStampChain }, each chain a SEQUENCE OF
 * ArchiveTimeStamp.
 */
class EvidenceRecord extends Asn1Object implements Asn1Printable {

    private final Asn1Sequence sequence;

    private final AlgorithmSequence digestAlgorithms;

    /** the archive time stamp chains */
    private final Asn1Sequence chains;

    public EvidenceRecord(InputStream in) throws IOException, ParseException {
        Asn1Object obj = Asn1Parser.readObject(in);
        try {
            sequence = (Asn1Sequence) obj;
            int version = ((DerInteger) sequence.get(0)).toBigInteger().intValue();
            if (version != 1)
                throw new ParseException("Evidence record version " + version + " not supported", 0);
            digestAlgorithms = new AlgorithmSequence((Asn1Sequence) sequence.get(1));
            chains = (Asn1Sequence) sequence.get(sequence.size() - 1);
            for (int i = 0; i < chains.size(); i++)
                if (((Asn1Sequence) chains.get(i)).size() == 0)
                    throw new ParseException("Empty archive time stamp chain " + i, 0);
        } catch (ClassCastException | ArrayIndexOutOfBoundsException e) {
            throw new ParseException("No evidence record: " + e, 0);
        }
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
        String in = indent + "    ";
        StringBuffer sb = new StringBuffer();
        if (firstLine)
            sb.append(indent);
        sb.append("{\n").append(in).append("digest algorithms =\n");
        sb.append(digestAlgorithms.format(in, true)).append('\n');
        for (int i = 0; i < chains.size(); i++)
            sb.append(in).append("archive time stamp chain ").append(i + 1).append(": ")
                .append(((Asn1Sequence) chains.get(i)).size()).append(" time stamps\n");
        sb.append(indent).append('}');
        return sb.toString();
    }
}
