package welroren.secsignersigg;

/**
 * The MQ arithmetic decoder of ITU-T T.88 Annex E with the integer and symbol ID decoding
 * procedures of Annex A. It reads the data of the segment being decoded; each segment gets a new
 * decoder, so all statistics start reset.
 */
class ArithmeticDecoder {

    /** Probability estimation (T.88 Table E.1): Qe, next index after MPS and LPS, switch. */
    private static final int[] QE = { 0x5601, 0x3401, 0x1801, 0x0AC1, 0x0521, 0x0221, 0x5601,
            0x5401, 0x4801, 0x3801, 0x3001, 0x2401, 0x1C01, 0x1601, 0x5601, 0x5401, 0x5101, 0x4801,
            0x3801, 0x3401, 0x3001, 0x2801, 0x2401, 0x2201, 0x1C01, 0x1801, 0x1601, 0x1401, 0x1201,
            0x1101, 0x0AC1, 0x09C1, 0x08A1, 0x0521, 0x0441, 0x02A1, 0x0221, 0x0141, 0x0111, 0x0085,
            0x0049, 0x0025, 0x0015, 0x0009, 0x0005, 0x0001, 0x5601 };
    private static final int[] NMPS = { 1, 2, 3, 4, 5, 38, 7, 8, 9, 10, 11, 12, 13, 29, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39,
            40, 41, 42, 43, 44, 45, 45, 46 };
    private static final int[] NLPS = { 1, 6, 9, 12, 29, 33, 6, 14, 14, 14, 17, 18, 20, 21, 14, 14,
            15, 16, 17, 18, 19, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35,
            36, 37, 38, 39, 40, 41, 42, 43, 46 };

    /** The adaptive statistics of a set of contexts: per context the state index and the MPS. */
    static class ContextArray {
        private final byte[] state;

        /**
         * All entries start at 0: state index 0 with MPS 0, the reset state.
         */
        ContextArray(int size) {
            state = new byte[size];
        }

        ContextArray copy() {
            ContextArray c = new ContextArray(state.length);
            System.arraycopy(state, 0, c.state, 0, state.length);
            return c;
        }
    }

    /** IAAI, IAEX, IADH, IARDX, IARDY, IAID, IADW. */
    public ContextArray aggregateCountContext, exportRunContext, heightClassDeltaContext,
            refinementDxContext, refinementDyContext, symbolIdContext, symbolWidthDeltaContext;
    /** IADT, IAFS, IADS, IAIT, IARI, IARDW, IARDH (text regions). */
    ContextArray deltaTContext, firstSContext, deltaSContext, instanceTContext,
            refinementFlagContext, refinementDwContext, refinementDhContext;
    /** The statistics of the generic and the refinement region contexts. */
    ContextArray genericStats, refinementStats;

    private final SegmentDataReader reader;
    private int bp;
    private int c;
    private int a;
    private int ct;
    private boolean started;
    private boolean oob;
    private int prev;

    ArithmeticDecoder(SegmentDataReader reader) {
        this.reader = reader;
        aggregateCountContext = new ContextArray(512);
        exportRunContext = new ContextArray(512);
        heightClassDeltaContext = new ContextArray(512);
        refinementDxContext = new ContextArray(512);
        refinementDyContext = new ContextArray(512);
        symbolWidthDeltaContext = new ContextArray(512);
        deltaTContext = new ContextArray(512);
        firstSContext = new ContextArray(512);
        deltaSContext = new ContextArray(512);
        instanceTContext = new ContextArray(512);
        refinementFlagContext = new ContextArray(512);
        refinementDwContext = new ContextArray(512);
        refinementDhContext = new ContextArray(512);
        // Size 1 fits only code length 0; setSymbolCodeLength must run before longer symbol IDs
        // are decoded.
        symbolIdContext = new ContextArray(1);
        // Sized for contexts of up to 16 and 13 bits.
        genericStats = new ContextArray(1 << 16);
        refinementStats = new ContextArray(1 << 13);
    }

    /** INITDEC: starts decoding at the next byte boundary of the segment data. */
    void init() {
        // c takes the first byte in bits 16 to 23 and the second through byteIn; the shift by 7
        // and ct -= 7 then leave the register as INITDEC requires.
        reader.alignByte();
        bp = reader.getPosition();
        c = reader.byteAt(bp) << 16;
        byteIn();
        c <<= 7;
        ct -= 7;
        a = 0x8000;
        started = true;
    }

    /** Ends the coded data in progress: the next decoding starts anew at the reader's position. */
    void finish() {
        started = false;
    }

    private void byteIn() {
        if (reader.byteAt(bp) == 0xFF) {
            // After 0xFF, a byte above 0x8F is a marker: the pointer stays and 0xFF00 feeds
            // 1-bits, so decoding past the end of the data reads ones.
            if (reader.byteAt(bp + 1) > 0x8F) {
                c += 0xFF00;
                ct = 8;
            } else {
                // The byte after a 0xFF carries only 7 data bits, hence the shift by 9 and ct of
                // 7.
                bp++;
                c += reader.byteAt(bp) << 9;
                ct = 7;
            }
        } else {
            bp++;
            c += reader.byteAt(bp) << 8;
            ct = 8;
        }
    }

