package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * Reads the algorithm identifiers named in the DER-coded security service description of a SECCOS
 * signature (EF_SSD, or the DigestInfo that SeccosSignatureCard.signHash receives in its place).
 */
final class EFSsdDecoder {

    private EFSsdDecoder() {
    }

    /**
     * Checks that the description calls for none but the card's default algorithm. For a 20-byte
     * hash SeccosSignatureCard.signHash keeps its default (SHA-1) when this returns, and uses
     * RIPEMD-160 when it throws.
     *
     * @param efSsd the DER objects of the description; trailing 00 or FF padding is ignored
     * @param algorithm the algorithm the default does not cover
     * @throws SecPkiException if the description names the algorithm, names no algorithm at all,
     *             or cannot be decoded
     */
    static void validate(byte[] efSsd, ObjectId algorithm) throws SecPkiException {
        Vector oids = new Vector();
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(efSsd);
            // The offset of the next byte is efSsd.length - in.available(), e.g. 3 for a 10-byte
            // array with 7 bytes left. Reading stops at the first 00 or FF byte there, even if
            // more objects follow.
            while (in.available() > 0 && 0 != efSsd[efSsd.length - in.available()]
                    && (byte) 0xFF != efSsd[efSsd.length - in.available()])
                collect(Asn1Parser.readObject(in), oids);
        } catch (Exception e) {
            // Every decoding error, including a runtime one, is reported as one SecPkiException.
            throw new SecPkiException("EF_SSD cannot be decoded: " + e.getMessage());
        }
        // An empty array, or one of padding only, lands here.
        if (oids.isEmpty())
            throw new SecPkiException("EF_SSD names no algorithm.");
        if (oids.contains(algorithm))
            throw new SecPkiException("EF_SSD calls for algorithm " + algorithm.toDottedString() + ".");
    }

    /**
     * Collects OIDs at any depth, in encoding order, duplicates included.
     */
    private static void collect(Asn1Object o, Vector oids) throws Exception {
        if (o instanceof ObjectId) {
            oids.addElement(o);
        } else if (o instanceof Asn1Sequence) {
            Asn1Sequence seq = (Asn1Sequence) o;
            for (int i = 0; i < seq.size(); i++)
                collect(seq.get(i), oids);
        } else if (o instanceof TaggedObject && 0 != (o.getEncoded()[0] & 0x20)) {
            collect(((TaggedObject) o).getExplicit(), oids);
        }
    }
}
