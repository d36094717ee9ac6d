package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * DER (and BER, for indefinite lengths and constructed octet strings) decoder and header writer.
 * Universal types map to the Asn1Object classes; context-specific and application tags become
 * TaggedObject that keep their content octets until asked for implicit or explicit content.
 */
final class Asn1Parser {

    private Asn1Parser() {
    }

    /** Decodes the first object of der; octets after it are ignored (card files are padded). */
    public static Asn1Object parse(byte[] der) throws IOException, ParseException {
        // Octets after the first complete object are never read.
        return readObject(new ByteArrayInputStream(der));
    }

    /** Reads exactly one object from the stream. */
    public static Asn1Object readObject(InputStream in) throws IOException, ParseException {
        int[] header = new int[3];
        // A null result means the end-of-contents octets 00 00. These are only valid inside an
        // indefinite length, so at top level they are an error.
        byte[] content = readTlv(in, null, header);
        if (content == null)
            throw new ParseException("ASN.1: unexpected end-of-contents octets", 0);
        int tagClass = header[0];
        boolean constructed = header[1] != 0;
        int tagNo = header[2];
        // Universal class (0) is decoded by type. Application (0x40) and context (0x80) classes
        // become TaggedObject, marked context-specific only for 0x80.
        if (tagClass == 0)
            return decodeImplicit(tagNo, content, constructed);
        if (tagClass == 0xC0)
            throw new ParseException("ASN.1: private tag class is not supported, tag " + tagNo, 0);
        // the content octets are kept as read; a BER indefinite length is written back definite
        return new TaggedObject(tagNo, false, tagClass == 0x80, constructed, content);
    }

    /**
     * Builds the object of a universal tag from its content octets (also for implicitly tagged
     * values, whose universal tag the caller asserts).
     */
    public static Asn1Object decodeImplicit(int tag, byte[] content, boolean constructed)
            throws IOException, ParseException {
        // Only OCTET STRING, SEQUENCE and SET may be constructed, and SEQUENCE and SET must be.
        if (constructed && tag != 4 && tag != 16 && tag != 17)
            throw new ParseException("ASN.1: constructed form of universal tag " + tag, 0);
        if (!constructed && (tag == 16 || tag == 17))
            throw new ParseException("ASN.1: primitive form of SEQUENCE/SET", 0);
        try {
            switch (tag) {
            case 1:
                if (content.length != 1)
                    throw new ParseException("ASN.1: BOOLEAN of " + content.length + " octets", 0);
                return new Asn1Boolean(content);
            case 2:
                if (content.length == 0)
                    throw new ParseException("ASN.1: empty INTEGER", 0);
                return new DerInteger(content);
            case 3:
                // The first octet counts the unused bits of the last octet and must be 0 to 7.
                // With no bit octets after it, it must be 0.
                if (content.length == 0 || (content[0] & 0xff) > 7
                        || (content.length == 1 && content[0] != 0))
                    throw new ParseException("ASN.1: bad BIT STRING unused bits", 0);
                return new Asn1BitString(content);
            case 4:
                if (!constructed)
                    return new Asn1OctetString(content);
                // BER segments: the value is the concatenation of the inner octet strings
                ByteArrayOutputStream octets = new ByteArrayOutputStream();
                InputStream parts = new ByteArrayInputStream(content);
                // Each segment must itself decode to an OCTET STRING. A constructed segment is
                // flattened by the recursive call before it is appended.
                while (parts.available() > 0) {
                    Asn1Object part = readObject(parts);
                    if (!(part instanceof Asn1OctetString))
                        throw new ParseException("ASN.1: constructed OCTET STRING holds " + part.getClass().getName(), 0);
                    octets.write(((Asn1OctetString) part).getOctets());
                }
                return new Asn1OctetString(octets.toByteArray());
            case 5:
                if (content.length != 0)
                    throw new ParseException("ASN.1: NULL with content", 0);
                return new DerNull();
            case 6:
                // The last subidentifier octet must have its high bit clear; otherwise the last
                // arc is cut off.
                if (content.length == 0 || (content[content.length - 1] & 0x80) != 0)
                    throw new ParseException("ASN.1: bad OBJECT IDENTIFIER", 0);
                return new ObjectId(content);
            case 10:
                if (content.length == 0)
                    throw new ParseException("ASN.1: empty ENUMERATED", 0);
                return new EnumeratedObject(content);
            case 12:
                return new Utf8String(content);
            case 16:
            case 17:
                Asn1Sequence seq = new Asn1Sequence(tag == 16);
                InputStream elements = new ByteArrayInputStream(content);
                while (elements.available() > 0)
                    seq.add(readObject(elements));
                return seq;
            case 23:
            case 24:
                return new AsnTime(content, tag == 24);
            default:
                // Tag 0 marks end-of-contents, and numbers above 30 are rejected. Other universal
                // tags keep their tag and octets unchanged.
                if (tag == 0 || tag > 30)
                    throw new ParseException("ASN.1: unsupported universal tag " + tag, 0);
                // character strings and other primitive values keep their tag and octets
                return new DerTaggedBytes(content, (byte) tag);
            }
        } catch (RuntimeException e) {
            // Runtime failures in the value constructors, such as casts or bounds, reach callers
            // as a ParseException like every other decoding error.
            throw new ParseException("ASN.1: bad value of tag " + tag + ": " + e, 0);
        }
    }

