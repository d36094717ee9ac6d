package welroren.secsignersigg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Huffman side of JBIG2 decoding (T.88 Annex B): builds prefix code tables and decodes values
 * with them from the data of the segment being decoded.
 * <p>
 * A table line is {rangeLow, prefixLength, rangeLength, code}. A range length of -1 ends the
 * table, -2 marks the out-of-band line and -3 the lower range line (32 bits below rangeLow); a
 * line of prefix length 0 has no code.
 */
class ContextStore {

    static final int END = -1;
    static final int OOB = -2;
    static final int LOWER = -3;

    final SegmentDataReader reader;
    private boolean oob;

    ContextStore(SegmentDataReader reader) {
        this.reader = reader;
    }

    /**
     * Assigns the prefix codes (B.3) to the first n lines.
     *
     * @return the lines that have a code, by prefix length, and an end line
     */
    static int[][] buildTable(int[][] lines, int n) {
        // The code length range comes from the first n lines only.
        int max = 0;
        for (int i = 0; i < n; i++)
            max = Math.max(max, lines[i][1]);
        List table = new ArrayList();
        int code = 0;
        for (int len = 1; len <= max; len++) {
            // This builds canonical codes. Each new length shifts the code left, and lines of one
            // length take consecutive codes in line order. For example, prefix lengths 1, 2, 3, 3
            // give 0, 10, 110, 111.
            code <<= 1;
            for (int i = 0; i < n; i++)
                if (lines[i][1] == len)
                    table.add(new int[] { lines[i][0], len, lines[i][2], code++ });
        }
        // The end line is the sentinel that stops decode().
        table.add(new int[] { 0, 0, END, 0 });
        return (int[][]) table.toArray(new int[0][]);
    }

    /** @return the decoded value; after the out-of-band value, hasValue() is false and 0 is returned */
    int decode(int[][] table) throws IOException {
        if (table == null)
            throw new IOException("custom JBIG2 Huffman tables are not supported");
        int code = 0;
        int len = 0;
        for (int i = 0; table[i][2] != END; i++) {
            // Bits accumulate across lines. Because lines are sorted by prefix length, only as
            // many bits are read as the current line needs.
            while (len < table[i][1]) {
                code = (code << 1) | reader.readBit();
                len++;
            }
            if (code == table[i][3]) {
                // The out-of-band flag is set again on every matched code.
                oob = table[i][2] == OOB;
                if (oob)
                    return 0;
                if (table[i][2] == LOWER)
                    return table[i][0] - reader.readBits(32);
                return table[i][0] + reader.readBits(table[i][2]);
            }
        }
        // The code matched no line before the end line.
        throw new IOException("invalid JBIG2 Huffman code");
    }

    /** @return false if the last decode gave the out-of-band value */
    boolean hasValue() {
        return !oob;
    }
}
