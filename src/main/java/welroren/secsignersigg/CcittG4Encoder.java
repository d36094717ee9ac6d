/*
 * Compresses a packed 1-bit image row by row with two-dimensional fax coding, comparing each row
 * against the previous one; for the first row there is no reference, and findChange then reports
 * no changes. encode walks each row's color changes and picks pass, vertical or horizontal mode
 * from positions found by findChange, emitting codes through writeCode and writeRun. Those writers
 * share bitBuffer and bitCount, append bits most-significant first and flush each complete byte
 * into the caller's buffer. writeEol ends the block and flushes the last partial byte, and encode
 * resets the shared bit state at its start.
 */
package welroren.secsignersigg;

class CcittG4Encoder extends TiffWriter2 {


    private static int[][] passCodes = { FaxCodeTables.passCode, FaxCodeTables.passCode };
    private static int[][] verticalCodes = { FaxCodeTables.verticalCodes, FaxCodeTables.verticalCodes };
    private static int[][] horizontalCodes = { FaxCodeTables.horizontalCode, FaxCodeTables.horizontalCode };

    private final int zeroValue = 0;
    private final int oneValue = 1;

    /**
     * Table entries keep the code bits in the top 13 bits and the code length in the low 16; the
     * code is shifted right by bitCount so it lands just after the pending bits.
     */
    private final int codeMask = 0xfff80000;
    private final int lengthMask = 0x0000ffff;

    /**
     * Pending output bits, left-aligned at bit 31; bitCount says how many are valid, and the
     * writers flush until fewer than 8 remain.
     */
    private int bitBuffer;
    private int bitCount;

    private int width;
    private int height;
    private int bytesPerRow;
    private int bitPos;
    private boolean invertOutput;

    public CcittG4Encoder(TiffOptions opt, int width, int height, boolean invert) {
        super(opt);
        this.width = width;
        this.height = height;
        invertOutput = invert;
        // Rows are padded to whole bytes: width 10 gives 2 bytes per row.
        bytesPerRow = (width + 7) / 8;
        bitPos = zeroValue;
    }

    /**
     * data holds height rows of bytesPerRow bytes, with pixel x at bit 7 - (x & 7) of byte x >>>
     * 3; buf must have room for the whole coded block, and the return value is the number of bytes
     * written.
     */
    public synchronized int encode(byte[] data, byte[] buf) {

        int refOffs = 0, dataOffs = 0;
        int newPos = 0;
        bitCount = 0;
        bitBuffer = 0;

        byte[] refData = null;
        int xsize = width, ysize = height;

        while (ysize != 0) {
            ysize--;
            int color = zeroValue;
            int a0 = bitPos;
            int a1 = a0;
            // a0 tracks the last coded position, a1 the next change in this row and b1 the next
            // change of opposite color in the reference row; all are capped at lastCol.
            int lastCol = a0 + xsize;

            // get actual color
            if ((((data[dataOffs + (a0 >>> 3)]) & 0xFF) >>> (7 - (a0 & 7)) & 1) == 0)
                a1 = findChange(data, dataOffs, a0, lastCol);

            // If the first pixel is 1, a1 stays at a0, so the first color-0 run has length zero;
            // the reference pixel at a0 decides whether b1 sits at a0 or further right, and with
            // no reference row findChange returns lastCol.
            int refBit = (refData == null ? 0 : (((refData[refOffs + (a0 >>> 3)]) & 0xFF) >>> (7 - (a0 & 7)) & 1));
            int b1 = (refBit != 0 ? a0 : findChange(refData, refOffs, a0, lastCol));

            while (true) {
                int b2 = findChange(refData, refOffs, b1, lastCol);
                // Pass mode applies when the reference row's next pair of changes ends before a1;
                // a0 jumps to b2 and the same color continues.
                if (b2 < a1) {
                    // pass mode
                    newPos += writeCode(buf, newPos, passCodes, 0);
                    a0 = b2;
                } else {
                    // Offset by 3 so a1 - b1 from 3 down to -3 maps to indexes 0 to 6: a1 = 10, b1
                    // = 12 gives 5.
                    int barLen = b1 - a1 + 3;

                    // vertical mode (3,2,1,0,-1,-2,-3)
                    if (barLen <= 6 && barLen >= 0) {
                        newPos += writeCode(buf, newPos, verticalCodes, barLen);
                        a0 = a1;
                    } else { // horizontal mode
                        // Horizontal mode codes two runs: a0 to a1 in the current color and a1 to
                        // a2 in the other.
                        int a2 = findChange(data, dataOffs, a1, lastCol);
                        int runPos = newPos + writeCode(buf, newPos, horizontalCodes, 0);
                        runPos += writeRun(buf, runPos, a1 - a0, color);
                        newPos = runPos + writeRun(buf, runPos, a2 - a1, color ^ 1);
                        a0 = a2;
                    }
                }

                // line finished: it becomes the reference line of the next one
                if (a0 >= lastCol) {
                    refData = data;
                    refOffs = dataOffs;
                    dataOffs += bytesPerRow;
                    break;
                }

                // Sets up the next step: color is the pixel at a0, and b1 is moved on once more
                // when the reference pixel at the found change matches that color, so b1 starts a
                // run of the other color.
                color = (((data[dataOffs + (a0 >>> 3)]) & 0xFF) >>> (7 - (a0 & 7)) & 1);
                a1 = findChange(data, dataOffs, a0, lastCol);
                b1 = findChange(refData, refOffs, a0, lastCol);
                refBit = (refData == null ? 0 : (((refData[refOffs + (b1 >>> 3)]) & 0xFF) >>> (7 - (b1 & 7)) & 1));
                if (refBit == color)
                    b1 = findChange(refData, refOffs, b1, lastCol);
            }
        }

        newPos += writeEol(buf, newPos); // write the end-of-block code (two EOLs), get bytes added to buf

        // Each output byte is replaced through FaxCodeTables.flippedBytes, after all coding is
        // done.
        if (invertOutput) {
            for (int i = 0; i < newPos; i++) {
                buf[i] = FaxCodeTables.flippedBytes[(buf[i]) & 0xFF];
            }
        }

        return newPos;
    }