    /**
     * Reads one TLV. header gets {class bits, constructed (0/1), tag number}. Returns the content
     * octets, or null for end-of-contents octets. raw, if not null, gets the octets as read.
     */
    private static byte[] readTlv(InputStream in, OutputStream raw, int[] header)
            throws IOException, ParseException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b = readByte(in, head);
        int tagNo = b & 0x1f;
        // High tag numbers follow as base-128 groups, with the high bit set on all but the last. A
        // leading 0x80 group is non-minimal. At most 4 groups keep the number within 28 bits of an
        // int.
        if (tagNo == 0x1f) {
            tagNo = 0;
            int c;
            int count = 0;
            do {
                c = readByte(in, head);
                if (++count > 4 || (count == 1 && c == 0x80))
                    throw new ParseException("ASN.1: bad tag number", 0);
                tagNo = (tagNo << 7) | (c & 0x7f);
            } while ((c & 0x80) != 0);
        }
        header[0] = b & 0xc0;
        header[1] = (b & 0x20) != 0 ? 1 : 0;
        header[2] = tagNo;
        int l = readByte(in, head);
        // Identifier 00 and length 00 together are the end-of-contents marker of an indefinite
        // length.
        if (b == 0 && l == 0)
            return null;
        byte[] content;
        // An indefinite length is allowed only for constructed values. The inner TLVs are
        // collected up to the 00 00 marker, and their concatenation becomes the content, as if the
        // length had been definite.
        if (l == 0x80) {
            if ((b & 0x20) == 0)
                throw new ParseException("ASN.1: indefinite length of a primitive value", 0);
            if (raw != null)
                head.writeTo(raw);
            ByteArrayOutputStream inner = new ByteArrayOutputStream();
            int[] sub = new int[3];
            // The empty body is intended: each call copies one inner TLV into inner as it reads.
            while (readTlv(in, inner, sub) != null) {
                // the inner encodings are kept as read, to be parsed again from content
            }
            content = inner.toByteArray();
            if (raw != null) {
                raw.write(content);
                // The two zero octets are the end-of-contents marker, so raw gets back exactly the
                // octets that were read.
                raw.write(new byte[2]);
            }
            return content;
        }
        long len = l;
        // Long form: 0x80|n followed by n big-endian length octets, e.g. 82 01 F4 is 500. Capping
        // n at 4 and the value at Integer.MAX_VALUE keeps the int cast below exact.
        if (l > 0x80) {
            int n = l & 0x7f;
            if (n > 4)
                throw new ParseException("ASN.1: length of " + n + " octets", 0);
            len = 0;
            for (int i = 0; i < n; i++)
                len = (len << 8) | readByte(in, head);
            if (len > Integer.MAX_VALUE)
                throw new ParseException("ASN.1: length " + len + " too large", 0);
        }
        content = in.readNBytes((int) len);
        // readNBytes stops early at end of stream, so a shorter result means truncated input.
        if (content.length < len)
            throw new ParseException("ASN.1: truncated, " + content.length + " of " + len + " content octets", 0);
        // The header is copied only after the content is complete, so raw never holds a partial
        // TLV.
        if (raw != null) {
            head.writeTo(raw);
            raw.write(content);
        }
        return content;
    }

    private static int readByte(InputStream in, ByteArrayOutputStream head) throws IOException, ParseException {
        int b = in.read();
        if (b < 0)
            throw new ParseException("ASN.1: truncated header", 0);
        // Every header octet is recorded so that raw can reproduce the header exactly.
        head.write(b);
        return b;
    }

    /**
     * Writes identifier and definite length octets of a universal or (contextSpecific) context
     * class tag.
     * @return the number of octets written
     */
    public static int writeHeader(OutputStream out, int tag, boolean constructed, boolean contextSpecific,
            long length) throws IOException {
        // Without contextSpecific the class is universal; the length is always definite.
        int id = (contextSpecific ? 0x80 : 0) | (constructed ? 0x20 : 0);
        return writeTag(out, id, tag) + writeLength(out, length, false);
    }

    /**
     * Writes the header of a tagged object: context class if contextSpecific, else application class.
     * With indefinite the length octet is 0x80 and the caller writes the end-of-contents octets.
     * @return the number of octets written
     */
    public static int writeTagHeader(OutputStream out, int tagNo, boolean contextSpecific, boolean indefinite,
            boolean constructed, long length) throws IOException {
        // Without contextSpecific the class is application (0x40); this never writes the private
        // class.
        int id = (contextSpecific ? 0x80 : 0x40) | (constructed ? 0x20 : 0);
        return writeTag(out, id, tagNo) + writeLength(out, length, indefinite);
    }

    private static int writeTag(OutputStream out, int id, int tagNo) throws IOException {
        // Tag numbers up to 30 fit in the identifier's low five bits. From 31 on, 0x1F follows
        // with base-128 groups, e.g. 200 gives 9F 81 48 and returns 3.
        if (tagNo < 31) {
            out.write(id | tagNo);
            return 1;
        }
        out.write(id | 0x1f);
        int n = 1;
        // n counts the 7-bit groups needed and is never less than 1.
        while ((tagNo >>> (7 * n)) != 0)
            n++;
        for (int i = n - 1; i >= 0; i--)
            out.write(((tagNo >>> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
        return n + 1;
    }

    private static int writeLength(OutputStream out, long length, boolean indefinite) throws IOException {
        if (indefinite) {
            out.write(0x80);
            return 1;
        }
        // Short form below 128. Above that, the fewest big-endian octets are used, e.g. 500 gives
        // 82 01 F4 and returns 3.
        if (length < 0x80) {
            out.write((int) length);
            return 1;
        }
        int n = 1;
        while ((length >>> (8 * n)) != 0)
            n++;
        out.write(0x80 | n);
        for (int i = n - 1; i >= 0; i--)
            out.write((int) (length >>> (8 * i)) & 0xff);
        return n + 1;
    }
}
