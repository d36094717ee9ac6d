package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * RSASSA-PSS-params (RFC 8017 A.2.3): SEQUENCE { hashAlgorithm [0], maskGenAlgorithm [1] (MGF1
 * with the same hash), saltLength [2] INTEGER DEFAULT 20, trailerField [3] DEFAULT 1 }, all
 * explicitly tagged.
 */
class RsaPssParams extends Asn1Object implements Asn1Printable {

    /** id-mgf1 1.2.840.113549.1.1.8 */
    private static final byte[] MGF1 = { 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 8 };

    private final Asn1Sequence sequence;

    private ObjectId hashOid;

    /**
     * Default saltLength of RFC 8017, kept when read parameters have no [2] element.
     */
    private int saltLength = 20;

    /** Builds the parameters of a PSS signature with hash hashOid. */
    public RsaPssParams(ObjectId hashOid, int saltLength) {
        // No trailerField [3] is written, so this encoding relies on its default of 1.
        this.hashOid = hashOid;
        this.saltLength = saltLength;
        sequence = new Asn1Sequence(true);
        sequence.add(new TaggedObject(new AlgorithmIdentifier(hashOid, new DerNull()), 0, false));
        // The MGF1 parameter names the same hash as [0], each algorithm with an explicit NULL
        // parameter.
        sequence.add(new TaggedObject(new AlgorithmIdentifier(new ObjectId(MGF1),
            new AlgorithmIdentifier(hashOid, new DerNull())), 1, false));
        sequence.add(new TaggedObject(new DerInteger(BigInteger.valueOf(saltLength)), 2, false));
    }

    /**
     * @param params the parameters as read; null or empty for all defaults
     * @param defaultHashOid the hash when the parameters do not name one
     */
    public RsaPssParams(Asn1Sequence params, ObjectId defaultHashOid) throws ParseException {
        // The read sequence itself is encoded again later, not one rebuilt from hashOid and
        // saltLength.
        sequence = params != null ? params : new Asn1Sequence(true);
        hashOid = defaultHashOid;
        for (int i = 0; i < sequence.size(); i++) {
            // Every element must be a TaggedObject. Only [0] and [2] are read, [1] and [3] are not
            // examined, and intValue keeps only the low 32 bits of the salt length.
            TaggedObject t = (TaggedObject) sequence.get(i);
            if (t.getTagNo() == 0)
                hashOid = new AlgorithmIdentifier((Asn1Sequence) t.getExplicit()).getAlgorithm();
            else if (t.getTagNo() == 2)
                saltLength = ((DerInteger) t.getExplicit()).toBigInteger().intValue();
        }
    }

    public int getSaltLength() {
        return saltLength;
    }

    /** @return the hash algorithm */
    public ObjectId getHashAlgorithm() {
        return hashOid;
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
        return sequence.format(indent, firstLine);
    }
}