    /**
     * Returns the first position after startPos whose bit differs from the bit at startPos, capped
     * at lastCol; null data or a startPos at or past lastCol also gives lastCol.
     */
    private final int findChange(byte[] data, int dOffs, int startPos, int lastCol) {
        if (data == null || startPos >= lastCol)
            return lastCol;

        int inverter;
        int bitOffs = startPos & 7;
        int currPos = dOffs + (startPos >>> 3);
        int endPos = dOffs + (lastCol >>> 3);
        // When a row ends exactly at the array end, lastCol >>> 3 indexes one past it, so the scan
        // stops at the last byte.
        if (endPos == data.length)
            endPos--;

        // For a set starting bit the bytes are inverted, so both branches look for the first 1
        // bit; the mask 0xff >>> bitOffs drops bits before startPos, and firstBitOffset gives the
        // offset added to the byte's bit position.
        if ((data[currPos] & (0x80 >>> bitOffs)) != 0) {
            inverter = ~data[currPos] & (0xff >>> bitOffs);
            while (currPos < endPos && inverter == 0) {
                inverter = ~data[++currPos] & 0xff;
            }
        } else {
            inverter = data[currPos] & (0xff >>> bitOffs);
            if (inverter != 0)
                return Math.min(((currPos - dOffs) << 3) + FaxCodeTables.firstBitOffset[inverter], lastCol);
            while (currPos < endPos) {
                inverter = data[++currPos] & 0xff;
                if (inverter != 0)
                    return Math.min(((currPos - dOffs) << 3) + FaxCodeTables.firstBitOffset[inverter], lastCol);
            }
        }
        return Math.min(((currPos - dOffs) << 3) + FaxCodeTables.firstBitOffset[inverter], lastCol);
    }

    private final int writeRun(byte[] buf, int newPos, int barLen, int color) {
        int newBitBuf;
        // Runs are coded as makeup codes for whole 64-pixel units plus a terminating code for the
        // rest: barLen 3000 gives 46 units, coded as index 40 then index 6, followed by a
        // terminating code for 56.
        int tmpLen = barLen >>> 6;
        int startPos = newPos;
        if (tmpLen != 0) {
            // make tmpLen multiple of 40
            while (tmpLen > 40) {
                newBitBuf = FaxCodeTables.makeupCodes[color][40];
                bitBuffer |= (newBitBuf & codeMask) >>> bitCount;
                bitCount += newBitBuf & lengthMask;
                while (bitCount > 7) {
                    buf[newPos++] = (byte) (bitBuffer >>> 24);
                    bitBuffer <<= 8;
                    bitCount -= 8;
                }
                tmpLen -= 40;
            }
            newBitBuf = FaxCodeTables.makeupCodes[color][tmpLen];
            bitBuffer |= (newBitBuf & codeMask) >>> bitCount;
            bitCount += newBitBuf & lengthMask;
            while (bitCount > 7) {
                buf[newPos++] = (byte) (bitBuffer >>> 24);
                bitBuffer <<= 8;
                bitCount -= 8;
            }
        }

        // add code for remainder mod 64
        newBitBuf = FaxCodeTables.terminatingCodes[color][barLen & 63];
        bitBuffer |= (newBitBuf & codeMask) >>> bitCount;
        bitCount += newBitBuf & lengthMask;
        // write result from bitmaskTable
        while (bitCount > 7) {
            buf[newPos++] = (byte) (bitBuffer >>> 24);
            bitBuffer <<= 8;
            bitCount -= 8;
        }
        return newPos - startPos;
    }

    /**
     * Appends codes[0][index] to the bit stream, flushes full bytes and returns how many bytes
     * were added.
     */
    private final int writeCode(byte[] buf, int newPos, int[][] codes, int index) {
        int newBitBuf;
        int startPos = newPos;
        newBitBuf = codes[0][index];

        bitBuffer |= (newBitBuf & codeMask) >>> bitCount;
        bitCount += newBitBuf & lengthMask;
        while (bitCount > 7) {
            buf[newPos++] = (byte) (bitBuffer >>> 24);
            bitBuffer <<= 8;
            bitCount -= 8;
        }
        return newPos - startPos;
    }

    private final int writeEol(byte[] buf, int newPos) {
        int newBitBuf = 1048832;
        int startPos = newPos;
        int codeLen = 24;

        // Appends a 24-bit code and flushes while any bits remain, so the last byte is padded with
        // zero bits.
        bitBuffer |= newBitBuf >>> bitCount;
        bitCount += codeLen;
        while (bitCount > 0) {
            buf[newPos++] = (byte) (bitBuffer >>> 24);
            bitBuffer <<= 8;
            bitCount -= 8;
        }
        return newPos - startPos;
    }

}
