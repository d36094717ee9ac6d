/*
 * Builds each standard table once, when the class is first loaded, by passing its lines to
 * ContextStore.buildTable. The static fields are then the finished tables the decoder reads. The
 * class holds only these constants and cannot be instantiated.
 */
package welroren.secsignersigg;

/**
 * The standard Huffman tables B.1 to B.15 of ITU-T T.88 Annex B, in the form ContextStore.decode
 * uses. Each is given as lines of (prefix length, range length, range low) in the standard's
 * order; O marks the out-of-band line, L the lower range line (32-bit, below range low).
 */
final class HuffmanTables {

    /**
     * O and L sit in the range-length place of a line, so buildTable finds them where it would
     * otherwise find a bit count; their values come from ContextStore.
     */
    private static final int O = ContextStore.OOB;
    private static final int L = ContextStore.LOWER;

    /**
     * Each triple is one line, so B1 has four: (1, 4, 0), (2, 8, 16), (3, 16, 272) and (3, 32,
     * 65808). Each range low follows from the line before it: 0 + 2^4 = 16, 16 + 2^8 = 272, 272 +
     * 2^16 = 65808.
     */
    static final int[][] tableB1 = table(1, 4, 0, 2, 8, 16, 3, 16, 272, 3, 32, 65808);

    static final int[][] tableB2 = table(1, 0, 0, 2, 0, 1, 3, 0, 2, 4, 3, 3, 5, 6, 11, 6, 32, 75,
            6, O, 0);

    /**
     * The lower range line of B3, (8, L, -257), lies just below the first range low, -256, but
     * comes late in the list, so lines need not be in ascending order of range low.
     */
    static final int[][] tableB3 = table(8, 8, -256, 1, 0, 0, 2, 0, 1, 3, 0, 2, 4, 3, 3, 5, 6, 11,
            8, L, -257, 7, 32, 75, 6, O, 0);

    static final int[][] tableB4 = table(1, 0, 1, 2, 0, 2, 3, 0, 3, 4, 3, 4, 5, 6, 12, 5, 32, 76);

    static final int[][] tableB5 = table(7, 8, -255, 1, 0, 1, 2, 0, 2, 3, 0, 3, 4, 3, 4, 5, 6, 12,
            7, L, -256, 6, 32, 76);

    static final int[][] tableB6 = table(5, 10, -2048, 4, 9, -1024, 4, 8, -512, 4, 7, -256, 5, 6,
            -128, 5, 5, -64, 4, 5, -32, 2, 7, 0, 3, 7, 128, 3, 8, 256, 4, 9, 512, 4, 10, 1024, 6, L,
            -2049, 6, 32, 2048);

    static final int[][] tableB7 = table(4, 9, -1024, 3, 8, -512, 4, 7, -256, 5, 6, -128, 5, 5,
            -64, 4, 5, -32, 4, 5, 0, 5, 5, 32, 5, 6, 64, 4, 7, 128, 3, 8, 256, 3, 9, 512, 3, 10,
            1024, 5, L, -1025, 5, 32, 2048);

    static final int[][] tableB8 = table(8, 3, -15, 9, 1, -7, 8, 1, -5, 9, 0, -3, 7, 0, -2, 4, 0,
            -1, 2, 1, 0, 5, 0, 2, 6, 0, 3, 3, 4, 4, 6, 1, 20, 4, 4, 22, 4, 5, 38, 5, 6, 70, 5, 7, 134,
            6, 7, 262, 7, 8, 390, 6, 10, 646, 9, L, -16, 9, 32, 1670, 2, O, 0);

    static final int[][] tableB9 = table(8, 4, -31, 9, 2, -15, 8, 2, -11, 9, 1, -7, 7, 1, -5, 4, 1,
            -3, 3, 1, -1, 3, 1, 1, 5, 1, 3, 6, 1, 5, 3, 5, 7, 6, 2, 39, 4, 5, 43, 4, 6, 75, 5, 7, 139,
            5, 8, 267, 6, 8, 523, 7, 9, 779, 6, 11, 1291, 9, L, -32, 9, 32, 3339, 2, O, 0);

    static final int[][] tableB10 = table(7, 4, -21, 8, 0, -5, 7, 0, -4, 5, 0, -3, 2, 2, -2, 5, 0,
            2, 6, 0, 3, 7, 0, 4, 8, 0, 5, 2, 6, 6, 5, 5, 70, 6, 5, 102, 6, 6, 134, 6, 7, 198, 6, 8,
            326, 6, 9, 582, 6, 10, 1094, 7, 11, 2118, 8, L, -22, 8, 32, 4166, 2, O, 0);

    static final int[][] tableB11 = table(1, 0, 1, 2, 1, 2, 4, 0, 4, 4, 1, 5, 5, 1, 7, 5, 2, 9, 6,
            2, 13, 7, 2, 17, 7, 3, 21, 7, 4, 29, 7, 5, 45, 7, 6, 77, 7, 32, 141);

    static final int[][] tableB12 = table(1, 0, 1, 2, 0, 2, 3, 1, 3, 5, 0, 5, 5, 1, 6, 6, 1, 8, 7,
            0, 10, 7, 1, 11, 7, 2, 13, 7, 3, 17, 7, 4, 25, 8, 5, 41, 8, 32, 73);

    static final int[][] tableB13 = table(1, 0, 1, 3, 0, 2, 4, 0, 3, 5, 0, 4, 4, 1, 5, 3, 3, 7, 6,
            1, 15, 6, 2, 17, 6, 3, 21, 6, 4, 29, 6, 5, 45, 7, 6, 77, 7, 32, 141);

    /**
     * Every line of B14 has range length 0, so each codes exactly one value from -2 to 2, and the
     * only 1-bit code is for 0.
     */
    static final int[][] tableB14 = table(3, 0, -2, 3, 0, -1, 1, 0, 0, 3, 0, 1, 3, 0, 2);

    static final int[][] tableB15 = table(7, 4, -24, 6, 2, -8, 5, 1, -4, 4, 0, -2, 3, 0, -1, 1, 0,
            0, 3, 0, 1, 4, 0, 2, 5, 1, 3, 6, 2, 5, 7, 4, 9, 7, L, -25, 7, 32, 25);

    private HuffmanTables() {
    }

    /**
     * Reorders each triple into a line of four ints in the order buildTable takes: range low,
     * prefix length, range length, then a slot set to 0. For example, (1, 4, 0) becomes {0, 1, 4,
     * 0}. Because the line count is v.length / 3, an argument count that is not a multiple of
     * three drops the last partial triple.
     */
    private static int[][] table(int... v) {
        int[][] lines = new int[v.length / 3][];
        for (int i = 0; i < lines.length; i++)
            lines[i] = new int[] { v[3 * i + 2], v[3 * i], v[3 * i + 1], 0 };
        return ContextStore.buildTable(lines, lines.length);
    }
}