    /** DECODE: one binary decision in context cx of the given statistics. */
    int decodeBit(ContextArray stats, int cx) {
        if (!started)
            init();
        // The state byte is index * 2 + MPS; an index of at most 46 keeps it within 0..93.
        int s = stats.state[cx];
        int i = s >> 1;
        int mps = s & 1;
        int qe = QE[i];
        int d;
        a -= qe;
        // When the interval left after qe is smaller than qe, the two subintervals swap meanings
        // (conditional exchange), hence the mirrored branches.
        if ((c >>> 16) < qe) {
            if (a < qe) {
                d = mps;
                i = NMPS[i];
            } else {
                d = 1 - mps;
                // Indices 0, 6 and 14 carry the switch flag: an LPS there flips the MPS.
                if (i == 0 || i == 6 || i == 14)
                    mps = 1 - mps;
                i = NLPS[i];
            }
            a = qe;
        } else {
            c -= qe << 16;
            // An interval still at or above 0x8000 needs no renormalisation, and the state stays
            // unchanged.
            if ((a & 0x8000) != 0)
                return mps;
            if (a < qe) {
                d = 1 - mps;
                if (i == 0 || i == 6 || i == 14)
                    mps = 1 - mps;
                i = NLPS[i];
            } else {
                d = mps;
                i = NMPS[i];
            }
        }
        stats.state[cx] = (byte) (i << 1 | mps);
        // Doubles a and c until a's top bit is set again, reading a byte whenever ct reaches 0.
        do {
            if (ct == 0)
                byteIn();
            a <<= 1;
            c <<= 1;
            ct--;
        } while ((a & 0x8000) == 0);
        return d;
    }

    private int intBit(ContextArray cx) {
        int d = decodeBit(cx, prev);
        // Keeps prev within 1..511 to fit the 512-entry arrays: after eight bits, the low eight
        // bits are kept with bit 8 set.
        prev = prev < 256 ? (prev << 1) | d : (((prev << 1) | d) & 511) | 256;
        return d;
    }

    /** The integer decoding procedure (A.2); after OOB, hasValue() is false and 0 is returned. */
    int decodeInt(ContextArray cx) {
        // Every integer starts its context at 1.
        prev = 1;
        int s = intBit(cx);
        int bits;
        int offset;
        // The prefix picks the range: 0..3, 4..19, 20..83, 84..339, 340..4435, and from 4436 up.
        // For example, sign 1, prefix 0 and bits 01 give -1.
        if (intBit(cx) == 0) {
            bits = 2;
            offset = 0;
        } else if (intBit(cx) == 0) {
            bits = 4;
            offset = 4;
        } else if (intBit(cx) == 0) {
            bits = 6;
            offset = 20;
        } else if (intBit(cx) == 0) {
            bits = 8;
            offset = 84;
        } else if (intBit(cx) == 0) {
            bits = 12;
            offset = 340;
        } else {
            bits = 32;
            offset = 4436;
        }
        int v = 0;
        for (int i = 0; i < bits; i++)
            v = (v << 1) | intBit(cx);
        v += offset;
        // Sign 1 with value 0 is OOB; it is returned as 0, since -0 is 0.
        oob = s == 1 && v == 0;
        return s == 1 ? -v : v;
    }

    /** @return false if the last decodeInt gave OOB */
    boolean hasValue() {
        return !oob;
    }

    /** The symbol ID decoding procedure IAID (A.3). */
    long decodeSymbolId(int codeLen, ContextArray cx) {
        // The leading 1 in p marks the length and is removed at the end. For example, code length
        // 3 and bits 101 give p = 13 and ID 5.
        int p = 1;
        for (int i = 0; i < codeLen; i++)
            p = (p << 1) | decodeBit(cx, p);
        return p - (1L << codeLen);
    }

    /** Sets the generic region statistics: a copy of retained ones, or reset ones if null. */
    void setGenericTemplate(int template, ContextArray retained) {
        // A copy, so decoding does not alter the retained statistics.
        genericStats = retained != null ? retained.copy() : new ContextArray(1 << 16);
    }

    /** Sets the refinement region statistics: a copy of retained ones, or reset ones if null. */
    void setRefinementTemplate(int template, ContextArray retained) {
        refinementStats = retained != null ? retained.copy() : new ContextArray(1 << 13);
    }

    /** Resets the IAID statistics for symbol codes of the given length. */
    void setSymbolCodeLength(int codeLen) {
        // As a context, p stays below 2^codeLen, so this size fits every prefix.
        symbolIdContext = new ContextArray(1 << codeLen);
    }
}
